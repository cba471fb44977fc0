/*
 * Groups stamp section summaries under a category id, with lookup by section id, ordering by each
 * section's meta index and a deep copy of the list. The volatile isAllDataReady flag makes a value
 * set on one thread visible to others.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quatenex.pick.android.camera.resource.model.attribute.AbleToClone;

/**
 * 스탬프 카테고리 정보.
 * 
 */
public class StampCategory implements Serializable, AbleToClone {

	private static final long serialVersionUID = -6596352039437017975L;

	public String id;

	/**
	 * Defaults to an immutable empty list; setSectionSummaries stores the caller's list as is, and
	 * populate sorts it in place.
	 */
	private List<StampSectionSummary> sectionSummaries = Collections.emptyList();

	/** False while the shop prices of the sections are still to be loaded. */
	public volatile boolean isAllDataReady = false;

	public List<StampSectionSummary> getSectionSummaries() {
		return sectionSummaries;
	}

	/**
	 * Linear scan; returns null when no summary has the id.
	 */
	public StampSectionSummary getSectionSummary(long sectionId) {
		for (StampSectionSummary section : getSectionSummaries()) {
			if (section.getSectionId() == sectionId) {
				return section;
			}
		}
		
		return null;
	}

	public void setSectionSummaries(List<StampSectionSummary> sectionSummaries) {
		this.sectionSummaries = sectionSummaries;
	}

	@Override
	public Object clone() {
		try {
			StampCategory clone = (StampCategory) super.clone();
			// Copies the list and clones each summary, so the copy can be reordered or edited
			// without touching the original; a clone failure yields null.
			clone.sectionSummaries = new ArrayList<StampSectionSummary>(sectionSummaries.size());
			for (StampSectionSummary item : sectionSummaries) {
				clone.sectionSummaries.add((StampSectionSummary) item.clone());
			}
			return clone;

		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public void populate() {
		Collections.sort(sectionSummaries, new Comparator<StampSectionSummary>() {
			@Override
			public int compare(StampSectionSummary lhs, StampSectionSummary rhs) {
				int lhsNum = lhs.getSectionMeta().sectionIndex;
				int rhsNum = rhs.getSectionMeta().sectionIndex;
				// Ascending by sectionIndex; equal indexes keep their order because
				// Collections.sort is stable.
				return lhsNum < rhsNum ? -1 : lhsNum == rhsNum ? 0 : 1;
			}
		});
	}

	public boolean isChangedSectionOrder() {
		for (StampSectionSummary section : sectionSummaries) {
			// Any section whose index is not -1 counts as a changed order.
			if (section.getSectionMeta().sectionIndex != -1) {
				return true;
			}
		}
		return false;
	}
}
