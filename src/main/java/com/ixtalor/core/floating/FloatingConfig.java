/*
 * Holds the settings for one floating window, fixed when Builder.build() runs. It also holds three
 * mutable flags: drag, animating and showing, which the touch helper and root layout read and
 * write while the window is live. The Builder starts with these defaults: drag enabled,
 * RESULT_SIDE pattern, no gravity, zero offsets and location, no action callbacks, and a
 * DefaultAnimator. Because setCallbacks only ever replaces the animator with another animator, a
 * built config always has one. Action callbacks may stay null, so callers check them before use.
 */
package com.ixtalor.core.floating;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;

/**
 * 浮窗配置类
 **/
public class FloatingConfig {

    public static FloatingConfig.Builder newBuilder(Context context) {
        return new FloatingConfig.Builder(context);
    }

    /**
     * This is the Builder's base context, the one given to its constructor, not the Builder
     * wrapper itself.
     */
    private final Context context;
    private final View contentView;
    private final boolean dragEnable;
    /**
     * The touch helper sets isDrag once a move passes its threshold. The root layout returns it
     * from its touch methods, so events are consumed only while a drag is active. isAnim is true
     * while a snap-to-edge animation runs; during that time touches are not turned into drags.
     */
    private boolean isDrag;
    private boolean isAnim;
    private boolean isShowing;
    private final int pattern;
    private final Pair<Integer, Integer> offsets;
    private final Pair<Integer, Integer> locations;
    private final int gravity;
    private final OnFloatingCallbacks.OnFloatingActionCallbacks onFloatingActionCallbacks;
    private final OnFloatingCallbacks.OnFloatingAnimator onFloatingAnimator;

    /**
     * Copies the builder's values as they are. The drag, anim and showing flags are not taken from
     * the builder and start false.
     */
    public FloatingConfig(FloatingConfig.Builder builder) {
        this.context = builder.getBaseContext();
        this.contentView = builder.contentView;
        this.dragEnable = builder.dragEnable;
        this.pattern = builder.pattern;
        this.gravity = builder.gravity;
        this.offsets = builder.offsets;
        this.locations = builder.locations;
        this.onFloatingActionCallbacks = builder.onFloatingActionCallbacks;
        this.onFloatingAnimator = builder.onFloatingAnimator;
    }

    public Context getContext() {
        return context;
    }

    public View getContentView() {
        return contentView;
    }

    public boolean isDragEnable() {
        return dragEnable;
    }

    public void setDrag(boolean drag) {
        this.isDrag = drag;
    }

    public boolean isDrag() {
        return isDrag;
    }

    public void setAnim(boolean anim) {
        this.isAnim = anim;
    }

    public boolean isAnim() {
        return isAnim;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public int getSidePattern() {
        return pattern;
    }

    public int getGravity() {
        return gravity;
    }

    public Pair<Integer, Integer> getOffsets() {
        return offsets;
    }

    public Pair<Integer, Integer> getLocations() {
        return locations;
    }

    public OnFloatingCallbacks.OnFloatingActionCallbacks getOnFloatingActionCallbacks() {
        return onFloatingActionCallbacks;
    }

    public OnFloatingCallbacks.OnFloatingAnimator getOnFloatingAnimator() {
        return onFloatingAnimator;
    }

    /**
     * Extends ContextWrapper so that the context given to the constructor becomes the base
     * context, which the config reads back with getBaseContext.
     */
    public static class Builder extends ContextWrapper {

        private View contentView = null;
        private boolean dragEnable = true;
        private int pattern = FloatingWindowImpl.RESULT_SIDE;
        private int gravity = Gravity.NO_GRAVITY;
        private Pair<Integer, Integer> offsets = Pair.create(0, 0);
        private Pair<Integer, Integer> locations = Pair.create(0, 0);
        private OnFloatingCallbacks.OnFloatingActionCallbacks onFloatingActionCallbacks = null;
        /**
         * The default animator, so a config built without callbacks still has enter and exit
         * animations.
         */
        private OnFloatingCallbacks.OnFloatingAnimator onFloatingAnimator = new DefaultAnimator();

        public Builder(Context base) {
            super(base);
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setDrag(boolean enable) {
            this.dragEnable = enable;
            return this;
        }

        public Builder setSidePattern(int pattern) {
            this.pattern = pattern;
            return this;
        }

        /**
         * 设置浮窗出现位置
         *
         * @param gravity 在 {@link Gravity#NO_GRAVITY, Gravity#TOP, Gravity#BOTTOM, Gravity#START, Gravity#END,  Gravity#LEFT, Gravity#RIGHT} 选取一个
         * @param offsetX x轴偏移
         * @param offsetY y轴偏移
         */
        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            // Gravity and both offsets are replaced together. Calling this again overwrites the
            // earlier offsets, even when the gravity is the same.
            this.gravity = gravity;
            this.offsets = Pair.create(offsetX, offsetY);
            return this;
        }

        /**
         * 设置浮窗出现位置
         *
         * @param locationX x位置
         * @param locationY y位置
         */
        public Builder setLocation(int locationX, int locationY) {
            this.locations = Pair.create(locationX, locationY);
            return this;
        }

        /**
         * 添加回调
         *
         * @param callbacks 回调类
         * @see OnFloatingCallbacks
         * @see OnFloatingCallbacks.OnFloatingActionCallbacks
         * @see OnFloatingCallbacks.OnFloatingAnimator
         */
        public Builder setCallbacks(OnFloatingCallbacks callbacks) {
            // One object that implements both interfaces fills both slots. An object that
            // implements neither, or null, changes nothing, so neither slot can be cleared through
            // this method.
            if (callbacks instanceof OnFloatingCallbacks.OnFloatingActionCallbacks) {
                this.onFloatingActionCallbacks = (OnFloatingCallbacks.OnFloatingActionCallbacks) callbacks;
            }
            if (callbacks instanceof OnFloatingCallbacks.OnFloatingAnimator) {
                this.onFloatingAnimator = (OnFloatingCallbacks.OnFloatingAnimator) callbacks;
            }
            return this;
        }

        /**
         * Each call makes a new config that shares the builder's content view and callback
         * objects. Its runtime flags start false.
         */
        public FloatingConfig build() {
            return new FloatingConfig(this);
        }
    }

}
