package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.vad.VADConfig;

/**
 * Stand-in for the host's recognition request: mode 0 short, 1 stream, 2 file.
 */
public class RecognizeConfig {
    public final int sessionId;
    public final int recognizeMode;
    public final Language language;
    public final VADConfig vadConfig;
    public final String filePath;

    public RecognizeConfig(int sessionId, int recognizeMode, Language language, VADConfig vadConfig, String filePath) {
        this.sessionId = sessionId;
        this.recognizeMode = recognizeMode;
        this.language = language;
        this.vadConfig = vadConfig;
        this.filePath = filePath;
    }
}
