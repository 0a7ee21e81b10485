/*
 * Exposes one lazily built FloatingWindowManager that creates FloatingWindow instances and routes
 * show, dismiss, state queries, settling and removal to the most recently created one. The
 * AtomicReference is set only by the creation callback, so a window is remembered only after it
 * was actually added. Every delegate method does nothing or returns false while no window has been
 * stored.
 */
package com.ixtalor.core.floating;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 浮窗单例
 */
public class FloatingWindowImpl implements FloatingWindowManager {

    /**
     * The edge-snap code treats any side pattern other than the two below as no movement.
     */
    public static final int RESULT_SIDE = 0;
    /** 吸附在上下 */
    public static final int RESULT_VERTICAL = 1;
    /** 吸附在左右两边 */
    public static final int RESULT_HORIZONTAL = 2;

    /** 单例 */
    public static FloatingWindowManager with() {
        return FloatingWindowImpl.Singleton.sInstance;
    }

    /** 浮窗辅助类 */
    private final AtomicReference<FloatingWindow> windowHelper = new AtomicReference<>();

    /**
     * The holder class builds the instance on first call to with(), using the JVM's guarantee that
     * class initialisation runs once.
     */
    private static class Singleton {
        private final static FloatingWindowManager sInstance = new FloatingWindowImpl();
    }

    @Override
    public FloatingWindow create(FloatingConfig config) {
        // The new window is returned even if adding it failed or is still waiting for the Activity
        // to attach; only success replaces the stored reference.
        return new FloatingWindow(config.getContext()).create(config, windowHelper::set);
    }

    @Override
    public void show() {
        FloatingWindow helper = windowHelper.get();
        if (helper == null) {
            return;
        }

        helper.enterAnimator();
    }

    @Override
    public void dismiss() {
        FloatingWindow helper = windowHelper.get();
        if (helper == null) {
            return;
        }

        helper.exitAnimator();
    }

    @Override
    public boolean isShowing() {
        FloatingWindow helper = windowHelper.get();
        if (helper == null) {
            return false;
        }

        // The showing flag is kept in the config by the enter and exit animation paths.
        return helper.getConfig().isShowing();
    }

    @Override
    public boolean isDrag() {
        FloatingWindow helper = windowHelper.get();
        if (helper == null) {
            return false;
        }

        return helper.getConfig().isDrag();
    }

    @Override
    public void settleFloatingAt(int x, int y) {
        FloatingWindow helper = windowHelper.get();
        if (helper == null) {
            return;
        }

        // Passing -1 for width and height keeps the window's current size.
        helper.settleFloatingAt(x, y, -1, -1);
    }

    @Override
    public void remove() {
        remove(true, null);
    }

    @Override
    public void remove(boolean isForce, Runnable runnable) {
        FloatingWindow helper = windowHelper.get();
        if (helper == null) {
            // The runnable still runs with no stored window, so callers get notified either way.
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        helper.remove(isForce, runnable);
    }
}
