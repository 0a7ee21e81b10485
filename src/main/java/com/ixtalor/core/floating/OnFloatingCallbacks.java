package com.ixtalor.core.floating;

import android.animation.Animator;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public interface OnFloatingCallbacks {

    /** 创建完成后 */
    interface OnCreateFloatingWindowCallbacks {
        // 浮窗创建完成
        void createWindow(FloatingWindow windowHelper);
    }

    interface OnFloatingTouchCallbacks {
        void onTouch(View view, MotionEvent event);
    }

    /**
     * Returning null from either method makes the window show or hide at once without animation.
     */
    interface OnFloatingAnimator extends OnFloatingCallbacks {
        /**
         * 浮窗的进入动画
         * @param rootView 父布局
         * @param config 动画的参数配置
         * @param orientation 当前是否是竖屏 选择类型见: android.content.res.Configuration
         */
        Animator enterAnim(final View rootView, final WindowManager.LayoutParams config, final WindowManager wm, final int orientation);

        /**
         * 浮窗的退出动画
         * @param rootView 父布局
         * @param config 动画的参数配置
         * @param orientation 当前是否是竖屏 选择类型见: android.content.res.Configuration
         */
        Animator exitAnim(final View rootView, final WindowManager.LayoutParams config, final WindowManager wm, final int orientation);
    }

    interface OnFloatingActionCallbacks extends OnFloatingCallbacks {

        /** 浮窗生命周期 - 创建浮窗回调 */
        default void createdResult(boolean isCreated, String msg, View view) {}

        /** 浮窗生命周期 - 子控件渲染到浮窗上时 */
        default void onShowStateChanged(View view, boolean state) {}

        /** 浮窗生命周期 - 事件回调 */
        default void onTouchEventChanged(View view, MotionEvent event){}

        /**
         * 浮窗生命周期 - 响应拖动
         * @param view 视图
         * @param event 手势
         */
        default void onDragEventChanged(View view, MotionEvent event) {}

        /**
         * 浮窗拖动结束时调用
         */
        default void onDragEnd(View view) {}
    }

    interface OnConfigurationChangedCallbacks {
        /** 横竖屏切换监听 */
        void onChanged(Configuration newConfig);
    }
}
