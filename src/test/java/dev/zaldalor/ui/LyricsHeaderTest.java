/*
 * Checks, under Robolectric and against a live Activity, how LyricsHeaderActions puts a
 * LyricsQuickActions row into a lyrics header and how LyricsHeaderChrome tints a header's
 * background and gives it back. The header helper builds a vertical frame whose first child is a
 * slot holding the title text. The first test attaches to that header twice, drives the sync chip,
 * detaches, and then tries headers that must be refused, counting change callbacks in the shared
 * changes field. The second test paints, clears and repaints a header to see which background
 * restore leaves behind.
 */
package dev.zaldalor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LyricsHeaderTest {
    /**
     * One Activity set up through its lifecycle per test instance; JUnit makes a fresh instance
     * for each test method, so the tests share no views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Counts calls of the change callback handed to attach; the first test compares it before and
     * after detach to see that detaching reports a change.
     */
    private int changes;

    /** A header like the host's: a vertical frame holding the title's horizontal row. */
    private LinearLayout header(int orientation) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout slot = new LinearLayout(activity);
        slot.setOrientation(orientation);
        TextView title = new TextView(activity);
        title.setText("歌词");
        slot.addView(title);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the slot spans the header
        // and is as tall as its title.
        header.addView(slot, -1, -2);
        return header;
    }

    @Test
    public void rowGoesBesideTheTitleOnceAndLeavesOnDetach() {
        LyricsHeaderActions actions = new LyricsHeaderActions();
        LinearLayout header = header(LinearLayout.HORIZONTAL);
        activity.setContentView(header);
        LyricsPanelTest.Recorder recorder = new LyricsPanelTest.Recorder();
        assertTrue(actions.attach(header, null, "歌词", recorder, () -> changes++));
        // A second attach to the same header still returns true but must not add a second row,
        // which the child count of 2 (title plus one row) checks.
        assertTrue(actions.attach(header, null, "歌词", recorder, () -> changes++));
        LinearLayout slot = (LinearLayout) header.getChildAt(0);
        assertEquals(2, slot.getChildCount());
        assertTrue(slot.getChildAt(1) instanceof LyricsQuickActions);
        // Runs the main-looper tasks queued so far before the header is asked about.
        shadowOf(Looper.getMainLooper()).idle();
        // hasUsableHeader takes a predicate on header views: here it is true when the predicate
        // accepts the attached header and false when the predicate rejects every view.
        assertTrue(actions.hasUsableHeader(view -> view.getContext() == activity));
        assertFalse(actions.hasUsableHeader(view -> false));
        assertEquals(List.of(header), actions.visibleHeaders());
        // No expanded anchor, track key "id:a" and offset 0, so the chip clicked next is collapsed
        // and its click logs only "sync".
        actions.syncState(null, "id:a", 0);
        View chip = actions.syncAnchor(view -> true);
        chip.performClick();
        assertEquals(List.of("sync"), recorder.calls);
        int before = changes;
        // Detach must take the row out of the slot while leaving the title, drop the header from
        // visibleHeaders and fire the change callback at least once.
        actions.detach(header);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, slot.getChildCount());
        assertEquals(List.of(), actions.visibleHeaders());
        assertTrue(changes > before);
        // A slot laid out vertically is refused, and so is a header whose title differs from the
        // one passed to attach.
        LinearLayout stacked = header(LinearLayout.VERTICAL);
        assertFalse(actions.attach(stacked, null, "歌词", recorder, () -> changes++));
        assertFalse(actions.attach(header, null, "别的标题", recorder, () -> changes++));
    }

    @Test
    public void chromeTintsKeepingTheShapeAndGivesTheBackgroundBack() {
        LyricsHeaderChrome chrome = new LyricsHeaderChrome();
        View header = new View(activity);
        GradientDrawable own = new GradientDrawable();
        own.setCornerRadius(28);
        header.setBackground(own);
        // The header's GradientDrawable is replaced by a new GradientDrawable in the given colour
        // with the same 28 corner radius.
        chrome.paint(List.of(header), 0xFF102030);
        GradientDrawable tint = (GradientDrawable) header.getBackground();
        assertNotSame(own, tint);
        assertEquals(0xFF102030, tint.getColor().getDefaultColor());
        assertEquals(28f, tint.getCornerRadius(), 0f);
        // Painting an empty list puts the original drawable back on headers painted before, so
        // restore then has nothing to undo and returns false.
        chrome.paint(List.of(), 0xFF102030);
        assertSame(own, header.getBackground());
        assertFalse(chrome.restore(header));
        // A background the host sets over the tint is the host's to keep.
        chrome.paint(List.of(header), 0xFF102030);
        ColorDrawable host = new ColorDrawable(0xFF000000);
        header.setBackground(host);
        assertFalse(chrome.restore(header));
        assertSame(host, header.getBackground());
        // After a repaint in a new colour while the host's drawable is set, restore returns true
        // and the background is still the host's drawable.
        chrome.paint(List.of(header), 0xFF405060);
        assertTrue(chrome.restore(header));
        assertSame(host, header.getBackground());
    }
}
