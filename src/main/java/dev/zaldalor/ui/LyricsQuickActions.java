/*
 * Lays out a fixed left-to-right row of two pill buttons, a flexible gap and an offset chip, all
 * routed to LyricsPanel.Actions. The panel drives expansion through syncState: when the anchor is
 * the chip and the chip is shown, a popup holding an expanded offset wheel and a reset button is
 * created once, then only updated; any other anchor dismisses it. songKey keeps the latest track
 * key so every adjustment from chip, wheel or reset targets the current track. When the popup
 * dismisses itself it reports collapseSync, while dismissWheel clears popup before dismissing so
 * its own dismissals don't.
 */
package dev.zaldalor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.transition.Fade;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Quick-action row: choose and settings buttons plus the sync offset chip,
 * which expands into an offset wheel popup.
 */
public final class LyricsQuickActions extends LinearLayout {
    /**
     * All sizes are in dp; the pill insets draw the background smaller than the 48 dp touch
     * target.
     */
    static final int ACTION_HEIGHT = 48, PILL_INSET_X = 2, PILL_INSET_Y = 9,
            PILL_RADIUS = 12;
    private static final int WHEEL_HEIGHT = 88;
    /** Height of the reset button docked below the wheel. */
    private static final int RESET_HEIGHT = 40;
    private static final int ACTION_WIDTH = 54;
    private static final int RESET_WIDTH = 48;
    private final LyricsPanel.Actions actions;
    private final LyricsOffsetWheel chip;
    /**
     * Read lazily by each offset lambda, so they always use the key from the most recent
     * syncState.
     */
    private String songKey = "";
    /**
     * Non-null exactly while the wheel is expanded; the dismiss listener compares against it.
     */
    private PopupWindow popup;
    private ValueAnimator opening;
    /**
     * Created in showWheel and kept after dismissal; updateWheel and applyReveal require them.
     */
    private LyricsOffsetWheel wheel;
    private Button reset;

    public LyricsQuickActions(Context context, LyricsPanel.Actions actions) {
        super(context);
        this.actions = actions;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Forced left-to-right so the chip stays at the end in right-to-left locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        Button choose = button("选词", "选择歌词", () -> actions.choose(context));
        Button settings = button("设置", "歌词设置", () -> actions.settings(context));
        // Every chip adjustment is sent as an absolute offset (additive false) for the current
        // songKey.
        chip = new LyricsOffsetWheel(context, false, actions::sync, actions::revealSync, offset ->
                actions.adjustOffset(songKey, offset, false));
        addView(choose, new LayoutParams(dp(ACTION_WIDTH), dp(ACTION_HEIGHT)));
        addView(settings, new LayoutParams(dp(ACTION_WIDTH), dp(ACTION_HEIGHT)));
        View weightedGap = new View(context);
        addView(weightedGap, new LayoutParams(0, 0, 1f));
        addView(chip, new LayoutParams(dp(ACTION_WIDTH), dp(ACTION_HEIGHT)));
        chip.state(false, "", actions.offsetMs());
    }

    /** The sync chip, or null while it isn't attached and shown. */
    public View syncAnchor() {
        return chip.isAttachedToWindow() && chip.isShown() ? chip : null;
    }

    /**
     * Example: at density 2 the row needs a positive height and at least 324 px of width for three
     * actions.
     */
    boolean hasRoom() {
        return getHeight() > 0 && getWidth() >= dp(ACTION_WIDTH) * 3;
    }

    public void syncState(View anchor, String trackKey, int offsetMs) {
        songKey = trackKey;
        // Expands only when the anchor is this chip and the chip is attached and shown; otherwise
        // any open popup closes.
        boolean expanded = anchor == chip && syncAnchor() != null;
        chip.state(expanded, trackKey, offsetMs);
        if (expanded) {
            if (popup == null) showWheel(trackKey, offsetMs); else updateWheel(trackKey, offsetMs);
        } else {
            dismissWheel();
        }
    }

