/*
 * Static helpers that set up the shared refreshable list view, build folded-row views, and merge
 * newly loaded pages into a current ListContainer before telling the adapter and list to redraw.
 * Screens get the list through one of the getters, which look up R.id.refreshable_list and switch
 * its pull-to-refresh and load-more modes on or off. After a load, processNewLoadingType or
 * reflectResult merges the last page into the current container according to the loading type and
 * calls notifyDataSetChanged. Most branches also set the loading footer from the container's
 * hasNext. reflectResult additionally returns a row offset that the caller can use to keep the
 * visible row in place.
 */
package jp.quatenex.pick.android.helper.list;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.widget.RefreshableListView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.model.able.Identifiable;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.LoadingType;

public abstract class RefreshableListHelper {

	/**
	 * Finds the list in the activity's current layout and turns on both refresh and more-loading
	 * modes; the result is cast and used directly, so the view must exist in that layout.
	 */
	public static RefreshableListView getRefreshableListView(Activity owner) {
		RefreshableListView refreshablelist = (RefreshableListView)owner.findViewById(R.id.refreshable_list);
		refreshablelist.setUseRefreshList();
		refreshablelist.setUseMoreList();
		return refreshablelist;
	}

	/**
	 * Same setup as the Activity variant, but looks the list up through the fragment's host
	 * activity, so the fragment must be attached when this is called.
	 */
	public static RefreshableListView getRefreshableListView(Fragment owner) {
		RefreshableListView refreshablelist = ((RefreshableListView) owner.getActivity().findViewById(R.id.refreshable_list));
		refreshablelist.setUseRefreshList();
		refreshablelist.setUseMoreList();
		return refreshablelist;
	}

	/**
	 * Switches the list to its non-refreshing mode and leaves the more-loading mode untouched.
	 */
	public static RefreshableListView getNonRefreshableListView(Activity owner) {
		RefreshableListView refreshablelist = (RefreshableListView)owner.findViewById(R.id.refreshable_list);
		refreshablelist.setNonRefreshList();
		return refreshablelist;
	}

	/**
	 * Turns on only more-loading; refresh mode stays as the layout or earlier calls left it.
	 */
	public static RefreshableListView getRefreshableListViewWithoutRefresh(Activity owner) {
		RefreshableListView refreshablelist = (RefreshableListView)owner.findViewById(R.id.refreshable_list);
		refreshablelist.setUseMoreList();
		return refreshablelist;
	}

	public static RefreshableListView getRefreshableListViewWithoutMore(Activity owner) {
		RefreshableListView refreshablelist = (RefreshableListView)owner.findViewById(R.id.refreshable_list);
		refreshablelist.setUseRefreshList();
		// Hides the loading footer, so the list shows nothing indicating that more rows can be
		// fetched.
		refreshablelist.setLoadingFooterView(false);
		return refreshablelist;
	}

	/* Folded Items */
	public static boolean isFoldedItem(ItemType itemType) {
		// True for both the plain folded row and the loading folded row.
		return ItemType.FOLDED == itemType || ItemType.FOLDED_LOADING == itemType;
	}

	/**
	 * Callers should check isFoldedItem first: any other item type ends in an AssertException
	 * rather than a null view.
	 */
	public static View getFoldedView(LayoutInflater inflater, ViewGroup parent, ItemType itemType) {
		View foldedView = null;
		switch(itemType) {
		case FOLDED:
			foldedView = getFoldedTextView(inflater, parent);
			break;
		case FOLDED_LOADING:
			foldedView = getFoldedLoadingView(inflater, parent);
			break;
		default:
			throw new AssertException("This item is NOT a folded item");
		}
		return foldedView;
	}

	/**
	 * Both folded variants inflate the same layout without attaching it to parent, and differ only
	 * in whether the progress indicator or the open-text block is shown.
	 */
	private static View getFoldedLoadingView(LayoutInflater inflater, ViewGroup parent) {
		View foldLayout = inflater.inflate(R.layout.common_folded_item, parent, false);
		foldLayout.findViewById(R.id.refresh_loading_progress).setVisibility(View.VISIBLE);
		foldLayout.findViewById(R.id.refresh_open_text_layout).setVisibility(View.GONE);
		return foldLayout;
	}

	private static View getFoldedTextView(LayoutInflater inflater, ViewGroup parent) {
		View foldLayout = inflater.inflate(R.layout.common_folded_item, parent, false);
        foldLayout.findViewById(R.id.refresh_loading_progress).setVisibility(View.GONE);
        foldLayout.findViewById(R.id.refresh_open_text_layout).setVisibility(View.VISIBLE);
        return foldLayout;
	}


