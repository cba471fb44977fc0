/*
 * Looks up a section summary by resource type and section id in the stamp overview data. The
 * shared business object is fetched from the bean container once, when the class initializes.
 */
package jp.quatenex.pick.android.camera.activity.helper;

import java.util.HashMap;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;

public class SectionInfoHelper {
	static final BeanContainer CONTAINER = BeanContainerImpl.instance();
	static final StampOverviewBo STAMP_OVERVIEW_BO = CONTAINER.getBean(StampOverviewBo.class);

	/**
	 * Returns null for any type other than STAMP and for an id missing from the map. The map is
	 * taken from getContainer on each call, so it reflects the container present at that moment.
	 */
	public static AbstractSectionSummary findSectionSummaryById(ResourceType resourceType, long sectionId, StampCategoryModel stampCategoryModel) {
		AbstractSectionSummary sectionSummary = null;
		
		if (ResourceType.STAMP == resourceType) {
			HashMap<Long, StampSectionSummary> sectionSummaryMap = STAMP_OVERVIEW_BO.getContainer().getSectionSummaryMap();
			if (sectionSummaryMap.containsKey(sectionId)) {
				sectionSummary = sectionSummaryMap.get(sectionId);
			}
		}
		
		return sectionSummary;
	}
}
