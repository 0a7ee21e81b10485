package com.ixtalor.core.widget.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixtalor.core.widget.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * Option picker made of wheel columns; the first column shows the list given to setAdapter and
 * getSelectedResultIndex tells which item is picked. The text setters apply to every column and
 * return this, so they chain.
 */
public class OptionWheelView extends LinearLayout {

    /**
     * The picked index of each column.
     */
    public static class Result {
        /**
         * Index in the first column; 0 when the list is empty.
         */
        public final int index1;

        Result(int index1) {
            this.index1 = index1;
        }
    }

    private final WheelView firstWheelView;
    private ArrayWheelAdapter<?> firstAdapter;

    public OptionWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        firstWheelView = new WheelView(context);
        // With a width of 0 and weight 1, the column takes all the width of the row.
        addView(firstWheelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Text size in sp.
     */
    public OptionWheelView setTextSize(float size) {
        firstWheelView.setTextSize(size);
        return this;
    }

    /**
     * Height of a row as a multiple of the text height.
     */
    public OptionWheelView setLineSpacingMultiplier(float multiplier) {
        firstWheelView.setLineSpacingMultiplier(multiplier);
        return this;
    }

    /**
     * Colour of the picked item.
     */
    public OptionWheelView setTextColor(int color) {
        firstWheelView.setTextColor(color);
        return this;
    }

    /**
     * Colour of the items that are not picked.
     */
    public OptionWheelView setTextColorHint(int color) {
        firstWheelView.setTextColorHint(color);
        return this;
    }

    public OptionWheelView setDividerColor(int color) {
        firstWheelView.setDividerColor(color);
        return this;
    }

    public <T> void setAdapter(List<T> items) {
        // The adapter copies the list, so later changes to items do not show in the wheel.
        ArrayWheelAdapter<T> adapter = new ArrayWheelAdapter<>(items);
        firstAdapter = adapter;
        // A new list always starts with its first item picked.
        firstWheelView.setAdapter(adapter);
    }

    public ArrayWheelAdapter<?> firstAdapter() {
        return firstAdapter;
    }

    public WheelView getFirstWheelView() {
        return firstWheelView;
    }

    public Result getSelectedResultIndex() {
        // This already reads the snap target while the wheel is still animating.
        return new Result(firstWheelView.getCurrentItem());
    }
}
