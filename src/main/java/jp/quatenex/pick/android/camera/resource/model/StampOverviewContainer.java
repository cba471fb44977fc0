/*
 * Indexes a stamp catalogue by category id, stamp id and section id, rebuilt in full from a
 * CategoryContainer by populate(), and carries a version string for data version checks.
 * populate() also wires stored section metas, manual-download stamp lists and date fonts into the
 * sections and stamps, and pushes downloading state to SectionSummaryStateHolder. The getters hand
 * out the live maps, so callers share and can change this container's state.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.SectionSummaryStateHolder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quatenex.pick.android.camera.resource.bo.DataVersionCheckable;

public class StampOverviewContainer implements DataVersionCheckable {

	HashMap<String, Category>	categoryMap			= new HashMap<String, Category>();
	HashMap<String, Stamp>		stampMap			= new HashMap<String, Stamp>();
	HashMap<Long, SectionSummary>	sectionSummaryMap	= new HashMap<Long, SectionSummary>();

	/**
	 * Null when built with the no-argument constructor.
	 */
	private final String version; // For data version check
	
	public StampOverviewContainer(String version) {
		this.version = version;
	}

	public StampOverviewContainer() {
		this(null);
	}
	
	@Override
	public String getVersion() {
		return version;
	}

	public boolean isEmpty() {
		// Emptiness is judged by categories alone.
		return this.categoryMap.isEmpty();
	}

	public void updateDownloadingStatus(long sectionId, boolean downloading) {

		SectionSummary sectionSummary = sectionSummaryMap.get(sectionId);
		// Only sections present in the index get their status forwarded; unknown ids are ignored.
		if (sectionSummary != null) {
			SectionSummaryStateHolder.instance().updateDownloadingStatus(sectionId, ResourceType.STAMP, downloading);
		}
	}

	@Override
	public String toString() {

		StringBuilder toStringBuilder = new StringBuilder();

		String categoryMapString = "categoryMap - " + categoryMap.size();
		String stampMapString = ", stampMap - " + stampMap.size();
		String sectionSummaryMapString = ", sectionSummaryMap - " + sectionSummaryMap.size();
		
		toStringBuilder.append(categoryMapString);
		toStringBuilder.append(stampMapString);
		toStringBuilder.append(sectionSummaryMapString);
		
		return toStringBuilder.toString();
	}

	public void populate(	CategoryContainer categoryContainer, Map<Long, SectionMeta> sectionMetaMap, 
			Map<Long, List<Stamp>> manualStampListMap,	Map<String, List<DateFont>> dateFontsMap, Set<Long> downloadingSectionIdSet) {
		// Cleared first so a repeated populate keeps no stale entries from an earlier catalogue.
		categoryMap.clear();
		stampMap.clear();
		sectionSummaryMap.clear();

		for (Category category : categoryContainer.categories) {
			categoryMap.put(category.id, category);

			for (SectionSummary sectionSummary : category.sectionSummaries) {
				
				sectionSummaryMap.put(sectionSummary.id, sectionSummary);
				// A section with no stored meta keeps its default meta, since the setter ignores
				// null; the id is set on whichever meta is in place.
				sectionSummary.setSectionMeta(sectionMetaMap.get(sectionSummary.id));
				sectionSummary.getSectionMeta().setSectionId(sectionSummary.id);

				sectionSummary.populate();

				// Reads the raw field, so a null download type is handled like AUTO here.
				if (DownloadType.MANUAL.equals(sectionSummary.downloadType)) {
					
					// A section missing from manualStampListMap keeps its current stamp list,
					// since setStamps ignores null.
					sectionSummary.setStamps(manualStampListMap.get(sectionSummary.id));
					SectionSummaryStateHolder.instance().updateDownloadingStatus(sectionSummary.id, ResourceType.STAMP,
							downloadingSectionIdSet.contains(sectionSummary.id));
				}

				// Stamps from every section share one map, so a stamp id repeated across sections
				// maps to the last one visited.
				for (Stamp stamp : sectionSummary.getStamps()) {
					
					stamp.populate(sectionSummary.id, sectionSummary.detailControlEnabled);
					stampMap.put(stamp.id, stamp);

					if (DownloadType.MANUAL.equals(sectionSummary.downloadType)) {
						
						// A stamp missing from dateFontsMap keeps its current date fonts.
						stamp.setDateFonts(dateFontsMap.get(stamp.id));
					}
				}
			}
		}
	}

	/*
	 * getter
	 */
	public Category getCategoryById(String id) {
		return categoryMap.get(id);
	}

	public Stamp getStampById(String id) {
		return stampMap.get(id);
	}

	public HashMap<String, Category> getCategoryMap() {
		return categoryMap;
	}

	public HashMap<String, Stamp> getStampMap() {
		return stampMap;
	}

	public HashMap<Long, SectionSummary> getSectionSummaryMap() {
		return sectionSummaryMap;
	}

	public Category getCategoryByStamp(Stamp stamp) {
		
		// Linear scan matching with Stamp.equals; HashMap order is unspecified, so a stamp listed
		// under several categories may match any of them, and null means no section holds it.
		for (String categoryId : categoryMap.keySet()) {
			Category category = categoryMap.get(categoryId);
			
			for (SectionSummary sectionSummary : category.sectionSummaries) {
				if (sectionSummary.getStamps().contains(stamp)) {
					return category;
				}
			}
		}
		
		return null;
	}
}
