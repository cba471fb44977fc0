/*
 * Wraps ViewPager touch handling in two gates: a flag that turns off all dragging, and a check of
 * each drag against the container's current page. The down event records where the drag starts,
 * and each later move measures its direction from there. A drag the page forbids is not
 * intercepted, so the children keep it. Scroll changes reach the one optional listener after the
 * base class has updated its offset.
 */
package android.support.v4.view;

import android.content.Context;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging can be switched off, and that leaves a drag to the current page when
 * that page forbids swiping in the drag's direction. It also reports every scroll.
 */
public class StoppableViewPager extends ViewPager {

    /** Told of every change of the pager's scroll position. */
    public interface OnPagerScrollChangedListener {
        void onScrollChanged();
    }

    private boolean pagingEnabled = true;

    private IFragmentSwipableContainer container;

    private OnPagerScrollChangedListener onPagerScrollChangedListener;

    /**
     * X of the last ACTION_DOWN seen while paging was enabled; each move takes its direction from
     * it.
     */
    private float downX;

    public StoppableViewPager(Context context) {
        super(context);
    }

    public StoppableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainer(IFragmentSwipableContainer container) {
        this.container = container;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    /** @return the width a page gets: the pager's width less its padding */
    public int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public void setOnPagerScrollChangedListener(OnPagerScrollChangedListener listener) {
        this.onPagerScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onPagerScrollChangedListener != null) {
            onPagerScrollChangedListener.onScrollChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With paging off, the base pager neither intercepts nor handles touches, so it never
        // starts a drag and the children keep the events.
        if (!pagingEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !isSwipeAllowed(ev.getX() - downX)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isSwipeAllowed(float dx) {
        // No container, or no current page, means no limit on swiping.
        final IFragmentSwipable current = (container == null) ? null : container.getCurrentFragment();
        if (current == null) {
            return true;
        }
        if (dx > 0) {
            return current.canSwipeLeft();
        }
        if (dx < 0) {
            return current.canSwipeRight();
        }
        // A dx of zero has no direction, so it is allowed.
        return true;
    }
}
