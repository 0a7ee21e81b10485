/*
 * A 48 dp square ImageView that shows the SDK logo, scaled to fit inside the square without
 * cropping.
 */
package com.ixtalor.sdk.ui.common;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.ResHelper;

/**
 * 悬浮球：浮窗中显示的SDK图标。点击与拖动由浮窗的父布局处理，它本身不消费触摸事件。
 */
public class FloatingView extends ImageView {

    public FloatingView(Context context) {
        super(context);
        // dp2px turns 48 dp into pixels, so the icon keeps the same physical size at any screen
        // density.
        int size = DisplayHelper.dp2px(context, 48);
        setLayoutParams(new FrameLayout.LayoutParams(size, size));
        setScaleType(ScaleType.FIT_CENTER);
        setImageResource(ResHelper.getDrawable(context, "xt_icon_sdk_logo"));
    }
}
