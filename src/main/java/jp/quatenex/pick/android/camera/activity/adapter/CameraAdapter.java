/*
 * Supplies the pages of a pager from an internal fragment list. The constructor puts a camera
 * fragment at index 0, and createLineGalleryManagerFragment appends a gallery fragment after it.
 * getItem and getCount read that list directly, so a page exists only once it has been added.
 */
package jp.quatenex.pick.android.camera.activity.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.StoppableViewPager;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.gallery.android.adapter.RemovableFragmentPagerAdapter;
import jp.quatenex.gallery.android.camera.GalleryForCameraHelper;
import jp.quatenex.gallery.android.fragment.LineGalleryManagerFragment;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;

public class CameraAdapter extends RemovableFragmentPagerAdapter {
	public List<Fragment> listFragment = null;

	public CameraAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		listFragment = new ArrayList<Fragment>();

		createCameraFragment();
	}

	@Override
	public Fragment getItem(int position) {
		return listFragment.get(position);
	}

	@Override
	public int getCount() {
		return listFragment.size();
	}
	
	private void createCameraFragment() {
		// 「キーID」を指定してカメラフラグメント作成
		Bundle bundle = new Bundle();
		bundle.putInt("keyid", 0);
		Fragment cameraFragment = GalleryForCameraHelper.getCameraFragment();
		cameraFragment.setArguments(bundle);

		listFragment.add(cameraFragment);
	}
	
	public LineGalleryManagerFragment createLineGalleryManagerFragment(
			StoppableViewPager stoppableViewPager,
			FragmentManager fragmentManager) {
		// The tag uses position 1, which matches the list index only when the gallery is added
		// right after the camera fragment. A fragment the manager already holds under that tag is
		// reused instead of a new one being built.
		String tag = makeFragmentName(stoppableViewPager.getId(), 1);
		Fragment galleryFragment = fragmentManager.findFragmentByTag(tag);
		if (galleryFragment == null) {
			Intent intent = LineGalleryStartUtils.createIntentForLineCamera(1001);	
			galleryFragment = new LineGalleryManagerFragment(intent);
		}
		else {
			galleryFragment = (LineGalleryManagerFragment)galleryFragment;
		}
		// Each call appends, so calling this twice yields three pages.
		listFragment.add(galleryFragment);
		return (LineGalleryManagerFragment) galleryFragment;
	}
}
