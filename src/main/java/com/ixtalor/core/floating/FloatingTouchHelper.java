/*
 * Drags a floating window by touch and snaps it to an edge when the drag ends. The event overload
 * of updateFloat receives each touch event. On DOWN it records the raw point, refreshes the screen
 * borders and cancels any pending auto-edge message. On MOVE it starts a drag only beyond a 9 px
 * radius, then shifts the layout params by the raw delta, clamped to the borders. On UP or CANCEL
 * after a drag, it either animates to the nearest allowed edge or reports drag end. While the snap
 * animation runs, the config's anim flag blocks dragging. When the snap ends, drag end is reported
 * and the auto-edge message is posted after 1000 ms.
 */
package com.ixtalor.core.floating;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ixtalor.core.util.DisplayHelper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 浮窗拖动帮助类
 **/
public class FloatingTouchHelper {

    /**
     * 拖动贴边消息
     */
    public static final int ACTION_FLOATING_TOUCH_WHAT = 10001;

    /**
     * 父控件容器高度，即所占屏幕高度
     */
    private int parentHeight = 0;

    /**
     * 控件容器的宽度，即所占屏幕宽度
     */
    private int parentWidth = 0;

    /**
     * 上一次触摸点X的坐标
     */
    private float lastX = 0;

    /**
     * 上一次触摸点Y的坐标
     */
    private float lastY = 0;

    /**
     * 左边缘
     */
    private int leftBorder = 0;

    /**
     * 上边缘
     */
    private int topBorder = 0;

    /**
     * 右边缘
     */
    private int rightBorder = 0;

    /**
     * 下边缘
     */
    private int bottomBorder = 0;

    /**
     * Distances from the current layout position to each border, and the smaller one on each axis.
     * setDistanceValue fills them just before a snap picks its target.
     */
    private int leftDistance = 0;
    private int rightDistance = 0;
    private int topDistance = 0;
    private int bottomDistance = 0;
    private int minX = 0;
    private int minY = 0;

    /**
     * Holds the handler that delivers the delayed auto-edge message. Each use checks for null and
     * creates a handler first when none is set.
     */
    private final AtomicReference<FloatingTouchHandler> floatingTouchHandler = new AtomicReference<>();
    private final FloatingConfig config;
    private final FloatingTouchHandler.OnHandlerCallback callback;

    public FloatingTouchHelper(FloatingConfig config, FloatingTouchHandler.OnHandlerCallback callback) {
        this.config = config;
        this.callback = callback;
        this.floatingTouchHandler.set(new FloatingTouchHandler(callback));
    }