    private void showWheel(String trackKey, int offsetMs) {
        Context context = getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sets the current track's offset to exactly zero rather than adjusting it.
        reset = button("", "归零本曲歌词偏移", () -> actions.adjustOffset(songKey, 0, false));
        reset.setCompoundDrawablesWithIntrinsicBounds(new ResetIcon(), null, null, null);
        reset.setPadding(dp(14), 0, dp(14), 0);
        wheel = new LyricsOffsetWheel(context, true, ignored -> actions.collapseSync(), ignored -> {},
                offset -> actions.adjustOffset(songKey, offset, false));
        content.addView(wheel, new LayoutParams(dp(ACTION_WIDTH), dp(WHEEL_HEIGHT)));
        content.addView(reset, new LayoutParams(dp(RESET_WIDTH), dp(RESET_HEIGHT)));
        // Sets the wheel value and the reset button's enabled state before the popup is first
        // shown.
        updateWheel(trackKey, offsetMs);
        // Non-focusable and sized to the wheel plus reset button; outside touches pass through and
        // dismiss it.
        PopupWindow next = new PopupWindow(content, dp(ACTION_WIDTH),
                dp(WHEEL_HEIGHT) + dp(RESET_HEIGHT), false);
        next.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        next.setOutsideTouchable(true);
        next.setTouchModal(false);
        next.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        next.setAnimationStyle(0);
        // With animators disabled system-wide, there is no reveal and no exit fade.
        boolean animated = ValueAnimator.areAnimatorsEnabled();
        next.setEnterTransition(null);
        next.setExitTransition(animated ? new Fade(Fade.OUT).setDuration(95) : null);
        // Starting at progress 0 before showing keeps the first frame hidden until the animation
        // begins.
        if (animated) applyReveal(0f);
        // Only reports a collapse if this popup is still current, so replaced or deliberately
        // closed popups stay silent.
        next.setOnDismissListener(() -> { if (popup == next) actions.collapseSync(); });
        popup = next;
        try {
            // Shifts the popup up by half of chip plus wheel height, centring the wheel on the
            // chip; e.g. a 96 px chip and 176 px wheel give -136.
            next.showAsDropDown(chip, 0, -(chip.getHeight() + dp(WHEEL_HEIGHT)) / 2,
                    Gravity.START);
            if (animated) {
                opening = ValueAnimator.ofFloat(0f, 1f);
                opening.setDuration(180);
                opening.setInterpolator(new DecelerateInterpolator(1.6f));
                opening.addUpdateListener(animator -> applyReveal((Float) animator.getAnimatedValue()));
                opening.start();
            }
        } catch (WindowManager.BadTokenException rejected) {
            actions.collapseSync();
        }
    }

    private void applyReveal(float progress) {
        wheel.revealProgress(progress);
        reset.setAlpha(progress);
        // The reset button fades in while sliding down from 6 dp above its final place.
        reset.setTranslationY(-dp(6) * (1f - progress));
    }

    private void updateWheel(String trackKey, int offsetMs) {
        wheel.state(true, trackKey, offsetMs);
        // Disabled at zero, where a reset would change nothing; ResetIcon dims to match.
        reset.setEnabled(offsetMs != 0);
    }

    /**
     * popup is cleared before dismiss so the dismiss listener's identity check fails and no
     * collapse is reported twice.
     */
    private void dismissWheel() {
        if (popup == null) return;
        if (opening != null) {
            opening.cancel();
            opening = null;
        }
        PopupWindow current = popup;
        popup = null;
        current.dismiss();
    }

    @Override protected void onDetachedFromWindow() {
        // Closes an open wheel and tells the host explicitly, since dismissWheel itself reports
        // nothing.
        if (popup != null) {
            dismissWheel();
            actions.collapseSync();
        }
        super.onDetachedFromWindow();
    }

    private Button button(String text, String description, Runnable click) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextSize(13);
        button.setSingleLine(true);
        button.setAllCaps(false);
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        // The first state matches not-enabled and gets the dim colour; the empty state set is the
        // default.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xFF8390A9, 0xFFE8ECFF}));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(0x403D4D65);
        fill.setCornerRadius(dp(PILL_RADIUS));
        int inset = dp(PILL_INSET_X), vertical = dp(PILL_INSET_Y);
        // Ripple masked by the rounded fill and inset like it, so touch feedback stays inside the
        // pill.
        button.setBackground(new InsetDrawable(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), fill, null), inset, vertical, inset, vertical));
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    /** Replay-arrow icon drawn from a path on a 24-unit grid; dimmed while disabled. */
    private final class ResetIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ResetIcon() {
            path.moveTo(12f, 5f);
            path.lineTo(12f, 1f);
            path.lineTo(7f, 6f);
            path.rLineTo(5f, 5f);
            path.lineTo(12f, 7f);
            path.rCubicTo(3.31f, 0f, 6f, 2.69f, 6f, 6f);
            path.cubicTo(18f, 16.31f, 15.31f, 19f, 12f, 19f);
            path.cubicTo(8.69f, 19f, 6f, 16.31f, 6f, 13f);
            path.lineTo(4f, 13f);
            path.rCubicTo(0f, 4.42f, 3.58f, 8f, 8f, 8f);
            path.cubicTo(16.42f, 21f, 20f, 17.42f, 20f, 13f);
            path.cubicTo(20f, 8.58f, 16.42f, 5f, 12f, 5f);
            path.close();
        }

        @Override public void draw(android.graphics.Canvas canvas) {
            int layer = canvas.save();
            android.graphics.Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top);
            // Maps the 24-unit path grid onto the current bounds, whatever their size.
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            paint.setColor(enabled() ? 0xFFC1CCFF : 0xFF667089);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(layer);
        }

        private boolean enabled() {
            // Scans the current state set, so the icon counts as disabled unless state_enabled is
            // present.
            for (int state : getState()) if (state == android.R.attr.state_enabled) return true;
            return false;
        }

        /**
         * Returning true makes the drawable redraw when the enabled state flips.
         */
        @Override protected boolean onStateChange(int[] states) { invalidateSelf(); return true; }
        @Override public int getIntrinsicWidth() { return dp(20); }
        @Override public int getIntrinsicHeight() { return dp(20); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public boolean isStateful() { return true; }
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
