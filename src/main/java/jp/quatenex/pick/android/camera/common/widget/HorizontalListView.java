/*
 * An AdapterView that keeps scrollXPosition, an offset into one virtual row made of outerPadding,
 * the item widths, and outerPadding again. On each layout it rebuilds only the children that
 * overlap the view. Item widths are measured lazily and cached in itemWidths, where -1 means
 * unknown. The cache is reset when the adapter or its data changes. A GestureDetector turns drags
 * into moves, flings into an OverScroller run that computeScroll follows, and taps into the child
 * under x. Removed views wait in recycled and go back to the adapter as convertView. A
 * ScrollPosition is applied at the next layout.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that lays its adapter's items out in one row and scrolls horizontally. Items pad
 * themselves (see HorizontalListViewHelper); the list adds the outer padding at both ends and the
 * last item's right padding. Only the items in view are children.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Values passed to onScrollStateChanged. setScrollState reports a value only when it differs
     * from the current one.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    public static final int SCROLL_STATE_FLING = 2;

    public interface OnScrollListener {
        void onScrollStateChanged(HorizontalListView view, int scrollState);

        void onScroll(HorizontalListView view, int scrollPosition);
    }

    public interface OnDataChangedListener {
        void onChanged();
    }

    public interface OnItemVisibleListener {
        void onItemVisible(View view);
    }

    /** An item and the offset of its left edge from the list's left edge. */
    public static class ScrollPosition {
        public int position;
        public int offset;

        public ScrollPosition(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    private ListAdapter adapter;
    private int itemGap;
    private int outerPadding;
    private int lastItemPaddingRight;
    /**
     * Pixels from the start of the row to the view's left edge. Each layout clamps it to the range
     * 0 to getMaxScrollX().
     */
    private int scrollXPosition;
    /**
     * Applied and cleared in layoutItems, because turning a position into an x offset needs item
     * widths measured at the current height.
     */
    private ScrollPosition pendingScrollPosition;
    private boolean preventTouchEvent;
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * Width per adapter position, or -1 until measured. The last entry includes
     * lastItemPaddingRight.
     */
    private int[] itemWidths = new int[0];

    private OnScrollListener onScrollListener;
    private OnDataChangedListener onDataChangedListener;
    private OnItemVisibleListener onItemVisibleListener;

    /**
     * Views taken out of layout, or built only to be measured. obtainView reuses them from the end
     * of the list.
     */
    private final List<View> recycled = new ArrayList<View>();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    /**
     * Drops the cached widths, because positions may now hold different items, then relays out.
     * onInvalidated does the same.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetItemWidths();
            requestLayout();
            if (onDataChangedListener != null) {
                onDataChangedListener.onChanged();
            }
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch holds the row still. Returning true keeps the
                // detector receiving the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setScrollState(SCROLL_STATE_TOUCH_SCROLL);
                // distanceX is the previous x minus the current x. Example: the finger moves from
                // 300 to 280, so distanceX is 20 and the scroll goes from 100 to 120, moving the
                // content left.
                moveTo(scrollXPosition + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated so that a leftward fling increases the scroll. Bounds are 0
                // to getMaxScrollX, with no overscroll.
                scroller.fling(scrollXPosition, 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
                setScrollState(SCROLL_STATE_FLING);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Hit-tests only the laid-out children. Children are added in adapter order
                // starting at firstVisiblePosition with none skipped, so the position is
                // firstVisiblePosition plus the child index.
                int index = getChildIndexAt((int) e.getX());
                if (index >= 0) {
                    int position = getFirstVisiblePosition() + index;
                    performItemClick(getChildAt(index), position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int index = getChildIndexAt((int) e.getX());
                OnItemLongClickListener listener = getOnItemLongClickListener();
                if (index >= 0 && listener != null) {
                    int position = getFirstVisiblePosition() + index;
                    listener.onItemLongClick(HorizontalListView.this, getChildAt(index), position, adapter.getItemId(position));
                }
            }
        });
    }

    private int firstVisiblePosition;

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Children and recycled views belonged to the old adapter, so they are dropped, and the
        // scroll returns to 0.
        removeAllViewsInLayout();
        recycled.clear();
        scrollXPosition = 0;
        resetItemWidths();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Puts the item's left edge at the list's left edge once the next layout runs.
        setScrollPosition(new ScrollPosition(position, 0));
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public void setItemGap(int itemGap) {
        this.itemGap = itemGap;
    }

    public int getItemGap() {
        return itemGap;
    }

    public void setOuterPadding(int outerPadding) {
        this.outerPadding = outerPadding;
        requestLayout();
    }

    public void setLastItemPaddingRight(int lastItemPaddingRight) {
        this.lastItemPaddingRight = lastItemPaddingRight;
        requestLayout();
    }

    public void setPreventTouchEvent(boolean preventTouchEvent) {
        this.preventTouchEvent = preventTouchEvent;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
        this.onDataChangedListener = onDataChangedListener;
    }

    public void setOnItemVisibleListener(OnItemVisibleListener onItemVisibleListener) {
        this.onItemVisibleListener = onItemVisibleListener;
    }

    public int getScrollXPosition() {
        return scrollXPosition;
    }

    public void setScrollXPosition(int scrollXPosition) {
        pendingScrollPosition = null;
        // Negative values become 0, and layout applies the upper bound. The pending ScrollPosition
        // is dropped so that this x wins.
        this.scrollXPosition = Math.max(0, scrollXPosition);
        requestLayout();
    }

    /** Scrolls so that the list's left edge is x pixels into the row. */
    public void scrollTo(int x) {
        // Stops any fling first. moveTo clamps x and lays out at once, and calls onScroll only if
        // x changed.
        scroller.forceFinished(true);
        moveTo(x);
    }

    public void setScrollPosition(ScrollPosition scrollPosition) {
        pendingScrollPosition = scrollPosition;
        requestLayout();
    }

    /**
     * Walks the cached widths from outerPadding and returns the first item whose right edge passes
     * scrollXPosition. Example: outerPadding 10, widths 100 and 100, scroll 150 gives (1, -40);
     * setScrollPosition with that value gives 110 - (-40) = 150 again. It stops at the first
     * unmeasured width and then falls back to position 0.
     */
    public ScrollPosition getFirstVisibleScrollPosition() {
        int count = adapter == null ? 0 : adapter.getCount();
        int left = outerPadding;
        for (int i = 0; i < count && i < itemWidths.length; i++) {
            int width = itemWidths[i];
            if (width < 0) {
                break;
            }
            if (left + width > scrollXPosition) {
                return new ScrollPosition(i, left - scrollXPosition);
            }
            left += width;
        }
        return new ScrollPosition(0, outerPadding - scrollXPosition);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the height isn't exact, the first item measured without limits sets the height plus
        // padding, capped under AT_MOST. That child goes to recycled for reuse. Width is always
        // the spec's size.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = obtainView(0);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            recycled.add(child);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, childHeight) : childHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutItems();
    }

    private void layoutItems() {
        // Every layout moves all children into recycled and rebuilds. They are added in reverse,
        // so the former first child is the first that obtainView reuses.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // Catches a count change that reached no observer, so itemWidths never indexes past count.
        if (itemWidths.length != count) {
            resetItemWidths();
        }
        if (pendingScrollPosition != null) {
            // Clamps the position to the range 0 to count-1 before using it. Example: item left
            // 210 and offset 20 give a scroll of 190, so the item's left edge is 20 px inside the
            // view.
            int position = Math.max(0, Math.min(pendingScrollPosition.position, count - 1));
            scrollXPosition = getItemLeft(position) - pendingScrollPosition.offset;
            pendingScrollPosition = null;
        }
        scrollXPosition = Math.max(0, Math.min(scrollXPosition, getMaxScrollX()));

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int left = outerPadding - scrollXPosition;
        firstVisiblePosition = 0;
        boolean first = true;
        // Stops once left reaches the view's width, so items past the right edge are not built.
        for (int i = 0; i < count && left < getWidth(); i++) {
            int width = itemWidths[i];
            // Only items already known to lie fully left of the view are skipped without being
            // built. An unmeasured item is built and measured, then recycled if it turns out to be
            // off-screen.
            if (width >= 0 && left + width <= 0) {
                left += width;
                continue;
            }
            View child = obtainView(i);
            measureChild(child, height);
            // Re-measured each time the item is built, so the cache follows changes to its
            // content.
            itemWidths[i] = child.getMeasuredWidth() + (i == count - 1 ? lastItemPaddingRight : 0);
            if (left + itemWidths[i] <= 0) {
                recycled.add(child);
                left += itemWidths[i];
                continue;
            }
            if (first) {
                firstVisiblePosition = i;
                first = false;
            }
            LayoutParams lp = child.getLayoutParams();
            // Uses WRAP_CONTENT by MATCH_PARENT when the adapter's view has no params. The true
            // argument keeps addViewInLayout from requesting another layout from inside this one.
            addViewInLayout(child, -1, lp == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT) : lp, true);
            // Only the measured width is drawn. The last item's extra padding just adds empty
            // space after it.
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            left += itemWidths[i];
            // Called for each laid-out child on every layout, scroll moves included, not only the
            // first time the item appears.
            if (onItemVisibleListener != null) {
                onItemVisibleListener.onItemVisible(child);
            }
        }
        invalidate();
    }

    private View obtainView(int position) {
        View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        return adapter.getView(position, convertView, this);
    }

    private void measureChild(View child, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    /** The left edge of the item in the row, measuring the items before it when needed. */
    private int getItemLeft(int position) {
        // Adds up widths, measuring unknown ones. With position equal to count it gives the row's
        // end, not counting the trailing outerPadding.
        int left = outerPadding;
        for (int i = 0; i < position; i++) {
            left += getItemWidth(i);
        }
        return left;
    }

    private int getItemWidth(int position) {
        if (itemWidths[position] < 0) {
            // Measured at the current content height and then recycled. The padding is added only
            // for the last index.
            View child = obtainView(position);
            measureChild(child, getHeight() - getPaddingTop() - getPaddingBottom());
            itemWidths[position] = child.getMeasuredWidth() + (position == itemWidths.length - 1 ? lastItemPaddingRight : 0);
            recycled.add(child);
        }
        return itemWidths[position];
    }

    private int getMaxScrollX() {
        if (adapter == null) {
            return 0;
        }
        // Example: outerPadding 10, two items of 100, and a view width of 150 give a total of 230
        // and a maximum of 80. A row narrower than the view gives 0.
        int total = getItemLeft(adapter.getCount()) + outerPadding;
        return Math.max(0, total - getWidth());
    }

    private void resetItemWidths() {
        int count = adapter == null ? 0 : adapter.getCount();
        itemWidths = new int[count];
        java.util.Arrays.fill(itemWidths, -1);
    }

    /**
     * Lays out directly instead of calling requestLayout, so drags and flings redraw on every
     * step.
     */
    private void moveTo(int x) {
        int newX = Math.max(0, Math.min(x, getMaxScrollX()));
        if (newX != scrollXPosition) {
            scrollXPosition = newX;
            layoutItems();
            if (onScrollListener != null) {
                onScrollListener.onScroll(this, scrollXPosition);
            }
        }
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private int getChildIndexAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void computeScroll() {
        // Follows the scroller's x frame by frame while it runs, then ends only the fling state.
        // dispatchTouchEvent ends the touch-scroll state.
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX());
            postInvalidateOnAnimation();
        } else if (scrollState == SCROLL_STATE_FLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swallows every event, so neither the gestures nor the children see it.
        if (preventTouchEvent) {
            return true;
        }
        gestureDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            setScrollState(SCROLL_STATE_IDLE);
        }
        // Children still receive the event after the detector. Returning true keeps the gesture's
        // later events coming to this view.
        super.dispatchTouchEvent(ev);
        return true;
    }
}
