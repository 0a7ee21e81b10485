/*
 * Places a content view inside a FloatingParentLayout and adds it as a panel window over the
 * Activity that this wrapper's base context must be. create stores the config, builds the layout
 * params, the touch helper and the root layout, wires their listeners, then adds the window. It
 * adds the window at once if the Activity's decor view already has a window token, otherwise when
 * the decor view attaches. Dragging, gravity placement, edge snapping and settleFloatingAt all
 * edit the one windowLayoutParams object and apply it with updateViewLayout. Fields stay null
 * until create runs, so the other public methods assume create was called first.
 */
package com.ixtalor.core.floating;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogUtil;
import com.ixtalor.core.util.PreferencesHelper;

/**
 * 创建一个浮窗
 */
public class FloatingWindow extends ContextWrapper implements FloatingTouchHandler.OnHandlerCallback {

    private WindowManager windowManager; // 调用系统方法实现布局添加
    private FloatingTouchHelper touchHelper; // 移动浮窗的辅助类
    private FloatingParentLayout rootView; // 浮窗父布局视图

    private FloatingConfig config; // 配置参数
    private LayoutParams windowLayoutParams; // 浮窗的布局参数
    /**
     * Both animators are kept so that starting one can cancel the other before its end listener
     * changes visibility or the showing flag.
     */
    private Animator enterAnimator, exitAnimator; // 浮窗的动画

    // 使用ViewTreeObserver监听来获取实时窗口大小
    private int lastLayoutMeasureWidth = -1; // 上一次
    /**
     * -1 means the root's layout callback has not yet recorded a measured size; the global-layout
     * listener ignores changes until both values are real.
     */
    private int lastLayoutMeasureHeight = -1;

    /**
     * The base context is expected to be an Activity; any other context makes creation report
     * failure, because there is no window token to attach to.
     */
    public FloatingWindow(Context base) {
        super(base);
    }

    /**
     * 创建浮窗
     * @param config 浮窗参数
     * @param callbacks 创建浮窗的回调
     * @return 可设置的WindowHelper
     */
    public FloatingWindow create(FloatingConfig config, OnFloatingCallbacks.OnCreateFloatingWindowCallbacks callbacks) {
        this.config = config;
        windowLayoutParams = new LayoutParams(); // 给布局参数创建 内存
        windowManager = (WindowManager) getBaseContext().getSystemService(WINDOW_SERVICE);
        // The touch helper receives this object as its callback, which is how onAutoToEdgeCallback
        // gets called after a delayed edge-snap message.
        touchHelper = new FloatingTouchHelper(config, this);

        rootView = new FloatingParentLayout(getBaseContext())
                .setConfig(config)
                .setWindowHelper(this);

        // Listeners are wired before setContentWindow adds the view, so the very first layout pass
        // already runs setGravity and records the size.
        setRootView(config);
        setContentWindow(config, callbacks);
        return this;
    }

