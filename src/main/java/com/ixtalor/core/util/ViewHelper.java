package com.ixtalor.core.util;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.core.callback.Callback;

/**
 * View helpers: a click listener that ignores repeated taps, a text listener that reports the text
 * after each change, and a list sized to all of its rows.
 */
public class ViewHelper {
    private static final long MIN_CLICK_INTERVAL_MILLIS = 500;

    /**
     * A tap within MIN_CLICK_INTERVAL_MILLIS of the last one handled on the same view is ignored.
     */
    public static void setSingleClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            // Starts one interval in the past. Since elapsedRealtime is never negative, the first
            // tap is always handled.
            private long lastClickTime = -MIN_CLICK_INTERVAL_MILLIS;

            @Override
            public void onClick(View v) {
                // elapsedRealtime keeps counting through sleep and ignores changes to the wall
                // clock.
                long now = SystemClock.elapsedRealtime();
                if (now - lastClickTime < MIN_CLICK_INTERVAL_MILLIS) {
                    return;
                }
                // Only a handled tap restarts the interval: taps at 0, 300 and 600 ms run the
                // first and the last.
                lastClickTime = now;
                listener.onClick(v);
            }
        });
    }

    /**
     * Calls back with the whole text after each change; a cleared field gives "".
     */
    public static void setOnAfterTextChangedListener(TextView textView, Callback.Callable<String> callable) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                callable.call(s.toString());
            }
        });
    }

    /**
     * Sets the list's height to the sum of its rows and dividers, for a list inside another
     * scrolling view, which would otherwise show only its first row.
     */
    public static void autoCalculateListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before the first layout the width is 0, so rows are then measured with no width limit.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No recycled row is passed, so every row is built anew just to be measured.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            totalHeight += item.getMeasuredHeight();
        }
        if (adapter.getCount() > 1) {
            // Dividers lie only between rows: 3 rows with 2 px dividers add 4 px.
            totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }
}
