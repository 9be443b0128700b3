package com.fenrorex.universal.secure;

import stub.Settings;

/**
 * Stand-in for the host's decryption: it decodes nothing. Every hidden string resolves to the one
 * placeholder of the stubs' settings, the stand-in speech service's address on this machine.
 */
public final class Security {
    private Security() {
    }

    public static String decryptAES(String s, String key) {
        return Settings.ROOT.get("hidden").getAsString();
    }
}