    /**
     * 设置浮窗的根节点父布局的监听响应
     * @param config 参数
     */
    private void setRootView(FloatingConfig config) {
        // The content view is optional; with none, the root layout is added empty.
        if (config.getContentView() != null) {
            rootView.addView(config.getContentView());
        }

        // 添加父布局的Touch监听
        rootView.setOnTouchCallbacks((view, event) -> getTouchHelper().updateFloat(view, event, windowManager, windowLayoutParams));
        // 根据浮窗的gravity来对布局进行放置
        rootView.setOnLayoutListener(() -> {
            // Runs on each layout of the root; setGravity returns at once when a preset location
            // is configured.
            setGravity(rootView);

            // 获取浮窗的width与height
            lastLayoutMeasureWidth = rootView.getMeasuredWidth();
            lastLayoutMeasureHeight = rootView.getMeasuredHeight();
        });
        // 监听大小变化，看是否需要更新布局
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    // Skipping unchanged sizes keeps updateViewLayout from being called on every
                    // global layout pass, since that call itself triggers another layout.
                    boolean filterInvalidVal = lastLayoutMeasureWidth == -1 || lastLayoutMeasureHeight == -1;
                    boolean filterEqualVal = lastLayoutMeasureWidth == rootView.getMeasuredWidth() && lastLayoutMeasureHeight == rootView.getMeasuredHeight();
                    if (filterInvalidVal || filterEqualVal) return;

                    lastLayoutMeasureWidth = rootView.getMeasuredWidth();
                    lastLayoutMeasureHeight = rootView.getMeasuredHeight();
                    windowManager.updateViewLayout(rootView, windowLayoutParams);
                });
    }

    /**
     * 设置浮窗显示在Activity中
     * @param config 浮窗参数配置
     */
    private void setContentWindow(FloatingConfig config, OnFloatingCallbacks.OnCreateFloatingWindowCallbacks callbacks) {
        // 判断Window是否已经创建，如果未创建，那么就等待创建完成
        if (getWindowToken() == null){
            // Without an Activity, the failure is reported through createdResult only, and
            // callbacks.createWindow is never called.
            if (getActivity() == null) {
                if (config.getOnFloatingActionCallbacks() != null) {
                    config.getOnFloatingActionCallbacks().createdResult(false, "Activity is null", null);
                }
                return;
            }

            // A TYPE_APPLICATION_PANEL window needs the decor view's token, which is null until
            // the decor view attaches, so creation is deferred until that attach event.
            View decorView = getActivity().getWindow().getDecorView();
            decorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    boolean isCreated = createWindowInner();
                    if (isCreated) {
                        // The creation callback fires only on success; FloatingWindowImpl uses it
                        // to remember this window.
                        callbacks.createWindow(FloatingWindow.this);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        } else {
            boolean isCreated = createWindowInner();
            if (isCreated) {
                callbacks.createWindow(this);
            }
        }
    }

    private Activity getActivity() {
        // Returns null for any non-Activity base context, which setContentWindow treats as a
        // failed creation.
        return getBaseContext() instanceof Activity ? (Activity) getBaseContext() : null;
    }

    private IBinder getWindowToken() {
        if (getActivity() != null && getActivity().getWindow() != null) {
            // Null while the decor view is not attached to a window.
            return getActivity().getWindow().getDecorView().getWindowToken();
        }
        return null;
    }

    // 获取配置参数
    public FloatingConfig getConfig() {
        return config;
    }

    /**
     * 获取浮窗对象
     * @return 浮窗对象
     */
    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * 获取浮窗布局参数
     * @return 浮窗布局参数
     */
    public LayoutParams getLayoutParams() {
        return windowLayoutParams;
    }

    /**
     * 得到浮窗父布局
     * @return 浮窗父布局
     */
    public FloatingParentLayout getRootView() {
        return rootView;
    }

    /**
     * 获取浮窗触摸辅助类
     * @return 触摸辅助类
     */
    private FloatingTouchHelper getTouchHelper() {
        return touchHelper;
    }

    /**
     * 创建浮窗的内部方法
     * @return 是否创建成功
     */
    private boolean createWindowInner() {
        try {
            // 设置加载浮窗的类型
            windowLayoutParams.type = LayoutParams.TYPE_APPLICATION_PANEL;
            // The panel type makes this a sub-window of the Activity, so it needs the Activity's
            // token; a missing or invalid token makes addView throw, which the catch below
            // reports.
            windowLayoutParams.token = getWindowToken();

            // 设置浮窗背景颜色
            windowLayoutParams.format = PixelFormat.RGBA_8888;
            // With START|TOP gravity, x and y are plain offsets from the top-left corner, which
            // setGravity, dragging and edge snapping all assume.
            windowLayoutParams.gravity = Gravity.START|Gravity.TOP;
            // 设置浮窗标志，不可获取焦点，保持事件传递到下级Activity上
            windowLayoutParams.flags =  LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;

            windowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // 设置预设位置
            if (config.getLocations().first != 0 || config.getLocations().second != 0) {
                // A location of (0, 0) counts as no preset, leaving placement to setGravity; any
                // other pair is used as the absolute start position.
                windowLayoutParams.x = config.getLocations().first;
                windowLayoutParams.y = config.getLocations().second;
            }

            windowManager.addView(rootView, getLayoutParams());

            // 设置结果
            if (config.getOnFloatingActionCallbacks() != null) {
                config.getOnFloatingActionCallbacks().createdResult(true, null, config.getContentView());
            }

            // The edge snap is scheduled only when this preference is true, and the touch helper
            // fires it after 5000 ms.
            boolean isShowFloatingDescription = PreferencesHelper.getDefault().getBoolean("xian_tu_floating_description");
            if (touchHelper != null && isShowFloatingDescription) {
                // 发送吸附到边缘的消息
                touchHelper.sendAutoToEdgeMessage(5000L);
            }
            return true;
        } catch (Exception e) {
            // Any exception from building or adding the window, such as a bad token, is reported
            // with its message and makes the method return false.
            if (config.getOnFloatingActionCallbacks() != null) {
                config.getOnFloatingActionCallbacks().createdResult(false, e.getMessage(), null);
            }
            return false;
        }
    }

    /**
     * 对浮窗View进行重力设置
     * @param view 浮窗父布局
     */
    private void setGravity(View view) {
        // A preset location always wins over gravity, so gravity is only applied when the location
        // is (0, 0).
        if (config.getLocations().first != 0 || config.getLocations().second != 0 || view == null) return;

        Rect parentRect = new Rect();
        // getRectSize fills a rect anchored at 0,0, so parentRect.right is the display width.
        windowManager.getDefaultDisplay().getRectSize(parentRect);

        int parentBottom = DisplayHelper.getScreenHeight();

        view.post(() -> {
            // 进行窗口位置的设置,采用移动视图的位置并非移动其内容视图的方式
        switch (config.getGravity()) {
            case Gravity.START|Gravity.TOP:
                // Do Nothing
                break;
            case Gravity.START|Gravity.CENTER_VERTICAL:
            case Gravity.CENTER_VERTICAL:
                // Subtraction binds tighter than the shift, so this is (screen height - view
                // height) / 2, e.g. (2000 - 200) >> 1 = 900.
                windowLayoutParams.y = parentBottom - view.getHeight() >> 1;
                break;
            case Gravity.START|Gravity.BOTTOM:
            case Gravity.BOTTOM:
                windowLayoutParams.y = parentBottom - view.getHeight();
                break;
            case Gravity.END|Gravity.TOP:
            case Gravity.END:
                // END cases place the right edge of the view at the display width, e.g. 1080 - 300
                // = 780.
                windowLayoutParams.x = parentRect.right - view.getWidth();
                break;
            case Gravity.END|Gravity.BOTTOM:
                windowLayoutParams.x = parentRect.right - view.getWidth();
                windowLayoutParams.y = parentBottom - view.getHeight();
                break;
            case Gravity.END|Gravity.CENTER_VERTICAL:
                windowLayoutParams.x = parentRect.right - view.getWidth();
                windowLayoutParams.y = parentBottom - view.getHeight() >> 1;
                break;
            case Gravity.CENTER:
                // Horizontal centring uses the same halving, e.g. (1080 - 300) >> 1 = 390.
                windowLayoutParams.x = parentRect.right - view.getWidth() >> 1;
                windowLayoutParams.y = parentBottom - view.getHeight() >> 1;
                break;
            case Gravity.CENTER_HORIZONTAL:
            case Gravity.TOP|Gravity.CENTER_HORIZONTAL:
                windowLayoutParams.x = parentRect.right - view.getWidth() >> 1;
                break;
            case Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM:
                windowLayoutParams.x = parentRect.right - view.getWidth() >> 1;
                windowLayoutParams.y = parentBottom - view.getHeight();
                break;
        }

        // 为浮窗设置偏移量
        windowLayoutParams.x += config.getOffsets().first;
        // The configured offsets are added after every gravity case, including START|TOP, and
        // shift the computed position.
        windowLayoutParams.y += config.getOffsets().second;

        // 应用位置布局
        windowManager.updateViewLayout(view, windowLayoutParams);
        });
    }

    /** 浮窗进入动画 */
    public void enterAnimator() {
        // Cancelling a running exit animation stops its end listener from hiding the root after
        // this show.
        if (exitAnimator != null) {
            exitAnimator.cancel();
        }

        enterAnimator = FloatingAnimatorHelper.getEnterAnim(this);

        // With no enter animation the window becomes visible at once, and the anim flag is not
        // touched.
        if (enterAnimator == null) {
            config.setShowing(true);
            rootView.setVisibility(View.VISIBLE);
            windowManager.updateViewLayout(rootView, windowLayoutParams);
            return;
        }

        FloatingAnimatorHelper.setAnimatorListener(enterAnimator, new FloatingAnimatorHelper.OnAnimatorListener() {
            @Override
            public void onStart(Animator animator) {
                // The anim flag stays true for the whole run of the animation and is cleared in
                // onEnd.
                config.setAnim(true);
            }

            @Override
            public void onEnd(Animator animator) {
                OnFloatingCallbacks.OnFloatingActionCallbacks callbacks = config.getOnFloatingActionCallbacks();
                if (callbacks != null){
                    // The first child is the content view added in setRootView, when one was
                    // given.
                    callbacks.onShowStateChanged(rootView.getChildAt(0), true);
                }

                rootView.setVisibility(View.VISIBLE);
                config.setShowing(true);
                config.setAnim(false);
                try {
                    if (windowManager == null) {
                        return;
                    }
                    // This replaces all flags with FLAG_NOT_TOUCH_MODAL alone, so after the enter
                    // animation the panel may take focus, unlike the flags set at creation.
                    windowLayoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    windowManager.updateViewLayout(rootView, windowLayoutParams);
                } catch (Exception e){
                    LogUtil.e(e.getMessage());
                }
            }
        });
    }

    /** 浮窗退出动画 */
    public void exitAnimator() {
        // Cancelling a running enter animation stops its end listener from making the root visible
        // again after this dismissal.
        if (enterAnimator != null) {
            enterAnimator.cancel();
        }

        exitAnimator = FloatingAnimatorHelper.getExitAnim(this);

        // Without an exit animation the root is hidden at once, but the window stays attached;
        // only remove detaches it.
        if (exitAnimator == null){
            rootView.setVisibility(View.GONE);
            config.setShowing(false);
            return;
        }

        FloatingAnimatorHelper.setAnimatorListener(exitAnimator, new FloatingAnimatorHelper.OnAnimatorListener() {
            @Override
            public void onStart(Animator animator) {
                // FLAG_LAYOUT_NO_LIMITS lets the exit animation move the window past the screen
                // edges.
                windowLayoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                config.setAnim(true);
            }

            @Override
            public void onEnd(Animator animator) {
                // The flags go back to their creation values; the window is hidden, not removed.
                windowLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL;
                rootView.setVisibility(View.GONE);
                config.setShowing(false);
                config.setAnim(false);
            }
        });
    }

    /**
     * 移除当前浮窗
     */
    public void remove() {
        remove(true, null);
    }

    /**
     * isForce picks removeViewImmediate, which detaches synchronously, over removeView.
     */
    public void remove(boolean isForce, Runnable runnable) {
        try {
            config.setAnim(false);

            if(windowManager != null && rootView != null) {
                if (isForce) {
                    windowManager.removeViewImmediate(rootView);
                } else {
                    windowManager.removeView(rootView);
                }
            }

            // The runnable runs once on both the success and the failure path, so callers are
            // always notified.
            if (runnable != null) {
                runnable.run();
            }
        } catch (Exception e){
            if (runnable != null) {
                runnable.run();
            }
            LogUtil.e(e.getMessage());
        }
    }

    @Override
    public void onAutoToEdgeCallback() {
        // Any missing Activity window, root, config or layout params silently cancels the edge
        // snap.
        if (getActivity() == null || getActivity().getWindow() == null || rootView == null ||
                config == null || windowLayoutParams == null) return;

        // 获取需要启动吸附的子布局位置
        final int[] location = new int[2];
        // The root's on-screen position decides which edge is nearer and where the slide starts.
        rootView.getLocationOnScreen(location);

        // 使之失去焦点
        windowLayoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // Orientation is read now; the lambda below uses it along with the position captured
        // above.
        boolean isPortrait = getBaseContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        rootView.post(() -> {
            int startOffset = 0, endOffset = 0;

            // Only RESULT_HORIZONTAL and RESULT_VERTICAL compute offsets; any other pattern leaves
            // both at 0, so no coordinate is changed.
            if (config.getSidePattern() == FloatingWindowImpl.RESULT_HORIZONTAL) {
                // 宽度 根据目前坐标 来算出自适应的一个距离 但宽度会因为动画效果消失
                int windowWidth = rootView.getWidth();
                int windowWidthHalfSize = windowWidth / 2;

                if(isPortrait) {
                    startOffset = location[0]; // 原始坐标
                    // In portrait the window slides half its width past its current x, left when x
                    // <= 0 and right otherwise, e.g. x 900, width 200 gives 900 to 1000.
                    endOffset = location[0] <= 0 ? location[0] - windowWidthHalfSize :
                            location[0] + windowWidthHalfSize;
                } else {
                    int screenWidth = getActivity().getWindow().getDecorView().getWidth()
                            - DisplayHelper.getNavigationBarHeight(getBaseContext()); // 因为是横屏 所以宽度就是底部
                    // In landscape the start jumps to the nearer edge, e.g. decor 2400, nav bar
                    // 100, width 200, x 1500 gives start 2100 and end 2200.
                    startOffset = location[0] <= windowWidth ? 0 : screenWidth - windowWidth; // 提前移动,消除饺感
                    endOffset = location[0] <= windowWidth ? -windowWidthHalfSize :
                            screenWidth - windowWidthHalfSize;
                }
            } else if (config.getSidePattern() == FloatingWindowImpl.RESULT_VERTICAL) {
                // 高度
                int windowHeight = rootView.getHeight();
                int windowHeightHalfSize = windowHeight / 2;

                // The vertical slide starts from the current y when the window is lower than its
                // own height, otherwise from 0.
                startOffset = location[1] > windowHeight ? location[1] : 0; // 即将启动动画的坐标(自动下边界计算)

                if (isPortrait) {
                    // 竖屏时扣除导航栏高度
                    int screenHeight = location[1] - DisplayHelper.getNavigationBarHeight(getBaseContext());
                    // Near the top the end is half the height above 0; otherwise the end is y
                    // minus the navigation bar height plus half the window height.
                    endOffset = location[1] <= windowHeight ? -windowHeightHalfSize :
                            screenHeight + windowHeightHalfSize;
                } else {
                    endOffset = location[1] <= windowHeight ? -windowHeightHalfSize :
                            location[1] + windowHeightHalfSize;
                }
            }

            // The chosen pattern decides whether the animation writes x or y.
            setWindowOffsetPosition(config.getSidePattern(), startOffset, endOffset);
        });
    }

    /**
     * 设置需要偏移的位置
     * @param pattern 下标
     * @param start 起始坐标
     * @param end 结束坐标
     */
    private void setWindowOffsetPosition(int pattern, int start, int end) {
        // A new animator is built on each call, and each frame writes the animated value into the
        // shared layout params.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        if (animator.isRunning()) {
            animator.cancel();
        }
        animator.start();
        animator.addUpdateListener(animation -> {
            if (windowManager != null && windowLayoutParams != null) {
                if (pattern == FloatingWindowImpl.RESULT_HORIZONTAL) {
                    // Only one axis changes per snap; the other keeps its current value.
                    windowLayoutParams.x = (int) animation.getAnimatedValue();
                }
                if (pattern == FloatingWindowImpl.RESULT_VERTICAL) {
                    windowLayoutParams.y = (int) animation.getAnimatedValue();
                }
                windowManager.updateViewLayout(rootView, windowLayoutParams);
            }
        });
    }

    /**
     * 复位浮窗
     * @param x 外置复位的坐标X
     * @param y 外置复位的坐标Y
     * @param width 外置复位的宽度
     * @param height 外置复位的高度
     */
    public void settleFloatingAt(final int x, final int y, final int width, final int height){
        if (touchHelper == null || rootView == null || windowManager == null) {
            return;
        }

        // -1 in all four values hands positioning to the touch helper after 200 ms, giving a
        // pending layout time to finish first.
        if (x == -1 && y == -1 && width == -1 && height == -1) {
            rootView.postDelayed(() -> touchHelper.updateFloat(rootView, windowLayoutParams, windowManager), 200);
        } else {
            // -1 leaves that field unchanged, so a caller can update only some of x, y, width and
            // height.
            if (x != -1) {
                windowLayoutParams.x = x;
            }
            if (y != -1) {
                windowLayoutParams.y = y;
            }
            if (width != -1) {
                windowLayoutParams.width = width;
            }
            if (height != -1) {
                windowLayoutParams.height = height;
            }
            windowManager.updateViewLayout(rootView, windowLayoutParams);
        }
    }
}
