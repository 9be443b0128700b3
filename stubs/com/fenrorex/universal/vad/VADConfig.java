package com.fenrorex.universal.vad;

/**
 * Stand-in for the host's VAD settings; a null value takes the recognizer's default.
 */
public class VADConfig {
    public boolean enabled;
    public Integer eosTimeMs;
    public Integer sampleRate;
    public Integer vadWay;
    public Integer muteDb;
    public Integer beginSpeakTimeMs;
    public Integer beginMuteTimeMs;
    public Integer longMuteTimeMs;
}
