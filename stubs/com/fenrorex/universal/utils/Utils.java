package com.fenrorex.universal.utils;

/**
 * Stand-in for the host's audio helpers.
 */
public final class Utils {
    private Utils() {
    }

    /** The level of 16-bit little-endian PCM in dB of its mean energy: 0 for silence. */
    public static int volumeMeasure(byte[] audio) {
        double sum = 0;
        int count = audio.length / 2;
        for (int i = 0; i < count; i++) {
            int sample = (short) ((audio[2 * i] & 0xff) | (audio[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double mean = count == 0 ? 0 : sum / count;
        return mean <= 1 ? 0 : (int) (10 * Math.log10(mean));
    }

    /** A play speed (1.0 normal) on the service's 0..100 scale, 50 normal. */
    public static int toIntSpeed(float speed) {
        return Math.max(0, Math.min(100, Math.round(speed * 50)));
    }
}
