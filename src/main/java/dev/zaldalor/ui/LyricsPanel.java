/*
 * Builds a lyrics page as a vertical stack of a menu row (title plus quick actions), a status line
 * and a body frame whose content is handed to ExclusiveContent: the panel's own content while a
 * track is selected, otherwise the host-supplied native view. Synced lyrics go to the optional
 * renderer when it reports itself available; otherwise a scrollable list of tappable rows from
 * buildFallback is shown. display, nativeContent, artwork, attachment and the renderer's changed
 * callback all end in updateBody, which recomputes visibility and status from the selected track
 * and renderer availability. The position overloads then drive either the renderer or the fallback
 * highlight.
 */
package dev.zaldalor.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.zaldalor.core.Candidate;
import dev.zaldalor.core.Lrc;
import dev.zaldalor.core.LyricsOffset;

import java.util.ArrayList;
import java.util.List;

/** Custom lyrics page: menu row, status line and either the renderer, a fallback list or the native content. */
public final class LyricsPanel extends FrameLayout {
    /**
     * Background for the status line, list, panel and the menu row whenever the track has no
     * synced lyrics.
     */
    private static final int INK = Color.rgb(15, 15, 15);

    private final Actions actions;
    private final LinearLayout menuRow;
    private final LyricsQuickActions quickActions;
    private final TextView status;
    private final ScrollView scroll;
    private final LinearLayout lyrics;
    private final ExclusiveContent<View> content;
    private final FrameLayout custom;
    private final AmlLyricsView renderer;
    /**
     * Shown only while no track is selected; may be null.
     */
    private View nativeContent;

    /**
     * Compared by reference in display, so passing the same Candidate again skips the renderer
     * reload and list rebuild.
     */
    private Candidate selected;
    /**
     * Incremented on every track change and passed to the renderer with the new data.
     */
    private long serial;
    /**
     * Uptime of the last down or move in the list; auto-scroll in position waits 3 seconds after
     * it.
     */
    private long lastTouch;
    /**
     * Displayed only when no track is selected; with a track the status line shows rendererStatus
     * instead.
     */
    private String message = "";
    private final List<TextView> rows = new ArrayList<>();
    /**
     * Timed lines of the selected track, empty with no track; position searches these for the
     * active index.
     */
    private List<Lrc.Line> lines = List.of();
    /**
     * active is the highlighted row index, -1 for none; edgeColor tints the menu row for synced
     * tracks and is replaced by artwork.
     */
    private int active = -1, edgeColor = 0xFF24242B;

    /**
     * Host callbacks; seek, the offset calls and translations are also used by the quick actions
     * and the renderer.
     */
    public interface Actions {
        void seek(long positionMs);
        void retry();
        void sources(Context context);
        void choose(Context context);
        void sync(View anchor);
        void revealSync(View anchor);
        void collapseSync();
        void settings(Context context);
        void adjustOffset(String trackKey, int value, boolean additive);
        int offsetMs();
        default boolean translations() { return true; }
        default void translations(boolean enabled) {}
        void visible();
    }

    public LyricsPanel(Context context, Actions actions) {
        this(context, actions, null);
    }

