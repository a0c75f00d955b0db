/*
 * Keeps the last resolve's candidates for each song in SharedPreferences, as a JSON string under
 * "pool:" plus song.key(): the source policy key it was resolved under, whether it completed
 * without source errors, and the candidates in BindingStore's stored shape. A new put for the
 * song replaces the entry, whatever its policy.
 */
package dev.zaldalor.source;

import android.content.SharedPreferences;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Matching;
import dev.zaldalor.core.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreloadCache {
    /** The candidates of one resolve; complete when no source failed during it. */
    public record Pool(List<Candidate> candidates, boolean complete) {
        /**
         * The candidate that Matching.reliable accepts for the song and Matching.compare ranks
         * first, the earliest on ties; null when none is reliable.
         */
        public Candidate best(Song song) {
            Candidate best = null;
            for (Candidate candidate : candidates) {
                if (Matching.reliable(song, candidate)
                        && (best == null || Matching.compare(song, candidate, best) > 0)) {
                    best = candidate;
                }
            }
            return best;
        }
    }

    private final SharedPreferences preferences;

    public PreloadCache(SharedPreferences preferences) { this.preferences = preferences; }

    /**
     * Null when nothing is stored for the song, or it was stored under another policy. A
     * malformed entry is deleted and reads as none.
     */
    public Pool get(Song song, String policyKey) {
        var raw = preferences.getString("pool:" + song.key(), null);
        if (raw == null) return null;
        try {
            var object = new JSONObject(raw);
            if (!object.getString("policy").equals(policyKey)) return null;
            var array = object.getJSONArray("candidates");
            var candidates = new ArrayList<Candidate>();
            for (int index = 0; index < array.length(); index++) {
                candidates.add(BindingStore.decode(array.getJSONObject(index)));
            }
            return new Pool(List.copyOf(candidates), object.getBoolean("complete"));
        } catch (JSONException ignored) {
            preferences.edit().remove("pool:" + song.key()).apply();
            return null;
        }
    }

    public void put(Song song, String policyKey, List<Candidate> results, boolean errorFree) {
        try {
            var array = new JSONArray();
            for (var candidate : results) array.put(BindingStore.encode(candidate));
            preferences.edit().putString("pool:" + song.key(), new JSONObject()
                    .put("policy", policyKey)
                    .put("complete", errorFree)
                    .put("candidates", array).toString()).apply();
        } catch (JSONException error) {
            throw new IllegalArgumentException("预载缓存无法保存", error);
        }
    }
}
