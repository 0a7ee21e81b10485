/*
 * Feeds the floating window's config, window manager, layout params and root view to the
 * configured animator to get enter or exit animations. setAnimatorListener relays the animator's
 * events to an optional listener and starts the animator. Both getters call the config's animator
 * directly, and FloatingConfig never leaves that slot null.
 */
package com.ixtalor.core.floating;

import android.animation.Animator;
import android.view.WindowManager;

/**
 * 浮窗动画帮助类
 **/
public class FloatingAnimatorHelper {

    /**
     * Returns whatever the configured animator builds, unstarted. A null result is allowed, since
     * setAnimatorListener ignores a null animator.
     */
    public static Animator getEnterAnim(FloatingWindow floatingWindow) {
        FloatingConfig model = floatingWindow.getConfig();
        WindowManager windowManager = floatingWindow.getWindowManager();
        WindowManager.LayoutParams layoutParams = floatingWindow.getLayoutParams();
        FloatingParentLayout view = floatingWindow.getRootView();
        return model.getOnFloatingAnimator().enterAnim(view, layoutParams, windowManager, model.getSidePattern());
    }

    public static Animator getExitAnim(FloatingWindow floatingWindow) {
        FloatingConfig model = floatingWindow.getConfig();
        WindowManager windowManager = floatingWindow.getWindowManager();
        WindowManager.LayoutParams layoutParams = floatingWindow.getLayoutParams();
        FloatingParentLayout view = floatingWindow.getRootView();
        return model.getOnFloatingAnimator().exitAnim(view, layoutParams, windowManager, model.getSidePattern());
    }

    /**
     * A null animator returns at once and nothing starts. The listener is added before start() so
     * that onAnimationStart is not missed. A null listener still lets the animator start.
     */
    public static void setAnimatorListener(Animator animator, OnAnimatorListener listener) {
        if (animator == null) return;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (listener != null) {
                    listener.onStart(animator);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (listener != null) {
                    listener.onEnd(animator);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                if (listener != null) {
                    listener.onCancel(animator);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                if (listener != null) {
                    listener.onRepeat(animator);
                }
            }
        });
        animator.start();
    }

    /**
     * All four methods default to doing nothing, so an implementer overrides only the events it
     * needs, as FloatingTouchHelper does with start, end and cancel.
     */
    public interface OnAnimatorListener {
        default void onStart(Animator animation) {
        }

        default void onEnd(Animator animation) {
        }

        default void onCancel(Animator animation) {
        }

        default void onRepeat(Animator animation) {
        }
    }

}
