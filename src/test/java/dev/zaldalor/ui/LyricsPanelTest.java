/*
 * Drives LyricsPanel and LyricsQuickActions under Robolectric through a Recorder that logs each
 * runtime request as a string, then compares that log with what the views should ask for. find
 * walks a view tree depth first to reach rows and controls by class and content description. Other
 * tests in the package reuse both helpers. The first test checks line highlighting and
 * tap-to-seek; the second steps through the sync chip, its popup wheel and reset control, and
 * closing from the runtime side.
 */
package dev.zaldalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import dev.zaldalor.core.Candidate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LyricsPanelTest {
    /** Records what the views ask of the runtime. */
    static final class Recorder implements LyricsPanel.Actions {
        /**
         * Requests in call order: seek, choose, sync, revealSync, collapseSync and adjustOffset
         * append here, while retry, sources, settings and visible record nothing.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Returned by offsetMs, so a test can set the offset the panel adds to the play position.
         */
        int offset;
        public void seek(long positionMs) { calls.add("seek " + positionMs); }
        public void retry() {}
        public void sources(Context context) {}
        public void choose(Context context) { calls.add("choose"); }
        public void sync(View anchor) { calls.add("sync"); }
        public void revealSync(View anchor) { calls.add("reveal"); }
        public void collapseSync() { calls.add("collapse"); }
        public void settings(Context context) {}
        /**
         * Logs only the track key and the value, so additive and absolute changes look alike in
         * calls.
         */
        public void adjustOffset(String trackKey, int value, boolean additive) { calls.add(trackKey + " " + value); }
        public int offsetMs() { return offset; }
        public void visible() {}
    }

    /**
     * Pre-order search: the root is tested before its children and the first match wins. A null
     * description matches any view of the type. String.valueOf turns a missing description into
     * "null", so such a view matches only the description "null".
     */
    static <T extends View> T find(View root, Class<T> type, String description) {
        if (type.isInstance(root) && (description == null || description.contentEquals(
                String.valueOf(root.getContentDescription())))) return type.cast(root);
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, description);
                if (found != null) return found;
            }
        }
        // Null when nothing in the tree matches, so a mistyped description fails later with a
        // NullPointerException rather than here.
        return null;
    }

    @Test
    public void panelHighlightsTheLineForPositionPlusOffsetAndSeeksOnTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder actions = new Recorder();
        actions.offset = 1000;
        LyricsPanel panel = new LyricsPanel(activity, actions);
        activity.setContentView(panel);
        // Three timed lines at 1 s, 5 s and 9 s. The panel gives each line a content description
        // of its text followed by a tap suffix, which is what find looks for.
        panel.display(new Candidate("lrclib", "1", "歌", "人", "", 60_000, "",
                "[00:01.00]第一行\n[00:05.00]第二行\n[00:09.00]第三行", false), "");
        TextView first = find(panel, TextView.class, "第一行，点击跳转播放");
        TextView second = find(panel, TextView.class, "第二行，点击跳转播放");
        // 4200 ms plus the 1000 ms offset is past the second line's start.
        panel.position(4_200);
        // With offset 1000, position 4200 maps to 5200 ms, between the second line at 5000 and the
        // third at 9000. So the second line is white and bold, and the first is grey.
        assertEquals(0xFFFFFFFF, second.getCurrentTextColor());
        assertEquals(Typeface.BOLD, second.getTypeface().getStyle());
        assertEquals(0xFF888888, first.getCurrentTextColor());
        // Tapping a line seeks to its own start, 1000 ms for the first, with no offset taken off.
        first.performClick();
        assertEquals(List.of("seek 1000"), actions.calls);
    }

    @Test
    public void quickActionsAndWheelChangeTheOffsetThroughActions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder actions = new Recorder();
        LyricsQuickActions quick = new LyricsQuickActions(activity, actions);
        activity.setContentView(quick);
        quick.syncState(null, "id:a", 0);
        View chip = quick.syncAnchor();
        // A collapsed chip answers keys only once expanded; a click asks the runtime to toggle.
        assertTrue(!chip.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        // The click only logs "sync"; the chip counts as expanded once syncState names it as the
        // anchor, here with an offset of 1000.
        chip.performClick();
        quick.syncState(chip, "id:a", 1_000);
        chip.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View wheel = find(popup.getContentView(), LyricsOffsetWheel.class, "本曲歌词偏移滚轮");
        wheel.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        find(popup.getContentView(), View.class, "归零本曲歌词偏移").performClick();
        wheel.performClick();
        // The key press logs 1500 and the backward scroll 500, each 500 away from the 1000 last
        // given by syncState. The reset control sends 0, and a click on the wheel asks to
        // collapse.
        assertEquals(List.of("sync", "id:a 1500", "id:a 500", "id:a 0", "collapse"), actions.calls);
        // Collapsing from the runtime closes the popup without a second collapse.
        quick.syncState(null, "id:a", 1_000);
        assertTrue(!popup.isShowing());
        assertEquals(5, actions.calls.size());
    }
}
