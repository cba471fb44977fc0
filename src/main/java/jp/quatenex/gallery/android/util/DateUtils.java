/*
 * Turns timestamps into short display labels for the gallery: a localized "today" or "yesterday"
 * string, "MM.dd" for other dates in the current year, or "yyyy.MM.dd" otherwise. It also gives a
 * day-of-week name and parses the full date form. All methods are static and share the formatter
 * fields. The two label strings are read through the Context stored by setContext, so that call
 * must come before any date that falls in the today or yesterday band.
 */
package jp.quatenex.gallery.android.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.gallery.R;

public class DateUtils {
    /**
     * Durations in milliseconds; ONE_DAY is the width of each band tested below.
     */
    private static final int ONE_MINUTE = 60000;
    private static final int ONE_HOUR = 3600000;
    private static final int ONE_DAY = 86400000;
    
    private static Context context;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd");
    private static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy.MM.dd");
    /**
     * Day-of-week formatter; it uses the default locale until initLocale replaces it.
     */
    private static SimpleDateFormat dateFormat3 = new SimpleDateFormat("E");

    public static void setContext(Context context) {
        DateUtils.context = context;
    }
    
    public static void initLocale(Locale locale) {
        dateFormat3 = new SimpleDateFormat("E", locale);
    }

    public static String getRelativeDateString(long date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTimeInMillis(date);
        return getRelativeDateString(calDate);
    }

    public static String getRelativeDateString(Calendar date) {
        Calendar current = Calendar.getInstance();

        Calendar calendar = Calendar.getInstance();
        calendar.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                current.get(Calendar.DATE), 0, 0, 0);

        // Offset from the start of today, less 999 ms, where zero or negative means the date is at
        // or after that midnight. Example: 01:00 today gives about -3,601,000, inside the today
        // band, while 23:00 yesterday gives about 3,599,000, inside the yesterday band.
        long sIntervalFromMidnight = calendar.getTimeInMillis()
                - date.getTimeInMillis() - 999;

        String result;

        if (sIntervalFromMidnight <= 0
                && sIntervalFromMidnight >= -ONE_DAY) {
            result = context.getResources().getString(
                    R.string.gallery_today
                    );
        } else if (sIntervalFromMidnight <= ONE_DAY
                && sIntervalFromMidnight >= -ONE_DAY) {
            result = context.getResources().getString(
                    R.string.gallery_yesterday
                    );
        } else if (current.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            result = dateFormat.format(date.getTime());
        } else {
            result = dateFormat2.format(date.getTime());
        }

        return result;
    }
    
    public static boolean isOverYesterday(Calendar date) {
        Calendar current = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                current.get(Calendar.DATE), 0, 0, 0);
        
        long sIntervalFromMidnight = calendar.getTimeInMillis()
                - date.getTimeInMillis() - 999;
        
        // True only for dates earlier than the yesterday band used by getRelativeDateString.
        return sIntervalFromMidnight > ONE_DAY ? true : false;
    }
    
    public static boolean isUnderToday(Calendar date) {
        Calendar current = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH),
                current.get(Calendar.DATE), 0, 0, 0);
        
        long sIntervalFromMidnight = calendar.getTimeInMillis()
                - date.getTimeInMillis() - 999;
        
        // True only for dates after the end of the today band, using the same offset as above.
        return sIntervalFromMidnight < -ONE_DAY ? true : false;
    }
    
    public static Date parseStringToDate(String date) {
        Date target;
        try {
            // Expects the "yyyy.MM.dd" form; an unparsable string yields the current time instead
            // of an exception.
            target = dateFormat2.parse(date);
        } catch (ParseException e) {
            target = new Date();
        }
        
        return target;
    }
    
    
    public static String getDayOfWeek(Calendar date) {
        return dateFormat3.format(date.getTime());
    }
}
