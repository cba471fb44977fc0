/*
 * Animates the list's scrollY back by deltaY over scrollMillis using a Scroller with a
 * decelerating curve. run posts itself again on the view each frame until the Scroller finishes.
 * While it runs, the list is disabled for touch. On the last frame it re-enables the list and
 * notifies the ScrollUpListener.
 */
package jp.quatenex.common.android.widget.listview;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.Scroller;

public class RollbackScrollUp implements Runnable {
	private final ListView listView;
	private final Scroller scroller;
	private boolean onGoing = false;
	private int fromY = 0;
	
	public interface ScrollUpListener {
		public void ScrollUpFinish();
	}
	
	ScrollUpListener scrollUpListener = null;
	
	public RollbackScrollUp(Context context, ListView listView) {
		this.listView = listView;
		this.scroller = new Scroller(context, new DecelerateInterpolator(1.0f));
	}
	
	public void setScrollUpListener(ScrollUpListener scrollUpListener) {
		this.scrollUpListener = scrollUpListener;
	}
	
	public void scrollUp(int deltaY, int scrollMillis) {
		this.fromY = listView.getScrollY();
		// The Scroller runs from 0 to deltaY and run subtracts its value from fromY, e.g. fromY
		// -120, deltaY -120 moves from -120 to 0.
		this.scroller.startScroll(0, 0, 0, deltaY, scrollMillis);
		// Removes any earlier posting, so a restart never leaves two frame chains running.
		this.listView.removeCallbacks(this);
		this.onGoing = true;
		this.listView.setEnabled(false); // disable touch event
		this.listView.post(this);
	}
	
	public boolean isOnGoing() {
		return this.onGoing;
	}

	@Override
	public void run() {
		if(true == this.scroller.computeScrollOffset()) {
			int deltaY = this.fromY - this.scroller.getCurrY();
			this.listView.scrollTo(0, deltaY);
			this.listView.post(this);
		} else {
			this.onGoing = false;
			this.listView.setEnabled(true); // enable touch event
			this.scroller.forceFinished(true);
			if (null != this.scrollUpListener) {
				this.scrollUpListener.ScrollUpFinish();
			}
		}
	}
	
}
