/*
 * Checks that ChineseText.simplify turns traditional characters into simplified ones, leaves Latin
 * text unchanged and turns null into an empty string.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChineseTextTest {
    @Test
    public void traditionalBecomesSimplifiedAndNullBecomesEmpty() {
        assertEquals("歌词 后来", ChineseText.simplify("歌詞 後來"));
        assertEquals("Hello", ChineseText.simplify("Hello"));
        assertEquals("", ChineseText.simplify(null));
    }
}
