package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

/**
 * Stand-in for the host's final recognition result.
 */
public class RecognitionResult {
    public final Language language;
    public final String text;
    public final int sessionId;
    public final boolean stream;
    public final boolean last;

    public RecognitionResult(Language language, String text, int sessionId, boolean stream, boolean last) {
        this.language = language;
        this.text = text;
        this.sessionId = sessionId;
        this.stream = stream;
        this.last = last;
    }
}
