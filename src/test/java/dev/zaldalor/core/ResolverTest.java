/*
 * Runs Resolver.resolve over scripted sources. It checks which candidate is selected, which are
 * refused, how failures become error strings and how cancellation stops the search. Fake is shared
 * with PlaylistPreloaderTest, and the lyrics helper builds plain-LRC candidates from this file's
 * four-line lyric.
 */
package dev.zaldalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResolverTest {
    static final String LRC = "[00:01.00]纸船顺着雨水走\n[00:05.00]窗台上的灯还亮着\n"
            + "[00:09.00]我们把黄昏折好\n[00:13.00]等风把它带回来\n";

    /** Answers with its candidates, or throws its failure, and counts the searches. */
    static final class Fake implements LyricsSource {
        final String id;
        final String name;
        final List<Candidate> answer;
        final Exception failure;
        /**
         * Runs inside search before the answer or the failure, so a test can act in the middle of
         * a resolve, as the cancellation test does.
         */
        Runnable onSearch = () -> { };
        int searches;

        Fake(String id, String name, List<Candidate> answer, Exception failure) {
            this.id = id;
            this.name = name;
            this.answer = answer;
            this.failure = failure;
        }

        @Override public String id() { return id; }

        @Override public String name() { return name; }

        @Override public List<Candidate> search(Song song, String query) throws Exception {
            searches++;
            onSearch.run();
            // The search is counted even when it then throws.
            if (failure != null) throw failure;
            return answer;
        }
    }

    static Candidate lyrics(String source, String id, String title, String artist, String album,
            long durationMs) {
        return new Candidate(source, id, title, artist, album, durationMs, null, LRC, false);
    }

    /**
     * A candidate that carries a translation: TimedLyrics.translate attaches the English lines to
     * the LRC timeline, and the first line's translation is checked later.
     */
    private static Candidate translated(String source, String id, long durationMs) {
        return new Candidate(source, id, "晴天", "周杰伦", "", durationMs, null, LRC, false,
                TimedLyrics.translate(TimedLyrics.fromLrc(LRC, durationMs),
                        "[00:01.00]Paper boats follow the rain\n[00:05.00]The lamp on the sill still glows\n"
                                + "[00:09.00]We fold the evening away\n[00:13.00]Until the wind brings it back\n"),
                "");
    }

    private static final Song SONG =
            new Song("m1", "晴天", "周杰伦", "叶惠美", 269_000, Song.PlaybackType.AUDIO);

    @Test
    public void picksTheRecordingAcrossSourcesAndBorrowsItsTranslation() {
        Fake netease = new Fake("netease", "网易云音乐", null, new IOException("超时"));
        // Only "right" fits: "live" has a different title, "cover" has another artist, and "right"
        // matches the album and is 500 ms off.
        Fake qq = new Fake("qq", "QQ音乐", List.of(
                lyrics("qq", "live", "晴天 (Live)", "周杰伦", "", 300_000),
                lyrics("qq", "cover", "晴天", "翻唱者", "", 269_000),
                lyrics("qq", "right", "晴天", "周杰伦", "叶惠美", 269_500)), null);
        Fake lrclib = new Fake("lrclib", "LRCLIB", List.of(translated("lrclib", "7", 269_000)),
                null);
        List<Candidate> partials = new ArrayList<>();

        // The four-argument resolve also reports a partial result to the listener.
        Resolver.Result result = new Resolver().resolve(
                SONG, List.of(netease, qq, lrclib), () -> false, partials::add);

        assertEquals(List.of("网易云音乐：超时"), result.errors());
        // Three QQ candidates plus the LRCLIB one; the failed source adds none.
        assertEquals(4, result.candidates().size());
        // The album match outranks LRCLIB's translated copy, then takes its translation.
        assertEquals("right", result.selected().id());
        assertEquals("lrclib", result.selected().translationSourceId());
        assertEquals("Paper boats follow the rain", result.selected().timeline().get(0).translation());
        // The partial is published once, before the translation is borrowed, so its translation
        // source is empty.
        assertEquals(1, partials.size());
        assertEquals("right", partials.get(0).id());
        assertEquals("", partials.get(0).translationSourceId());
    }

    @Test
    public void refusesRecordingsNothingVouchesFor() {
        // Without an album match, none of these is vouched for: one has a live title, one another
        // artist, and one is 20 s longer.
        Fake qq = new Fake("qq", "QQ音乐", List.of(
                lyrics("qq", "live", "晴天 (Live)", "周杰伦", "", 269_000),
                lyrics("qq", "cover", "晴天", "翻唱者", "", 269_000),
                lyrics("qq", "edit", "晴天", "周杰伦", "", 289_000)), null);
        Resolver.Result result = new Resolver().resolve(SONG, List.of(qq), () -> false);
        assertNull(result.selected());
        // A refused result still lists every candidate.
        assertEquals(3, result.candidates().size());

        // A video is trusted only when another source's timeline confirms the recording.
        Song video = new Song("v1", "晴天", "周杰伦", "", 269_000, Song.PlaybackType.VIDEO);
        Fake single = new Fake("qq", "QQ音乐",
                List.of(lyrics("qq", "1", "晴天", "周杰伦", "", 269_000)), null);
        // One source alone leaves the video unselected. Adding LRCLIB's copy 400 ms away confirms
        // the timeline, and the translated LRCLIB candidate is the one chosen.
        assertNull(new Resolver().resolve(video, List.of(single), () -> false).selected());
        Fake second = new Fake("lrclib", "LRCLIB", List.of(translated("lrclib", "7", 269_400)),
                null);
        assertEquals("7", new Resolver().resolve(video, List.of(single, second), () -> false)
                .selected().id());
    }

    @Test
    public void stopsBetweenSourcesOnceCancelled() {
        boolean[] cancelled = {false};
        Fake netease = new Fake("netease", "网易云音乐",
                List.of(lyrics("netease", "1", "晴天", "周杰伦", "叶惠美", 269_000)), null);
        // The flag is raised during the first source's search, so QQ is never searched and even
        // NetEase's album match is not selected.
        netease.onSearch = () -> cancelled[0] = true;
        Fake qq = new Fake("qq", "QQ音乐", List.of(), null);

        Resolver.Result result = new Resolver().resolve(
                SONG, List.of(netease, qq), () -> cancelled[0]);

        assertTrue(result.cancelled());
        assertNull(result.selected());
        assertEquals(0, qq.searches);
    }
}
