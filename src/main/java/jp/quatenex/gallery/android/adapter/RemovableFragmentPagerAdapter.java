package jp.quatenex.gallery.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

/**
 * A FragmentPagerAdapter whose page fragments can be dropped from the fragment manager, so the
 * pages are built again from the adapter's new items instead of being reused by their position.
 */
public abstract class RemovableFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Kept here because the page fragments are looked up and removed by tag directly, beside
	 * FragmentPagerAdapter's own handling.
	 */
	private final FragmentManager fragmentManager;

	public RemovableFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fragmentManager = fm;
	}

	/** The tag under which FragmentPagerAdapter keeps the page fragment of a position. */
	protected static String makeFragmentName(int viewId, long position) {
		// This must match FragmentPagerAdapter's own tag, or the lookups here find nothing. For
		// example, view id 5 and position 2 give "android:switcher:5:2".
		return "android:switcher:" + viewId + ":" + position;
	}

	/**
	 * A page fragment under the pager's tag whose view stands in another pager is dropped first,
	 * so this pager builds its own page: with support r7 the pages stand on the host's fragment
	 * manager (see LoggingFragment.getChildFragmentManager) and outlive the pager they were made
	 * for, whose successor has the same id.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment stale = fragmentManager.findFragmentByTag(makeFragmentName(container.getId(), position));
		if (stale != null && stale.getView() != null && stale.getView().getParent() != container) {
			// Executed at once, so that the superclass's lookup under the same tag no longer finds
			// the dropped fragment.
			fragmentManager.beginTransaction().remove(stale).commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
		return super.instantiateItem(container, position);
	}

	/** Removes the page fragments of the pager from the given position on. */
	public void removeItem(ViewPager container, int position) {
		FragmentTransaction transaction = null;
		// Only tags below the current getCount() are removed, so pages past a count that has
		// already shrunk stay in the manager.
		for (int i = position; i < getCount(); i++) {
			Fragment fragment = fragmentManager.findFragmentByTag(makeFragmentName(container.getId(), i));
			if (fragment != null) {
				// All found pages go into one transaction, and none is begun when no page exists.
				if (transaction == null) {
					transaction = fragmentManager.beginTransaction();
				}
				transaction.remove(fragment);
			}
		}
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			// Run at once, so that a following instantiateItem builds new pages instead of finding
			// these.
			fragmentManager.executePendingTransactions();
		}
	}
}
