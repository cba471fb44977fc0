/*
 * Polls the badge count on a timer. startBadgePolling schedules the shared runnable after 30
 * seconds. Each run asks BadgeUpdateHelper for fresh counts, and once that result arrives the
 * callback posts the next run 60 seconds later. This continues while polling is on and the user is
 * still logged in. The onGoing flag is read both by the runnable and by the result callback, so
 * stopBadgePolling also ends the chain when a request is already in flight.
 */
package jp.quatenex.pick.android.helper.notice;

import android.content.Context;
import android.os.Handler;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;

public class BadgePolling
{
	private static final int BADGE_POLLING_INTERVAL = 60 * 1000;
	private static final int INITIAL_POLLING_DELAY = 30 * 1000;

	private Context context;

	private Runnable badgePollingRunnable;
	private Handler handler;

	private boolean onGoing = false;

	protected static final LogObject LOG = new LogObject("njapp");

	public BadgePolling(final Context c)
	{
		// A Handler built without a looper binds to the constructing thread's looper, so this
		// object must be created on a thread that has one, and every run happens there.
		handler = new Handler();
		context = c;

		badgePollingRunnable = new Runnable() {
			@Override
			public void run()
			{
				BadgePolling.LOG.debug("update badge count:interval = " + BADGE_POLLING_INTERVAL);
				if (onGoing) {
					// If no user is logged in, updateBadgeCount returns without ever calling this
					// listener, so no further run is posted and polling stays idle until started
					// again.
					BadgeUpdateHelper.updateBadgeCount(context, new BadgeUpdateHelper.OnResultListener() {
							@Override
							public void onSuccess(PushBadgePayload newBadge)
							{};

							@Override
							public void onResult(boolean isSuccess, Exception e)
							{
								if (onGoing) {
									if (LoginFacade.isLogined()) {
										// The next run is posted only after the reply arrives, so
										// each interval counts from the end of the previous
										// request rather than from its start.
										handler.postDelayed(badgePollingRunnable, BADGE_POLLING_INTERVAL);
									}
								}
							}
						});
				}
			}
		};

	};

	public void startBadgePolling()
	{
		onGoing = true;
		if (badgePollingRunnable != null) {
			// Removing first means repeated starts do not queue a second pending run.
			handler.removeCallbacks(badgePollingRunnable);
			handler.postDelayed(badgePollingRunnable, INITIAL_POLLING_DELAY);
		}
	}

	public void stopBadgePolling()
	{
		onGoing = false;
		if (badgePollingRunnable != null) {
			handler.removeCallbacks(badgePollingRunnable);
		}
	}
}
