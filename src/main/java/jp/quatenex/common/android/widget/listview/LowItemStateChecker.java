/*
 * Decides whether the list's rows fill its height (the low item state when they don't). When they
 * don't, it sizes a footer padding view so the content reaches the view's bottom. relayOnScroll
 * sums child heights, minus visible header and footer parts, and compares the result with the list
 * height. It calls setFooterPadding only when visibleItemCount differs from the cached count, and
 * invalidatePadding clears those caches so the next scroll recomputes the padding.
 */
package jp.quatenex.common.android.widget.listview;

import android.view.ViewGroup;

public class LowItemStateChecker {
	private boolean isLowItemState = false;
	private static int INVALID_CHECK_PADDING = -1;
	/**
	 * Both caches start at -1, which matches no item count, so the first scroll always sets the
	 * padding; the second cache changes only in the short-list branch.
	 */
	private int checkPaddingCount = INVALID_CHECK_PADDING;
	private int checkPaddingCount2 = INVALID_CHECK_PADDING;
	private CommonListView listView = null;

	public LowItemStateChecker(CommonListView listView) {
		this.listView = listView;
	}

	public boolean isLowItemState() {
		return this.isLowItemState;
	}
	
	public void invalidatePadding() {
		this.checkPaddingCount = INVALID_CHECK_PADDING;
		this.checkPaddingCount2 = INVALID_CHECK_PADDING;
	}

	public void relayOnScroll(int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		
		// Measures heights only when some rows are off screen and the first visible row lies past
		// the overscroll headers; otherwise the list counts as not filled.
		if (visibleItemCount < totalItemCount
				&& listView.getOverscrollHeaderCount() < firstVisibleItem) {

			/*
			 * 메모 1) Item Height 를 계산 할 때, Footer 가 포함된 경우 Summation에서 Footer Item Height 를 제거한다.
			 */
			
			int footerHeight = 0;
			// The footer padding row is on screen when the visible count covers every non-header
			// row, e.g. total 12, headers 2, visible 10, so its height is left out of the sum.
			if (visibleItemCount >= totalItemCount  - listView.getHeaderViewsCount()) {
				footerHeight = listView.getFooterPadding().getHeight();
			}
			int headerHeight = getVisibleHeadsHeight(firstVisibleItem);
			int visibleItemsHeight = getVisibleItemsHeight();
			int itemsHeight = visibleItemsHeight;
			itemsHeight -= footerHeight;
			itemsHeight -= headerHeight;
			int listHeight = listView.getHeight();
			if (itemsHeight >= listHeight) {
				this.isLowItemState = false; // listview fully filled.
			} else {
				this.isLowItemState = true; // listview not full filled.
			}
		} else {
			this.isLowItemState = true; // listview not full filled.
			
			if (this.checkPaddingCount2 != visibleItemCount) {
				this.checkPaddingCount2 = visibleItemCount; // regist filter for speed
				setFooterPadding(this.isLowItemState, firstVisibleItem);
			}
		}
		
		if (this.checkPaddingCount != visibleItemCount) {
			this.checkPaddingCount = visibleItemCount; // regist filter for speed
			setFooterPadding(this.isLowItemState, firstVisibleItem);
		}
	}
	
	private int getVisibleItemsHeight() {
		int itemsHeight = 0;
		int chileCount = listView.getChildCount();
		for (int i = 0; i < chileCount; i++) {
			itemsHeight += listView.getChildAt(i).getHeight();
		}
		return itemsHeight;
	}
	
	private void setFooterPadding(boolean isLowItemState, int firstVisibleItem) {
		if (true == isLowItemState) {
			
			
			// get visible item height
			int headerHeight = getVisibleHeadsHeight(firstVisibleItem);
			int visibleItemsHeight = getVisibleItemsHeight();
			int excepLowFooterHeight = listView.getFooter().getHeight();
			// Content height without the padding: visible children minus headers and footer, plus
			// footer region and notification. E.g. list 800, children 500, headers 100, footer 50,
			// region 40, notification 0 gives 390 and a padding of 410.
			int excepFooterPaddingHeight = visibleItemsHeight - (headerHeight + excepLowFooterHeight);
			excepFooterPaddingHeight += listView.getFooterRegion().getHeight() + listView.getFooterNotification().getHeight();
			
			// calc padding by list view height
			int listHeight = listView.getHeight();
			int footerPaddingHeight = listHeight - excepFooterPaddingHeight;
			if (footerPaddingHeight < 0) {
				footerPaddingHeight = 0;
			}

			// set padding height
			ViewGroup.LayoutParams lp = listView.getFooterPadding().getLayoutParams();
			// Layout params are reassigned only on a change, so repeated scrolls don't request a
			// relayout.
			if (footerPaddingHeight != lp.height) {
				lp.height = footerPaddingHeight;
				listView.getFooterPadding().setLayoutParams(lp);
			}
		} else {
			ViewGroup.LayoutParams lp = listView.getFooterPadding().getLayoutParams();
			if (lp.height != 0) {
				lp.height = 0;
				listView.getFooterPadding().setLayoutParams(lp);
			}
		}
	}
	
	/**
	 * Index 0 means both the top edge row and the header are visible, 1 only the header, and any
	 * other index neither.
	 */
	private int getVisibleHeadsHeight(int firstVisibleItem) {
		int headerHeight = 0;
		switch (firstVisibleItem) {
		case 0: // top-edge item
			headerHeight = listView.getTopEdge().getHeight()
					+ listView.getHeader().getHeight();
			break;
		case 1: // header item
			headerHeight = listView.getHeader().getHeight();
			break;
		default: // normal item
			break;
		}
		return headerHeight;
	}
}
