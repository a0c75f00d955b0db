/*
 * Checks the JSON strings LyricsJson builds for a lyrics payload and for playback state, reading
 * them back with org.json.
 */
package dev.zaldalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dev.zaldalor.core.Candidate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class LyricsJsonTest {
    @Test
    public void payloadCarriesTheTimeline() throws JSONException {
        JSONObject payload = new JSONObject(LyricsJson.payload(new Candidate("lrclib", "7", "t",
                "a", "", 5_000, null, "[00:01.00]one\n[00:03.00]two", false), 42, true));
        assertEquals(42, payload.getLong("serial"));
        // The candidate has line timing only, so wordTimed is false.
        assertFalse(payload.getBoolean("wordTimed"));
        JSONObject last = payload.getJSONArray("lines").getJSONObject(1);
        // The second line has no successor, so it ends at the 5,000 ms candidate duration.
        assertEquals(5_000, last.getLong("endTime"));
        assertEquals("", last.optString("translatedLyric"));
    }

    @Test
    public void playbackStateIsSanitised() throws JSONException {
        // Position -120 is clamped to 0, a NaN speed becomes 0, and the 25,000 ms offset is capped
        // at 10,000.
        JSONObject state = new JSONObject(LyricsJson.playback(3, -120, true, Float.NaN, 9, 25_000));
        assertEquals(0, state.getLong("positionMs"));
        assertEquals(0, state.getDouble("speed"), 0);
        assertEquals(10_000, state.getInt("offsetMs"));
        // The overload without the last argument writes offsetMs 0, and a speed of -2 also comes
        // out as 0.
        JSONObject older = new JSONObject(LyricsJson.playback(3, 500, false, -2f, 1));
        assertEquals(0, older.getInt("offsetMs"));
        assertEquals(0, older.getDouble("speed"), 0);
    }
}
