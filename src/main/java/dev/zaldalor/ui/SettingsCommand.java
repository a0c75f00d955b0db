package dev.zaldalor.ui;

import dev.zaldalor.core.Song;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action from the settings page, for example
 * {"action":"step","songKey":"…","offsetMs":500}. songKey is the key of the song the page showed
 * when the control was used. offsetMs, enabled, sourceId and text are read only by the actions
 * that need them and default to 0, false and "".
 */
public record SettingsCommand(String action, String songKey, int offsetMs, boolean enabled,
                              String sourceId, String text) {
    private static final Set<String> ACTIONS = Set.of("settings", "choose", "confirmClear",
            "retry", "offset", "step", "translation", "source", "moveUp", "preload", "search",
            "select", "clearBinding", "sync", "close");

    /** @throws IllegalArgumentException for malformed JSON, an unknown action or a wrong type */
    public static SettingsCommand parse(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json == null ? "" : json);
        } catch (JSONException error) {
            throw new IllegalArgumentException("设置操作不是 JSON 对象", error);
        }
        String action = string(object, "action", true);
        if (!ACTIONS.contains(action)) throw new IllegalArgumentException("未知的设置操作：" + action);
        Object offset = object.opt("offsetMs");
        // Whole numbers only: 500 and 500.0 pass, 0.5 and "500" do not.
        if (offset != null && !(offset instanceof Number number && number.doubleValue() == Math.rint(number.doubleValue())
                && Math.abs(number.doubleValue()) <= Integer.MAX_VALUE)) {
            throw new IllegalArgumentException("offsetMs 不是整数");
        }
        Object enabled = object.opt("enabled");
        if (enabled != null && !(enabled instanceof Boolean)) throw new IllegalArgumentException("enabled 不是布尔值");
        return new SettingsCommand(action, string(object, "songKey", true),
                offset == null ? 0 : ((Number) offset).intValue(), Boolean.TRUE.equals(enabled),
                string(object, "sourceId", false), string(object, "text", false));
    }

    /** A command made while another song (or no song) was shown does not apply to this one. */
    public boolean appliesTo(Song song) {
        return songKey.equals(song == null ? "" : song.key());
    }

    private static String string(JSONObject object, String name, boolean required) {
        Object value = object.opt(name);
        if (value == null && !required) return "";
        if (!(value instanceof String text)) throw new IllegalArgumentException(name + " 不是字符串");
        return text;
    }
}
