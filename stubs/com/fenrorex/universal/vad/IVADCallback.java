package com.fenrorex.universal.vad;

/**
 * Stand-in for the host's VAD callback.
 */
public interface IVADCallback {
    void onBeginSpeak();

    void onEndSpeak();

    void onEosTimeout();

    void onBosTimeout();

    void onLongMute();
}
