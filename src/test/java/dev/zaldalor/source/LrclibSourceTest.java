/*
 * Checks how LrclibSource turns a song into request URLs and parses LRCLIB track JSON into
 * candidates. The fetcher lambda records each URL it is asked for and returns a canned body. The
 * first test covers the exact get built from title, artist, album and duration. The second covers
 * a not-found get that falls back to a field search, then a free-text query whose fetch error
 * reaches the caller.
 */
package dev.zaldalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LrclibSourceTest {
    /**
     * One track record with both plain and synced lyrics. Its duration of 214.5 seconds becomes
     * 214,500 ms in the candidate.
     */
    private static final String TRACK = "{\"id\":18235066,\"trackName\":\"Paper Lanterns\","
            + "\"artistName\":\"Mira Vale\",\"duration\":214.5,\"plainLyrics\":\"We fold\","
            + "\"syncedLyrics\":\"[00:12.40] We fold\\n[00:17.80] and send\"}";
    private static final Song SONG = new Song("vid", "Paper Lanterns", "Mira Vale",
            "Harbor Lights", 214_500, Song.PlaybackType.AUDIO);

    @Test
    public void exactGetGivesOneTimedCandidate() throws Exception {
        List<String> urls = new ArrayList<>();
        Candidate found = new LrclibSource((url, allowNotFound) -> {
            urls.add(url);
            return TRACK;
        }).search(SONG, "").get(0);

        // Only one URL is recorded, so a found exact match skips any search. Spaces become plus
        // signs, and the song's 214,500 ms is written as 214.5 seconds.
        assertEquals(List.of("https://lrclib.net/api/get?track_name=Paper+Lanterns"
                + "&artist_name=Mira+Vale&album_name=Harbor+Lights&duration=214.5"), urls);
        assertEquals("18235066", found.id());
        assertEquals(214_500, found.durationMs());
        assertEquals("We fold", found.timeline().get(0).text());
        // The last synced line has no following line, so it ends at the track duration.
        assertEquals(214_500, found.timeline().get(1).endMs());
    }

    @Test
    public void notFoundFallsThroughToSearchWhoseFailureIsThrown() throws Exception {
        List<String> urls = new ArrayList<>();
        LrclibSource source = new LrclibSource((url, allowNotFound) -> {
            urls.add(url);
            // Only free-text search URLs carry q=, so only that request fails.
            if (url.contains("q=")) throw new IOException("服务返回 HTTP 404");
            // The exact get passes allowNotFound and gets null back. That sends the source on to
            // the field search, which returns TRACK and an instrumental entry with null lyrics.
            return allowNotFound ? null : "[" + TRACK + ",{\"id\":7,\"instrumental\":true,"
                    + "\"plainLyrics\":null,\"syncedLyrics\":null}]";
        });

        List<Candidate> found = source.search(SONG, "");
        assertEquals("https://lrclib.net/api/search?track_name=Paper+Lanterns"
                + "&artist_name=Mira+Vale", urls.get(1));
        assertEquals(2, found.size());
        // The instrumental record is still kept, as a candidate without lyrics.
        assertFalse(found.get(1).hasLyrics());

        assertThrows(IOException.class, () -> source.search(SONG, " 纸灯笼 "));
        // With a query no exact get is made: the third recorded URL is the q= search, with the
        // query trimmed and percent-encoded as UTF-8.
        assertEquals("https://lrclib.net/api/search?q=%E7%BA%B8%E7%81%AF%E7%AC%BC", urls.get(2));
    }
}
