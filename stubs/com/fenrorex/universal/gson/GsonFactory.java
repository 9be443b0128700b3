package com.fenrorex.universal.gson;

import com.google.gson.Gson;

/**
 * Stand-in for the host's shared Gson.
 */
public final class GsonFactory {
    private static final Gson GSON = new Gson();

    private GsonFactory() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
