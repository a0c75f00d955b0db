/*
 * Tells whether a view is the lyrics action, by host class plus a fixed label or a
 * case-insensitive title match, and whether a headline mentions lyrics.
 */
package dev.zaldalor.hook;

import java.util.Locale;

final class LyricsAction {
    static boolean matches(String className, String text, String title) {
        return "com.facebook.litho.ComponentHost".equals(className)
                && ("\u6b4c\u8bcd".equals(text)
                || (!text.isBlank() && text.equalsIgnoreCase(title)));
    }

    static boolean panel(String headline) {
        return headline != null && headline.toLowerCase(Locale.ROOT).contains("lyrics");
    }
}
