package com.ixtalor.core.floating;

/**
 * 浮窗管理类
 */
public interface FloatingWindowManager {

    /**
     * 创建浮窗
     */
    FloatingWindow create(FloatingConfig config);

    /**
     * 显示浮窗
     */
    void show();

    /** 隐藏浮窗 */
    void dismiss();

    /**
     * 浮窗是否显示
     * @return True-显示 False-未显示
     */
    boolean isShowing();

    /**
     * 当前是否在移动中
     * @return 状态
     */
    boolean isDrag();

    /**
     * 根据指定位置复位浮窗
     * @param x X轴的吸附位置
     * @param y Y轴的吸附位置
     */
    void settleFloatingAt(final int x, final int y);

    /**
     * 销毁浮窗
     */
    void remove();

    /**
     * 销毁浮窗
     * @param isForce 是否需要强制立马移除这个浮窗
     * @param runnable 销毁完成后的回调
     */
    void remove(boolean isForce, Runnable runnable);
}
