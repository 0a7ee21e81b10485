package com.ixtalor.core.widget.spring;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Default load-more footer of SpringView: a line of text below the list that tells the user to pull,
 * to release, or that the next page is loading.
 */
public class SimpleFooter extends TextView {

    public SimpleFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(Color.parseColor("#999999"));
        // At least 50 dp high. SpringView uses the footer's height as the pull distance needed
        // before release loads.
        setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics()));
        setState(SpringView.STATE_PULL);
    }

    void setState(int state) {
        switch (state) {
            case SpringView.STATE_RELEASE:
                setText("释放立即加载");
                break;
            case SpringView.STATE_RUNNING:
                setText("正在加载...");
                break;
            // Covers STATE_PULL and any other value.
            default:
                setText("上拉加载更多");
                break;
        }
    }
}
