/*
 * Checks that PreloadCache stores a candidate pool per song under a policy string. A stored pool
 * comes back in stored order only for that same policy, and its best candidate must match the
 * song's duration. Entries that cannot be parsed are deleted on read.
 */
package dev.zaldalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;
import dev.zaldalor.core.TimedLyrics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreloadCacheTest {
    private static final String LRC = "[00:01.00]纸船顺着雨水走\n[00:05.00]窗台上的灯还亮着\n";

    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("dev.zaldalor.preload", Context.MODE_PRIVATE);
    private final PreloadCache cache = new PreloadCache(preferences);
    private final Song song =
            new Song("m1", "晴天", "周杰伦", "叶惠美", 269_000, Song.PlaybackType.AUDIO);

    @Test
    public void storedPoolComesBackForItsPolicyAndPicksTheReliableBest() {
        // A word-timed candidate with a translation, 500 ms longer than the 269,000 ms song.
        Candidate words = new Candidate("netease", "1", "晴天", "周杰伦", "叶惠美", 269_500,
                null, LRC, false, List.of(new TimedLyrics.Line(1_000, 5_000, "纸船顺着雨水走",
                        "Paper boats follow the rain", List.of(new TimedLyrics.Word(1_000, 3_000, "纸船"),
                        new TimedLyrics.Word(3_000, 5_000, "顺着雨水走")))), "");
        Candidate lines = new Candidate("lrclib", "2", "晴天", "周杰伦", "", 269_000,
                null, LRC, false);
        // A cover credited to a different artist than the song.
        Candidate cover = new Candidate("qq", "3", "晴天", "翻唱者", "叶惠美", 269_000,
                null, LRC, false);
        // Stored with complete set to false and under a policy string that later gets must match
        // exactly.
        cache.put(song, "netease,lrclib", List.of(cover, lines, words), false);

        PreloadCache.Pool pool = cache.get(song, "netease,lrclib");

        assertFalse(pool.complete());
        // Candidates come back in the order they were put, not ranked.
        assertEquals(List.of("3", "2", "1"),
                pool.candidates().stream().map(Candidate::id).toList());
        // Word timing survives the round trip.
        assertEquals(words.timeline(), pool.candidates().get(2).timeline());
        // best returns the word-timed entry, not the line-only lrclib one or the cover by another
        // artist.
        assertEquals("1", pool.best(song).id());
        // With the song at 300,000 ms, none of the candidates at about 269,000 ms is accepted.
        assertNull(pool.best(new Song("m1", "晴天", "周杰伦", "叶惠美", 300_000,
                Song.PlaybackType.AUDIO)));
        // Another policy string finds no pool.
        assertNull(cache.get(song, "lrclib"));
    }

    @Test
    public void malformedEntryReadsAsNoneAndIsDeleted() {
        // Truncated JSON under the pool: key.
        preferences.edit().putString("pool:" + song.key(), "{").commit();
        assertNull(cache.get(song, "netease"));
        assertFalse(preferences.contains("pool:" + song.key()));
    }
}
