package dev.zaldalor.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lyric timelines with optional word timing and translations, as the renderer shows them. */
public final class TimedLyrics {
    /** A line header "[startMs,durationMs]" shared by NetEase yrc and QQ QRC. */
    private static final Pattern HEADER = Pattern.compile("^\\[(\\d+),(\\d+)]");
    /**
     * A yrc word: its timing "(startMs,durationMs,0)" comes before its text, which runs to the
     * next timing or the end of the row.
     */
    private static final Pattern YRC_WORD = Pattern.compile(
            "\\((\\d+),(\\d+),\\d+\\)(.*?)(?=\\(\\d+,\\d+,\\d+\\)|$)", Pattern.DOTALL);
    /**
     * A QRC word: its text comes before its timing "(startMs,durationMs)". The text is matched
     * lazily, so "((100,200)" is the word "(" and a bracket inside a word stays in its text.
     */
    private static final Pattern QRC_WORD = Pattern.compile("(.*?)\\((\\d+),(\\d+)\\)", Pattern.DOTALL);
    /** A translation counts for a line when their times differ by at most this much. */
    private static final long TRANSLATION_TOLERANCE_MS = 1_000;

    /** Text and translation are never null; a line without word timing has no words. */
    public record Line(long startMs, long endMs, String text, String translation, List<Word> words) {
        public Line {
            text = text == null ? "" : text;
            translation = translation == null ? "" : translation;
            words = words == null ? List.of() : List.copyOf(words);
        }
    }

    public record Word(long startMs, long endMs, String text) {}

    private TimedLyrics() {}

    /**
     * Line-timed lyrics from LRC. Each line ends where the next begins; the last ends at the known
     * duration, or at its own start when the duration is unknown or earlier.
     */
    public static List<Line> fromLrc(String lrc, long durationMs) {
        List<Lrc.Line> parsed = Lrc.parse(lrc);
        List<Line> lines = new ArrayList<>();
        for (int index = 0; index < parsed.size(); index++) {
            Lrc.Line line = parsed.get(index);
            long end = index + 1 < parsed.size()
                    ? parsed.get(index + 1).timeMs()
                    : Math.max(line.timeMs(), durationMs);
            lines.add(new Line(line.timeMs(), end, line.text(), "", List.of()));
        }
        return List.copyOf(lines);
    }

    /**
     * NetEase word timing, one line per row: "[startMs,durationMs](wordStartMs,wordDurationMs,0)
     * word...". Rows without a line header, such as the JSON credit rows {"t":0,"c":[...]}, are
     * skipped. A header followed by anything but words throws IllegalArgumentException, and a
     * time that overflows throws ArithmeticException. Null or blank text gives an empty list.
     */
    public static List<Line> yrc(String text) {
        return parse(text, YRC_WORD, 1, 2, 3);
    }

    /**
     * QQ Music word timing, one line per row: "[startMs,durationMs]word(wordStartMs,
     * wordDurationMs)...". Tag rows such as [ti:Title] and [offset:0] are skipped; malformed rows
     * throw as for yrc.
     */
    public static List<Line> qrc(String text) {
        return parse(text, QRC_WORD, 2, 3, 1);
    }

    private static List<Line> parse(String text, Pattern wordPattern, int startGroup,
                                    int durationGroup, int textGroup) {
        if (text == null || text.isBlank()) return List.of();
        List<Line> lines = new ArrayList<>();
        for (String row : text.split("\\r?\\n|\\r")) {
            String value = row.strip();
            Matcher header = HEADER.matcher(value);
            if (!header.find()) continue;
            long start = Long.parseLong(header.group(1));
            long end = Math.addExact(start, Long.parseLong(header.group(2)));
            String rest = value.substring(header.end());
            List<Word> words = new ArrayList<>();
            StringBuilder lineText = new StringBuilder();
            Matcher word = wordPattern.matcher(rest);
            int position = 0;
            // Each word must begin where the previous one ended, so stray text is an error.
            while (position < rest.length()) {
                if (!word.find(position) || word.start() != position) {
                    throw new IllegalArgumentException("逐字时间格式无效：" + value);
                }
                long wordStart = Long.parseLong(word.group(startGroup));
                long wordEnd = Math.addExact(wordStart, Long.parseLong(word.group(durationGroup)));
                words.add(new Word(wordStart, wordEnd, word.group(textGroup)));
                lineText.append(word.group(textGroup));
                position = word.end();
            }
            lines.add(new Line(start, end, lineText.toString().strip(), "", words));
        }
        lines.sort(Comparator.comparingLong(Line::startMs));
        return List.copyOf(lines);
    }

    /**
     * Sets each line's translation from the LRC translation line nearest its start, within one
     * second; lines without a non-blank match keep the translation they had. Null or untimed
     * translation text leaves the lines as they are.
     */
    public static List<Line> translate(List<Line> lines, String translationLrc) {
        return withTranslations(lines, Lrc.parse(translationLrc));
    }

    /** As translate, taking the translations of another timeline of the same recording. */
    static List<Line> borrow(List<Line> lines, List<Line> donor) {
        return withTranslations(lines, donor.stream()
                .map(line -> new Lrc.Line(line.startMs(), line.translation())).toList());
    }

    private static List<Line> withTranslations(List<Line> lines, List<Lrc.Line> translations) {
        if (translations.isEmpty()) return lines;
        List<Line> result = new ArrayList<>();
        for (Line line : lines) {
            Lrc.Line match = null;
            for (Lrc.Line candidate : translations) {
                long gap = Math.abs(candidate.timeMs() - line.startMs());
                if (gap <= TRANSLATION_TOLERANCE_MS && !candidate.text().isBlank()
                        && (match == null || gap < Math.abs(match.timeMs() - line.startMs()))) {
                    match = candidate;
                }
            }
            result.add(match == null ? line
                    : new Line(line.startMs(), line.endMs(), line.text(), match.text(), line.words()));
        }
        return List.copyOf(result);
    }
}
