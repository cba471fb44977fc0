package jp.quatenex.pick.android.camera.common.helper;

import java.util.Calendar;
import java.util.Date;

public class CalendarHelper {

    /** The last millisecond (23:59:59.999) of the given date's day, in the default time zone. */
    public static Date getLastTimeOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
