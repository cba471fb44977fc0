/*
 * Holds process-wide item counts for list and grid pages, which start at 20 and 90. It saves and
 * restores a list's scroll position through a MyHeaderFrameState kept by an InstanceStorable. It
 * also finds the RefreshableListView an activity shows, looking in the current fragment when the
 * activity is a fragment activity.
 */
package jp.quatenex.pick.android.helper.list;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.quatenex.common.android.widget.RefreshableListView;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.activity.InstanceStorable;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;

public class ListViewHelper {

	/** 리스트의 기본 아이템 수 */
	public static final int DEFAULT_LIST_ITEM_SIZE = 20;

	/** 그리드의 기본 아이템 수 */
	public static final int DEFAULT_GRID_ITEM_SIZE = 90;

	/** 현재 리스트 아이템 수 */
	static int listItemSize = DEFAULT_LIST_ITEM_SIZE;

	/** 현재 그리드 아이템 수 */
	static int gridItemSize = DEFAULT_GRID_ITEM_SIZE;

	/**
	 * The field is static, so a new size applies to every later caller until it is set again.
	 */
	public static void setListItemSize(int listViewListSize) {
		listItemSize = listViewListSize;
	}

	public static void setGridItemSize(int imageViewListSize) {
		ListViewHelper.gridItemSize = imageViewListSize;
	}

	public static int getGirdItemSize() {
		return gridItemSize;
	}

	public static int getListItemSize() {
		return listItemSize;
	}

	public static void loadTopPosition(InstanceStorable instanceStorable, RefreshableListView listView) {
		if (instanceStorable == null || listView == null) {
			return;
		}
		Object obj = instanceStorable.getInstance();
		// Any other stored instance leaves the list where it is.
		if (obj instanceof MyHeaderFrame.MyHeaderFrameState) {
			MyHeaderFrame.MyHeaderFrameState mhfs = (MyHeaderFrame.MyHeaderFrameState) obj;
			listView.setSelectionFromTop(mhfs.position, mhfs.offset);
		}
	}

	public static void saveTopPosition(InstanceStorable instanceStorable, RefreshableListView listView) {
		if (instanceStorable == null || listView == null) {
			return;
		}
		int position = listView.getFirstVisiblePositionWithoutOverHeader();
		View topView = listView.getChildAt(0);
		// The offset is the top of the first child in pixels, negative when that row is partly
		// scrolled off; position 5 with offset -30 restores as setSelectionFromTop(5, -30). It
		// stays 0 when the list has no children.
		int offset = 0;
		if (topView != null) {
			offset = topView.getTop();
		}
		Object obj = instanceStorable.getInstance();
		// Nothing is saved unless the stored instance already is a MyHeaderFrameState.
		if (obj instanceof MyHeaderFrame.MyHeaderFrameState) {
			MyHeaderFrame.MyHeaderFrameState mhfs = (MyHeaderFrame.MyHeaderFrameState) obj;
			mhfs.position = position;
			mhfs.offset = offset;
		}
	}

	public static RefreshableListView getListView(Activity activity) {
		RefreshableListView listView = null;
		// Returns null for other activities, or when the current fragment is not a BaseFragment.
		if (activity instanceof BaseFragmentActivity) {
			BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
			Fragment fragment = baseFragmentActivity.getCurrentFragment();
			if (fragment instanceof BaseFragment) {
				BaseFragment baseFragment = (BaseFragment) fragment;
				listView = baseFragment.getListView();
			}
		} else if (activity instanceof BaseActivity) {
			BaseActivity baseActivity = (BaseActivity) activity;
			listView = baseActivity.getListView();
		}
		
		return listView;

	}

}
