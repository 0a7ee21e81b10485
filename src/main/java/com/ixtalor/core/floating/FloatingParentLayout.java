/*
 * Root FrameLayout of a floating window. It forwards touches to a touch callback and lets the
 * config's drag flag decide whether they are consumed: while a drag is active, events are taken
 * from the children, and otherwise they reach the children as taps. It also reports detach as a
 * hidden state to the action callbacks and fires a layout listener once. It relays configuration
 * changes, and when Back is pressed with an EditText child it makes the window unfocusable.
 * setConfig must be called before the view is detached, because onDetachedFromWindow reads config
 * without a null check.
 */
package com.ixtalor.core.floating;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * 浮窗根布局
 **/
public class FloatingParentLayout extends FrameLayout {

    /**
     * Stays false until a layout pass runs while a listener is set. Passes made before the
     * listener is set do not use up the one-time call.
     */
    private boolean isCreated = false;
    private FloatingConfig config;
    private FloatingWindow windowHelper;
    private OnFloatingCallbacks.OnFloatingTouchCallbacks onTouchCallbacks;
    private OnLayoutListener onLayoutListener;
    private OnFloatingCallbacks.OnConfigurationChangedCallbacks onConfigurationChangedCallbacks;

    public FloatingParentLayout(Context context) {
        this(context, null);
    }

    public FloatingParentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FloatingParentLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FloatingParentLayout setConfig(FloatingConfig config) {
        this.config = config;
        return this;
    }

    public FloatingParentLayout setWindowHelper(FloatingWindow windowHelper) {
        this.windowHelper = windowHelper;
        return this;
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
        invalidate();
    }

    public void setOnTouchCallbacks(OnFloatingCallbacks.OnFloatingTouchCallbacks onTouchCallbacks) {
        this.onTouchCallbacks = onTouchCallbacks;
        invalidate();
    }

    public void setOnConfigurationChangedCallbacks(OnFloatingCallbacks.OnConfigurationChangedCallbacks onConfigurationChangedCallbacks) {
        this.onConfigurationChangedCallbacks = onConfigurationChangedCallbacks;
        invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (onConfigurationChangedCallbacks != null) {
            onConfigurationChangedCallbacks.onChanged(newConfig);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before the superclass detach, so the callback still sees the child attached to this
        // layout.
        if (config.getOnFloatingActionCallbacks() != null) {
            // The content view passed is child 0, or null when the layout has no child.
            View contentView = getChildCount() > 0 ? getChildAt(0) : null;
            config.getOnFloatingActionCallbacks().onShowStateChanged(contentView, false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The listener fires at most once per layout instance, on the first layout pass that
        // happens with a listener present.
        if (!isCreated) {
            if (onLayoutListener != null) {
                onLayoutListener.onLayout();
                isCreated = true;
            }
        }
    }

    public interface OnLayoutListener {
        void onLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The touch callback sees every event offered for interception. Returning the drag flag
        // then pulls the rest of the gesture away from the children once a drag has started.
        // Without a config, FrameLayout's default applies.
        if ((event != null) && (onTouchCallbacks != null)) {
            onTouchCallbacks.onTouch(this, event);
        }
        return config != null ? config.isDrag() : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning the drag flag consumes the event only while a drag is active; without a
        // config, FrameLayout's default result applies.
        if ((event != null) && (onTouchCallbacks != null)) {
            onTouchCallbacks.onTouch(this, event);
        }
        return config != null ? config.isDrag() : super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Acts only on the Back key's down event, and only when there is a config and a direct
        // EditText child. The event is still passed on to the superclass afterwards.
        if ((config != null) && checkHasEditText() && (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            closedInputMethod();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * 检查是否包含 {@link EditText}，包含返回 {@code true}，反之 {@code false}
     */
    public boolean checkHasEditText() {
        // Checks direct children only, so an EditText nested inside a child layout is not found.
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof EditText) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将浮窗设为不可获取焦点以关闭键盘
     */
    private void closedInputMethod() {
        // Needs all four window parts to be non-null; otherwise it does nothing.
        if ((windowHelper != null) && (windowHelper.getLayoutParams() != null) && (windowHelper.getWindowManager() != null) && (windowHelper.getRootView() != null)) {
            // Replaces the whole flags value, so any other flag the window had is dropped.
            // NOT_FOCUSABLE takes input focus away from the window so the soft keyboard closes,
            // and NOT_TOUCH_MODAL lets touches outside the window pass through.
            windowHelper.getLayoutParams().flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowHelper.getWindowManager().updateViewLayout(windowHelper.getRootView(), windowHelper.getLayoutParams());
        }
    }

}
