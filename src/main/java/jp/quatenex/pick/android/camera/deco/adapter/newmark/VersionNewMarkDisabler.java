/*
 * Turns a set of seen items into new-mark records and hands them in one call to
 * VersionUpdateHelper, fetched from the bean container. Each item is mapped according to the given
 * type, so every item in the set must be of the class that type expects.
 */
package jp.quatenex.pick.android.camera.deco.adapter.newmark;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.brush.BrushGridItem;
import jp.quatenex.pick.android.camera.deco.filter.FilterType;
import jp.quatenex.pick.android.camera.live.model.LiveFilterType;
import jp.quatenex.pick.android.camera.resource.dao.NewMarkDao;

public class VersionNewMarkDisabler<T> implements NewMarkDisable<T> {

	@Override
	public void disable(Set<T> disableNewMarkSet, NewMarkType type) {
		// The whole list is built before anything is disabled, so a throw on any item leaves every
		// mark in place; an empty set still calls disableNewMark with an empty list.
		List<NewMarkDao.NewMarkInfo> disableList = new ArrayList<NewMarkDao.NewMarkInfo>();

		for(T item : disableNewMarkSet) {
			NewMarkDao.NewMarkInfo info = generateInfo(item, type);
			disableList.add(info);
		}
		BeanContainer container = BeanContainerImpl.instance();
		VersionUpdateHelper versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);
		versionNewMarkHelper.disableNewMark(disableList);
	}

	/**
	 * BRUSH items are keyed by their section id, and FILTER and LIVE_FILTER items by their type
	 * id. An item of the wrong class throws ClassCastException, and any other type, FRAME
	 * included, throws InvalidParameterException.
	 */
	private NewMarkDao.NewMarkInfo generateInfo(T obj, NewMarkType type) {

		NewMarkDao.NewMarkInfo info;
		if(type == NewMarkType.BRUSH) {
			BrushGridItem item = (BrushGridItem) obj;
			info = new NewMarkDao.NewMarkInfo(item.sectionId, NewMarkType.BRUSH);
		} else if(type == NewMarkType.FILTER) {
			FilterType item = (FilterType) obj;
			info = new NewMarkDao.NewMarkInfo(item.getTypeId(), NewMarkType.FILTER);
		} else if(type == NewMarkType.LIVE_FILTER) {
			LiveFilterType item = (LiveFilterType) obj;
			info = new NewMarkDao.NewMarkInfo(item.getTypeId(), NewMarkType.LIVE_FILTER);
		} else {
			throw new InvalidParameterException();
		}
		return info;
	}

}
