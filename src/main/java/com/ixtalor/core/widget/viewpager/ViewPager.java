/*
 * Lays out one container per page side by side and shows the current page by setting the
 * horizontal scroll to its index times the content width. The adapter owns the fragments: each
 * populate call hands it the container ids and the window of pages within offscreenPageLimit of
 * the current one, which should have their fragments attached. Touch handling has two stages.
 * onInterceptTouchEvent takes a gesture from the children only once it is a horizontal drag that
 * no child under the finger can scroll itself. onTouchEvent then follows the finger and settles on
 * a page through setCurrentItem, which also notifies the listeners.
 */
package com.ixtalor.core.widget.viewpager;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of full-size pages, one shown at a time. Each page is a container with its own generated id
 * that holds one fragment of the ViewPagerAdapter; a horizontal swipe or fling, or setCurrentItem,
 * moves to another page and tells the listeners through onPageSelected.
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    /**
     * Empty listener, so a screen overrides only what it needs.
     */
    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * One container per adapter page, in page order; onLayout places them left to right from this
     * list.
     */
    private final List<FrameLayout> pageViews = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;

    private ViewPagerAdapter<?> adapter;
    private int currentItem;
    private int offscreenPageLimit = 1;

    /**
     * True once this pager has taken the current gesture; onInterceptTouchEvent returns it.
     */
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * Finger x of the previous event; each move scrolls by the difference from it.
     */
    private float lastX;
    private VelocityTracker velocityTracker;
    /**
     * The settle animation, or null when none exists; a touch down checks it to catch a moving
     * page.
     */
    private ValueAnimator animator;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        // A fling needs four times the system minimum, so slower releases snap to the nearer page.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(ViewPagerAdapter<?> adapter) {
        if (this.adapter != null) {
            // Unlink the old adapter so its later setDataChanged calls no longer rebuild this
            // pager.
            this.adapter.setViewPager(null);
        }
        this.adapter = adapter;
        currentItem = 0;
        adapter.setViewPager(this);
        dataSetChanged();
    }

    /**
     * Pages further than limit from the current one have their fragment detached; 1 at least.
     */
    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) return;
        // Out-of-range requests clamp to the ends: with three pages, 5 becomes 2 and -1 becomes 0.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        if (smoothScroll) {
            // Before the first layout pageWidth() is 0, so this aims at 0; onSizeChanged later
            // scrolls to the right page.
            animateScrollTo(item * pageWidth());
        } else {
            // Stops a running settle, which would otherwise keep scrolling over the jump.
            cancelAnimation();
            scrollTo(item * pageWidth(), 0);
        }
        if (changed) {
            // Iterating a copy lets a listener add another listener during the callback; listeners
            // run at once, before a smooth scroll ends.
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
    }

    /**
     * Called by the adapter when its pages change: one page container per page, then the
     * fragments are put in.
     */
    void dataSetChanged() {
        int count = adapter.getCount();
        // Containers are added or removed only at the end, so remaining pages keep their container
        // and its id.
        while (pageViews.size() < count) {
            FrameLayout page = new FrameLayout(getContext());
            // Generated ids are unique in the whole app, so nested pagers never share a container.
            page.setId(View.generateViewId());
            pageViews.add(page);
            addView(page);
        }
        while (pageViews.size() > count) {
            removeView(pageViews.remove(pageViews.size() - 1));
        }
        // With zero pages this gives 0, not -1.
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        populate();
        scrollTo(currentItem * pageWidth(), 0);
    }

    private void populate() {
        if (adapter == null) return;
        int[] ids = new int[pageViews.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = pageViews.get(i).getId();
        }
        // The window may run past either end, e.g. current 0 with limit 1 gives -1..1; the adapter
        // only tests indexes of real pages against it.
        adapter.update(ids, currentItem - offscreenPageLimit, currentItem + offscreenPageLimit);
    }

    private int pageWidth() {
        // 0 before the first layout, since getWidth() is 0 then.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every page gets exactly the content area, so each page is pageWidth() wide and the
        // scroll offsets line up.
        int pageWidth = MeasureSpec.makeMeasureSpec(
                Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int pageHeight = MeasureSpec.makeMeasureSpec(
                Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (FrameLayout page : pageViews) {
            page.measure(pageWidth, pageHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (FrameLayout page : pageViews) {
            // Page i starts i page widths right of the left padding, which is why scrolling to i *
            // pageWidth() shows it.
            page.layout(left, getPaddingTop(), left + page.getMeasuredWidth(), getPaddingTop() + page.getMeasuredHeight());
            left += page.getMeasuredWidth();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cancelAnimation();
        // A new size changes pageWidth(), so the scroll is recomputed for the current page; a
        // running animation would still aim at the old offset.
        scrollTo(currentItem * pageWidth(), 0);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (adapter == null) return false;
        // A negative direction asks about scrolling back toward page 0; an outer pager calls this
        // through canChildScroll to leave the swipe to this one.
        return direction < 0 ? getScrollX() > 0 : getScrollX() < (adapter.getCount() - 1) * pageWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Tracking from here means the release velocity includes moves made before the drag was
        // taken.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastX = downX;
                // A finger that lands while the page is still settling catches it.
                dragging = animator != null && animator.isRunning();
                if (dragging) startDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && isHorizontalDrag(ev)
                        && !canChildScroll(this, (int) (ev.getX() - downX), (int) ev.getX(), (int) ev.getY())) {
                    startDrag();
                    // Scroll from here rather than from downX, so the slop distance is not added
                    // as a jump.
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocity();
                break;
        }
        // True hands the rest of the gesture to onTouchEvent, and the children get a cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages the down is refused, so the gesture goes to the parent.
        if (adapter == null || adapter.getCount() == 0) return false;
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastX = downX;
                // Claiming the down brings the rest of the gesture here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    // Not yet a horizontal drag: keep the gesture but do not move.
                    if (!isHorizontalDrag(ev)) return true;
                    startDrag();
                    lastX = ev.getX();
                }
                int maxX = (adapter.getCount() - 1) * pageWidth();
                // A finger moving right lowers scrollX and brings the previous page in, e.g. 30 px
                // right at scrollX 1000 gives 970.
                int x = (int) (getScrollX() - (ev.getX() - lastX));
                // With three pages of 1000 px the range is 0..2000, so there is no overscroll past
                // the first or last page.
                scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float velocity = 0;
                    // A cancel settles with velocity 0, so it only snaps to the nearer page.
                    if (velocityTracker != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        // Units of 1000 give pixels per second, the same unit as minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getXVelocity();
                    }
                    settle(velocity);
                }
                recycleVelocity();
                return true;
        }
        return true;
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }

    private void startDrag() {
        dragging = true;
        cancelAnimation();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * After a drag: a fling moves one page its way, otherwise the nearer page is taken.
     */
    private void settle(float velocity) {
        int width = pageWidth();
        // Avoids dividing by zero before layout; the pages stay where the drag left them.
        if (width == 0) return;
        float position = getScrollX() / (float) width;
        int target;
        if (Math.abs(velocity) > minFlingVelocity) {
            // A negative velocity means the finger moved left, toward later pages. With width 1000
            // and scrollX 1300 the position is 1.3: a fast left fling goes to 2, a fast right
            // fling goes to 1, and a slow release rounds to 1.
            target = velocity < 0 ? (int) Math.ceil(position) : (int) Math.floor(position);
        } else {
            target = Math.round(position);
        }
        // Also fires onPageSelected when the target differs from the current page.
        setCurrentItem(target, true);
    }

    /**
     * Whether a view under the finger inside v can itself scroll horizontally by dx, e.g. a nested
     * pager that is not on its last page yet; then the swipe is left to it.
     */
    private static boolean canChildScroll(View v, int dx, int x, int y) {
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) v;
        // Turn the point into v's content coordinates, since children are placed in scrolled
        // space.
        int scrolledX = x + v.getScrollX();
        int scrolledY = y + v.getScrollY();
        // Last child first, the one drawn on top; any visible child under the point that can
        // scroll, or holds such a descendant, is enough.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            // A finger moving right (dx > 0) asks whether the child can scroll back (direction <
            // 0).
            if (child.getVisibility() == VISIBLE
                    && scrolledX >= child.getLeft() && scrolledX < child.getRight()
                    && scrolledY >= child.getTop() && scrolledY < child.getBottom()
                    && (child.canScrollHorizontally(-dx)
                    || canChildScroll(child, dx, scrolledX - child.getLeft(), scrolledY - child.getTop()))) {
                return true;
            }
        }
        return false;
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            // Null after recycle, so the next gesture obtains a fresh tracker.
            velocityTracker = null;
        }
    }

    private void animateScrollTo(int x) {
        cancelAnimation();
        // Already there: no animator is kept, so a touch down will not treat the page as moving.
        if (getScrollX() == x) return;
        animator = ValueAnimator.ofInt(getScrollX(), x);
        animator.setDuration(250);
        animator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            // cancel() leaves the scroll where the animation had got to; the next drag or jump
            // goes on from there.
            animator = null;
        }
    }
}
