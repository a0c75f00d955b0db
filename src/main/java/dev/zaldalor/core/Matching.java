package dev.zaldalor.core;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Text and duration predicates shared by automatic matching, search ranking, and cache reuse. */
public final class Matching {
    /**
     * Matches one trailing bracketed tag without nested brackets, such as "(Live)" or "[Lyrics]".
     */
    private static final Pattern SUFFIX = Pattern.compile("\\s*[\\[(]([^()\\[\\]]+)[\\])]\\s*$");
    private static final Set<String> DISPLAY = Set.of(
            "officialvideo", "officialmusicvideo", "officialaudio", "officiallyricvideo",
            "lyric", "lyrics", "lyricsvideo", "lyricvideo", "官方mv", "官方音乐视频");
    private static final Set<String> LIVE = Set.of(
            "live", "liveversion", "现场", "现场版", "演唱会版", "ライブ", "ライブ版");
    private static final Pattern CREDIT_SEPARATOR = Pattern.compile(
            "(?i)[、,;]|\\s+(?:&|and|x|/|feat\\.?|ft\\.?|featuring)\\s+|×");

    private Matching() {}

    public static String normalize(String text) {
        if (text == null) return "";
        // NFKC runs first so full-width forms fold to plain ones, then punctuation and spaces are
        // removed. For example, "Ｈｅｌｌｏ, World!" becomes "helloworld".
        return ChineseText.simplify(Normalizer.normalize(text, Normalizer.Form.NFKC))
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{P}\\p{Z}\\s]+", "");
    }

    private static String title(String text) {
        if (text == null) return "";
        String value = MetadataText.withoutCollaborators(text);
        value = Normalizer.normalize(value, Normalizer.Form.NFKC);
        // Display tags are stripped repeatedly, so "Song (Lyrics) [Official Video]" reduces to
        // "song".
        while (true) {
            Matcher suffix = SUFFIX.matcher(value);
            if (!suffix.find()) break;
            String tag = normalize(suffix.group(1));
            if (DISPLAY.contains(tag)) {
                value = value.substring(0, suffix.start());
                continue;
            }
            // Keep live/studio distinct, but let an equivalent studio title match after (Live) is stripped.
            if (LIVE.contains(tag) && !normalize(value.substring(0, suffix.start())).isEmpty()) {
                // The marker is appended after normalization, so it is not stripped. A live title
                // then never equals the bare studio title.
                return normalize(value.substring(0, suffix.start())) + "\u001flive";
            }
            break;
        }
        return normalize(value);
    }

    private static String artist(String text) {
        // Drops a trailing " - Topic", so "Artist - Topic" compares equal to "Artist".
        return normalize(text == null ? "" : text.replaceAll("(?i)\\s+-\\s+Topic\\s*$", ""));
    }

    private static Set<String> credits(String text, boolean splitChineseAnd) {
        String value = Normalizer.normalize(text, Normalizer.Form.NFKC);
        return Arrays.stream(CREDIT_SEPARATOR.split(value))
                .flatMap(part -> splitChineseAnd
                        // Chinese "和" is not safe in general because some names contain it, so it is
                        // split only on request.
                        ? Arrays.stream(part.split("和"))
                        : Arrays.stream(new String[]{part}))
                .map(Matching::artist)
                .filter(name -> !name.isEmpty())
                .collect(Collectors.toSet());
    }

    /** Normalized title equality tolerant of ordinary display suffixes. */
    static boolean sameTitle(String left, String right) {
        String leftTitle = title(left);
        // An empty normalized title never matches, not even another empty one.
        return !leftTitle.isEmpty() && leftTitle.equals(title(right));
    }

    /** Artist equality with Topic normalization and canonical credit-set comparison. */
    static boolean sameArtists(String left, String right) {
        left = MetadataText.withoutCollaborators(left);
        right = MetadataText.withoutCollaborators(right);
        String leftArtist = artist(left);
        String rightArtist = artist(right);
        // A blank artist on either side never matches.
        if (leftArtist.isEmpty() || rightArtist.isEmpty()) return false;

        // Compare the credit sets when either side separates them; otherwise preserve the single-artist rule.
        Set<String> leftCredits = credits(left, false);
        Set<String> rightCredits = credits(right, false);
        // Credit sets compare without regard to order, so "A & B" equals "B, A". The 和 split is
        // retried only on the side that contains it, and only against a multi-credit other side.
        if ((leftCredits.size() == 1 && rightCredits.size() == 1 && leftArtist.equals(rightArtist))
                || (!leftCredits.isEmpty() && leftCredits.equals(rightCredits))
                || (rightCredits.size() > 1 && left.indexOf('和') >= 0
                && credits(left, true).equals(rightCredits))
                || (leftCredits.size() > 1 && right.indexOf('和') >= 0
                && credits(right, true).equals(leftCredits))) {
            return true;
        }
        return false;
    }

    static boolean near(long leftMs, long rightMs, long toleranceMs) {
        // A non-positive duration means unknown, and an unknown duration is never near.
        return leftMs > 0 && rightMs > 0 && Math.abs(leftMs - rightMs) <= toleranceMs;
    }

    /** A local cache hit is reusable only when title, artist and duration are all strongly corroborated. */
    public static boolean reliable(Song song, Candidate cached) {
        return cached.hasLyrics()
                && sameTitle(song.title(), cached.title())
                && sameArtists(song.artist(), cached.artist())
                && near(song.durationMs(), cached.durationMs(), 2_000);
    }

    /**
     * Compare two usable candidate records for the same request. Album match and a duration within a second
     * come first; quality, translation coverage and then duration proximity decide among the rest.
     */
    public static int compare(Song request, Candidate left, Candidate right) {
        // A positive result means left ranks higher.
        int recording = Boolean.compare(albumMatches(request, left), albumMatches(request, right));
        if (recording != 0) return recording;

        long leftDistance = durationGap(request, left);
        long rightDistance = durationGap(request, right);
        // An unknown duration has a gap of Long.MAX_VALUE, so it never counts as within a second.
        int duration = Boolean.compare(leftDistance <= 1_000, rightDistance <= 1_000);
        if (duration != 0) return duration;

        int quality = Integer.compare(left.quality(), right.quality());
        if (quality != 0) return quality;

        int translation = Double.compare(translationCoverage(left), translationCoverage(right));
        if (translation != 0) return translation;
        // The arguments are swapped so that the smaller gap ranks higher.
        return Long.compare(rightDistance, leftDistance);
    }

    private static long durationGap(Song request, Candidate candidate) {
        if (request.durationMs() <= 0 || candidate.durationMs() <= 0) return Long.MAX_VALUE;
        return Math.abs(request.durationMs() - candidate.durationMs());
    }

    /** A non-empty, normalized album identity used to avoid comparing unrelated recordings. */
    static boolean albumMatches(Song request, Candidate candidate) {
        String album = albumKey(request.album());
        return !album.isEmpty() && album.equals(albumKey(candidate.album()));
    }

    static String albumKey(String album) {
        return normalize(MetadataText.withoutCollaborators(album));
    }

    private static double translationCoverage(Candidate candidate) {
        var lines = candidate.timeline().stream()
                .filter(line -> !line.text().isBlank())
                .toList();
        // A timeline with no text lines counts as 0 coverage.
        if (lines.isEmpty()) return 0;
        long translated = lines.stream().filter(line -> !line.translation().isBlank()).count();
        return translated / (double) lines.size();
    }
}
