package com.fenrorex.device;

import stub.Settings;

/**
 * Stand-in for the device's key store: its values come from the stubs' settings.
 */
public final class KeyImpl {
    private KeyImpl() {
    }

    public static String getIflytekAppid() {
        return Settings.get("device", "iflytekAppid");
    }

    public static String getProvider0WsUrl() {
        return Settings.get("device", "provider0WsUrl");
    }

    public static String getProvider0WsNicheUrl() {
        return Settings.get("device", "provider0WsNicheUrl");
    }

    public static String getPaddleKey() {
        return Settings.get("device", "paddleKey");
    }
}
