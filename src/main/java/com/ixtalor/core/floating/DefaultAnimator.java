/*
 * Builds the default enter and exit animations for a floating window. Each is an int ValueAnimator
 * that slides the window along one axis, between a point just off screen and the window's current
 * position. initValue picks the axis and the off-screen start from the side pattern and the
 * window's distances to the display edges. getAnimator runs that range forward to enter and
 * reversed to exit. Every frame is written into the layout params and pushed through the window
 * manager. The animator is returned unstarted, so the caller attaches listeners and starts it.
 */
package com.ixtalor.core.floating;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import java.io.Serializable;

public class DefaultAnimator implements OnFloatingCallbacks.OnFloatingAnimator {

    @Override
    public Animator enterAnim(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager, int sidePattern) {
        return getAnimator(view, layoutParams, windowManager, sidePattern, false);
    }

    @Override
    public Animator exitAnim(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager, int sidePattern) {
        return getAnimator(view, layoutParams, windowManager, sidePattern, true);
    }

    /**
     * Both directions share one computed range: entry runs from the off-screen point to the
     * current position, and exit swaps the two ends, so the window leaves by the edge it would
     * enter from.
     */
    private Animator getAnimator(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager, int sidePattern, boolean reverse) {
        final Triple<Integer, Integer, Boolean> value = initValue(view, layoutParams, windowManager, sidePattern);
        int defValue;
        int targetValue;
        if (!reverse) {
            defValue = value.first;
            targetValue = value.second;
        } else {
            defValue = value.second;
            targetValue = value.first;
        }
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(defValue, targetValue);
        // Each frame sets x when the axis flag is true, or y otherwise, then re-lays out the
        // window. Any exception from that update cancels the animator, so it stops writing to a
        // window that can no longer take the change.
        valueAnimator.addUpdateListener(animation -> {
            try {
                int val = (Integer) animation.getAnimatedValue();
                if (value.third) layoutParams.x = val;
                else layoutParams.y = val;
                windowManager.updateViewLayout(view, layoutParams);
            } catch (Exception e) {
                valueAnimator.cancel();
            }
        });
        return valueAnimator;
    }

    /**
     * 计算动画起点（屏幕外）、终点（浮窗当前位置）以及是否沿X轴移动
     */
    private Triple<Integer, Integer, Boolean> initValue(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager, int sidePattern) {
        Rect displayRect = new Rect();
        windowManager.getDefaultDisplay().getRectSize(displayRect);
        int leftDistance = layoutParams.x;
        // view.getRight() serves as the view's width here. For example, with a display right edge
        // of 1080, x at 800 and getRight 200, the window is 80 px from the right edge.
        int rightDistance = displayRect.right - (layoutParams.x + view.getRight());
        int topDistance = layoutParams.y;
        int bottomDistance = displayRect.bottom - (layoutParams.y + view.getBottom());
        int minX = Math.min(leftDistance, rightDistance);
        int minY = Math.min(topDistance, bottomDistance);
        boolean axis_X;
        int defVal;
        int endVal;
        // VERTICAL always slides on y and HORIZONTAL always on x. Any other pattern picks the axis
        // whose nearer edge is closer, and a tie goes to x. Example: left 30, right 500, top 200,
        // bottom 900 gives minX 30 and minY 200, so the window slides on x from -width.
        switch (sidePattern) {
            case FloatingWindowImpl.RESULT_VERTICAL:
                axis_X = false;
                // The start is either one view height above the top, or at the bottom edge of the
                // display.
                defVal = topDistance < bottomDistance ? -view.getBottom() : displayRect.bottom;
                endVal = layoutParams.y;
                break;
            case FloatingWindowImpl.RESULT_HORIZONTAL:
                axis_X = true;
                // A start of minus the view's width places the window just past the left edge; the
                // display's right edge places it just past the right edge. The nearer side wins,
                // and a tie goes to the right.
                defVal = leftDistance < rightDistance ? -view.getRight() : displayRect.right;
                endVal = layoutParams.x;
                break;
            default:
                if (minX <= minY) {
                    axis_X = true;
                    defVal = leftDistance < rightDistance ? -view.getRight() : displayRect.right;
                    endVal = layoutParams.x;
                } else {
                    axis_X = false;
                    defVal = topDistance < bottomDistance ? -view.getBottom() : displayRect.bottom;
                    endVal = layoutParams.y;
                }
                break;
        }
        return new Triple<>(defVal, endVal, axis_X);
    }

    /**
     * Holder for the animation's start value, end value and axis flag, where true means x.
     */
    private static class Triple<F, S, T> implements Serializable {
        public F first;
        public S second;
        public T third;

        public Triple(F first, S second, T third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

}
