package com.fenrorex.universal.speech;

/**
 * Stand-in for the host's synthesis callback.
 */
public interface ISynthesisCallback {
    void onStarted(int session);

    void onPCMAudio(byte[] audio);

    void onError(int session, int error);

    void onFinished();
}
