/*
 * Holds the date and time one stamp renders; constructors that omit a part fill it from the device
 * clock at construction time.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import java.util.Calendar;

public class DateTimeProperties {
	public int year;
	public int month;
	public int day;
	public HourType hourType;
	public int hour;
	public int min;
	
	public DateTimeProperties(int y, int m, int d, HourType type, int h, int mi) {
		set(y, m, d, type, h, mi);
	}
	
	/**
	 * The hour is taken in 24-hour form and hourType is NONE.
	 */
	public DateTimeProperties(int y, int m, int d) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		set(y, m, d, HourType.NONE, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}
	
	public DateTimeProperties(HourType type, int h, int min) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), type, h, min);
	}
	
	private void set(int y, int m, int d, HourType type, int h, int mi) {
		year = y;
		month = m;
		day = d;
		hourType = type;
		hour = h;
		min = mi;
	}
}
