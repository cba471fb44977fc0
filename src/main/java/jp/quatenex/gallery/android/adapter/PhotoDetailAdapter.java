/*
 * Supplies one PhotoDetailFragment per item of a MediaSet to a swipeable pager, handing each
 * fragment its position, its item and the swipe container. setItems swaps the set without
 * notifying the pager.
 */
package jp.quatenex.gallery.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.interfaces.IFragmentSwipableContainer;

import jp.quatenex.gallery.android.fragment.PhotoDetailFragment;
import jp.quatenex.gallery.android.media.MediaSet;

/** Handling item based on its position on Detail page**/
public class PhotoDetailAdapter extends RemovableFragmentPagerAdapter {

	private MediaSet mediaSet;
	private IFragmentSwipableContainer container;

	/**
	 * 생성자
	 * 
	 * @param fm
	 *            FragmentManager
	 * @param mediaSet
	 *            미디어아이템 목록
	 * @param container
	 *            container
	 */
	public PhotoDetailAdapter(FragmentManager fm, MediaSet mediaSet,
			IFragmentSwipableContainer container) {
		super(fm);
		this.mediaSet = mediaSet;
		this.container = container;
	}

	public void setItems(MediaSet mediaSet) {
		this.mediaSet = mediaSet;
	}

	@Override
	public Fragment getItem(int pos) {
		// Expects a non-null set and a position below getNumItems.
		return PhotoDetailFragment.newInstance(pos, mediaSet.getItem(pos),
				container);
	}

	@Override
	public int getCount() {
		// A null set reports zero pages.
		return mediaSet == null ? 0 : mediaSet.getNumItems();
	}

}
