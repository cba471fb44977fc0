package jp.quatenex.pick.android.camera.resource.helper;

import java.util.Date;

import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;

/**
 * Expiry rule shared by downloaded sections and fonts: a downloaded item with a limited number of
 * available days expires that many days (plus the given grace days) after its download date.
 */
public class ExpirableHelper {

	static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	public static boolean isExpired(int additionalDays, DownloadStatus downloadStatus, int availableDays, Date downloadedDate) {
		if (downloadStatus == null || !downloadStatus.isDownloaded()) {
			return false;
		}
		// Zero or negative available days means no limit.
		if (availableDays <= 0 || downloadedDate == null) {
			return false;
		}
		// A download at time D with 30 available and 3 grace days expires after D plus 33 days.
		// The long DAY_MILLIS makes the product long.
		long expireTime = downloadedDate.getTime() + (availableDays + additionalDays) * DAY_MILLIS;
		return System.currentTimeMillis() > expireTime;
	}
}
