/*
 * Exercises Matching's title and artist comparison, its reliability check and its candidate
 * ordering, then the tiers of RecordingFallback.select. The lyrics helper builds candidates that
 * differ only in source, artist, album, duration and LRC text, so each assertion tests one rule.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Matching's predicates and ranking, and RecordingFallback's tiers built on them. */
public class MatchingTest {
    /**
     * Four lines four seconds apart; the fallback tests compare other timelines against this one.
     */
    private static final String LRC = "[00:01.00]one\n[00:05.00]two\n[00:09.00]three\n[00:13.00]four";
    private static final Song SONG = new Song("m", "Song", "A", "Album", 200_000, null);

    private static Candidate lyrics(String source, String artist, String album, long durationMs,
                                    String lrc) {
        return new Candidate(source, "1", "Song", artist, album, durationMs, "plain", lrc, false);
    }

    @Test
    public void titlesAndArtistsCompareAfterNormalising() {
        // Bracketed tags such as (Lyrics) and [Official Video] are dropped, full-width letters and
        // case are folded, trailing punctuation is ignored, and traditional and simplified forms
        // compare equal.
        assertTrue(Matching.sameTitle("Song (Lyrics) [Official Video]", "ＳＯＮＧ!"));
        assertTrue(Matching.sameTitle("後來 (Live)", "后来 [现场版]"));
        // A live marker is kept, so "Song (Live)" differs from "Song", but (Live) and [现场版] count
        // as the same marker.
        assertFalse(Matching.sameTitle("Song (Live)", "Song"));
        // A title made only of a dropped tag normalises to empty and matches nothing, not even an
        // empty title.
        assertFalse(Matching.sameTitle("(Lyrics)", ""));
        // Artists compare as unordered sets: a " - Topic" suffix is dropped, names split on &,
        // comma, 和 and 、, and a （合作音乐人：…） note is ignored.
        assertTrue(Matching.sameArtists("Mira Vale - Topic", "mira vale"));
        assertTrue(Matching.sameArtists("A & B", "B, A"));
        assertTrue(Matching.sameArtists("周杰伦和蔡依林", "蔡依林、周杰伦"));
        assertTrue(Matching.sameArtists("A（合作音乐人：B）", "A"));
        // A missing member fails, and two empty artist lists do not match.
        assertFalse(Matching.sameArtists("A & B", "A"));
        assertFalse(Matching.sameArtists("", ""));
    }

    @Test
    public void reliabilityAndRankingRules() {
        // On the 200 000 ms song, a candidate 2000 ms off without LRC is reliable, and one 2500 ms
        // off with LRC is not.
        assertTrue(Matching.reliable(SONG, lyrics("qq", "A", "", 202_000, null)));
        assertFalse(Matching.reliable(SONG, lyrics("qq", "A", "", 202_500, LRC)));
        Candidate words = new Candidate("qq", "1", "Song", "A", "", 200_000, null, null, false,
                List.of(new TimedLyrics.Line(1_000, 2_000, "one", "", List.of(
                        new TimedLyrics.Word(1_000, 2_000, "one")))), "");
        Candidate translated = new Candidate("qq", "2", "Song", "A", "", 200_000, null, null,
                false, TimedLyrics.translate(TimedLyrics.fromLrc(LRC, 0), "[00:01.00]一"), "");
        Candidate lines = lyrics("qq", "A", "", 200_000, LRC);
        // Album, then a duration within a second, then quality, translation and closeness.
        assertTrue(Matching.compare(SONG, lyrics("qq", "A", "album", 260_000, null), words) > 0);
        assertTrue(Matching.compare(SONG, lyrics("qq", "A", "", 200_900, null), lines) < 0);
        // When both carry the same LRC, a zero duration ranks below an exact one.
        assertTrue(Matching.compare(SONG, lyrics("qq", "A", "", 0, LRC), lines) < 0);
        assertTrue(Matching.compare(SONG, words, lines) > 0);
        assertTrue(Matching.compare(SONG, translated, lines) > 0);
        // With everything else equal, 1500 ms off beats 3000 ms off.
        assertTrue(Matching.compare(SONG, lyrics("qq", "A", "", 201_500, LRC),
                lyrics("qq", "A", "", 203_000, LRC)) > 0);
    }

    @Test
    public void fallbackTrustsAnAlbumMatchOrTimelinesAgreeingAcrossSources() {
        Song video = new Song("v", "Song (Official Video)", "A", "Album", 0, Song.PlaybackType.VIDEO);
        Candidate match = lyrics("qq", "A", "Album", 200_000, LRC);
        // Of the two candidates, only the one with the song's album is chosen.
        assertEquals(match, RecordingFallback.select(video, List.of(
                lyrics("qq", "A", "Other", 200_000, LRC), match)));
        // Two album matches more than 2 s apart are ambiguous.
        assertNull(RecordingFallback.select(video, List.of(match,
                lyrics("netease", "A", "Album", 202_500, LRC))));
        // A single album match is taken even when the song has no artist and the candidate is 500
        // ms off.
        assertEquals(match, RecordingFallback.select(
                new Song("v", "Song", "", "Album", 200_500, null), List.of(match)));

        // With no album the album tier cannot apply, so a second source has to agree.
        Song bare = new Song("v", "Song", "A", "", 200_000, Song.PlaybackType.VIDEO);
        Candidate qq = lyrics("qq", "A", "", 200_000, LRC);
        // Two candidates from the same source do not confirm each other; an LRCLIB copy whose
        // lines all start five seconds later does not either, nor does one by another artist.
        assertNull(RecordingFallback.select(bare, List.of(qq, lyrics("qq", "A", "", 200_300, LRC))));
        assertNull(RecordingFallback.select(bare, List.of(qq, lyrics("lrclib", "A", "", 200_300,
                "[00:06.00]one\n[00:10.00]two\n[00:14.00]three\n[00:18.00]four"))));
        assertNull(RecordingFallback.select(bare, List.of(qq, lyrics("lrclib", "B", "", 200_300, LRC))));
        // An LRCLIB copy with the same artist and timeline, 300 ms apart, confirms the QQ
        // candidate, and that candidate is returned.
        assertEquals(qq, RecordingFallback.select(bare, List.of(qq,
                lyrics("lrclib", "A", "", 200_300, LRC))));
    }
}
