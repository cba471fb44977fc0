package jp.quatenex.pick.android.common.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the default time zone.
 */
public class CalendarHelper {

	/**
	 * @return the last millisecond (23:59:59.999) of the day the date falls on
	 */
	public static Date getLastTimeOfDay(Date date) {
		// The default time zone decides which day the date falls on, so the same instant can give
		// a different end of day elsewhere.
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}
}
