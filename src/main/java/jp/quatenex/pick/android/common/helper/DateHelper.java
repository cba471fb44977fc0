/*
 * Turns dates and day counts into new-mark visibility decisions, a download-expiry check, and
 * localized display strings. The two boolean methods only compare Date values against a window or
 * against the current time. The two string methods read format strings from resources and use the
 * public constants as thresholds for the "unlimited" wording. Every member is static and nothing
 * is shared between calls.
 */
package jp.quatenex.pick.android.common.helper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.pick.R;

public class DateHelper {

    /**
     * Any downloadable date whose calendar year is this value or later is shown with the unlimited
     * text instead of a formatted date.
     */
    public static final int UNLIMITED_DOWNLOADABLE_YEAR = 2099;
    /**
     * Any day count at or below this value, so zero or negative, is shown as unlimited.
     */
    public static final int UNLIMITED_AVAILABLE_DAYS = 0;
    
    /**
     * The window starts at newMarkExpirationDate and ends 14 days later at 23:59:59, keeping the
     * start's milliseconds. Outside the window, the mark is hidden. Inside the window, a null
     * readDate shows the mark. So does a read earlier than the window start. A read after the
     * start but before gridMaxDate hides the mark. A read at or after gridMaxDate shows it.
     * Example: window start on the 1st, gridMaxDate on the 10th, read on the 5th: 5th is not
     * before the 1st, but it is before the 10th, so the mark is hidden.
     */
    public static boolean isNewMarkVisible(Date newMarkExpirationDate, Date readDate, Date gridMaxDate) {
        
        boolean isVisible = false;

        Calendar expirationCal = Calendar.getInstance();
        expirationCal.setTime(newMarkExpirationDate);
        expirationCal.add(Calendar.DATE, 14);
        expirationCal.set(Calendar.HOUR_OF_DAY, 23);
        expirationCal.set(Calendar.MINUTE, 59);
        expirationCal.set(Calendar.SECOND, 59);
        Date newMarkExpiredDate = expirationCal.getTime();

        // Both bounds are exclusive: a gridMaxDate exactly equal to the window start or end still
        // counts as inside.
        if (gridMaxDate.after(newMarkExpiredDate) || newMarkExpirationDate.after(gridMaxDate)) {
            isVisible = false;
        } else {
            if (readDate != null && newMarkExpirationDate.after(readDate)) {
                isVisible = true;
            } else if (readDate != null && gridMaxDate.after(readDate)) {
                isVisible = false;
            } else {
                isVisible = true;
            }
        }

        return isVisible;
    }

    /**
     * Returns true only once the whole calendar day of downloadableDate has passed.
     * CalendarHelper.getLastTimeOfDay moves the date to its last moment, and that moment is
     * compared with the current time. A null date counts as not expired.
     */
    public static boolean isDownloadableExpired(Date downloadableDate) {
        boolean result = false;

        if (downloadableDate != null) {

            Date downloadableLastTime = CalendarHelper.getLastTimeOfDay(downloadableDate);

            if (downloadableLastTime.before(new Date(System.currentTimeMillis()))) {
                result = true;
            }

        }

        return result;
    }

    /**
     * Returns null when either argument is null. A year at or above UNLIMITED_DOWNLOADABLE_YEAR
     * yields the unlimited string. Any earlier year is formatted as yyyy-MM-dd and substituted
     * into the downloadable_date format.
     */
    public static String getDownloadableDateString(Context context, Date downloadableDate) {
        String downloadableDateStr = null;
        if (context != null) {
            if (downloadableDate != null) {
                // Locale.ENGLISH keeps the digits of the formatted date ASCII regardless of the
                // device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                Calendar downloadableCal = Calendar.getInstance();
                downloadableCal.setTime(downloadableDate);

                String dateStr = sdf.format(downloadableDate);
                if (downloadableCal.get(Calendar.YEAR) >= UNLIMITED_DOWNLOADABLE_YEAR) {
                    downloadableDateStr = context.getString(R.string.unlimited_downloadable_date);
                } else {
                    downloadableDateStr = String.format(context.getString(R.string.downloadable_date), dateStr);
                }
            }
        }
        return downloadableDateStr;
    }

    /**
     * Returns null for a null context. For example, 0 or -3 gives the unlimited_available_days
     * text, while 7 is substituted into the available_days format.
     */
    public static String getAvailableDaysString(Context context, int availableDays) {

        String availableDaysStr = null;

        if (context != null) {
            if (availableDays <= UNLIMITED_AVAILABLE_DAYS) {
                availableDaysStr = context.getString(R.string.unlimited_available_days);
            } else {
                availableDaysStr = String.format(context.getString(R.string.available_days), availableDays);
            }
        }

        return availableDaysStr;
    }

}
