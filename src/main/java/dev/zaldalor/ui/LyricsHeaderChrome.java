package dev.zaldalor.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/** Tints host lyrics headers with the artwork colour and keeps each header's own background. */
public final class LyricsHeaderChrome {
    private record Painted(Drawable original, Drawable tint, int color) {}

    private final WeakHashMap<View, Painted> painted = new WeakHashMap<>();

    /**
     * Paints exactly the given headers: headers painted before and missing now get their own
     * background back. A GradientDrawable keeps its shape and only takes the colour.
     */
    public void paint(List<View> headers, int color) {
        for (View header : new ArrayList<>(painted.keySet())) {
            if (!headers.contains(header)) restore(header);
        }
        for (View header : headers) {
            Painted current = painted.get(header);
            boolean ours = current != null && header.getBackground() == current.tint();
            if (ours && current.color() == color) continue;
            // A background the host set since the last paint becomes the one to give back.
            Drawable original = ours ? current.original() : header.getBackground();
            Drawable tint = original instanceof GradientDrawable gradient && gradient.getConstantState() != null
                    ? gradient.getConstantState().newDrawable().mutate() : new ColorDrawable(color);
            if (tint instanceof GradientDrawable gradient) gradient.setColor(color);
            painted.put(header, new Painted(original, tint, color));
            header.setBackground(tint);
        }
    }

    /** Puts the header's own background back; false when it was not painted or was since replaced. */
    public boolean restore(View header) {
        Painted state = painted.remove(header);
        if (state == null || header.getBackground() != state.tint()) return false;
        header.setBackground(state.original());
        return true;
    }
}
