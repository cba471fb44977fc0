/*
 * Lets the list be dragged past its top while the gesture trigger is at TOP_EDGE or a top refresh
 * is pending, and snaps it back on release. Each drag moves scrollY by half the finger distance,
 * with the sum kept in overScrolledDistance (negative means pulled below the top). On ACTION_UP or
 * ACTION_CANCEL it starts a RollbackScrollUp. The scroll bar is hidden during an over-scroll, and
 * the constructor's listener restores it when the rollback ends. relayOnTouch returns true when
 * the caller should treat the event as consumed.
 */
package jp.quatenex.common.android.widget.listview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.quatenex.common.android.widget.listview.ListViewConstant.POSITION;

public class OverHeadScroller extends GestureDetector.SimpleOnGestureListener {
	private final GestureDetector gestureDetector;
	private CommonListView listView = null;
	private static final float DECELERATE_SCROLL_DIVIDER = 2;
	private float overScrolledDistance = 0;
	/**
	 * Scroll bar setting captured once at construction; it is used both to hide the bar during a
	 * drag and to restore it afterwards.
	 */
	private boolean oldIsVerticalScrollBarEnabled = false;

	private final RollbackScrollUp rollbackScrollUp;
	
	public OverHeadScroller(Context context, CommonListView listView) {
		this.listView = listView;
		this.gestureDetector = new GestureDetector(context, this);
		this.rollbackScrollUp = new RollbackScrollUp(context, listView);
		this.oldIsVerticalScrollBarEnabled = listView.isVerticalScrollBarEnabled();
		
		this.rollbackScrollUp.setScrollUpListener(new RollbackScrollUp.ScrollUpListener() {
			@Override
			public void ScrollUpFinish() {
				OverHeadScroller.this.listView.setVerticalScrollBarEnabled(oldIsVerticalScrollBarEnabled);
			}
		});
	}

	public boolean relayOnTouch(MotionEvent e) {
		boolean handled = false;
		// While a rollback runs, events skip the gesture detector and are reported unhandled.
		if (true == this.rollbackScrollUp.isOnGoing()) {
			// disable touch('Touch Disable', do not action touched) while 'roll back scroll'
		} else {
			this.gestureDetector.onTouchEvent(e);
		
			switch(e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				resetOverScrolled();
				// Releasing at the top edge, or with a refresh pending, bounces back; only the
				// pending-refresh case reports the event as handled.
				if (POSITION.TOP_EDGE == listView.getGestureTrigger().getRequestAt() ||
						POSITION.TOP_EDGE == listView.getGestureTrigger().getCallShowListAt()) {
					showBounce();
					if (POSITION.TOP_EDGE == listView.getGestureTrigger().getCallShowListAt()) {
						handled = true;
					}
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if (true == isOverScrolled()) {
					handled = true;
				}
				break;
			default:
				break;
			}
		}
		
		return handled;
	}
	
	/**
	 * Scrolling by the current scrollY animates the list back to 0; a call during a running
	 * rollback is ignored.
	 */
	public void showBounce() {
		if (true != this.isBounce()) {
			int deltaY = listView.getScrollY();
			this.rollbackScrollUp.scrollUp(deltaY, ListViewConstant.SCROLL_TIME_MILLIS);
		}
	}
	
	public boolean isBounce() {
		return this.rollbackScrollUp.isOnGoing();
	}
	
	/**
	 * Jumps to startY first, so the rollback animates from there back to 0.
	 */
	public void startBounce(int startY) {
		this.listView.scrollTo(0, startY);
		this.rollbackScrollUp.scrollUp(startY, ListViewConstant.SCROLL_TIME_MILLIS);
	}
	
	public boolean isOverScrolled() {
		return 0 > this.overScrolledDistance;
	}
	
	public void resetOverScrolled() {
		this.overScrolledDistance = 0;
	}
	
	/**
	 * Halves the finger distance. When the drag reverses past the remaining over-scroll, it is
	 * clamped to land exactly on 0, e.g. overScrolled -10, distance 30 gives 15, clamped to 10.
	 */
	private float getDecelerateDistance(float distance) {
		float decelerateDistance = distance / DECELERATE_SCROLL_DIVIDER;
		if (((this.overScrolledDistance < 0 && 0 < decelerateDistance)
					|| (decelerateDistance < 0 && 0 < this.overScrolledDistance))
				&& (Math.abs(this.overScrolledDistance) < Math.abs(decelerateDistance))) {
			decelerateDistance = - this.overScrolledDistance;
		}
		return decelerateDistance;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean consumed = true;
		
		if (POSITION.TOP_EDGE == listView.getGestureTrigger().getRequestAt() ||
				POSITION.TOP_EDGE == listView.getGestureTrigger().getCallShowListAt()) {
			float decelerateDistanceY = getDecelerateDistance(distanceY);
			
			this.overScrolledDistance += decelerateDistanceY;
			// The int cast drops fractions, so scrollY can drift from overScrolledDistance by a
			// few pixels.
			listView.scrollBy(0, (int) decelerateDistanceY);
			
			// Once the sum returns to 0, the posted runnable scrolls by -scrollY on the next frame
			// to remove the pixels lost to truncation.
			if (0 == this.overScrolledDistance) {
				// undo any remaining over-shoot on the next frame
				listView.post(new Runnable() {
					
					@Override
					public void run() {
						int adjustOverShooting = listView.getScrollY();
						adjustOverShooting *= -1;
						listView.scrollBy(0, adjustOverShooting);
					}
				});

				return consumed;
			}
		} else if (true == isOverScrolled()) {
			float decelerateDistanceY = getDecelerateDistance(distanceY);
			this.overScrolledDistance += decelerateDistanceY;
			listView.scrollBy(0, (int) decelerateDistanceY);
		}
		
		if(true == isOverScrolled()) {
			if (true == this.oldIsVerticalScrollBarEnabled) {
				listView.setVerticalScrollBarEnabled(false);
			}
		} else {
			if (true == this.oldIsVerticalScrollBarEnabled) {
				listView.setVerticalScrollBarEnabled(true);
			}
		}
		return false;
	}
}
