/*
 * Runs each time the polling alarm fires. If the user is logged in, push is enabled on the device,
 * the network is up and NotificationPopupActivity is not in the foreground, it fetches the badge
 * count, loads the push sound and posts a notification. IntentService handles the intents one at a
 * time on a worker thread, so the network call does not block the main thread. An
 * UnauthorizedException from the fetch logs the user out.
 */
package jp.quatenex.pick.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.activity.NotificationPopupActivity;
import jp.quatenex.pick.android.api.PushAPI;
import jp.quatenex.pick.android.helper.LogoutRunnable;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;
import jp.quatenex.pick.android.push.Device;
import jp.quatenex.pick.android.push.NotificationUtils;
import jp.quatenex.pick.android.sound.SoundProvider;
import jp.quatenex.pick.android.util.NetworkUtils;

public class PollingService extends IntentService {

    private static final LogObject LOG = new LogObject("c2dm");
    BeanContainer container = BeanContainerImpl.instance();

    public PollingService() {
        super("PollingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	LOG.debug("onHandleIntent");
        // When any check fails the intent is dropped, and the next alarm tries again.
        if (isPollingAvailableState()) {
            try {
                PushBadgePayload badge = new PushAPI().getBadgeCount();
                final SoundProvider soundProvider = SoundProvider.getInstance(this);
                soundProvider.loadInstance(SoundProvider.TYPE.TYPE_PUSH_NOTIFICATION);
                new NotificationUtils(this).pushNotification(badge);
			} catch( Exception e ) {
				LOG.warn("PushApi.getBadgeCount exception", e);
				// Other exceptions are only logged. An unauthorized response runs LogoutRunnable
				// synchronously on this worker thread, and is skipped when the application context
				// is null.
				if( e instanceof UnauthorizedException ) {
					final Context ctx = PickApplication.getContext();
					if (ctx != null) {
						new LogoutRunnable(ctx, true).run();
					}
				}
			}
        }
    }

    /**
     * Checks login, device push setting, network and foreground popup in that order, and stops at
     * the first failure. Every failure except the login check is logged.
     */
    private boolean isPollingAvailableState() {
    	boolean available = false;
        if (LoginFacade.isLogined()) {
            Device device = new Device(this);
            boolean isPushOn= device.isPushEnable();
            if (!isPushOn) {
            	LOG.debug("PollingService pushDisabled");
            } else {
                boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
                if (!networkAvailable) {
                	LOG.debug("PollingService network unabailable");
                } else {
                    if (!ActivityHelper.isForeground(this, NotificationPopupActivity.class.getName())) {
                    	available = true;
                    } else {
                    	LOG.debug("PollingService foreground state");
                    }
                }
            }
        }
        return available;
    }

}
