/*
 * Declares the per-section metadata store: lookup by section or as a map, the unlocked list, and
 * updates of fold state, folded item name, last read date, lock, index and download details.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;

public interface SectionMetaDao {

	public abstract void delete(long sectionId);

	public abstract void update(long sectionId, boolean folded);

	public abstract void delete();

	public abstract SectionMeta get(long sectionId);

	public abstract void update(long sectionId, Date lastReadDate);

	public abstract void updateLocked(long sectionId, boolean locked);

	public abstract Map<Long, SectionMeta> getMap();

	/**
	 * Sets download status, downloaded date and available days together for one section.
	 */
	public abstract void update(long sectionId, DownloadStatus downloadStatus, Date downloadedDate, int availableDays);

	public abstract void updateSectionIndex(List<SectionMeta> sectionMetaList);
	
	public abstract List<SectionMeta> getUnlockedList();

	public abstract void update(long sectionId, String foldedItemName);
}