    /**
     * A null rendererSource creates no renderer, so every track, synced or not, uses the fallback
     * list.
     */
    public LyricsPanel(Context context, Actions actions, String rendererSource) {
        super(context);
        this.actions = actions;
        setContentDescription("自定义歌词");
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        addView(page, new FrameLayout.LayoutParams(-1, -1));

        menuRow = new LinearLayout(context);
        menuRow.setGravity(Gravity.CENTER_VERTICAL);
        menuRow.setPadding(dp(16), dp(4), dp(8), dp(4));
        TextView title = text("歌词", 20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2, dp(48));
        titleLp.setMarginEnd(dp(8));
        menuRow.addView(title, titleLp);
        quickActions = new LyricsQuickActions(context, actions);
        menuRow.addView(quickActions, new LinearLayout.LayoutParams(0, dp(48), 1));
        page.addView(menuRow, new LinearLayout.LayoutParams(-1, -2));

        status = text("播放歌曲后查询歌词", 14);
        status.setTextColor(0xFFCCCCCC);
        status.setBackgroundColor(INK);
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(dp(16), dp(8), dp(16), dp(8));
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(context) {
            @Override public boolean dispatchTouchEvent(MotionEvent ev) {
                // Records touches before forwarding them so an automatic scroll does not fight a
                // user who is dragging the list.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_MOVE)
                    lastTouch = SystemClock.uptimeMillis();
                return super.dispatchTouchEvent(ev);
            }
        };
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(INK);
        scroll.setVisibility(GONE);
        lyrics = new LinearLayout(context);
        lyrics.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding lets the last rows scroll up towards the highlight position.
        lyrics.setPadding(dp(24), dp(24), dp(24), dp(80));
        scroll.addView(lyrics, new FrameLayout.LayoutParams(-1, -2));

        FrameLayout body = new FrameLayout(context);
        // ExclusiveContent mounts views into the body frame only through these add and remove
        // callbacks.
        content = new ExclusiveContent<>(new ExclusiveContent.Mount<>() {
            @Override public void add(View child) { body.addView(child, new FrameLayout.LayoutParams(-1, -1)); }
            @Override public void remove(View child) { body.removeView(child); }
        });
        custom = new FrameLayout(context);
        custom.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // changed re-runs updateBody so a change in renderer availability swaps between renderer
        // and fallback list.
        renderer = rendererSource == null ? null : new AmlLyricsView(context, rendererSource, new AmlLyricsView.Callbacks() {
            @Override public void seek(long positionMs) { actions.seek(positionMs); }
            @Override public void changed() { updateBody(); }
        });
        if (renderer != null) {
            renderer.setVisibility(GONE);
            custom.addView(renderer, new FrameLayout.LayoutParams(-1, -1));
        }
        // Weight 1 with zero height gives the body all height left under the menu row and status
        // line.
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * The message is stored even when a track is set, because it reappears once the track is
     * cleared.
     */
    public void display(Candidate track, String text) {
        message = text;
        menuRow.setBackgroundColor(track != null && track.hasSynced() ? edgeColor : INK);
        if (selected != track) {
            selected = track;
            long session = ++serial;
            if (renderer != null) renderer.data(track, session, actions.translations());
            buildFallback();
        }
        updateBody();
        setBackgroundColor(INK);
    }

    public void nativeContent(View view) { nativeContent = view; updateBody(); }

    public void headerMenuAttached(boolean attached) {
        menuRow.setVisibility(attached ? GONE : VISIBLE);
    }

    public void syncExpansion(View anchor, String trackKey, int offsetMs) {
        quickActions.syncState(anchor, trackKey, offsetMs);
    }

    public View syncAnchor() { return quickActions.syncAnchor(); }

    /**
     * Resets highlight, rows and scroll first, so stale rows never survive a track or translation
     * change.
     */
    private void buildFallback() {
        Candidate track = selected;
        active = -1; rows.clear(); lyrics.removeAllViews(); scroll.scrollTo(0, 0);
        lines = track != null ? track.lines() : List.of();
        if (track == null) return;
        // Without timed lines the plain text is shown as one selectable block and position finds
        // no rows to highlight.
        if (lines.isEmpty()) {
            TextView body = text(track.plain(), 21);
            body.setLineSpacing(dp(8), 1);
            body.setTextIsSelectable(true);
            lyrics.addView(body, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            Lrc.Line line = lines.get(i);
            // The timeline is read at the line's index, so it must have at least as many entries
            // as lines.
            String translated = track.timeline().get(i).translation();
            // Blank lines show a note symbol; a translation is added on a second line only when
            // enabled and not blank.
            TextView row = text((line.text().isBlank() ? "♪" : line.text()) + (actions.translations() && !translated.isBlank() ? "\n" + translated : ""), 22);
            row.setTextColor(0xFF888888);
            row.setPadding(0, dp(10), 0, dp(10));
            row.setOnClickListener(ignored -> actions.seek(line.timeMs()));
            row.setContentDescription(line.text() + "，点击跳转播放");
            rows.add(row);
            lyrics.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    public void artwork(ArtworkFrame frame) {
        edgeColor = frame.color();
        if (renderer != null) renderer.artwork(frame);
        menuRow.setBackgroundColor(selected != null && selected.hasSynced() ? edgeColor : INK);
    }

    public void restartRenderer() {
        if (renderer != null) {
            renderer.retry();
        }
    }

    /** @return the renderer's status when synced lyrics can't use it, otherwise blank. */
    public String rendererStatus() {
        // Blank when there is no track, no synced lyrics, no renderer, or the renderer is working.
        if (selected == null || !selected.hasSynced() || renderer == null || renderer.available()) {
            return "";
        }
        return renderer.status();
    }

    /**
     * Rebuilding resets active to -1, so the next position call highlights the current row again.
     */
    public void translationChanged() {
        if (renderer != null) renderer.translation(actions.translations());
        buildFallback();
    }

    /**
     * Example: a synced track with an available renderer shows the renderer and hides the list; if
     * the renderer is unavailable the list shows and the status line carries the renderer's
     * status.
     */
    private void updateBody() {
        boolean custom = selected != null;
        content.show(custom ? this.custom : nativeContent);
        boolean amllVisible = custom && selected.hasSynced() && renderer != null && renderer.available();
        scroll.setVisibility(custom && !amllVisible ? VISIBLE : GONE);
        if (renderer != null) {
            renderer.setVisibility(amllVisible ? VISIBLE : GONE);
            // The renderer runs only while the panel is shown in a visible window and the track
            // has synced lyrics.
            renderer.active(custom && selected.hasSynced() && isShown() && getWindowVisibility() == VISIBLE);
        }
        String text = custom ? rendererStatus() : message;
        status.setText(text);
        status.setVisibility(text.isBlank() ? GONE : VISIBLE);
    }

    /** Pushes the playback state to the renderer, or follows the fallback row when the renderer is unavailable. */
    public void position(long positionMs, boolean playing, float speed, long epoch) {
        // The renderer is synced even when unavailable, and the fallback row still follows
        // position when it is.
        if (renderer != null && selected != null && selected.hasSynced()) {
            renderer.sync(positionMs, playing, speed, epoch, actions.offsetMs());
            if (renderer.available()) return;
        }
        position(positionMs);
    }

    /** Highlights the active fallback row and scrolls to it unless the user touched the list recently. */
    public void position(long positionMs) {
        // The offset is applied before the lookup; unchanged indexes return early so rows are not
        // restyled every tick.
        int next = Lrc.activeLine(lines, LyricsOffset.at(positionMs, actions.offsetMs()));
        if (next == active) return;
        if (active >= 0 && active < rows.size()) style(rows.get(active), false);
        active = next;
        if (active >= 0 && active < rows.size()) {
            TextView row = rows.get(active); style(row, true);
            // Example: a row whose top is at 900 px in a 600 px tall list scrolls to 700, leaving
            // the row a third of the way down.
            if (SystemClock.uptimeMillis() - lastTouch > 3_000L)
                scroll.smoothScrollTo(0, Math.max(0, row.getTop() - scroll.getHeight() / 3));
        }
    }

    private void style(TextView row, boolean active) { row.setTextColor(active ? 0xFFFFFFFF : 0xFF888888); row.setTypeface(null, active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateBody();
        // Posted so the host callback runs after attachment completes.
        post(actions::visible);
    }

    /**
     * Stops the renderer before detaching so it does not keep running off screen.
     */
    @Override protected void onDetachedFromWindow() { if (renderer != null) renderer.active(false); super.onDetachedFromWindow(); }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (renderer != null) renderer.active(visibility == VISIBLE && isShown() && selected != null && selected.hasSynced());
        if (actions != null && visibility == VISIBLE) post(actions::visible);
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (renderer != null) renderer.active(isShown() && getWindowVisibility() == VISIBLE && selected != null && selected.hasSynced());
        if (actions != null && isAttachedToWindow()) post(actions::visible);
    }

    private TextView text(String value, float size) {
        TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size);
        view.setTextColor(Color.WHITE); view.setGravity(Gravity.CENTER_VERTICAL); return view;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
