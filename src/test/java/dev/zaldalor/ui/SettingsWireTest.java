/*
 * Checks the JSON that passes between the settings page and the module: SettingsState.json() going
 * out and SettingsCommand.parse coming in. One test reads back fields of a full and an empty
 * state. One parses well-formed commands and checks appliesTo against songs. One feeds malformed
 * input that parse must refuse with IllegalArgumentException.
 */
package dev.zaldalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.zaldalor.core.Song;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsWireTest {
    /**
     * Video id v1 gives the song key "id:v1" that state JSON carries and commands must name.
     */
    private static final Song SONG = new Song("v1", "晴天", "周杰伦", "叶惠美", 269_000, Song.PlaybackType.AUDIO);

    @Test
    public void stateJsonCarriesWhatThePageRenders() throws Exception {
        JSONObject state = new JSONObject(new SettingsState(SONG, "已找到", "网易云音乐", "逐字同步", "",
                true, false, "预加载已关闭", -1500,
                List.of(new SettingsState.Source("netease", "网易云音乐", true)), "choose", "晴天", false, true,
                List.of(new SettingsState.Choice("qq", "42", "晴天", "周杰伦", "叶惠美", 269_000, "QQ 音乐",
                        true, false, true))).json());
        // The key is "id:" plus the song's id, and an offset of -1500 ms is labelled as a 1.5
        // second delay.
        assertEquals("id:v1 晴天 延后 1.5 秒 choose", state.getString("songKey") + " " + state.getString("title")
                + " " + state.getString("offsetLabel") + " " + state.getString("route"));
        assertTrue(state.getJSONArray("sources").getJSONObject(0).getBoolean("enabled"));
        JSONObject choice = state.getJSONArray("choices").getJSONObject(0);
        assertEquals("qq 42 269000 true", choice.getString("sourceId") + " " + choice.getString("id") + " "
                + choice.getLong("durationMs") + " " + choice.getBoolean("selected"));
        JSONObject empty = new JSONObject(new SettingsState(null, "播放歌曲后查询歌词", "", "", "", true, true, "",
                0, List.of(), "settings", "", false, false, List.of()).json());
        // With no song, songKey is still present, as an empty string.
        assertEquals("", empty.getString("songKey"));
    }

    @Test
    public void commandsParseFromThePageShapeAndApplyOnlyToTheirSong() {
        SettingsCommand source = SettingsCommand.parse(
                "{\"action\":\"source\",\"songKey\":\"id:v1\",\"sourceId\":\"qq\",\"enabled\":true}");
        // Fields a command doesn't carry default to 0, false and empty strings, as the expected
        // records show.
        assertEquals(new SettingsCommand("source", "id:v1", 0, true, "qq", ""), source);
        assertEquals(new SettingsCommand("step", "id:v1", -500, false, "", ""),
                SettingsCommand.parse("{\"action\":\"step\",\"songKey\":\"id:v1\",\"offsetMs\":-500}"));
        assertTrue(source.appliesTo(SONG));
        // A command naming id:v1 applies only to that song, not to another id or to no song. The
        // close command with an empty key applies with no song.
        assertFalse(source.appliesTo(new Song("v2", "", "", "", 0, null)));
        assertFalse(source.appliesTo(null));
        assertTrue(SettingsCommand.parse("{\"action\":\"close\",\"songKey\":\"\"}").appliesTo(null));
    }

    @Test
    public void malformedCommandsAreRejected() {
        // Each case breaks one rule: not JSON, an array instead of an object, an unknown action, a
        // missing songKey, a fractional or quoted offset, a quoted boolean, or a null text.
        for (String json : List.of("nope", "[]", "{\"action\":\"fly\",\"songKey\":\"\"}", "{\"action\":\"close\"}",
                "{\"action\":\"offset\",\"songKey\":\"\",\"offsetMs\":0.5}",
                "{\"action\":\"offset\",\"songKey\":\"\",\"offsetMs\":\"500\"}",
                "{\"action\":\"preload\",\"songKey\":\"\",\"enabled\":\"yes\"}",
                "{\"action\":\"search\",\"songKey\":\"\",\"text\":null}")) {
            // The JSON text is the assertion message, naming the case that failed to throw.
            assertThrows(json, IllegalArgumentException.class, () -> SettingsCommand.parse(json));
        }
    }
}
