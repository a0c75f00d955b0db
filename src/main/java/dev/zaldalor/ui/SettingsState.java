package dev.zaldalor.ui;

import dev.zaldalor.core.LyricsOffset;
import dev.zaldalor.core.Song;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the settings page shows, sent whole to window.YtmSettingsHost.update. song is null while
 * nothing plays; route is settings, choose or confirmClear.
 */
public record SettingsState(Song song, String message, String source, String mode,
                            String rendererStatus, boolean translation, boolean preload,
                            String preloadLabel, int offsetMs, List<Source> sources, String route,
                            String searchQuery, boolean busy, boolean bound, List<Choice> choices) {
    public record Source(String id, String name, boolean enabled) {}

    /** One listed candidate; sourceId and id are what a select command sends back. */
    public record Choice(String sourceId, String id, String title, String artist, String album,
                         long durationMs, String sourceName, boolean words, boolean translation,
                         boolean selected) {}

    /**
     * The page's wire format. songKey is "" without a song, and every command the page sends
     * carries it back; offsetLabel is the same wording as the legacy dialog.
     */
    public String json() {
        try {
            JSONArray sourceArray = new JSONArray();
            for (Source item : sources) {
                sourceArray.put(new JSONObject().put("id", item.id()).put("name", item.name())
                        .put("enabled", item.enabled()));
            }
            JSONArray choiceArray = new JSONArray();
            for (Choice item : choices) {
                choiceArray.put(new JSONObject().put("sourceId", item.sourceId()).put("id", item.id())
                        .put("title", item.title()).put("artist", item.artist())
                        .put("album", item.album()).put("durationMs", item.durationMs())
                        .put("sourceName", item.sourceName()).put("words", item.words())
                        .put("translation", item.translation()).put("selected", item.selected()));
            }
            return new JSONObject()
                    .put("songKey", song == null ? "" : song.key())
                    .put("title", song == null ? "" : song.title())
                    .put("artist", song == null ? "" : song.artist())
                    .put("message", message).put("source", source).put("mode", mode)
                    .put("rendererStatus", rendererStatus).put("translation", translation)
                    .put("preload", preload).put("preloadLabel", preloadLabel)
                    .put("offsetMs", offsetMs).put("offsetLabel", LyricsOffset.label(offsetMs))
                    .put("sources", sourceArray).put("route", route).put("searchQuery", searchQuery)
                    .put("busy", busy).put("bound", bound).put("choices", choiceArray)
                    .toString();
        } catch (JSONException error) {
            throw new IllegalArgumentException("设置状态无法编码", error);
        }
    }
}
