/*
 * Provides a string-to-Base64 helper for the synthesis package, and leaves the encoding itself to
 * Helper.
 */
package com.fenrorex.iflytek.websocket.synthesis;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.fenrorex.iflytek.websocket.Helper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

class Utils {

    // 字符串转base64
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String toBase64(String text) throws UnsupportedEncodingException {
        // The bytes come from the platform default charset, then are read back as UTF-16LE
        // characters before encoding.
        final String s = new String(text.getBytes(), StandardCharsets.UTF_16LE);
        return Helper.INSTANCE.encodeByBase64(s);
    }

}
