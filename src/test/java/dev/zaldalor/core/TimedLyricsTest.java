/*
 * Checks the word-timed row parsers, and checks that malformed or overflowing rows fail.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class TimedLyricsTest {
    @Test
    public void wordTimingRowsParseOrThrow() {
        // Rows are sorted by start time. Each word's text comes before its (start,duration) tag,
        // so "(" runs 2000–2100, "ooh)" 2100–2400 and " hey" 2400–2900, and the line text joins
        // them.
        List<TimedLyrics.Line> lines = TimedLyrics.qrc("[ti:Song]\n[offset:0]\n"
                + "[2000,900]((2000,100)ooh)(2100,300) hey(2400,500)\n[1000,800]Hi(1000,800)");
        assertEquals(1_000L, lines.get(0).startMs());
        // Metadata tags are skipped, and [00:01.5] is not yet active at 1499 ms.
        assertEquals(-1, Lrc.activeLine(Lrc.parse("[ar:A]\n[00:01.5]x"), 1_499));
        assertEquals("(ooh) hey", lines.get(1).text());
        assertEquals(List.of(new TimedLyrics.Word(2_000, 2_100, "("),
                new TimedLyrics.Word(2_100, 2_400, "ooh)"),
                new TimedLyrics.Word(2_400, 2_900, " hey")), lines.get(1).words());

        assertThrows(IllegalArgumentException.class, () -> TimedLyrics.qrc("[0,100]word"));
        assertThrows(IllegalArgumentException.class, () -> TimedLyrics.yrc("[0,100]x(0,100,0)y"));
        // A word start of Long.MAX_VALUE plus its duration overflows and throws instead of
        // wrapping.
        assertThrows(ArithmeticException.class,
                () -> TimedLyrics.yrc("[0,100](9223372036854775807,1,0)y"));
    }
}
