/*
 * Keeps the lyric providers keyed by id in registration order, and stores the user's provider
 * order, per-provider enable flags and a few switches in SharedPreferences. ordered() merges the
 * saved comma-separated order with registration order; enabled() filters that list and moveUp()
 * writes it back. The public constructor registers three sources, and the package-private one
 * takes any list.
 */
package dev.zaldalor.source;

import android.content.SharedPreferences;

import dev.zaldalor.core.LyricsSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Provider shelf plus user priority and enablement. */
public final class SourceRegistry {
    private final SharedPreferences preferences;
    private final LinkedHashMap<String, LyricsSource> providers =
            new LinkedHashMap<>();

    SourceRegistry(SharedPreferences preferences,
                   List<LyricsSource> sources) {
        this.preferences = preferences;
        sources.forEach(this::register);
    }

    public SourceRegistry(SharedPreferences preferences) {
        this(preferences, List.of(
                new NeteaseSource(), new QqMusicSource(), new LrclibSource()));
    }

    private void register(LyricsSource source) {
        // A repeated id replaces the earlier provider but keeps its place, since LinkedHashMap
        // keeps the first insertion order.
        providers.put(source.id(), source);
    }

    public List<LyricsSource> ordered() {
        List<LyricsSource> result = new ArrayList<>();
        // Saved ids come first, skipping unknown and repeated ones, then unlisted providers follow
        // in registration order; with a, b, c registered and "c,x,a" saved, the result is c, a, b.
        String saved = preferences.getString("source-order", "");
        for (String id : saved.split(",")) {
            LyricsSource source = providers.get(id);
            if (source != null && !result.contains(source)) result.add(source);
        }
        for (LyricsSource source : providers.values()) {
            if (!result.contains(source)) result.add(source);
        }
        return result;
    }

    public List<LyricsSource> enabled() {
        return ordered().stream().filter(source -> isEnabled(source.id())).toList();
    }

    public String nameOf(String id) {
        // An unknown id falls back to the id itself as the display name.
        return providers.containsKey(id) ? providers.get(id).name() : id;
    }

    public LyricsSource provider(String id) {
        return providers.get(id);
    }

    public boolean isEnabled(String id) {
        // A provider with no stored flag counts as enabled.
        return preferences.getBoolean("enabled:" + id, true);
    }

    public void setEnabled(String id, boolean value) {
        preferences.edit().putBoolean("enabled:" + id, value).apply();
    }

    public void setTranslation(boolean value) {
        preferences.edit().putBoolean("show-translation", value).apply();
    }

    public boolean preloadEnabled() {
        return preferences.getBoolean("preload-enabled", true);
    }

    public void setPreloadEnabled(boolean value) {
        preferences.edit().putBoolean("preload-enabled", value).apply();
    }

    /**
     * Swaps the provider with the one above it in the merged order. For the first provider or an
     * unknown id nothing moves, but the whole current order is still saved, so newly registered
     * providers get a fixed place.
     */
    public void moveUp(String id) {
        List<LyricsSource> sources = ordered();
        for (int index = 1; index < sources.size(); index++) {
            if (sources.get(index).id().equals(id)) {
                sources.add(index - 1, sources.remove(index));
                break;
            }
        }
        preferences.edit().putString("source-order", String.join(
                ",", sources.stream().map(LyricsSource::id).toList())).apply();
    }
}
