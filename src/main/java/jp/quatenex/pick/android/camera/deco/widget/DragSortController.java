package jp.quatenex.pick.android.camera.deco.widget;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Touch handling of a DragSortListView: a drag starts when a row is touched on its drag handle
 * (the view with dragHandleId inside the row).
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

    private final DragSortListView listView;
    private final int dragHandleId;
    private boolean removeEnabled;

    /**
     * dragInitMode and removeMode are kept for the callers' form; a drag always starts on touch down
     * on the handle.
     */
    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
    }

    public void setRemoveEnabled(boolean enabled) {
        this.removeEnabled = enabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Once a drag is running, every event goes to the list, whatever the action.
        if (listView.isDragging()) {
            return listView.onDragTouchEvent(ev);
        }
        // Only a down event can start a drag.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = startDragPosition(ev);
            if (position != AdapterView.INVALID_POSITION) {
                return listView.startDrag(position, ev);
            }
        }
        return false;
    }

    /**
     * The row to drag for this touch, or -1 for no drag.
     */
    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    /**
     * The row whose drag handle is under the touch, or -1.
     */
    public int dragHandleHitPosition(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return AdapterView.INVALID_POSITION;
        }
        // pointToPosition gives an adapter position; getChildAt wants an index among the visible
        // children.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(dragHandleId);
        // A hidden or gone handle never starts a drag.
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        Rect hit = new Rect();
        // getHitRect is in the handle's parent's coordinates; the loop adds each ancestor's offset
        // up to the row.
        handle.getHitRect(hit);
        // the handle's rect in the row, moved to list coordinates
        View parent = (View) handle.getParent();
        while (parent != null && parent != row) {
            hit.offset(parent.getLeft(), parent.getTop());
            // Stops at the row, or at a parent that isn't a View.
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        // Adding the row's offset puts the rect in the list's coordinates, the same space as the x
        // and y given to pointToPosition.
        hit.offset(row.getLeft(), row.getTop());
        return hit.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }

    @Override
    public View onCreateFloatView(int position) {
        // A null convertView makes the adapter build a new row, so no visible row is reused as the
        // float view.
        return listView.getAdapter().getView(position, null, listView);
    }

    @Override
    public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
    }
}
