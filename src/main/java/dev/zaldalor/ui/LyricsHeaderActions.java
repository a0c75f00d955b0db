package dev.zaldalor.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * Puts a quick-action row into host lyrics headers, right after the header's title in the title's
 * horizontal LinearLayout. Headers and rows are held weakly, so the host can drop them at any
 * time.
 */
public final class LyricsHeaderActions {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WeakHashMap<View, Binding> headers = new WeakHashMap<>();

    /**
     * The title is the given view, or else the header's first TextView showing titleText. Returns
     * false, and drops any earlier row, when there is no such title or its parent is not a
     * horizontal LinearLayout. changed runs, posted, whenever a row attaches, detaches or gains
     * or loses room.
     */
    public boolean attach(View header, TextView title, CharSequence titleText,
                          LyricsPanel.Actions actions, Runnable changed) {
        TextView anchor = title != null && inside(title, header) ? title : find(header, titleText);
        if (anchor == null || !(anchor.getParent() instanceof LinearLayout slot)
                || slot.getOrientation() != LinearLayout.HORIZONTAL) {
            detach(header);
            return false;
        }
        Binding old = headers.get(header);
        LyricsQuickActions current = old == null ? null : old.row.get();
        if (current != null && current.getParent() == slot) return true;
        detach(header);
        LyricsQuickActions row = new LyricsQuickActions(header.getContext(), actions);
        Binding binding = new Binding(row, changed);
        row.addOnAttachStateChangeListener(binding);
        row.addOnLayoutChangeListener(binding);
        // Recorded before the row is added: adding it to an attached header reports at once.
        headers.put(header, binding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                Math.round(LyricsQuickActions.ACTION_HEIGHT
                        * header.getResources().getDisplayMetrics().density), 1f);
        slot.addView(row, slot.indexOfChild(anchor) + 1, params);
        return true;
    }

    public void detach(View header) {
        Binding binding = headers.remove(header);
        LyricsQuickActions row = binding == null ? null : binding.row.get();
        if (row == null) return;
        if (row.getParent() instanceof ViewGroup parent) parent.removeView(row);
        binding.post();
    }

    public void syncState(View anchor, String trackKey, int offsetMs) {
        for (LyricsQuickActions row : rows(header -> true)) row.syncState(anchor, trackKey, offsetMs);
    }

    /** Whether a matching header is on screen with its row laid out wide enough. */
    public boolean hasUsableHeader(Predicate<View> filter) {
        for (LyricsQuickActions row : rows(header -> filter.test(header) && header.isShown())) {
            if (row.hasRoom()) return true;
        }
        return false;
    }

    /** Headers on screen that still hold their row. */
    public List<View> visibleHeaders() {
        List<View> result = new ArrayList<>();
        for (Map.Entry<View, Binding> entry : new ArrayList<>(headers.entrySet())) {
            LyricsQuickActions row = entry.getValue().row.get();
            if (row != null && row.getParent() != null && entry.getKey().isShown()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /** The shown sync chip of a matching header, or null. */
    public View syncAnchor(Predicate<View> filter) {
        for (LyricsQuickActions row : rows(filter)) {
            View anchor = row.syncAnchor();
            if (anchor != null) return anchor;
        }
        return null;
    }

    private List<LyricsQuickActions> rows(Predicate<View> filter) {
        List<LyricsQuickActions> result = new ArrayList<>();
        for (Map.Entry<View, Binding> entry : new ArrayList<>(headers.entrySet())) {
            LyricsQuickActions row = entry.getValue().row.get();
            // A row the host took out of the header no longer counts.
            if (row != null && row.getParent() != null && filter.test(entry.getKey())) result.add(row);
        }
        return result;
    }

    private static boolean inside(View view, View header) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == header) return true;
        }
        return false;
    }

    private static TextView find(View view, CharSequence text) {
        if (view instanceof TextView textView && text != null
                && text.toString().equals(String.valueOf(textView.getText()))) return textView;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Listens on the row only, so nothing here keeps the header alive. */
    private final class Binding implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
        final WeakReference<LyricsQuickActions> row;
        final Runnable changed;
        boolean room;

        Binding(LyricsQuickActions row, Runnable changed) {
            this.row = new WeakReference<>(row);
            this.changed = changed;
        }

        void post() { main.post(changed); }

        @Override public void onViewAttachedToWindow(View view) { post(); }

        @Override public void onViewDetachedFromWindow(View view) { post(); }

        @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
            boolean next = ((LyricsQuickActions) view).hasRoom();
            if (next == room) return;
            room = next;
            post();
        }
    }
}
