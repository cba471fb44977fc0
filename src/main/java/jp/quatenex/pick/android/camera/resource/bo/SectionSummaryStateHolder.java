/*
 * Tracks which section ids are currently downloading, separately for each ResourceType, in one
 * shared instance that instance() creates on its first call. Each type has its own concurrent map
 * used as a set. updateDownloadingStatus adds or removes an id, and isDownloading checks whether
 * it is there.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.pick.android.camera.common.model.ResourceType;

public class SectionSummaryStateHolder {

	static SectionSummaryStateHolder instance = null;

	//ResourceType별 downloading 중인 sectionId set
	private ArrayList<ConcurrentHashMap<Long, Boolean>> downloadingSectionIdSetList = new ArrayList<ConcurrentHashMap<Long, Boolean>>();

	private SectionSummaryStateHolder() {
		// Creates one map per enum constant in ordinal order, so lookups can index by ordinal; for
		// example, the constant with ordinal 2 uses the third map.
		for (int i = 0; i < ResourceType.values().length; i++) {
			downloadingSectionIdSetList.add(new ConcurrentHashMap<Long, Boolean>());
		}
	}

	public static SectionSummaryStateHolder instance() {
		if (instance == null) {
			instance = new SectionSummaryStateHolder();
		}
		return instance;
	}

	ConcurrentHashMap<Long, Boolean> getDownloadingSectionIdSet(ResourceType resourceType) {
		return downloadingSectionIdSetList.get(resourceType.ordinal());
	}

	public void updateDownloadingStatus(long sectionId, ResourceType resourceType, boolean downloading) {
		if (downloading) {
			// The Boolean value is always true and only the key's presence matters; removing an id
			// that is absent changes nothing.
			getDownloadingSectionIdSet(resourceType).put(Long.valueOf(sectionId), true);
		} else {
			getDownloadingSectionIdSet(resourceType).remove(Long.valueOf(sectionId));
		}
	}

	public boolean isDownloading(long sectionId, ResourceType resourceType) {
		return getDownloadingSectionIdSet(resourceType).containsKey(Long.valueOf(sectionId));
	}

}
