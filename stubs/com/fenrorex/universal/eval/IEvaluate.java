package com.fenrorex.universal.eval;

/**
 * Stand-in for the host's evaluation engine interface.
 */
public interface IEvaluate {
    void startEvaluate(EvalRequest request);

    void stopEvaluate();

    void setCallback(IEvalCallback callback);

    void pushAudio(byte[] audio);

    void pushFile(String filePath);

    void destroy();
}
