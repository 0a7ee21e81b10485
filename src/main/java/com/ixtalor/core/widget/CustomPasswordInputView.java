/*
 * Draws its own row of boxes in place of the EditText's text and caret. The constructor limits
 * input to up to LENGTH digits. onSelectionChanged keeps the caret at the end, and onDraw reads
 * the current text length on every draw to decide how many boxes get a dot. onDraw never calls
 * super, so the typed characters themselves are never painted.
 */
package com.ixtalor.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input for the six-digit security code: six boxes, with a dot in each box that has a digit
 * instead of the digit itself.
 */
public class CustomPasswordInputView extends EditText {

    private static final int LENGTH = 6;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final float density;

    public CustomPasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Characters beyond LENGTH are rejected, so getText().length() never exceeds the number of
        // boxes drawn.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        // Without a background, the boxes drawn in onDraw are the only frame the field shows.
        setBackground(null);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(density);
        boxPaint.setColor(0xFFD8D8D8);
        dotPaint.setColor(0xFF333333);
    }

    /**
     * May hold fewer than LENGTH digits; callers check the length themselves.
     */
    public String getPasswordString() {
        return getText().toString();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The caret always stays after the last digit, so digits are only added or removed at the
        // end.
        if (getText() != null && (selStart != getText().length() || selEnd != getText().length())) {
            setSelection(getText().length());
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = 8 * density;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Box side is the share of the width left after the five gaps, capped by the height: for
        // width 380 px, density 2 (gap 16) and height 60, (380 − 80) / 6 = 50.
        float size = Math.min((width - gap * (LENGTH - 1)) / LENGTH, height);
        if (size <= 0) return;
        // The row of boxes is centred in the view.
        float startX = left + (width - size * LENGTH - gap * (LENGTH - 1)) / 2;
        float startY = top + (height - size) / 2;
        int digits = getText().length();
        for (int i = 0; i < LENGTH; i++) {
            float x = startX + i * (size + gap);
            box.set(x, startY, x + size, startY + size);
            // Insetting by half the stroke width keeps the whole stroke inside the box's cell.
            box.inset(density / 2, density / 2);
            canvas.drawRoundRect(box, 4 * density, 4 * density, boxPaint);
            if (i < digits) {
                // The dot radius is an eighth of the box side, e.g. 6.25 px for a 50 px box.
                canvas.drawCircle(box.centerX(), box.centerY(), size / 8, dotPaint);
            }
        }
    }
}
