/*
 * Checks LyricsOffset's slider mapping, its 500 ms stepping, its clamping to ten seconds, its
 * labels and the seek that applies an offset to a playback position.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LyricsOffsetTest {
    @Test
    public void sliderStepsLabelsAndSeekFollowTheDocumentedExamples() {
        assertEquals(22, LyricsOffset.sliderProgress(750));
        assertEquals(1_000, LyricsOffset.sliderValue(22));
        assertEquals(10_000, LyricsOffset.sliderValue(99));
        // nudge snaps to the next 500 ms mark in the step's direction: 750 goes up to 1000 or down
        // to 500, while 1000 moves a full step to 1500.
        assertEquals(1_000, LyricsOffset.nudge(750, 1));
        assertEquals(1_500, LyricsOffset.nudge(1_000, 1));
        assertEquals(500, LyricsOffset.nudge(750, -1));
        // stepBy(750, 3) gives the same result as three nudges (1000, 1500, 2000), and a huge
        // negative count stops at −10 000.
        assertEquals(2_000, LyricsOffset.stepBy(750, 3));
        assertEquals(-10_000, LyricsOffset.stepBy(0, Integer.MIN_VALUE));
        assertEquals("不偏移", LyricsOffset.label(0));
        assertEquals("延后 10.0 秒", LyricsOffset.label(-20_000));
        assertEquals("\u22120.5s", LyricsOffset.compactLabel(-500));
        assertEquals("+2s", LyricsOffset.compactLabel(2_000));

        // seek subtracts the offset and clamps to zero and to the duration: 500 − 1000 gives 0, 70
        // 000 + 5000 is capped at 60 000, and a duration of 0 leaves 9000 uncapped.
        assertEquals(9_000, LyricsOffset.seek(10_000, 1_000, 0));
        assertEquals(0, LyricsOffset.seek(500, 1_000, 60_000));
        assertEquals(60_000, LyricsOffset.seek(70_000, -5_000, 60_000));
    }
}
