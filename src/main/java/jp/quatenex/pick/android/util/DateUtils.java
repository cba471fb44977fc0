/*
 * Converts dates to and from a fixed ISO-like string with a numeric zone offset, and renders a
 * posting time as a relative label (just now, minutes or hours ago, yesterday, or a date). The
 * label text comes from Android resources through a static Context, so setContext must be called
 * first.
 */
package jp.quatenex.pick.android.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;

public class DateUtils
{
	public static final LogObject LOG = new LogObject("njapp");

	public static final String DATE_TIME_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; Locale.US keeps
	 * the output the same on every device locale.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMATTER = new ThreadLocal<SimpleDateFormat >() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATE_TIME_FORMAT_STR, Locale.US);
		}
	};

	private static Context context;

	public static void setContext (Context pcontext)
	{
		context = pcontext;
	}

	public static String getDateString (Date postingDate)
	{
		return getDateString(postingDate, new Date(), "M/d HH:mm");
	}
	
	public static String getDateString (Date postingDate, String dateFormat)
	{
		return getDateString(postingDate, new Date(), dateFormat);
	}
	
	public static String getStringFromDate(Date date)
	{
		String str = null;
		try
		{
			str = date == null ? null : DATE_TIME_FORMATTER.get().format(date);
		}
		catch (Throwable e)
		{
			LOG.error(e);
		}
		
		return str;
	}
	
	/**
	 * Empty input gives null, but an unparseable string is logged and yields the current time
	 * instead of null.
	 */
	public static Date getDateFromStr(String str)
	{
		Date date = null;
		if (StringUtils.isEmpty(str))
		{
			date = null;

		}
		else
		{
			try
			{
				date = DATE_TIME_FORMATTER.get().parse(str);
			}
			catch (Throwable e)
			{
				LOG.error(e);
				date = new Date();
			}
		}	
		return date;
	}

	/**
	 * A null posting counts as now. Times after the start of currentDate's day get relative
	 * labels, the 24 hours before that start get yesterday plus HH:mm, and older dates use
	 * dateFormat within the same year or "yyyy/M/d" otherwise.
	 */
	public static String getDateString(Date postingDate, Date currentDate, String dateFormat)
	{
		AssertException.assertNotNull(context);
		if (postingDate == null)
		{
			postingDate = new Date();
		}

		Calendar c = Calendar.getInstance();
		Calendar currentC = Calendar.getInstance();
		currentC.setTime(currentDate);

		Calendar patternC = Calendar.getInstance();
		int year = postingDate.getYear();

		patternC.set(currentC.get(Calendar.YEAR), currentC.get(Calendar.MONTH),
				currentC.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

		// Negative means the posting is after 00:00:00 today. For example, now 15:30 and posted
		// 13:00 today gives 2.5 hours from now, and integer division reports 2 hours ago.
		long timeByOneHour = patternC.getTimeInMillis() - postingDate.getTime();
		long timeFromCurrent = currentC.getTimeInMillis() - postingDate.getTime();
		String dateString = null;
		if (timeByOneHour < 0)
		{
			// A posting in the future also has a negative difference and lands here as right_ago.
			if (timeFromCurrent < ONE_MINUTE)
			{
				dateString = context.getString(R.string.right_ago);
			}
			else if (timeFromCurrent < ONE_HOUR)
			{
				int timeTurn = (int) (timeFromCurrent / ONE_MINUTE);
				// Double-quote characters in the resource text are stripped from the result.
				dateString = context.getString(R.string.minutes_ago, timeTurn).replaceAll("\"", "");
			}
			else
			{
				int timeTurn = (int) (timeFromCurrent / ONE_HOUR);
				dateString = context.getString(R.string.hours_ago, timeTurn).replaceAll("\"", "");
			}
		}
		else if (timeByOneHour <= ONE_DAY)
		{
			SimpleDateFormat timeFomat = new SimpleDateFormat("HH:mm");
			dateString = String.format(Locale.US, "%s %s", context.getString(R.string.yesterday),
					timeFomat.format(postingDate));
		}
		else
		{
			c.setTime(postingDate);
			SimpleDateFormat dateFomat;
			if (currentC.get(Calendar.YEAR) == c.get(Calendar.YEAR))
			{
				dateFomat = new SimpleDateFormat(dateFormat);
				dateString = dateFomat.format(postingDate);
			}
			else
			{
				dateFomat = new SimpleDateFormat("yyyy/M/d");
				dateString = dateFomat.format(postingDate);
			}
		}
		return dateString;
	}
	private static final int ONE_HOUR = 60 * 60 * 1000;

	private static final int ONE_MINUTE = 60 * 1000;

	private static final int ONE_DAY = 1000 * 60 * 60 * 24;
}
