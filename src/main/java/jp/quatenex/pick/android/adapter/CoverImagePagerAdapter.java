/*
 * Pages a list of covers, building a new CoverImageFragment for each page the pager asks for.
 * Until setList is called the count is 0. The last fragment created is remembered, and
 * restoreBitmap and releaseBitmap are forwarded only to it.
 */
package jp.quatenex.pick.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import jp.quatenex.pick.android.fragment.CoverImageFragment;
import jp.quatenex.pick.android.model.domain.cover.Cover;

public class CoverImagePagerAdapter extends FragmentPagerAdapter {
    /**
     * This is the fragment most recently created by getItem. FragmentPagerAdapter calls getItem
     * only for pages not yet in the FragmentManager, so it need not be the visible page.
     */
    private CoverImageFragment currentFragment = null;
    private List<Cover> coverList = null;

    public CoverImagePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setList(List<Cover> coverList) {
        this.coverList = coverList;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (coverList != null) {
            count = coverList.size();
        }
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        Cover cover = null;
        if (coverList != null) {
            cover = coverList.get(position);
        }

        // A null cover is passed through when no list has been set.
        currentFragment = CoverImageFragment.newInstance(cover);
        return currentFragment;
    }

    /**
     * 현재 Fragment 의 커버 이미지를 다시 로드한다.
     */
    public void restoreBitmap() {
        if (currentFragment != null) {
            currentFragment.restoreBitmap();
        }
    }

    /**
     * 현재 Fragment 의 커버 이미지 Bitmap 을 해제한다.
     */
    public void releaseBitmap() {
        if (currentFragment != null) {
            currentFragment.releaseBitmap();
        }
    }
    
}
