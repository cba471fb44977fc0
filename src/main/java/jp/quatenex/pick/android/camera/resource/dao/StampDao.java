/*
 * Contract for stamps grouped by numeric section id: reads, inserts and deletes per section, a map
 * of every section, and a delete that takes no section.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.resource.model.Stamp;

public interface StampDao {

	List<Stamp> getList(long sectionId);

	void insert(long sectionId, List<Stamp> stamps);
	
	void delete(long sectionId);

	Map<Long, List<Stamp>> getListWithSectionIdMap();

	void delete();
}
