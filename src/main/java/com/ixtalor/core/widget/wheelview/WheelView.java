/*
 * Draws the adapter's items as a vertical column centred on a float position, so a fractional
 * position shows the wheel between two items. Dragging shifts position by the finger's travel
 * divided by the row height. On release, settle picks a whole item, using a Scroller to project
 * where a fling would stop, and animates position to it. currentItem holds that rounded or target
 * item and is what getCurrentItem reports, even before the animation ends.
 */
package com.ixtalor.core.widget.wheelview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.ixtalor.core.widget.wheelview.adapter.ArrayWheelAdapter;

/**
 * One column of OptionWheelView: the items stacked in a wheel, the one between the two dividers
 * being the picked one. A drag or fling turns the wheel, which then snaps to an item.
 */
public class WheelView extends View {

    /**
     * Rows the measured height holds; onDraw paints one extra row at each end for rows sliding in
     * at the edges.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int minFlingVelocity;

    private ArrayWheelAdapter<?> adapter;
    private float lineSpacingMultiplier = 2.0f;
    private int textColor = 0xFF333333;
    private int textColorHint = 0xFF999999;

    /** Position of the wheel in items: item i sits between the dividers when position == i. */
    private float position;
    /**
     * Item reported as picked: round(position) during a drag, the target as soon as settle starts.
     */
    private int currentItem;

    /**
     * Finger y of the previous event; each move turns the wheel by the difference.
     */
    private float lastY;
    private VelocityTracker velocityTracker;
    private ValueAnimator animator;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any release faster than the plain system minimum counts as a fling.
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        dividerPaint.setColor(0xFFD8D8D8);
        // About 1 dp, never thinner than one pixel.
        dividerPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
    }

    /**
     * Turns the wheel to the item at index at once.
     */
    public void setCurrentItem(int index) {
        cancelAnimation();
        // With no adapter, or an empty one, clampIndex gives 0.
        currentItem = clampIndex(index);
        // The position jumps without animation; cancelling first keeps a running settle from
        // overriding it.
        position = currentItem;
        invalidate();
    }

    int getCurrentItem() {
        return currentItem;
    }

    void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    void setTextSize(float sp) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics()));
        // Row height follows the font metrics, so the measured height changes too.
        requestLayout();
        invalidate();
    }

    void setLineSpacingMultiplier(float multiplier) {
        lineSpacingMultiplier = multiplier;
        requestLayout();
        invalidate();
    }

    void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    void setTextColorHint(int color) {
        textColorHint = color;
        invalidate();
    }

    void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    private int getCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    private int clampIndex(int index) {
        return Math.max(0, Math.min(index, getCount() - 1));
    }

    private float itemHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // E.g. ascent -15 and descent 4 with multiplier 2 give rows 38 px high.
        return (metrics.descent - metrics.ascent) * lineSpacingMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows plus padding, e.g. 190 px for 38 px rows; resolveSize lets an exact or smaller
        // parent limit win.
        int height = (int) Math.ceil(VISIBLE_ITEMS * itemHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float textWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int nearest = Math.round(position);
        // nearest ± 3 covers the five rows plus one partly shown row at each edge.
        for (int i = nearest - VISIBLE_ITEMS / 2 - 1; i <= nearest + VISIBLE_ITEMS / 2 + 1; i++) {
            if (i < 0 || i >= getCount()) continue;
            // Offset from the middle in rows, e.g. position 2.4 puts item 3 0.6 rows below the
            // centre.
            float itemCenter = centerY + (i - position) * itemHeight;
            textPaint.setColor(i == nearest ? textColor : textColorHint);
            CharSequence text = TextUtils.ellipsize(String.valueOf(adapter.getItem(i)), textPaint,
                    textWidth, TextUtils.TruncateAt.END);
            // Subtracting half of ascent plus descent puts the text's vertical middle on
            // itemCenter.
            canvas.drawText(text, 0, text.length(), centerX,
                    itemCenter - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
        // The dividers sit half a row above and below the middle, bounding the picked row across
        // the full width.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Nothing to turn: the event goes to the parent.
        if (getCount() == 0) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch catches a turning wheel where it is.
                cancelAnimation();
                lastY = event.getY();
                // Keeps scrolling parents from taking the vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving down lowers position and brings earlier items to the middle,
                // e.g. 19 px with 38 px rows is half a row.
                position -= (event.getY() - lastY) / itemHeight();
                position = Math.max(0, Math.min(position, getCount() - 1));
                currentItem = Math.round(position);
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A cancel snaps to the nearest item without a fling.
                settle(event.getActionMasked() == MotionEvent.ACTION_UP ? velocity : 0);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A fling runs on as far as a Scroller would take it; either way the wheel ends on an item.
     */
    private void settle(float velocity) {
        float itemHeight = itemHeight();
        float target = position;
        int duration = 200;
        if (Math.abs(velocity) > minFlingVelocity) {
            Scroller scroller = new Scroller(getContext());
            // Works in pixels: it starts at position times row height, negates the velocity so a
            // downward fling lowers it, and is bounded to 0..(count - 1) rows.
            scroller.fling(0, (int) (position * itemHeight), 0, (int) -velocity,
                    0, 0, 0, (int) ((getCount() - 1) * itemHeight));
            // Back to items, e.g. a final y of 380 with 38 px rows gives 10.
            target = scroller.getFinalY() / itemHeight;
            duration = Math.max(duration, scroller.getDuration());
        }
        // currentItem changes now, before the wheel arrives there.
        currentItem = clampIndex(Math.round(target));
        animator = ValueAnimator.ofFloat(position, currentItem);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            position = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            // cancel() leaves position mid-turn while currentItem still holds the old target,
            // until the next move or settle.
            animator = null;
        }
    }
}
