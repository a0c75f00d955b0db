/*
 * Converts a lyrics offset, held to ±10 s in 0.5 s steps, between slider positions, stepper moves,
 * time mappings and labels; every method clamps first, so out-of-range offsets act as the nearest
 * limit.
 */
package dev.zaldalor.core;

import java.util.Locale;

/** Playback-offset arithmetic for the handle's slider, stepper and label. */
public final class LyricsOffset {
    public static final int LIMIT_MS = 10_000;
    public static final int STEP_MS = 500;

    private LyricsOffset() {}

    public static int clamp(int offsetMs) {
        return Math.max(-LIMIT_MS, Math.min(LIMIT_MS, offsetMs));
    }

    /**
     * Maps onto 0 to 40: -10000 gives 0, 0 gives 20, 1250 gives 22.5, rounded to 23.
     */
    public static int sliderProgress(int offsetMs) {
        return Math.round((clamp(offsetMs) + LIMIT_MS) / (float) STEP_MS);
    }

    public static int sliderValue(int progress) {
        int steps = LIMIT_MS / STEP_MS;
        return Math.max(0, Math.min(steps * 2, progress)) * STEP_MS - LIMIT_MS;
    }

    public static int nudge(int offsetMs, int direction) {
        int current = clamp(offsetMs);
        if (direction == 0) return current;

        // Moves to the next multiple of 500 strictly beyond the value: 1250 up gives 1500, 1000 up
        // gives 1500, -1250 down gives -1500.
        int step = direction > 0
                ? Math.floorDiv(current, STEP_MS) + 1
                : (int) Math.ceil(current / (double) STEP_MS) - 1;
        return clamp(step * STEP_MS);
    }

    public static int stepBy(int offsetMs, int steps) {
        if (steps == 0) return clamp(offsetMs);

        int direction = Integer.signum(steps);
        // Long arithmetic keeps large step counts from overflowing before the clamp; 1250 with 3
        // steps gives 1500 + 2 * 500 = 2500.
        long value = nudge(offsetMs, direction) + (long) (steps - direction) * STEP_MS;
        return (int) Math.max(-LIMIT_MS, Math.min(LIMIT_MS, value));
    }

    /** The lyric position for a playback position under the given offset. */
    public static long at(long positionMs, int offsetMs) {
        return positionMs + clamp(offsetMs);
    }

    /** The playback position for a lyric position, capped at 0 and at a known duration. */
    public static long seek(long positionMs, int offsetMs, long durationMs) {
        long target = Math.max(0L, positionMs - clamp(offsetMs));
        return durationMs > 0 ? Math.min(durationMs, target) : target;
    }

    public static String label(int offsetMs) {
        int value = clamp(offsetMs);
        if (value == 0) return "不偏移";
        return String.format(Locale.ROOT, "%s %.1f 秒", value > 0 ? "提前" : "延后", Math.abs(value) / 1000.0);
    }

    public static String compactLabel(int offsetMs) {
        int value = clamp(offsetMs);
        if (value == 0) return "0s";
        // 2000 gives "+2s", -1500 gives "−1.5s" with the Unicode minus.
        String seconds = value % 1000 == 0
                ? Integer.toString(Math.abs(value) / 1000)
                : String.format(Locale.ROOT, "%.1f", Math.abs(value) / 1000.0);
        return (value > 0 ? "+" : "\u2212") + seconds + "s";
    }
}