	public static <T extends Identifiable> void processNewLoadingType(LoadingType.New loadingType, RefreshableListView lv, ListContainer<T> curListContainer, ListContainer<T> lastListContainer, BaseAdapter adapter) {
		processNewLoadingType(loadingType, lv, curListContainer, lastListContainer, adapter, false);
	}

	/**
	 * Applies a newly loaded page to the current container according to the loading type, then
	 * always calls notifyDataSetChanged, so adapter must be non-null. forcefulCopyForHeaderRefresh
	 * makes the header cases copy the new page even when the ids compare equal.
	 */
	public static <T extends Identifiable> void processNewLoadingType(LoadingType.New loadingType, RefreshableListView lv, ListContainer<T> curListContainer, ListContainer<T> lastListContainer, BaseAdapter adapter, boolean forcefulCopyForHeaderRefresh) {
		switch(loadingType) {
		case HEADER_LOADING:
			// Replace all with the last list
			if(!hasEqualTopContents(curListContainer, lastListContainer)) {
				// The container is replaced only when the top ids differ, so an unchanged first
				// page is kept unless a copy is forced.
				curListContainer.copy(lastListContainer);
			} else if(forcefulCopyForHeaderRefresh) {
				curListContainer.copy(lastListContainer);
			}
			// The footer follows hasNext whether or not the copy happened.
			lv.setLoadingFooterView(curListContainer.hasNext);
			break;
		case FOOTER_LOADING:
			// Appends the new page below the existing rows.
			curListContainer.mergeMore(lastListContainer);
			lv.setLoadingFooterView(curListContainer.hasNext);

			break;
		// Reverse-order header loads compare from the bottom instead and, unlike HEADER_LOADING,
		// leave the footer view as it is.
		case HEADER_REV_NEW_LOADING:
		case HEADER_REV_ENTIRE_RE_LOADING:
			if(forcefulCopyForHeaderRefresh) {
				curListContainer.copy(lastListContainer);
			} else {
				// Replace all with the last list
				if(!hasEqualBottomContents(curListContainer, lastListContainer)) {
					curListContainer.copy(lastListContainer);
				}
			}
			break;
		case HEADER_REV_MORE_LOADING:
			// Adds the loaded page at the top of a reverse-ordered list.
			curListContainer.mergeTopMore(lastListContainer);
			break;

		// Other loading types change no data, yet the adapter is still notified below.
		default :

		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Equal only when both totalCount values match and every index of the new list holds an item
	 * with the same id at that index in the current list; extra current rows are ignored. E.g.
	 * current ids [5,4,3] and new ids [5,4] with equal totals give true, new ids [6,5] give false,
	 * and an empty new list with equal totals gives true.
	 */
	private static <T extends Identifiable> boolean hasEqualTopContents(
			ListContainer<T> curListContainer, ListContainer<T> newListContainer) {

		boolean isEqual = false;
		if(curListContainer.totalCount == newListContainer.totalCount) {
			isEqual = true;
			for(int i = 0 ; i < newListContainer.size() ; i++) {
				if(i < curListContainer.size() && curListContainer.get(i).getId() == newListContainer.get(i).getId()) {
					isEqual = true;
				} else {
					isEqual = false;
					break;
				}
			}
		}
		return isEqual;
	}

	/**
	 * Compares the same index pairs as hasEqualTopContents, but walks from the new list's last
	 * index down and stops at the first mismatch.
	 */
	private static <T extends Identifiable> boolean hasEqualBottomContents(
			ListContainer<T> curListContainer, ListContainer<T> newListContainer) {

		boolean isEqual = false;
		if(curListContainer.totalCount == newListContainer.totalCount) {
			isEqual = true;
			int curListContainerSize = curListContainer.size();
			for(int i = newListContainer.size() - 1 ; i >= 0 ; i--) {
				if(i < curListContainerSize && curListContainer.get(i).getId() == newListContainer.get(i).getId()) {
					isEqual = true;
				} else {
					isEqual = false;
					break;
				}
			}
		}
		return isEqual;
	}

	/**
	 * lastListContainer를 curListContainer에 반영하고,
	 * Adapter에 반영 후 loadingType에 따라 ListView의 위치 보정값을 반환
	 * 
	 * @param loadingType
	 * @param lv
	 * @param curListContainer
	 * @param lastListContainer
	 * @param adapter
	 * @param position
	 * @param <T>
	 */
	public static <T extends Identifiable> int reflectResult(LoadingType loadingType, RefreshableListView lv, ListContainer<T> curListContainer, ListContainer<T> lastListContainer, BaseAdapter adapter, int position) {

		// With a missing container nothing is merged, notified or redrawn, and the offset is 0.
		if(curListContainer == null || lastListContainer == null) {
			return 0;
		}

		int newUpperRowCount = 0;

		switch(loadingType) {
		// Clears the container and refills it from the new page, then reattaches the adapter to
		// the list when one is given.
		case ENTIRE_LOADING:
			if(curListContainer.size() > 0) {
				curListContainer.clear();
			}
			curListContainer.mergeMore(lastListContainer);
			if(adapter != null) {
				lv.setAdapter(adapter);
			}
			break;
		case REPLACE_LOADING:
			int headerCount = lv.getHeaderViewsCount();
			int topItemPosition = lv.getFirstVisiblePosition();

			// Converts the first visible list position into a container index by subtracting the
			// header count, floored at 0; e.g. 1 header and first visible position 4 give index 3.
			int selectedPosition = topItemPosition - headerCount <= 0 ? 0 : topItemPosition - headerCount;
            T selectedItem = curListContainer.get(selectedPosition);

			// mergeReplace gets the index and item that were on top and returns the index to
			// restore; adding the header count turns it back into a list position. When the top is
			// still within the headers, the old position is returned unchanged.
			int correctPosition = curListContainer.mergeReplace(lastListContainer, selectedPosition, selectedItem);
			if(topItemPosition > headerCount) {
				newUpperRowCount = correctPosition + headerCount;
			} else {
				newUpperRowCount = topItemPosition;
			}
			break;
		case REFRESH_LOADING:
			curListContainer.mergeRefresh(lastListContainer);
            // Junk removal from region 0 runs only for single-column lists, where itemsPerRow is
            // 1.
            if(1 == curListContainer.itemsPerRow) {
                curListContainer.removeAllJunkAtRegion(0);
            }
			break;
		case AUTO_LOADING:
			// 0 means no anchor; an anchor is recorded only when position indexes an existing row.
			long oldFirstItemId = 0;
			if(position>=0 && position < curListContainer.size()) {
				oldFirstItemId = curListContainer.searchFirstId(position);
			}
			// The merge's own row count is kept unless the single-column search below finds the
			// anchor.
			newUpperRowCount = curListContainer.mergeAuto(lastListContainer);
			if(1 == curListContainer.itemsPerRow) {
				curListContainer.removeAllJunkAtRegion(0);
				if(0L != oldFirstItemId) {
					// Finds the first row with a non-zero id that is not greater than the anchor
					// id and returns its distance from position; e.g. position 2 with the anchor
					// found at index 7 gives 5. Rows with id 0 are skipped.
					for(int i=0, size=curListContainer.size(); i<size; ++i) {
						T item = curListContainer.get(i);
						if(item.getId() != 0L && oldFirstItemId >= item.getId()) {
							newUpperRowCount = i - position; break;
						}
					}
				}
			}

			break;
		case FOLDED_LOADING:
			// Merges the page into the fold at position; single-column lists then remove the junk
			// in the region at that position.
			curListContainer.mergeFold(position, lastListContainer);
            if(1 == curListContainer.itemsPerRow) {
                curListContainer.getPrevFoldIndex(position);
                curListContainer.removeAllJunkAtRegion(position);
            }
			break;
		case MORE_LOADING:
			curListContainer.mergeMore(lastListContainer);
			break;
		default:
			break;
		}
		// The adapter is optional here, but lv must not be null, because the footer is always
		// updated from hasNext.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		lv.setLoadingFooterView(curListContainer.hasNext);

		return newUpperRowCount;
	}

	/**
	 * Changes visibility only when it differs from the wanted state, so repeated calls during row
	 * binding leave the view alone.
	 */
	public static void setFoldedViewTopMargin(View foldLayout, boolean visiableMargin) {
		View foldedMarginView = foldLayout.findViewById(R.id.folded_margin);
		if(visiableMargin) {
			if(foldedMarginView.getVisibility() != View.VISIBLE) {
				foldedMarginView.setVisibility(View.VISIBLE);
			}
		} else {
			if(foldedMarginView.getVisibility() != View.GONE) {
				foldedMarginView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 터치이벤트를 무시하는 리스너
	 */
	private final static View.OnTouchListener ignoreTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every touch event, so the view's own touch handling never
			// runs; one shared instance serves all views.
			return true;
		}
    };

    /**
     * A null view is ignored.
     */
    public static void ignoreTouchEvent(View sourceView) {
        if(sourceView != null) {
            sourceView.setOnTouchListener(ignoreTouchListener);
        }
    }

}
