/*
 * Date rules for downloadable items: whether a new mark shows, whether a download period has
 * ended, and the localized end-date and available-days strings.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.pick.android.common.helper.CalendarHelper;

import jp.quatenex.pick.camera.R;

public class DateHelper {

	/**
	 * The mark is shown only from itemDate until 23:59:59 on the 14th day after it. Inside that
	 * window it shows when nothing has been read yet, when the item is newer than the last read,
	 * or when lastReadTime is not before now. Example: item on day 1, last read on day 5, now day
	 * 10 gives false.
	 */
	public static boolean isNewMarkVisible(Date itemDate, Date lastReadTime, Date now) {
		Date limit = null;
		Calendar cal = Calendar.getInstance();

		cal.setTime(itemDate);
		cal.add(Calendar.DATE, 14);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		limit = cal.getTime();

		if (now.after(limit) || itemDate.after(now)) {
			return false;
		} else {
			if (lastReadTime != null) {
				if (itemDate.after(lastReadTime)) {
					return true;
				}
			} else {
				return true;
			}

			// lastReadTime is non-null here, because the null case has already returned.
			if (!now.after(lastReadTime)) {
			    return true;
			}

			return false;
		}
	}

    public static boolean isDownloadableExpired(Date itemDownloadableEndDate) {
        boolean result = false;
        if (itemDownloadableEndDate != null) {
            Date lastTimeOfDay = CalendarHelper.getLastTimeOfDay(itemDownloadableEndDate);
            // Expiry is checked against the value CalendarHelper.getLastTimeOfDay derives from the
            // end date, not the raw end date; a null end date never counts as expired.
            if (lastTimeOfDay.before(new Date(System.currentTimeMillis()))) {
                result = true;
            }
        }
        return result;
    }

    public static String getDownloadableDateString(Context context, Date itemDownloadableEndDate) {
        String result = null;
        if (context != null && itemDownloadableEndDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            cal.setTime(itemDownloadableEndDate);
            String date = sdf.format(itemDownloadableEndDate);
            // An end year at or past this cutoff is shown as the unlimited string instead of a
            // date.
            if (cal.get(Calendar.YEAR) >= 2099) {
                result = context.getString(R.string.unlimited_downloadable_date);
            } else {
                result = String.format(context.getString(R.string.downloadable_date), date);
            }
        }
        return result;
    }

    public static String getAvailableDaysString(Context context, int itemDownloadableDays) {
        String result = null;
        if (context != null) {
            // Zero or negative days mean unlimited.
            if (itemDownloadableDays <= 0) {
                result = context.getString(R.string.unlimited_available_days);
            } else {
                result = String.format(context.getString(R.string.available_days), itemDownloadableDays);
            }
        }
        return result;
    }

}
