package com.fenrorex.universal.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import stub.Settings;

/**
 * Stand-in for the host's configuration: provider keys and language tables from the stubs' settings.
 */
public final class ConfigUtils {
    private static final Gson GSON = new Gson();

    private ConfigUtils() {
    }

    public static Key getKey(Context context, int provider) {
        return find(Settings.ROOT.getAsJsonObject("keys"), provider, Key.class);
    }

    public static RecognizeISO getRecognizeISO(Context context, int provider, int langId) {
        return find(find(Settings.ROOT.getAsJsonObject("recognizeISO"), provider, JsonObject.class), langId, RecognizeISO.class);
    }

    public static SynthesisISO getSynthesisISO(Context context, int provider, int langId) {
        return find(find(Settings.ROOT.getAsJsonObject("synthesisISO"), provider, JsonObject.class), langId, SynthesisISO.class);
    }

    /** The table's row of that id, or null when the table or the row is missing. */
    private static <T> T find(JsonObject table, int id, Class<T> type) {
        return table == null ? null : GSON.fromJson(table.get(String.valueOf(id)), type);
    }

    public static class Key {
        public Recognizer recognizer;
    }

    public static class Recognizer {
        public String appid;
        public String key;
        public String wsAppid;
        public String wsAppkey;
        public String wsApiSecret;
    }

    public static class RecognizeISO {
        /** The iat language code. */
        public String accent;
        /** The accent name. */
        public String language;
        /** 1 niche, 0 common, null to decide by the accent. */
        public Integer niche;
    }

    public static class SynthesisISO {
        public String voicer;
    }
}
