package dev.zaldalor.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Line-timed LRC text. */
public final class Lrc {
    /**
     * One time tag: minutes, seconds and an optional fraction of 1 to 3 digits after "." or ":".
     * Tags such as [ti:Title] or [offset:100] do not match, so their lines are skipped.
     */
    private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");

    public record Line(long timeMs, String text) {}

    private Lrc() {}

    /**
     * Every time tag at the start of a row gives one line with the text after the tags, so
     * "[00:01.00][00:20.00]chorus" gives two lines. Lines are sorted by time; rows without a
     * leading time tag are dropped, and null or untimed text gives an empty list.
     */
    public static List<Line> parse(String text) {
        if (text == null || text.isBlank()) return List.of();
        List<Line> lines = new ArrayList<>();
        for (String row : text.split("\\r?\\n|\\r")) {
            String value = row.strip();
            Matcher tag = TAG.matcher(value);
            List<Long> times = new ArrayList<>();
            int end = 0;
            while (tag.find() && tag.start() == end) {
                times.add(timeMs(tag));
                end = tag.end();
            }
            String lyric = value.substring(end).strip();
            for (long time : times) lines.add(new Line(time, lyric));
        }
        // The sort is stable, so lines with the same time keep their order in the text.
        lines.sort(Comparator.comparingLong(Line::timeMs));
        return List.copyOf(lines);
    }

    /**
     * The index of the last line that has started at positionMs, or -1 before the first line.
     * For example, lines at 1000 and 5000 ms give -1 at 999, 0 at 1000 and 1 at 9000.
     */
    public static int activeLine(List<Line> lines, long positionMs) {
        int active = -1;
        for (int index = 0; index < lines.size(); index++) {
            if (lines.get(index).timeMs() > positionMs) break;
            active = index;
        }
        return active;
    }

    /** A fraction of "5" is 500 ms, "05" is 50 ms and "005" is 5 ms. */
    private static long timeMs(Matcher tag) {
        long ms = Long.parseLong(tag.group(1)) * 60_000 + Long.parseLong(tag.group(2)) * 1_000;
        String fraction = tag.group(3);
        if (fraction == null) return ms;
        return ms + Long.parseLong((fraction + "00").substring(0, 3));
    }
}
