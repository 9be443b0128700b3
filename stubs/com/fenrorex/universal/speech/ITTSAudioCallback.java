package com.fenrorex.universal.speech;

/**
 * Stand-in for the host's callback for synthesized audio files.
 */
public interface ITTSAudioCallback {
    void onTTSAudio(int session, int type, String path);
}
