package com.fenrorex.universal.utils;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * Stand-in for the host's Chinese converter: hands on to opencc4j.
 */
public final class Converter {
    private Converter() {
    }

    public static String chineseToTraditional(Context context, String text) {
        return ZhConverterUtil.toTraditional(text);
    }
}
