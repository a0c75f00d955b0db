/*
 * A custom view that shows the current lyrics offset as a pill and changes it by drag, tap, mouse
 * wheel, keys or accessibility actions; in roller mode it also draws neighbouring detent labels in
 * a panel that grows with revealProgress. It never changes its own value: each change goes out
 * through commit, and the owner feeds the result back through state(), which updates the label and
 * may start a short settle animation. A blank key disables input. The toggle and reveal callbacks
 * let the owner open, close or reveal the wheel.
 */
package dev.zaldalor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

import dev.zaldalor.core.LyricsOffset;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class LyricsOffsetWheel extends View {
    private static final long SETTLE_MS = 135;
    private static final int INVALID_POINTER_ID = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final int slop;
    private final boolean roller;
    private final Consumer<View> toggle;
    private final Consumer<View> reveal;
    private final IntConsumer commit;
    private String key = "";
    private String label = "偏移";
    /**
     * value is the offset in ms as last set by state(); pointer is the tracked touch id, or
     * INVALID_POINTER_ID when no drag is active.
     */
    private int value, pointer = INVALID_POINTER_ID;
    /**
     * fraction is the part of a detent the labels are shifted by during a drag or settle, in slot
     * units; revealProgress runs from 0 to 1.
     */
    private float downY, fraction, revealProgress = 1;
    /**
     * Offset at touch down; every move computes its detents from this value, so a drag is absolute
     * rather than cumulative.
     */
    private int origin;
    /**
     * startedOpen records whether the wheel was expanded at touch down and picks the click path on
     * release.
     */
    private boolean expanded, dragging, startedOpen;
    private ValueAnimator settling;

    LyricsOffsetWheel(Context context, boolean roller, Consumer<View> toggle,
                      Consumer<View> reveal, IntConsumer commit) {
        super(context);
        this.roller = roller;
        this.toggle = toggle;
        this.reveal = reveal;
        this.commit = commit;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        describe();
    }

    void state(boolean visible, String offsetKey, int offset) {
        boolean sameKey = key.equals(offsetKey);
        // A new key, or collapsing while open, ends any touch and animation so no drag carries
        // over to another offset.
        if (!sameKey || expanded && !visible) {
            finish();
            stopSettle();
        }
        if (expanded == visible && key.equals(offsetKey) && value == offset) return;
        // In roller mode an outside change while open and not dragging, such as a key press or
        // wheel step, starts the labels 0.23 slot off-centre and eases them back; going from 0 to
        // a higher offset starts at -0.23.
        if (roller && sameKey && expanded && visible && pointer == INVALID_POINTER_ID && value != offset) {
            settleFrom(value < offset ? -0.23f : 0.23f);
        }
        expanded = visible;
        key = offsetKey;
        value = offset;
        label = offset == 0 ? "偏移" : LyricsOffset.compactLabel(offset);
        describe();
        invalidate();
    }

    void revealProgress(float progress) {
        revealProgress = progress;
        invalidate();
    }

    private void describe() {
        setContentDescription(roller ? "本曲歌词偏移滚轮" : expanded ? "收起歌词偏移" : "展开歌词偏移");
        setStateDescription(LyricsOffset.label(value));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float half = pillHalfHeight();
        float horizontalMargin = Math.round(dp(LyricsQuickActions.PILL_INSET_X)),
                radius = dp(LyricsQuickActions.PILL_RADIUS);
        paint.setTextAlign(Paint.Align.CENTER);

        if (roller && revealProgress > 0) {
            // Panel half-height goes from the pill's half-height at progress 0 to the view's
            // half-height minus 4dp at progress 1.
            float panelHalf = half + (cy - dp(4) - half) * revealProgress;
            paint.setColor(0xff171b23);
            canvas.drawRoundRect(0, cy - panelHalf, getWidth(), cy + panelHalf,
                    dp(16), dp(16), paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(sp(12));
            float baseline = -(paint.ascent() + paint.descent()) / 2f;
            for (int slot = -2; slot <= 2; slot++) {
                if (slot == 0) continue;
                // Labels are skipped where they would repeat: when stepping leaves the value
                // unchanged, or when two steps land where one did.
                int candidate = LyricsOffset.stepBy(value, slot);
                if (candidate == value || Math.abs(slot) == 2
                        && candidate == LyricsOffset.stepBy(value, Integer.signum(slot))) continue;
                // Spacing grows from 75% to 100% of a slot as the panel opens; fraction shifts
                // every label together while dragging.
                float y = cy + (slot - fraction) * slotHeight()
                        * (0.75f + 0.25f * revealProgress);
                // Fade labels near the pill and near the panel edges.
                float pillAlpha = Math.min(Math.max(0f, Math.min(1f, (Math.abs(y - cy) - half)
                        / dp(8))), Math.max(0f, Math.min(1f, (Math.min(y, getHeight() - y)
                        - dp(4)) / dp(12))));
                paint.setColor(0xffaab6d4);
                // Fades with the reveal too, so labels vanish as the panel closes.
                paint.setAlpha(Math.round(pillAlpha * revealProgress * 255));
                canvas.drawText(detentLabel(candidate), cx, y + baseline, paint);
            }
        }

        // The pill is drawn after the panel so it covers the centre slot.
        paint.setColor(isPressed() ? 0xff435172 : 0xff35415e);
        canvas.drawRoundRect(horizontalMargin, cy - half, getWidth() - horizontalMargin,
                cy + half, radius, radius, paint);
        paint.setTypeface(medium);
        drawLabel(canvas, cx, cy, sp(14));
        if (isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0xffc1ccff);
            canvas.drawRoundRect(dp(1), dp(1), getWidth() - dp(1), getHeight() - dp(1),
                    dp(12), dp(12), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    private void drawLabel(Canvas canvas, float cx, float cy, float size) {
        paint.setColor(0xffeff2ff);
        paint.setTextSize(size);
        float width = paint.measureText(label);
        float available = getWidth() - dp(12);
        // Text wider than the view minus 12dp is scaled down in proportion: a 120px label with
        // 88px available is drawn at 88/120 of the size.
        if (width > available && available > 0) paint.setTextSize(size * available / width);
        canvas.drawText(label, cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    /**
     * Action height and vertical inset are each rounded to whole pixels before the subtraction.
     */
    private float pillHalfHeight() {
        return Math.round(dp(LyricsQuickActions.ACTION_HEIGHT)) / 2f
                - Math.round(dp(LyricsQuickActions.PILL_INSET_Y));
    }
    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Returns whether a new value was committed, which the accessibility actions pass back as
     * their result.
     */
    private boolean step(int detents) {
        return change(LyricsOffset.stepBy(value, detents));
    }

    /**
     * Only sends the request; value itself changes only when state() reports the new offset back.
     */
    private boolean change(int next) {
        if (key.isBlank() || next == value) return false;
        commit.accept(next);
        return true;
    }

    private static String detentLabel(int offset) {
        // Two STEP_MS units make one displayed whole: 3 units shows as 1.5 and 4 as 2, with a
        // minus for negative and a plus for positive offsets.
        int units = Math.abs(offset) / LyricsOffset.STEP_MS;
        return (offset < 0 ? "−" : offset > 0 ? "+" : "") + units / 2 + (units % 2 != 0 ? ".5" : "");
    }

    private float slotHeight() { return dp(80) / 3; }

    /**
     * Also resets fraction, so labels snap back to their slots when an animation is cut short.
     */
    private void stopSettle() {
        if (settling != null) {
            settling.cancel();
            settling = null;
        }
        fraction = 0;
        invalidate();
    }

    private void settleFrom(float start) {
        stopSettle();
        // Without an animation, fraction simply stays at the 0 that stopSettle set.
        if (!roller || Math.abs(start) < 0.01f || !ValueAnimator.areAnimatorsEnabled()) return;
        settling = ValueAnimator.ofFloat(start, 0).setDuration(SETTLE_MS);
        settling.setInterpolator(new DecelerateInterpolator());
        settling.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        settling.start();
    }

    /**
     * Releasing the parent's intercept lock lets scrolling containers take touches again.
     */
    private void finish() {
        if (pointer == INVALID_POINTER_ID) return;
        pointer = INVALID_POINTER_ID;
        fraction = 0;
        setPressed(false);
        invalidate();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Ends the touch and cancels the animator so neither keeps running after the view leaves the
     * window.
     */
    @Override protected void onDetachedFromWindow() {
        finish();
        stopSettle();
        super.onDetachedFromWindow();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // With no key the view takes default handling and never starts tracking.
                if (key.isBlank()) return super.onTouchEvent(event);
                stopSettle();
                pointer = event.getPointerId(0);
                downY = event.getRawY();
                startedOpen = expanded;
                dragging = false;
                origin = value;
                setPressed(true);
                // Stops the parent from intercepting, so vertical drags stay with this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (!roller) reveal.accept(this);
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP -> {
                // Lifting the tracked finger ends tracking; moves from other fingers then fall
                // through to default handling.
                if (event.getPointerId(event.getActionIndex()) == pointer) finish();
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                int index = event.findPointerIndex(pointer);
                if (index < 0) return super.onTouchEvent(event);
                // Positive when the finger moves up, so dragging up raises the offset.
                float negativeOffset = downY - event.getRawY(index);
                // Once past the touch slop, dragging stays latched until the gesture ends.
                if (Math.abs(negativeOffset) > slop) dragging = true;
                if (dragging) {
                    double distance = negativeOffset / slotHeight();
                    // Clamp the drag so the offset stays within ±10 s.
                    double min = Math.floor((-LyricsOffset.LIMIT_MS - origin)
                            / (double) LyricsOffset.STEP_MS);
                    double max = Math.ceil((LyricsOffset.LIMIT_MS - origin)
                            / (double) LyricsOffset.STEP_MS);
                    distance = Math.max(min, Math.min(max, distance));
                    // Rounds half away from zero, so a distance of 1.3 gives 1 detent with
                    // fraction 0.3, and -1.5 gives -2 with 0.5.
                    int detents = (int) Math.copySign(Math.floor(Math.abs(distance) + .5), distance);
                    fraction = (float) (distance - detents);
                    // The haptic tick fires only when a new value is actually committed.
                    if (change(LyricsOffset.stepBy(origin, detents))) {
                        performHapticFeedback(HapticFeedbackConstants.SEGMENT_TICK);
                    }
                    if (roller) invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                if (pointer == INVALID_POINTER_ID) return super.onTouchEvent(event);
                // fraction is read before finish() zeroes it, so the settle starts from where the
                // finger let go.
                float released = fraction;
                finish();
                if (dragging) settleFrom(released);
                else {
                    float center = event.getY() - getHeight() / 2f;
                    // A roller tap outside the pill steps once, below giving +1 and above -1; a
                    // tap on the pill toggles the wheel. A closed non-roller wheel was already
                    // revealed at touch down, so its tap skips toggle.
                    if (roller && Math.abs(center) > pillHalfHeight()) step(center > 0 ? 1 : -1);
                    else if (roller || startedOpen) performClick();
                    else super.performClick();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL -> {
                if (pointer == INVALID_POINTER_ID) return super.onTouchEvent(event);
                finish();
                return true;
            }
        }
        // While a touch is tracked, every other event is consumed.
        return pointer != INVALID_POINTER_ID || super.onTouchEvent(event);
    }

    @Override public boolean performClick() {
        super.performClick();
        toggle.accept(this);
        return true;
    }

    /**
     * Scrolling with Ctrl held is passed on; each event moves one step whatever its size, wheel up
     * lowering the offset and wheel down raising it.
     */
    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        if (!key.isBlank() && event.getActionMasked() == MotionEvent.ACTION_SCROLL
                && (event.getMetaState() & KeyEvent.META_CTRL_ON) == 0) {
            float rawAmount = -event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (rawAmount != 0) {
                if (!roller) reveal.accept(this);
                step(rawAmount > 0 ? 1 : -1);
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys work only when expanded or in roller mode; Home and End jump to the negative and
        // positive limits.
        if (expanded || roller) {
            if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                performClick();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) {
                change(-LyricsOffset.LIMIT_MS);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MOVE_END) {
                change(LyricsOffset.LIMIT_MS);
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    step(1);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    step(-1);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(roller ? "android.widget.SeekBar" : "android.widget.Button");
        if (!roller) return;
        // Roller mode reports as a seek bar running from -10 to 10 s, with the value in seconds,
        // and offers each scroll action only while that limit is not yet reached.
        info.setRangeInfo(new AccessibilityNodeInfo.RangeInfo(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                -10f, 10f, value / 1_000f));
        if (value < LyricsOffset.LIMIT_MS)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        if (value > -LyricsOffset.LIMIT_MS)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS);
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_CLICK, "收起偏移滚轮"));
        info.setScrollable(true);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (roller) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) return step(1);
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) return step(-1);
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId() && args != null) {
                float seconds = args.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE);
                // Seconds become a slider index counted in STEP_MS from the negative limit, so 0 s
                // gives LIMIT_MS / STEP_MS, and sliderValue maps that index back to an offset.
                return change(LyricsOffset.sliderValue(Math.round((seconds * 1_000f
                        + LyricsOffset.LIMIT_MS) / LyricsOffset.STEP_MS)));
            }
        }
        return super.performAccessibilityAction(action, args);
    }
}
