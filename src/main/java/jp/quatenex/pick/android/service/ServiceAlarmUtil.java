/*
 * Schedules and cancels one repeating wakeup alarm that starts PollingService. Both paths build
 * the same Intent with request code 0, so PendingIntent.getService matches the earlier one:
 * startAlarm replaces any alarm already set, and cancelAlarm removes it. Failures are logged and
 * swallowed.
 */
package jp.quatenex.pick.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.quatenex.android.commons.lang.LogObject;

public class ServiceAlarmUtil {
    private static final String TAG = "ServiceAlarmUtil";
    private final static LogObject LOG = new LogObject(TAG);
    public static void startAlarm(Context context, long period, long startTime) {
        Intent alramIntent = new Intent(context, PollingService.class);
        startAlarm(context, alramIntent, period, startTime);
    }

    private static void startAlarm(Context context, Intent alramIntent, long period, long startTime) {
        // A startTime of 0 means now. For example, startAlarm(ctx, period, 0) fires at once, then
        // every period milliseconds of elapsed time, including while the device sleeps.
        if(startTime == 0) startTime = SystemClock.elapsedRealtime();
        PendingIntent pendingIntent = null;
        try {
            pendingIntent = PendingIntent.getService(context, 0, alramIntent, 0);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, period, pendingIntent);
        } catch( Exception e ) {
        	LOG.warn(e);
        }
    }

    public static void cancelAlarm(Context context) {
        Intent alramIntent = new Intent(context, PollingService.class);
        cancelAlarm(context, alramIntent);
    }

    private static void cancelAlarm(Context context, Intent alramIntent) {
        PendingIntent pendingIntent = null;
        try {
	        pendingIntent = PendingIntent.getService(context, 0, alramIntent, 0);
	        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent);
        } catch( Exception e ) {
        	LOG.warn(e);
        }
    }
}
