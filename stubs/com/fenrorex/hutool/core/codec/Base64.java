package com.fenrorex.hutool.core.codec;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host's Base64 codec: hands on to java.util.Base64.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] content) {
        return java.util.Base64.getEncoder().encodeToString(content);
    }

    public static byte[] decode(String content) {
        return java.util.Base64.getMimeDecoder().decode(content.getBytes(StandardCharsets.US_ASCII));
    }
}
