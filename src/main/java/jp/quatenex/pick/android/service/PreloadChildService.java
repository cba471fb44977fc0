/*
 * Offers static helpers to start and stop the service, printing a SecurityException rather than
 * throwing it. onBind returns null, so clients cannot bind, and the service defines no start
 * handling of its own.
 */
package jp.quatenex.pick.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PreloadChildService extends Service {

	public static void startService(Context context) {
			try {
				Intent serviceIntent = new Intent(context, PreloadChildService.class);
				context.startService(serviceIntent);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
	}
	public static void stopService(Context context) {
		try {
			Intent serviceIntent = new Intent(context, PreloadChildService.class);
			context.stopService(serviceIntent);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
