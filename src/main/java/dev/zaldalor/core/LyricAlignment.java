package dev.zaldalor.core;

import java.util.List;

/**
 * Compares two lyric timelines line by line. Two sources that timed the same recording agree on
 * both the words and when they are sung; a live take or another edit shifts the times.
 */
final class LyricAlignment {
    /** Lines of equal text count as aligned when their starts are at most this far apart. */
    private static final long TOLERANCE_MS = 1_000;
    /** Fewer aligned lines than this never corroborate, however short the timelines. */
    private static final int MINIMUM_LINES = 3;

    private final int aligned;
    private final int comparable;

    private LyricAlignment(int aligned, int comparable) {
        this.aligned = aligned;
        this.comparable = comparable;
    }

    /**
     * Walks both timelines in order, pairing each left line with the next right line of the same
     * normalized text that starts within a second of it. Blank lines are ignored, and comparable
     * is the shorter timeline's count of text lines.
     */
    static LyricAlignment compare(List<TimedLyrics.Line> left, List<TimedLyrics.Line> right) {
        List<Timed> leftLines = textLines(left);
        List<Timed> rightLines = textLines(right);
        int aligned = 0;
        int next = 0;
        for (Timed line : leftLines) {
            for (int index = next; index < rightLines.size(); index++) {
                Timed other = rightLines.get(index);
                if (other.startMs() - line.startMs() > TOLERANCE_MS) break;
                if (Math.abs(other.startMs() - line.startMs()) <= TOLERANCE_MS
                        && line.text().equals(other.text())) {
                    aligned++;
                    next = index + 1;
                    break;
                }
            }
        }
        return new LyricAlignment(aligned, Math.min(leftLines.size(), rightLines.size()));
    }

    /** A line's start and normalized text. */
    private record Timed(long startMs, String text) {}

    private static List<Timed> textLines(List<TimedLyrics.Line> lines) {
        return lines.stream().map(line -> new Timed(line.startMs(), Matching.normalize(line.text())))
                .filter(line -> !line.text().isEmpty()).toList();
    }

    /**
     * True when at least three lines, and at least half of the shorter timeline's text lines,
     * align. For example, 5 aligned of 8 comparable corroborate; 3 of 8 do not.
     */
    boolean corroboratesRecording() {
        return aligned >= MINIMUM_LINES && aligned * 2 >= comparable;
    }
}
