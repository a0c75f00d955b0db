package dev.zaldalor.core;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/** Converts traditional Chinese text to simplified Chinese. */
public final class ChineseText {
    private ChineseText() {}

    public static String simplify(String text) {
        // Null becomes an empty string so callers can always chain string calls.
        if (text == null) return "";
        return ZhConverterUtil.toSimple(text);
    }
}
