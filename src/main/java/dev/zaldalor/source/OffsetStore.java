/*
 * Stores one lyric offset per song in SharedPreferences under "offset:" plus the song key,
 * clamping it through LyricsOffset both when writing and when reading.
 */
package dev.zaldalor.source;

import android.content.SharedPreferences;

import dev.zaldalor.core.LyricsOffset;
import dev.zaldalor.core.Song;

/** Persists small per-track lyric offsets. */
public final class OffsetStore {
    private final SharedPreferences preferences;

    public OffsetStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int get(Song song) {
        // A null song always reads as a zero offset.
        if (song == null) return 0;
        return LyricsOffset.clamp(
                preferences.getInt("offset:" + song.key(), 0));
    }

    public void put(Song song, int offsetMs) {
        if (song == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        String key = "offset:" + song.key();
        int clamped = LyricsOffset.clamp(offsetMs);
        // A clamped zero removes the key, so a song with no offset and one reset to zero read back
        // alike.
        if (clamped == 0) editor.remove(key);
        else editor.putInt(key, clamped);
        editor.apply();
    }
}
