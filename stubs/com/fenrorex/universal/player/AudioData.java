package com.fenrorex.universal.player;

/**
 * Stand-in for the host's player chunk: 16 kHz mono 16-bit PCM of one session.
 */
public class AudioData {
    public final int sessionId;
    public final byte[] audio;

    public AudioData(int sessionId, byte[] audio) {
        this.sessionId = sessionId;
        this.audio = audio;
    }
}
