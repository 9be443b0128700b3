package com.fenrorex.universal.speech;

/**
 * Stand-in for the host's synthesis engine interface.
 */
public interface ISynthesis {
    ISynthesis autoCleanPlay(boolean clean);

    ISynthesis autoPlay(boolean autoPlay);

    ISynthesis callback(ISynthesisCallback callback);

    ISynthesis ttsAudioCallback(ITTSAudioCallback callback);

    boolean startSynthesis(SynthesisData data);

    boolean putSynthesis(SynthesisData data);

    void stopSynthesis();

    void destroy();
}
