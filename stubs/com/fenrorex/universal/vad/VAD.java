package com.fenrorex.universal.vad;

import com.fenrorex.universal.utils.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the host's voice activity detector: an energy VAD over 16-bit PCM. A chunk whose
 * level is above muteDb is speech. Times are counted in audio, not on the clock. create() is its
 * own builder.
 */
public class VAD {
    private int vadEos = 1800;
    private int sampleRate = 16000;
    private int muteDb = 15;
    private int beginSpeakTimeMs = 200;
    private int beginMuteTimeMs = 300;
    private int longMuteTimeMs = 5000;
    private IVADCallback callback;

    private final ByteArrayOutputStream held = new ByteArrayOutputStream();
    private byte[] audio = new byte[0];
    private boolean speaking;
    private boolean bosTold;
    private boolean longMuteTold;
    private long silenceMs;

    public static VAD create() {
        return new VAD();
    }

    public VAD vadEos(int ms) {
        vadEos = ms;
        return this;
    }

    public VAD sampleRate(int rate) {
        sampleRate = rate;
        return this;
    }

    /** Energy is the only way this detector has. */
    public VAD detectWay(int way) {
        return this;
    }

    public VAD muteDb(int db) {
        muteDb = db;
        return this;
    }

    /** How much audio before the start of speech is kept and sent with it. */
    public VAD beginSpeakTimeMs(int ms) {
        beginSpeakTimeMs = ms;
        return this;
    }

    public VAD beginMuteTimeMs(int ms) {
        beginMuteTimeMs = ms;
        return this;
    }

    public VAD longMuteTimeMs(int ms) {
        longMuteTimeMs = ms;
        return this;
    }

    public VAD callback(IVADCallback callback) {
        this.callback = callback;
        return this;
    }

    public VAD build() {
        return this;
    }

    /**
     * 0 when speech begins (getAudio then holds the kept audio with this chunk), 1 while speech goes
     * on, -1 while silent (the chunk is held back).
     */
    public int putAudio(byte[] chunk) {
        if (Utils.volumeMeasure(chunk) > muteDb) {
            silenceMs = 0;
            bosTold = false;
            longMuteTold = false;
            if (speaking) {
                return 1;
            }
            speaking = true;
            held.write(chunk, 0, chunk.length);
            audio = held.toByteArray();
            held.reset();
            callback.onBeginSpeak();
            return 0;
        }
        silenceMs += chunk.length * 1000L / (sampleRate * 2L);
        if (speaking) {
            if (silenceMs < vadEos) {
                return 1;
            }
            speaking = false;
            silenceMs = 0;
            callback.onEndSpeak();
            callback.onEosTimeout();
            return -1;
        }
        hold(chunk);
        if (!bosTold && silenceMs >= beginMuteTimeMs) {
            bosTold = true;
            callback.onBosTimeout();
        }
        if (!longMuteTold && silenceMs >= longMuteTimeMs) {
            longMuteTold = true;
            callback.onLongMute();
        }
        return -1;
    }

    public byte[] getAudio() {
        return audio;
    }

    private void hold(byte[] chunk) {
        held.write(chunk, 0, chunk.length);
        byte[] all = held.toByteArray();
        int keep = (int) (beginSpeakTimeMs * (long) sampleRate * 2 / 1000) & ~1;
        if (all.length > keep) {
            held.reset();
            held.write(all, all.length - keep, keep);
        }
    }
}
