package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

/**
 * Stand-in for the host's synthesis request.
 */
public class SynthesisData {
    public final int sessionId;
    public final Language language;
    public final String text;
    public final float playSpeed;

    public SynthesisData(int sessionId, Language language, String text, float playSpeed) {
        this.sessionId = sessionId;
        this.language = language;
        this.text = text;
        this.playSpeed = playSpeed;
    }
}
