package com.fenrorex.universal.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's network monitor: keeps the registered callbacks by name. This machine's
 * network does not change, so none is called.
 */
public final class Network {
    private static final Map<String, ICallback> CALLBACKS = new ConcurrentHashMap<>();

    private Network() {
    }

    public static void register(String name, ICallback callback) {
        CALLBACKS.put(name, callback);
    }

    public static void unregister(String name) {
        CALLBACKS.remove(name);
    }

    public interface ICallback {
        void onNetworkTransform(boolean connected, int type);
    }
}
