package com.ixtalor.core.widget.spring;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-to-refresh and pull-to-load-more frame around one list: pulling down past the header calls
 * onRefresh, pulling up past the footer at the end of the list calls onLoadmore, and the header or
 * footer stays shown until onFinishFreshAndLoad.
 */
public class SpringView extends ViewGroup {

    /**
     * How the header and footer move; FOLLOW moves them together with the list.
     */
    public enum Type {
        FOLLOW
    }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    /**
     * Shared by header and footer to pick their text.
     */
    static final int STATE_PULL = 0;
    static final int STATE_RELEASE = 1;
    static final int STATE_RUNNING = 2;

    /** A finger move is halved, so the list follows the pull with some resistance. */
    private static final float DRAG_RATE = 0.5f;

    /**
     * The distance a finger must move before a move counts as a pull.
     */
    private final int touchSlop;

    private OnFreshListener listener;
    private SimpleHeader header;
    private SimpleFooter footer;

    /**
     * True from release until onFinishFreshAndLoad. While either flag is set, no new pull starts.
     */
    private boolean refreshing;
    private boolean loading;
    private boolean dragging;
    /**
     * Fixed when the pull starts and kept for the rest of the gesture.
     */
    private boolean pullDown;
    private float downX;
    private float downY;
    private float lastY;
    private ValueAnimator animator;

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * FOLLOW is the only type: the header and footer are laid out next to the list and scroll with
     * it, so there is nothing to switch.
     */
    public void setType(Type type) {
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    public void setHeader(SimpleHeader header) {
        // Only one header stays a child. An old one left in would be taken by content() as the
        // list.
        if (this.header != null) removeView(this.header);
        this.header = header;
        header.setState(STATE_PULL);
        addView(header);
    }

    public void setFooter(SimpleFooter footer) {
        if (this.footer != null) removeView(this.footer);
        this.footer = footer;
        footer.setState(STATE_PULL);
        addView(footer);
    }

    /**
     * Ends a running refresh or load and hides the header and footer; does nothing else when
     * neither is running.
     */
    public void onFinishFreshAndLoad() {
        if (!refreshing && !loading) return;
        refreshing = false;
        loading = false;
        // Flags are cleared first, so when the offset reaches 0 both texts go back to the pull
        // text.
        animateOffset(0);
    }

    /**
     * The list given in the layout: the child that is neither header nor footer.
     */
    private View content() {
        // Only the first such child is measured and laid out.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) return child;
        }
        return null;
    }

    /**
     * The list exactly fills the padded area. Header and footer take the full width, ignoring
     * padding, and their own height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        View content = content();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
        int barWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int barHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (header != null) header.measure(barWidth, barHeight);
        if (footer != null) footer.measure(barWidth, barHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View content = content();
        if (content != null) {
            content.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + content.getMeasuredWidth(), getPaddingTop() + content.getMeasuredHeight());
        }
        // Header above and footer below the visible area; scrolling this view brings them in with
        // the list.
        if (header != null) header.layout(0, -header.getMeasuredHeight(), width, 0);
        if (footer != null) footer.layout(0, height, width, height + footer.getMeasuredHeight());
    }

    /**
     * Watches moves without consuming them until a pull starts. Returning true then takes the
     * gesture from the list, which gets ACTION_CANCEL.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (shouldStartDrag(ev)) {
                    startDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                // Consuming DOWN keeps the rest of the gesture coming here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // Until the move passes the slop, it is swallowed without moving anything.
                    if (!shouldStartDrag(ev)) return true;
                    startDrag(ev);
                }
                // Keeps a scrolling parent from taking over the gesture mid-pull.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // Moves by the change since the last event. startDrag reset lastY, so the slop
                // distance is not added.
                moveBy(ev.getY() - lastY);
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only a lift can start a refresh or load. A cancel springs back.
                    onRelease(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A vertical move starts a pull when the list cannot scroll further that way and no refresh or
     * load is running.
     */
    private boolean shouldStartDrag(MotionEvent ev) {
        if (refreshing || loading || listener == null) return false;
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // The move must pass the slop and be more vertical than horizontal, so dy 20 with dx 25 is
        // not a pull.
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) return false;
        View content = content();
        if (dy > 0) {
            // A list that cannot scroll up is at its top.
            return header != null && (content == null || !content.canScrollVertically(-1));
        }
        return footer != null && (content == null || !content.canScrollVertically(1));
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        pullDown = ev.getY() > downY;
        lastY = ev.getY();
        // A running spring-back stops, so the finger takes over from the current offset.
        cancelAnimation();
    }

    private void moveBy(float dy) {
        int offset = getOffset() + (int) (dy * DRAG_RATE);
        // A pull keeps its direction: a pull down never turns into a pull up within one gesture.
        offset = pullDown ? Math.max(0, offset) : Math.min(0, offset);
        // DRAG_RATE halves the move, so a 40 px finger move changes the offset by 20.
        setOffset(offset);
        if (offset > 0 && header != null) {
            // Past the full header height, the text changes to the release text.
            header.setState(offset >= header.getHeight() ? STATE_RELEASE : STATE_PULL);
        } else if (offset < 0 && footer != null) {
            footer.setState(-offset >= footer.getHeight() ? STATE_RELEASE : STATE_PULL);
        }
    }

    private void onRelease(boolean up) {
        int offset = getOffset();
        // The header stays shown at its own height while the refresh runs.
        if (up && offset > 0 && header != null && offset >= header.getHeight()) {
            refreshing = true;
            header.setState(STATE_RUNNING);
            animateOffset(header.getHeight());
            // Called after the state changes. refreshing stays true, blocking new pulls, until
            // onFinishFreshAndLoad.
            if (listener != null) listener.onRefresh();
        } else if (up && offset < 0 && footer != null && -offset >= footer.getHeight()) {
            loading = true;
            footer.setState(STATE_RUNNING);
            animateOffset(-footer.getHeight());
            if (listener != null) listener.onLoadmore();
        } else {
            // A short pull or a cancel springs back to 0.
            animateOffset(0);
        }
    }

    /** Positive when the list is pulled down, negative when pulled up. */
    private int getOffset() {
        // scrollY is negative while the list is pulled down.
        return -getScrollY();
    }

    private void setOffset(int offset) {
        // FOLLOW: header, list and footer all move together with the scroll of this view.
        scrollTo(0, -offset);
    }

    private void animateOffset(int target) {
        cancelAnimation();
        int start = getOffset();
        // Nothing to animate, so the texts are reset at once.
        if (start == target) {
            resetBars(target);
            return;
        }
        animator = ValueAnimator.ofInt(start, target);
        animator.setDuration(250);
        animator.addUpdateListener(a -> {
            setOffset((Integer) a.getAnimatedValue());
            // Texts reset only when the final value is reached.
            if ((Integer) a.getAnimatedValue() == target) resetBars(target);
        });
        animator.start();
    }

    private void resetBars(int target) {
        // Only at rest. While held at the header or footer height, the running text stays.
        if (target != 0) return;
        // A bar whose refresh or load still runs keeps its text.
        if (header != null && !refreshing) header.setState(STATE_PULL);
        if (footer != null && !loading) footer.setState(STATE_PULL);
    }

    private void cancelAnimation() {
        if (animator != null) {
            // The offset stays wherever the animation left it.
            animator.cancel();
            animator = null;
        }
    }
}
