/*
 * Decides whether a section's "new" badge shows and whether a manual section's download window has
 * passed, leaving the date comparisons to the inherited DateHelper overloads.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import java.util.Date;

import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.NewmarkSectionSummary;
import jp.quatenex.pick.android.common.helper.DateHelper;

public class SectionDateHelper extends DateHelper {

	/**
	 * The badge is hidden if the section is hidden from the list, is manual and already
	 * downloaded, has no newMarkDate, or if now is past downloadableDate. Otherwise the three-date
	 * check decides.
	 */
	public static boolean isNewMarkVisible(AbstractSectionSummary sectionSummary, Date now) {
		if (sectionSummary.hideOnList) {
			return false;
		}
		if (sectionSummary.getDownloadType() == DownloadType.MANUAL) {
			SectionMeta meta = sectionSummary.getSectionMeta();
			if (meta.isDownloaded()) {
				return false;
			}
		}
		if (sectionSummary.newMarkDate == null) {
			return false;
		}
		if (sectionSummary.downloadableDate != null) {
			if (now.after(sectionSummary.downloadableDate)) {
				return false;
			}
		}

		SectionMeta sectionMeta = sectionSummary.getSectionMeta();
		return isNewMarkVisible(sectionSummary.newMarkDate, sectionMeta.lastReadDateOfNewMark, now);
	}

	/**
	 * A null meta counts as not downloaded and as having no last-read date.
	 */
	public static boolean isNewMarkVisible(NewmarkSectionSummary storeSectionSummary, Date now) {
		SectionMeta sectionMeta = storeSectionSummary.getSectionMeta();
		if (sectionMeta != null && sectionMeta.isDownloaded()) {
			return false;
		}
		if (storeSectionSummary.newMarkDate == null) {
			return false;
		}
		Date lastReadDateOfNewMark = null;
		if (sectionMeta != null) {
			lastReadDateOfNewMark = sectionMeta.lastReadDateOfNewMark;
		}
		return isNewMarkVisible(storeSectionSummary.newMarkDate, lastReadDateOfNewMark, now);
	}

	/**
	 * Only manual sections that are not downloaded and have a downloadableDate can expire; every
	 * other case returns false.
	 */
	public static boolean isDownloadableExpired(AbstractSectionSummary summary) {
		if (summary.getDownloadType() == DownloadType.MANUAL) {
			if (summary.getSectionMeta().getDownloadStatus() == DownloadStatus.NOT_DOWNLOADED && summary.downloadableDate != null) {
				return isDownloadableExpired(summary.downloadableDate);
			}
		} 
		return false;
	}
}
