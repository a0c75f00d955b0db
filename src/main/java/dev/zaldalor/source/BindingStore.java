/*
 * Stores the lyrics Candidate chosen for each song in SharedPreferences as a JSON string under
 * "binding:" plus song.key(). get decodes the entry, put encodes it, and remove deletes it. The
 * static encode and decode define the stored shape, which includes an optional "enhanced" array of
 * word-timed lines handled by LyricsJson.
 */
package dev.zaldalor.source;

import android.content.SharedPreferences;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Song;
import dev.zaldalor.core.TimedLyrics;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class BindingStore {
    private final SharedPreferences preferences;

    public BindingStore(SharedPreferences preferences) { this.preferences = preferences; }

    public Candidate get(Song song) {
        var raw = preferences.getString("binding:" + song.key(), null);
        if (raw == null) return null;
        try {
            // A malformed string, or a missing required field (source, id, title, artist,
            // duration), deletes the entry so it is not parsed again, and the method reports no
            // binding.
            return decode(new JSONObject(raw));
        } catch (JSONException ignored) {
            preferences.edit().remove("binding:" + song.key()).apply();
            return null;
        }
    }

    static Candidate decode(JSONObject object) throws JSONException {
        List<TimedLyrics.Line> lines;
        String warning;
        try {
            // A corrupt enhanced array does not lose the binding: it decodes to no lines and a
            // warning, and a missing array simply gives an empty list.
            lines = LyricsJson.lines(object.optJSONArray("enhanced"));
            warning = "";
        } catch (JSONException | IllegalArgumentException ignored) {
            lines = List.of();
            warning = "增强缓存损坏，等待重新取词";
        }
        // isNull is true both for an explicit JSON null and for an absent key, so either case
        // gives a null plain or synced text.
        return new Candidate(object.getString("source"), object.getString("id"), object.getString("title"),
                object.getString("artist"), object.optString("album"), object.getLong("duration"), object.isNull("plain") ? null : object.optString("plain"),
                object.isNull("synced") ? null : object.optString("synced"), object.optBoolean("instrumental"), lines, warning);
    }

    public void put(Song song, Candidate candidate) {
        try {
            preferences.edit().putString("binding:" + song.key(), encode(candidate).toString()).apply();
        } catch (JSONException error) {
            throw new IllegalArgumentException("歌词绑定无法保存", error);
        }
    }

    static JSONObject encode(Candidate candidate) throws JSONException {
        var synced = candidate.synced();
        // When there is no synced text but a timeline exists, LRC text is rebuilt from it so the
        // stored entry still holds timed lyrics.
        if ((synced == null || synced.isBlank()) && candidate.hasSynced()) synced = rebuildLrc(candidate);
        // "schema" is written as 3, but decode never reads it.
        return new JSONObject()
                .put("source", candidate.sourceId())
                .put("id", candidate.id())
                .put("title", candidate.title())
                .put("artist", candidate.artist())
                .put("album", candidate.album())
                .put("duration", candidate.durationMs())
                .put("plain", candidate.plain() == null ? JSONObject.NULL : candidate.plain())
                .put("synced", synced == null ? JSONObject.NULL : synced)
                .put("schema", 3)
                .put("instrumental", candidate.instrumental())
                .put("enhanced", LyricsJson.lines(candidate.enhanced()));
    }

    /**
     * Each line becomes one newline-terminated LRC row. For example, startMs 83456 gives 1 minute,
     * 83 % 60 = 23 seconds and 456 ms, so "[01:23.456]". Past 99 minutes the field simply grows
     * wider.
     */
    private static String rebuildLrc(Candidate candidate) {
        var output = new StringBuilder();
        for (var line : candidate.timeline()) {
            var ms = line.startMs();
            output.append(String.format(Locale.ROOT, "[%02d:%02d.%03d]%s\n",
                    ms / 60000, (ms / 1000) % 60, ms % 1000, line.text()));
        }
        return output.toString();
    }

    public void remove(Song song) { preferences.edit().remove("binding:" + song.key()).apply(); }
}
