/*
 * Converts lyric timelines between lists of TimedLyrics.Line and JSON arrays, and builds the JSON
 * strings for the lyrics display payload and for playback state. The array shape is shared:
 * BindingStore stores it as "enhanced", and payload sends it as "lines".
 */
package dev.zaldalor.source;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.LyricsOffset;
import dev.zaldalor.core.TimedLyrics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LyricsJson {
    private LyricsJson() {}

    /**
     * Each line becomes an object with startTime, endTime, text, translatedLyric and a words
     * array. org.json drops a key whose value is null, so a null translation is stored as absent
     * and reads back as "".
     */
    public static JSONArray lines(List<TimedLyrics.Line> lines) throws JSONException {
        var array = new JSONArray();
        for (var line : lines) {
            var words = new JSONArray();
            for (var word : line.words()) {
                words.put(new JSONObject().put("startTime", word.startMs()).put("endTime", word.endMs()).put("word", word.text()));
            }
            array.put(new JSONObject().put("startTime", line.startMs()).put("endTime", line.endMs())
                    .put("text", line.text()).put("translatedLyric", line.translation()).put("words", words));
        }
        return array;
    }

    /**
     * A null array gives an empty list. Every field except translatedLyric is required, and a
     * missing one throws JSONException, which BindingStore.decode turns into a warning.
     */
    public static List<TimedLyrics.Line> lines(JSONArray array) throws JSONException {
        var lines = new ArrayList<TimedLyrics.Line>();
        if (array == null) return List.of();
        for (int index = 0; index < array.length(); index++) {
            var item = array.getJSONObject(index);
            var words = item.getJSONArray("words");
            var wordList = new ArrayList<TimedLyrics.Word>();
            for (int word = 0; word < words.length(); word++) {
                var value = words.getJSONObject(word);
                wordList.add(new TimedLyrics.Word(value.getLong("startTime"), value.getLong("endTime"), value.getString("word")));
            }
            lines.add(new TimedLyrics.Line(item.getLong("startTime"), item.getLong("endTime"),
                    item.getString("text"), item.optString("translatedLyric"), wordList));
        }
        return List.copyOf(lines);
    }

    public static String payload(Candidate candidate, long serial, boolean translation) {
        // serial is passed through unchanged; JSON errors are rethrown unchecked so callers need
        // no checked exception.
        try {
            return new JSONObject()
                    .put("serial", serial)
                    .put("lines", lines(candidate.timeline()))
                    .put("wordTimed", candidate.hasWords())
                    .put("durationMs", candidate.durationMs())
                    .put("translation", translation)
                    .toString();
        } catch (JSONException error) {
            throw new IllegalArgumentException("歌词显示数据无法编码", error);
        }
    }

    public static String playback(long serial, long positionMs, boolean playing, float speed, long epoch) {
        // Older form without an offset, which sends offset 0.
        return playback(serial, positionMs, playing, speed, epoch, 0);
    }

    public static String playback(long serial, long positionMs, boolean playing,
                                  float speed, long epoch, int offsetMs) {
        try {
            // org.json rejects NaN and infinite numbers, so a non-finite speed is sent as 0.
            // Negative speeds and positions are raised to 0. For example, position -120 with speed
            // NaN is sent as 0 and 0.
            return new JSONObject()
                    .put("serial", serial)
                    .put("positionMs", Math.max(0L, positionMs))
                    .put("playing", playing)
                    .put("speed", Float.isFinite(speed) ? Math.max(0f, speed) : 0f)
                    .put("epoch", epoch)
                    .put("offsetMs", LyricsOffset.clamp(offsetMs))
                    .toString();
        } catch (JSONException error) {
            throw new IllegalArgumentException("播放状态无法编码", error);
        }
    }
}
