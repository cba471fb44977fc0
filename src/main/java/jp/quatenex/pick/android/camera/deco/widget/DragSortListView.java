/*
 * Lets the rows of a list be dragged to a new place. startDrag asks the FloatViewManager for a
 * floating copy of a visible row, sizes it to the list's width and records the source position and
 * where the finger sits on the row. onDragTouchEvent then moves it with the finger, and
 * dispatchDraw paints it over the rows at floatPoint. On release, endDrag finds the row under the
 * view's centre and calls drop(from, to) on the adapter. A non-null floatView is the only sign of
 * a drag, so onDragTouchEvent does nothing until startDrag has returned true.
 */
package jp.quatenex.pick.android.camera.deco.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new place: a FloatViewManager (the DragSortController)
 * starts the drag from a touch, the dragged row follows the finger as a floating view, and on
 * release the adapter, when it is a DropListener, is told drop(from, to).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point floatPoint, Point touchPoint);

        void onDestroyFloatView(View floatView);
    }

    private FloatViewManager floatViewManager;
    private DropListener dropListener;

    private View floatView;
    /**
     * Adapter position of the lifted row; INVALID_POSITION whenever no drag is running.
     */
    private int dragFromPosition = INVALID_POSITION;
    /**
     * Finger height above the row's top, kept so the row does not jump: a touch at y=130 on a row
     * whose top is 100 gives 30, and a finger at 250 then puts the float view's top at 220.
     */
    private int touchOffsetY;
    private final Point floatPoint = new Point();
    private final Point touchPoint = new Point();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // A later adapter that is not a DropListener clears the listener, so drags then only move
        // the view and report nothing.
        dropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /**
     * Lifts the row at position under the touch of ev; false when there is nothing to lift.
     */
    public boolean startDrag(int position, MotionEvent ev) {
        // getChildAt takes a child index, not an adapter position: position 12 with first visible
        // 10 gives child 2, and a row off screen gives null.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (floatViewManager == null || row == null || isDragging()) {
            return false;
        }
        View view = floatViewManager.onCreateFloatView(position);
        if (view == null) {
            return false;
        }
        // The float view is never attached, so it must be measured and laid out here or it would
        // draw at zero size; its width is the list's and its height is its own.
        view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        floatView = view;
        dragFromPosition = position;
        touchOffsetY = (int) ev.getY() - row.getTop();
        // Places the view under the finger at once, before any move event arrives.
        moveFloatView(ev);
        return true;
    }

    /**
     * Follows the finger while dragging; on release or cancel drops the row.
     */
    public boolean onDragTouchEvent(MotionEvent ev) {
        if (!isDragging()) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            moveFloatView(ev);
            break;
        case MotionEvent.ACTION_UP:
            // Moves once more so the drop target comes from the release point.
            moveFloatView(ev);
            endDrag(true);
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel still runs endDrag so the float view is destroyed, but no drop is reported.
            endDrag(false);
            break;
        default:
            break;
        }
        return true;
    }

    private void moveFloatView(MotionEvent ev) {
        touchPoint.set((int) ev.getX(), (int) ev.getY());
        // x is always 0. The manager gets the mutable points, so any change it makes to floatPoint
        // is used by dispatchDraw and endDrag.
        floatPoint.set(0, touchPoint.y - touchOffsetY);
        floatViewManager.onDragFloatView(floatView, floatPoint, touchPoint);
        invalidate();
    }

    private void endDrag(boolean drop) {
        // Hit-tests the float view's vertical centre at the list's horizontal middle: a top of 220
        // and a height of 60 test y=250.
        int to = pointToPosition(getWidth() / 2, floatPoint.y + floatView.getHeight() / 2);
        if (to == INVALID_POSITION) {
            // A miss above the list picks the first visible row; any other miss, such as below the
            // last item, picks the last visible one.
            to = floatPoint.y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        View lifted = floatView;
        int from = dragFromPosition;
        // State is cleared first, so isDragging is already false inside the drop and destroy
        // callbacks.
        floatView = null;
        dragFromPosition = INVALID_POSITION;
        if (drop && dropListener != null && to != INVALID_POSITION && to != from) {
            dropListener.drop(from, to);
        }
        // The manager gets the float view back whether or not a drop happened.
        floatViewManager.onDestroyFloatView(lifted);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The rows are drawn first so the float view lies on top.
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            // The float view was laid out at 0,0, so the canvas is shifted to floatPoint.
            canvas.translate(floatPoint.x, floatPoint.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
