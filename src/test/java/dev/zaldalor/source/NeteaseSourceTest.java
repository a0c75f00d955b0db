/*
 * Checks how NeteaseSource searches, fetches lyrics per song id, and merges yrc word timing and
 * translations into candidates. It also covers how service errors are reported and how a stored
 * candidate is refreshed. The fetcher lambda answers any cloudsearch URL with four hits (songs 11,
 * 11, 12 and 13). It answers every other URL by the id it carries. Each test therefore chooses
 * per-id lyric bodies and failures through the map it passes to source.
 */
package dev.zaldalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class NeteaseSourceTest {
    /**
     * The album is empty and the duration of 214,506 ms equals the dt field that every search hit
     * carries.
     */
    private static final Song SONG = new Song("vid", "Paper Lanterns", "Mira Vale", "", 214_506,
            Song.PlaybackType.AUDIO);
    /**
     * A %d template for one search hit. Its second artist has an empty name, which the artist
     * assertion shows is left out of the candidate.
     */
    private static final String SONG_JSON = "{\"id\":%d,\"name\":\"Paper Lanterns\",\"ar\":"
            + "[{\"name\":\"Mira Vale\"},{\"name\":\"\"}],\"al\":{\"name\":\"Harbor\"},\"dt\":214506}";
    private static final String LRC = "[00:12.40]We fold the evening\n[00:17.80]and send them";
    /**
     * A JSON metadata line comes first. Each later line has a [start,duration] header followed by
     * (start,duration,0) word segments, all in milliseconds.
     */
    private static final String YRC = "{\"t\":0,\"c\":[{\"tx\":\"作词: Mira\"}]}\n"
            + "[12400,5400](12400,600,0)We (13000,900,0)fold (13900,3900,0)the evening\n"
            + "[17800,5300](17800,5300,0)and send them";

    /**
     * Builds a code 200 lyric body with the LRC lines, an optional yrc block, and a translation
     * under the given key, so tests can try both ytlrc and tlyric.
     */
    private static String lyric(String yrc, String translationKey, String translation)
            throws Exception {
        JSONObject body = new JSONObject().put("code", 200).put("lrc", new JSONObject().put("lyric", LRC));
        if (yrc != null) body.put("yrc", new JSONObject().put("lyric", yrc));
        return body.put(translationKey, new JSONObject().put("lyric", translation)).toString();
    }

    /** Search finds songs 11 (twice), 12 and 13; lyrics answer by id or fail with HTTP 503. */
    private static NeteaseSource source(Map<String, String> lyrics) {
        return new NeteaseSource(url -> {
            if (url.contains("cloudsearch")) return "{\"code\":200,\"result\":{\"songs\":["
                    + String.format(SONG_JSON + "," + SONG_JSON + "," + SONG_JSON + "," + SONG_JSON,
                    11, 11, 12, 13) + "]}}";
            // Takes the digits between id= and the next &. An id missing from the map fails the
            // way an HTTP 503 would.
            String body = lyrics.get(url.replaceAll(".*id=(\\d+)&.*", "$1"));
            if (body == null) throw new IOException("服务返回 HTTP 503");
            return body;
        });
    }

    @Test
    public void searchGivesWordTimedAndLineTimedCandidatesWithTranslations() throws Exception {
        // Song 12's yrc has the non-numeric duration x, so its word timing is rejected while its
        // LRC lines remain.
        List<Candidate> found = source(Map.of(
                "11", lyric(YRC, "ytlrc", "[00:12.40]我们把黄昏折成纸船"),
                "12", lyric("[1000,500](1000,x,0)bad", "tlyric", "[00:17.80]让它们漂走")))
                .search(SONG, "");

        // 11 repeats and 13 fails, which drops only that song.
        assertEquals(2, found.size());
        Candidate words = found.get(0);
        assertEquals("Mira Vale", words.artist());
        assertEquals("", words.enhancementError());
        // Only the two timed yrc lines appear; the metadata JSON line is not among them.
        assertEquals(2, words.timeline().size());
        assertEquals("We fold the evening", words.timeline().get(0).text());
        // The third word of the first line starts at its yrc offset, 13,900 ms.
        assertEquals(13_900, words.timeline().get(0).words().get(2).startMs());
        // The ytlrc line at 00:12.40 attaches to the line that starts at 12,400 ms.
        assertEquals("我们把黄昏折成纸船", words.timeline().get(0).translation());

        Candidate lines = found.get(1);
        assertFalse(lines.hasWords());
        // Invalid word data keeps the line lyrics and records a reason instead of dropping the
        // song.
        assertEquals("逐字数据无效，已保留逐行歌词", lines.enhancementError());
        assertEquals("让它们漂走", lines.timeline().get(1).translation());
    }

    @Test
    public void errorCodesAndFailuresWithoutLyricsAreThrown() throws Exception {
        // Any code other than 200 fails the whole search, and the message carries the code.
        NeteaseSource blocked = new NeteaseSource(url -> "{\"code\":-460}");
        assertEquals("网易云接口 code=-460",
                assertThrows(IOException.class, () -> blocked.search(SONG, "")).getMessage());
        // One song without lyrics and two failures: the last failure is reported.
        NeteaseSource failing = source(Map.of("11", "{\"code\":200,\"nolyric\":true}"));
        assertEquals("服务返回 HTTP 503",
                assertThrows(IOException.class, () -> failing.search(SONG, "")).getMessage());
    }

    @Test
    public void refreshKeepsStoredWordsAndTranslationTheFetchLacks() throws Exception {
        Candidate stored = source(Map.of("11", lyric(YRC, "ytlrc", "[00:12.40]我们折纸船")))
                .search(SONG, "").get(0);

        // This fetch has no yrc and an empty translation, so the refreshed candidate keeps the
        // stored words and translation.
        Candidate refreshed = source(Map.of("11", lyric(null, "ytlrc", ""))).refresh(stored);
        assertTrue(refreshed.hasWords());
        assertEquals("我们折纸船", refreshed.timeline().get(0).translation());
        // Refreshing a qqmusic candidate for id 11, with no lyrics available for it, throws
        // IOException.
        assertThrows(IOException.class, () -> source(Map.of()).refresh(
                new Candidate("qqmusic", "11", "t", "a", "", 0, null, LRC, false)));
    }
}
