package com.fenrorex.universal.speech;

/**
 * Stand-in for the host's recognition engine interface.
 */
public interface IRecognition {
    IRecognition callback(IRecognitionCallback callback);

    void startRecognition(RecognizeConfig config);

    IRecognition updateConfig(RecognizeConfig config);

    void writeAudio(byte[] audio);

    void stopRecognition();

    boolean isRecognition();

    int getRecognitionMode();

    String getExtra(String key);

    /** Engines take no extras unless they say otherwise. */
    default void setExtra(String key, String value) {
    }

    void destroy();
}
