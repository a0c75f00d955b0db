/*
 * Checks three stores kept in one preferences file, each under its own key prefix: binding:,
 * offset: and source-order. Bindings must round-trip word timing and must either drop damaged
 * entries or read them with an error. Offsets must be clamped, and a zero offset must remove its
 * key. The source registry must order, rename, move and disable sources based on what preferences
 * hold.
 */
package dev.zaldalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.LyricsSource;
import dev.zaldalor.core.Song;
import dev.zaldalor.core.TimedLyrics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BindingStore, OffsetStore and SourceRegistry on real SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("stores", Context.MODE_PRIVATE);
    private final Song song = new Song("vid", "Song", "A", "", 214_506, Song.PlaybackType.AUDIO);

    @Test
    public void wordTimedBindingRoundTripsAndCorruptEntriesAreHandled() {
        BindingStore store = new BindingStore(preferences);
        // One line from 83,456 to 85,000 ms with a translation and two words, so the binding must
        // keep word timing.
        List<TimedLyrics.Line> lines = List.of(new TimedLyrics.Line(83_456, 85_000, "We fold", "我们折",
                List.of(new TimedLyrics.Word(83_456, 84_000, "We "),
                        new TimedLyrics.Word(84_000, 85_000, "fold"))));
        // Plain and synced are passed as null; the stored entry derives synced text from the
        // timeline.
        store.put(song, new Candidate("netease", "11", "Song", "A", "Harbor", 214_506, null, null,
                false, lines, ""));
        Candidate stored = store.get(song);
        assertEquals(lines, stored.timeline());
        assertEquals("Harbor", stored.album());
        assertNull(stored.plain());
        // 83,456 ms is written as 01:23.456, and only the line text goes into synced, without its
        // translation.
        assertEquals("[01:23.456]We fold\n", stored.synced());

        String key = "binding:" + song.key();
        // Truncated JSON makes get return null and delete the key.
        preferences.edit().putString(key, "{\"source\":\"netease\"").apply();
        assertNull(store.get(song));
        assertFalse(preferences.contains(key));
        // This entry is readable, but its enhanced array holds only an empty object. The synced
        // line survives, and the error names the damaged enhancement cache.
        preferences.edit().putString(key, "{\"source\":\"lrclib\",\"id\":\"7\",\"title\":\"t\","
                + "\"artist\":\"a\",\"duration\":1,\"synced\":\"[00:01.00]x\",\"enhanced\":[{}]}").apply();
        assertEquals("增强缓存损坏，等待重新取词", store.get(song).enhancementError());
        assertEquals("x", store.get(song).timeline().get(0).text());
    }

    @Test
    public void offsetsAreClampedPerSongAndZeroIsNotStored() {
        OffsetStore store = new OffsetStore(preferences);
        // 12,000 ms is above the 10,000 ms cap.
        store.put(song, 12_000);
        assertEquals(10_000, store.get(song));
        // A song with no stored offset reads as 0.
        assertEquals(0, store.get(new Song("other", "Song", "A", "", 0, null)));
        store.put(song, 0);
        assertFalse(preferences.contains("offset:" + song.key()));
    }

    private static LyricsSource named(String id, String name) {
        // A minimal source with a fixed id and name whose search returns nothing, which is enough
        // for ordering tests.
        return new LyricsSource() {
            @Override public String id() { return id; }
            @Override public String name() { return name; }
            @Override public List<Candidate> search(Song song, String query) { return List.of(); }
        };
    }

    @Test
    public void sourceOrderEnablementAndMoveUp() {
        // With no stored order, the one-argument registry lists netease, qqmusic and lrclib in
        // that order.
        assertEquals(List.of("netease", "qqmusic", "lrclib"),
                new SourceRegistry(preferences).ordered().stream().map(LyricsSource::id).toList());
        // A repeated id replaces the source but keeps its first position.
        SourceRegistry registry = new SourceRegistry(preferences, List.of(
                named("a", "A"), named("b", "B"), named("c", "C"), named("a", "A2")));
        assertEquals("A2", registry.nameOf("a"));
        // The stored order has an unknown id, an empty entry and a repeat. ordered() keeps c once,
        // skips the rest, then appends a and b in registration order.
        preferences.edit().putString("source-order", "c,zz,,c").apply();
        assertEquals("c,a,b", String.join(",", registry.ordered().stream().map(LyricsSource::id).toList()));
        // Moving b up swaps it with the source before it and writes the whole order back.
        registry.moveUp("b");
        assertEquals("c,b,a", preferences.getString("source-order", ""));
        // Disabling b keeps it in the stored order but removes it from enabled().
        registry.setEnabled("b", false);
        assertEquals(List.of("c", "a"), registry.enabled().stream().map(LyricsSource::id).toList());
    }
}
