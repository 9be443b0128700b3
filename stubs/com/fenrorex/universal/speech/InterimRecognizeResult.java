package com.fenrorex.universal.speech;

/**
 * Stand-in for the host's interim recognition result.
 */
public class InterimRecognizeResult {
    public final int sessionId;
    public final int langId;
    public final String text;
    public final boolean stream;

    public InterimRecognizeResult(int sessionId, int langId, String text, boolean stream) {
        this.sessionId = sessionId;
        this.langId = langId;
        this.text = text;
        this.stream = stream;
    }
}
