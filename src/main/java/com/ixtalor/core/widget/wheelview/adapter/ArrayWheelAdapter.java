package com.ixtalor.core.widget.wheelview.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of one wheel column; each item is shown by its toString().
 */
public class ArrayWheelAdapter<T> {

    private final List<T> items;

    public ArrayWheelAdapter(List<T> items) {
        // Copy, so later changes to the caller's list do not change the wheel.
        this.items = new ArrayList<>(items);
    }

    public int getItemsCount() {
        return items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
