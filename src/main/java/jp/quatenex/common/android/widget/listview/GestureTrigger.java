/*
 * Tracks how far a scroll or pull gesture has reached in the list and fires load callbacks. Scroll
 * events enter through relayOnScroll. Reaching the bottom of a list that fills the view records
 * FOOTER and calls triggerShowMoreList at once. Otherwise the first visible index maps to TOP_EDGE
 * (0), HEADER (1) or NONE. Touch events enter through relayOnTouch, which records whether a finger
 * is down. On release with no load pending, it either scrolls back to the top row (HEADER) or
 * fires triggerShowRefreshList (TOP_EDGE). callShowListAt marks the pending load until the owner
 * calls resetTrigger.
 */
package jp.quatenex.common.android.widget.listview;

import android.view.MotionEvent;

import jp.quatenex.common.android.widget.listview.ListViewConstant.POSITION;

public class GestureTrigger {
	private CommonListView listView = null;
	private POSITION requestAt = POSITION.NONE;
	private POSITION callShowListAt = POSITION.NONE;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while true, checkFirstItemShowState
	 * does not scroll the list back to the top row.
	 */
	private boolean checkScroll = false;
	
	public interface TriggerListener {
		public void triggerShowMoreList();
		public void triggerShowRefreshList();
	}

	TriggerListener triggerListener = null;

	public GestureTrigger(CommonListView listView) {
		this.listView = listView;
	}
	
	public void setTriggerListener(TriggerListener triggerListener) {
		this.triggerListener = triggerListener;
	}
	
	public void setRequestAt(POSITION requestAt) {
		this.requestAt = requestAt;
	}

	public POSITION getRequestAt() {
		return this.requestAt;
	}
	
	public void setCallShowListAt(POSITION callShowListAt) {
		this.callShowListAt = callShowListAt;
	}
	
	public POSITION getCallShowListAt() {
		return this.callShowListAt;
	}
	
	public void resetGesture() {
		this.requestAt = POSITION.NONE;
	}
	
	public void resetTrigger() {
		this.callShowListAt = POSITION.NONE;
	}
	
	public boolean isTriggering() {
		return POSITION.NONE != this.callShowListAt;
	}
	
	public boolean isCheckScroll() {
		return this.checkScroll;
	}

	public void relayOnScroll(int firstVisibleItem,
			int visibleItemCount, int totalItemCount, boolean isLowItemState) {

		// The bottom is reached when the last visible index meets the total, e.g. first 10 +
		// visible 5 == total 15; lists in the low item state never request more.
		if (totalItemCount == firstVisibleItem + visibleItemCount && ! isLowItemState) {
			// Guard keeps the footer request from refiring on each scroll event while the bottom
			// stays in view; it re-arms only after requestAt leaves FOOTER and no load is pending.
			if (POSITION.FOOTER != this.requestAt && ! isTriggering()) {
				this.requestAt = POSITION.FOOTER;
				
				// Without a listener, requestAt still becomes FOOTER but no load is marked
				// pending.
				if (null != triggerListener) {
					this.callShowListAt = POSITION.FOOTER; // save bookmark
					triggerListener.triggerShowMoreList();
				}
			}
		} else {
			// check top item state
			checkFirstItemShowState(firstVisibleItem);

		}
	}

	public void relayOnTouch(MotionEvent event) {
		relayOnTouch(event.getAction());
	}
	
	public void relayOnTouch(int action) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.checkScroll = true;
			break;
		case MotionEvent.ACTION_UP:
			this.checkScroll = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			this.checkScroll = false;
			break;
		}
		
		// Refresh starts only when the finger lifts at the top edge. While a load is pending,
		// releases are ignored and requestAt is kept.
		if (true != isTriggering()
				&& MotionEvent.ACTION_UP == action) {
			switch (this.requestAt) {
			case HEADER:
				listView.showTopRow();
				break;
			case TOP_EDGE:
				if (null != triggerListener) {
					this.callShowListAt = POSITION.TOP_EDGE; // save bookmark
					triggerListener.triggerShowRefreshList();
				}
				break;
			default:
				break;
			}
			
			// Cleared after each release, so the next scroll recomputes the position from scratch.
			this.requestAt = POSITION.NONE;
		}
	}

	/**
	 * With the refresh list off, requestAt is forced to NONE, so touch releases never scroll to
	 * the top row or refresh.
	 */
	public void checkFirstItemShowState(int firstVisibleItem) {
		if (! this.listView.isUseRefreshList()) {
			this.requestAt = POSITION.NONE;
			return;
		}
		
		switch (firstVisibleItem) {
		case 0: // top-edge item
			// Acting only on a change of position updates the header title once per transition,
			// not on every scroll event.
			if (POSITION.TOP_EDGE != requestAt) {
				requestAt = POSITION.TOP_EDGE;
				if (true == listView.isUseRefreshList()) {
					listView.setHeaderTitle(requestAt);

					// scroll back to the top row only when no touch is in progress
					if (! this.checkScroll
						&& false == listView.isShowInnerProgress()
						&& true == listView.isShowHeaderRegion()) { 
						this.listView.showTopRow();
					}
				}
			}
			break;
		case 1:
			if (POSITION.HEADER != requestAt) {
				requestAt = POSITION.HEADER;
				if (true == listView.isUseRefreshList()) {
					listView.setHeaderTitle(requestAt);
					
					// scroll back to the top row only when no touch is in progress
					if (! this.checkScroll
						&& false == listView.isShowInnerProgress()
						&& true == listView.isShowHeaderRegion()) { 
						this.listView.showTopRow();
					}
				}
			}
			break;
		default:
			if (POSITION.NONE != requestAt) {
				requestAt = POSITION.NONE;
			}
			break;
		}
	}

}
