/*
 * Clears new marks in a horizontal list once items were seen, then decides whether the global new
 * mark for the same type should be cleared too. disable hides the mark view in every child the
 * list view currently holds and updates the store for the type. It calls the updater only when
 * that store reports no new marks left. The frame container is supplied only by the four-argument
 * constructor and is required for FRAME.
 */
package jp.quatenex.pick.android.camera.deco.adapter.newmark;

import android.view.View;

import java.security.InvalidParameterException;
import java.util.Set;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.helper.newmark.GnbNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.deco.frame.FrameListContainer;

public class HorizontalListNewMarkDisabler<T> implements NewMarkDisable<T> {

	private FrameListContainer frameListContainer;
	private HorizontalListView listView;
	private GnbNewMarkUpdater gnbNewMarkUpdater;
	private int newMarkResId;

	public HorizontalListNewMarkDisabler(HorizontalListView listView, GnbNewMarkUpdater gnbNewMarkUpdater, FrameListContainer frameListContainer, int newMarkResId) {
		this(listView, gnbNewMarkUpdater, newMarkResId);
		this.frameListContainer = frameListContainer;
	}

	public HorizontalListNewMarkDisabler(HorizontalListView listView, GnbNewMarkUpdater gnbNewMarkUpdater, int newMarkResId) {
		this.listView = listView;
		this.gnbNewMarkUpdater = gnbNewMarkUpdater;
		this.newMarkResId = newMarkResId;
	}

	@Override
	public void disable(Set<T> disableNewMarkSet, NewMarkType type) {
		// An empty set changes nothing, not even the visible marks.
		if (disableNewMarkSet.isEmpty()) {
			return;
		}
		BeanContainer container = BeanContainerImpl.instance();
		VersionUpdateHelper versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);
		int childCount = listView.getChildCount();

		// Every child's mark is hidden, not only those of items in the set; each child must
		// contain a view with newMarkResId.
		for (int i = 0; i < childCount; i++) {
			View child = listView.getChildAt(i);
			View title = child.findViewById(newMarkResId);
			title.setVisibility(View.INVISIBLE);
		}

		boolean disableGnbNewMark = false;
		// LIVE_FILTER returns after hiding the marks and leaves the global mark alone; types other
		// than the three listed throw.
		switch (type) {
		case FILTER:
			disableGnbNewMark = disableFilter(versionNewMarkHelper, disableGnbNewMark);
			break;
		case FRAME:
			disableGnbNewMark = disableFrame(disableNewMarkSet, disableGnbNewMark);
			break;
		case LIVE_FILTER:
			return;
		default:
			throw new InvalidParameterException();
		}

		// The updater is optional; when it is null, only the list marks and stores change.
		if (disableGnbNewMark && gnbNewMarkUpdater != null) {
			gnbNewMarkUpdater.updateByController(type, false);
		}

	}

	/**
	 * Removes the seen frames from the container's new-mark set and returns true once that set is
	 * empty; otherwise the incoming flag is returned unchanged.
	 */
	private boolean disableFrame(Set<T> disableNewMarkSet, boolean disableGnbNewMark) {
		AssertException.assertNotNull(frameListContainer);
		frameListContainer.removeFromNewMarkSet((Set)disableNewMarkSet);
		if (frameListContainer.isNewMarkSetEmpty()) {
			disableGnbNewMark = true;
		}
		return disableGnbNewMark;
	}

	/**
	 * Removes no filter marks itself; it only asks VersionUpdateHelper whether any FILTER new
	 * marks remain.
	 */
	private boolean disableFilter(VersionUpdateHelper versionNewMarkHelper, boolean disableGnbNewMark) {
		if (versionNewMarkHelper.isNewMarkEmpty(NewMarkType.FILTER)) {
			disableGnbNewMark = true;
		}
		return disableGnbNewMark;
	}

}
