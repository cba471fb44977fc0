/*
 * Keeps a repeating alarm that starts PollingService while push is on, and answers statistics
 * queries from bound clients. Static helpers start or stop the service. onStartCommand stores the
 * push flag in mPushOn and then starts or cancels the alarm. Receivers registered in onCreate read
 * mPushOn and restart the alarm with the screen-on or screen-off interval when the screen or
 * connectivity changes. onDestroy unregisters those receivers and cancels the alarm.
 */
package jp.quatenex.pick.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserStatistics;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.util.NetworkUtils;

public class PickService extends Service {
	private static final LogObject LOG = new LogObject("c2dm");
	static final String PUSH_ON_KEY = "pushOn";
	/**
	 * Last push flag set by onStartCommand. It stays false until the first non-null start intent,
	 * so the receivers do nothing before then.
	 */
	private boolean mPushOn;

	/**
	 * Sends no push extra, so onStartCommand falls back to the login state: push is on when the
	 * user is logged in and off otherwise. A SecurityException is logged, not thrown.
	 */
	public static void startPickService(Context context) {
		LOG.debug("PickService startPickService");
		try {
			Intent serviceIntent = new Intent(context, PickService.class);
			context.startService(serviceIntent);
		} catch (SecurityException e) {
			LOG.warn(e);
		}
	}

	/**
	 * Passes an explicit push flag that overrides the login-state default.
	 */
	public static void toggleAlarm(Context context, boolean pushOn) {
		LOG.debug("PickService toggleAlarm: " + pushOn);
		try {
			Intent serviceIntent = new Intent(context, PickService.class);
			serviceIntent.putExtra(PUSH_ON_KEY, pushOn);
			context.startService(serviceIntent);
		} catch (SecurityException e) {
			LOG.warn(e);
		}
	}

	public static void stopPickService(Context context) {
		LOG.debug("PickService stopPickService");
		try {
			Intent serviceIntent = new Intent(context, PickService.class);
			context.stopService(serviceIntent);
		} catch (SecurityException e) {
			LOG.warn(e);
		}
	}

	/**
	 * While push is on, restarts polling with the interval for the current screen state whenever
	 * connectivity changes to available;
	 * loss of network leaves the alarm as it is.
	 */
	private BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        	if( mPushOn && NetworkUtils.isNetworkAvailable(context) ) {
	            // alarm 재시작
	            ServiceAlarmUtil.startAlarm(
	            		context,
	            		getPollingInterval(context, ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()), 0);
            	LOG.debug("networkStateChangeReceiver");
        	}

        }
    };

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.debug("PickService onCreate");
        // These three registrations must match the three unregisterReceiver calls in onDestroy, or
        // unregistering throws IllegalArgumentException.
        registerReceiver(this.screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(this.networkStateChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is skipped and leaves both mPushOn and the alarm unchanged.
		if (intent != null) {
			boolean pushOn = intent.getBooleanExtra(PUSH_ON_KEY, LoginFacade.isLogined());
			mPushOn = pushOn;
			if (pushOn) {
				// Always uses the screen-on interval, whatever the real screen state, until a
				// screen or connectivity broadcast restarts the alarm with the matching interval.
				ServiceAlarmUtil.startAlarm(
						this, 
						getPollingInterval(this, true), 0);
			} else {
				ServiceAlarmUtil.cancelAlarm(this);
			}
		}
		// The system does not recreate the service after killing it. An alarm that is already set
		// stays with AlarmManager anyway.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		LOG.debug("PickService onDestroy");
        unregisterReceiver(this.screenOffReceiver);
        unregisterReceiver(this.screenOnReceiver);
        unregisterReceiver(this.networkStateChangeReceiver);
        // Polling stops whenever the service stops, even while push is on.
        ServiceAlarmUtil.cancelAlarm(this);
		super.onDestroy();
	}
	
	/**
	 * The resource integer becomes the AlarmManager repeat period, so it is read as milliseconds.
	 */
	private int getPollingInterval(Context context, boolean screenOn) {
		if(screenOn) return context.getResources().getInteger(R.integer.C2DMON_SCREENON);
		else return context.getResources().getInteger(R.integer.C2DMON_SCREENOFF);
	}

    /**
     * Restarts the alarm from now with the screen-off interval, replacing the earlier one.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // alarm 재시작
            if (mPushOn) ServiceAlarmUtil.startAlarm(
            		context, 
            		getPollingInterval(context, false), 0 );
            LOG.debug("screenOffReceiver");
        }
    };

    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // alarm 재시작
            if (mPushOn) ServiceAlarmUtil.startAlarm(
            		context, 
            		getPollingInterval(context, true), 0 );
            LOG.debug("screenOnReceiver");
        }
    };

	private final RemoteBinder mRemoteBinder = new RemoteBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return mRemoteBinder;
	}

	/**
	 * Binder calls arrive on binder threads rather than the main thread, so query may block on
	 * network I/O.
	 */
	private class RemoteBinder extends IPickService.Stub {
		@Override
		public void operate(int param, String data) throws RemoteException {
			PickService.this.operate(param, data);
		}

		@Override
		public String query(int param, String data) throws RemoteException {
			return PickService.this.query(param, data);
		}
	}

	private void operate(int param, String data) {
	}

	/**
	 * Only PARAM_QUERY_USER_STATISTICS produces a result; any other param returns null.
	 */
	private String query(int param, String data) {
		String json = null;
		switch (param) {
		case PickServiceConst.PARAM_QUERY_USER_STATISTICS:
			json = getUserStatisticsJson();
			break;
		}
		return json;
	}

	/**
	 * Fetches the profile over the network on the calling thread. Returns null when the call
	 * throws, when the profile is null or when it has no statistics. Exceptions are shown through
	 * ToastUx and never reach the client.
	 */
	private String getUserStatisticsJson() {
		UserStatistics statistics = null;
		try {
			UserProfileAPI userProfileAPI = new UserProfileAPI();
			UserProfile userProfile = userProfileAPI.getUserProfileInformation(null, false, false);
			if( userProfile != null ) {
				statistics = userProfile.userStatistics;
			}
		} catch (Exception e) {
			ToastUx.showExceptionError(e);
		}
		String json = null;
		if (statistics != null) {
			json = GSONHandler.valueOf(statistics);
		}
		return json;
	}
}
