/*
 * Generic store for per-section item lists of type T, looked up by section or for all sections
 * keyed by section id.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;
import java.util.Map;

public interface SectionDetailDao<T> {

	public abstract void delete(long sectionId);

	public abstract void insertOrUpdate(long sectionId, List<T> itemList);
	
	public abstract void delete();

	public abstract Map<Long, List<T>> getListWithSectionIdMap();

	public abstract List<T> getList(long sectionId);
}
