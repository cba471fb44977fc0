/*
 * Parses timestamps of the form yyyy-MM-dd'T'HH:mm:ssZ into Date values, where Z is a numeric
 * offset such as +0900.
 */
package jp.quatenex.pick.android.camera.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.lang.StringUtils;

public class DateUtils {
    public static final String DATE_TIME_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.ENGLISH
     * keeps parsing independent of the device locale.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DATE_TIME_FORMAT_STR, Locale.ENGLISH);
        }
    };

    public static Date getDateFromStr(String strDate) {
        Date result;
        if (StringUtils.isEmpty(strDate)) {
            result = null;
        } else {
            try {
                result = DATE_TIME_FORMATTER.get().parse(strDate);
            } catch(Throwable e) {
                e.printStackTrace();
                result = new Date();
            }
        }
        return result;
    }
}
