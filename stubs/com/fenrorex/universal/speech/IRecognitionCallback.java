package com.fenrorex.universal.speech;

/**
 * Stand-in for the host's recognition callback.
 */
public interface IRecognitionCallback {
    void onBeginSpeech(int session);

    void onEndSpeech(int session);

    void onInterimResult(InterimRecognizeResult result);

    void onResult(RecognitionResult result);

    void onVolume(int session, int volume);

    void onError(int session, int code);

    void onFinished(int session);
}