    public void updateFloat(View view, MotionEvent event, WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        // The action callback gets every event, including those that arrive while dragging is
        // disabled or an animation is running.
        if (config.getOnFloatingActionCallbacks() != null) {
            config.getOnFloatingActionCallbacks().onTouchEventChanged(view, event);
        }

        // The drag flag is cleared here, so the root layout stops consuming touches while drag is
        // off or a snap is animating.
        if(!config.isDragEnable() || config.isAnim()) {
            config.setDrag(false);
            return;
        }

        // Masking keeps only the action code, so multi-pointer events with an index in the high
        // bits still match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                config.setDrag(false);
                lastX = event.getRawX();
                lastY = event.getRawY();
                setFloatingBorderValue(view);
                if (callback != null) {
                    // A new touch cancels any pending auto-edge message, so the window is not
                    // moved away while the user holds it.
                    if (floatingTouchHandler.get() == null) {
                        floatingTouchHandler.set(new FloatingTouchHandler(callback));
                    }
                    floatingTouchHandler.get().removeMessages(FloatingTouchHelper.ACTION_FLOATING_TOUCH_WHAT);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;

                //防止触发点击事件的滑动误差
                if (!config.isDrag()) {
                    int dragThreshold = 9;
                    if ((dx * dx + dy * dy) < (dragThreshold * dragThreshold)) {
                        return;
                    }
                }
                config.setDrag(true);

                //越界判断和最终位置
                float moveX = layoutParams.x + dx;
                float moveY = layoutParams.y + dy;
                if (moveX < leftBorder) {
                    moveX = leftBorder;
                } else if (moveX > rightBorder) {
                    moveX = rightBorder;
                }
                if (moveY < topBorder) {
                    moveY = topBorder;
                } else if (moveY > bottomBorder) {
                    moveY = bottomBorder;
                } else if (moveY < 0) {
                    moveY = 0;
                }

                layoutParams.x = (int) moveX;
                layoutParams.y = (int) moveY;
                windowManager.updateViewLayout(view, layoutParams);

                if (config.getOnFloatingActionCallbacks() != null) {
                    config.getOnFloatingActionCallbacks().onDragEventChanged(view, event);
                }

                // The last point is updated only after a move is applied, so each later delta is
                // measured from the previous applied event.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A tap that never became a drag returns here, with no drag callback and no snap.
                if (!config.isDrag()) {
                    return;
                }
                if (config.getOnFloatingActionCallbacks() != null) {
                    config.getOnFloatingActionCallbacks().onDragEventChanged(view, event);
                }
                int pattern = config.getSidePattern();
                // Only the three edge patterns snap and then post the auto-edge message. Any other
                // pattern reports drag end at once and posts no message.
                if ((pattern == FloatingWindowImpl.RESULT_SIDE) || (pattern == FloatingWindowImpl.RESULT_VERTICAL) || (pattern == FloatingWindowImpl.RESULT_HORIZONTAL)) {
                    updateFloat(view, layoutParams, windowManager);
                } else {
                    if (config.getOnFloatingActionCallbacks() != null) {
                        config.getOnFloatingActionCallbacks().onDragEnd(view);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Also usable without a touch event: it refreshes the borders from the current screen size
     * before snapping.
     */
    public void updateFloat(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager) {
        setFloatingBorderValue(view);
        setSideAnimator(view, layoutParams, windowManager);
    }

    /**
     * 重置设置拖动边界值
     */
    private void setFloatingBorderValue(View view) {
        // Screen size stands in for the parent bounds. For example, the right border is 1080 - 200
        // = 880 for a 200 px wide view. Set at once, so a snap that follows uses them.
        parentWidth = DisplayHelper.getScreenWidth();
        parentHeight = DisplayHelper.getScreenHeight();
        rightBorder = parentWidth - view.getWidth();
        bottomBorder = parentHeight - view.getHeight();
    }

    /**
     * 移动到边缘时播放动画
     *
     * @param view View
     * @param layoutParams 浮窗布局参数
     * @param windowManager 浮窗管理器
     */
    private void setSideAnimator(View view, WindowManager.LayoutParams layoutParams, WindowManager windowManager) {
        setDistanceValue(layoutParams);
        final boolean horizontal;
        final int endValue;
        // In RESULT_SIDE the axis with the nearer edge wins, and a tie goes to the vertical axis.
        // Example: left 40, right 600, top 40, bottom 1200 gives minX 40, which equals minY, so
        // the window snaps to topBorder.
        switch (config.getSidePattern()) {
            case FloatingWindowImpl.RESULT_SIDE:
                if (minX < minY) {
                    horizontal = true;
                    // layoutParams.x + rightDistance equals rightBorder, because rightDistance is
                    // rightBorder - x.
                    endValue = (leftDistance < rightDistance) ? leftBorder : layoutParams.x + rightDistance;
                } else {
                    horizontal = false;
                    endValue = (topDistance < bottomDistance) ? topBorder : bottomBorder;
                }
                break;
            case FloatingWindowImpl.RESULT_VERTICAL: {
                horizontal = false;
                endValue = (topDistance < bottomDistance) ? topBorder : bottomBorder;
                break;
            }
            case FloatingWindowImpl.RESULT_HORIZONTAL: {
                horizontal = true;
                endValue = (leftDistance < rightDistance) ? leftBorder : layoutParams.x + rightDistance;
                break;
            }
            default:
                // Any other pattern, which only this method's public overload can reach, animates
                // y to 0.
                horizontal = false;
                endValue = 0;
                break;
        }

        // The animation starts from the window's current coordinate on the chosen axis.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt((horizontal ? layoutParams.x : layoutParams.y), endValue);
        valueAnimator.addUpdateListener(animation -> {
            try {
                if (horizontal) {
                    layoutParams.x = (int) animation.getAnimatedValue();
                } else {
                    layoutParams.y = (int) animation.getAnimatedValue();
                }
                windowManager.updateViewLayout(view, layoutParams);
            } catch (Exception e) {
                valueAnimator.cancel();
            }
        });
        // setAnimatorListener also starts the animator, so the snap begins here.
        FloatingAnimatorHelper.setAnimatorListener(valueAnimator, new FloatingAnimatorHelper.OnAnimatorListener() {
            @Override
            public void onStart(Animator animation) {
                // Setting the anim flag blocks dragging until the snap ends or is cancelled.
                config.setAnim(true);
            }

            @Override
            public void onEnd(Animator animation) {
                // Ending and cancelling both go through setDragEndEvent, so the anim flag is
                // always cleared and the auto-edge message is posted.
                setDragEndEvent(view);
            }

            @Override
            public void onCancel(Animator animation) {
                setDragEndEvent(view);
            }
        });
    }

    private void setDragEndEvent(View view) {
        config.setAnim(false);
        if (config.getOnFloatingActionCallbacks() != null) {
            config.getOnFloatingActionCallbacks().onDragEnd(view);
        }
        // The auto-edge callback follows one second after the snap, unless a new DOWN removes the
        // message first.
        sendAutoToEdgeMessage(1000);
    }

    /**
     * 延时发送自动贴边消息
     */
    public void sendAutoToEdgeMessage(long delay) {
        // The delay is in milliseconds. Without a callback, nothing is posted.
        if (callback != null) {
            if (floatingTouchHandler.get() == null) {
                floatingTouchHandler.set(new FloatingTouchHandler(callback));
            }
            floatingTouchHandler.get().sendEmptyMessageDelayed(FloatingTouchHelper.ACTION_FLOATING_TOUCH_WHAT, delay);
        }
    }

    /**
     * 设置距边缘的距离
     */
    private void setDistanceValue(WindowManager.LayoutParams layoutParams) {
        // Example: with rightBorder 880 and x 300, the left distance is 300, the right distance is
        // 580, and minX is 300.
        leftDistance = layoutParams.x - leftBorder;
        rightDistance = rightBorder - layoutParams.x;
        topDistance = layoutParams.y - topBorder;
        bottomDistance = bottomBorder - layoutParams.y;
        minX = Math.min(leftDistance, rightDistance);
        minY = Math.min(topDistance, bottomDistance);
    }

}
