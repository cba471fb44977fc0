/*
 * Fetches the news and direct-message badge counts and pushes them to the badge widgets. The
 * listener overload runs PushAPI.getBadgeCount inside a HandyAsyncTaskRe. On the result it logs
 * the user out on an UnauthorizedException, or on success records the payload's update time and
 * calls badgeCountChanged. The payload overload skips the network and calls badgeCountChanged
 * directly. badgeCountChanged stores the news count for a tooltip and posts counter updates to the
 * main thread for whichever updater beans are registered. All three public entry points return at
 * once when no user is logged in.
 */
package jp.quatenex.pick.android.helper.notice;

import android.content.Context;
import android.os.Handler;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.api.PushAPI;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.helper.LogoutRunnable;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;
import jp.quatenex.pick.android.push.NotificationUtils;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class BadgeUpdateHelper
{
	/**
	 * onResult is called for every finished request, before any logout or UI work. onSuccess
	 * follows only on success that is not an unauthorized error.
	 */
	public interface OnResultListener
	{
		public void onSuccess(PushBadgePayload newBadge);

		public void onResult(boolean isSuccess, Exception e);
	}

	public static void updateBadgeCount(Context context)
	{
		// The cast selects the listener overload, since a bare null would match both the listener
		// and the payload overloads.
		updateBadgeCount(context, (OnResultListener)null);
	}

	public static void updateBadgeCount(final Context context, final OnResultListener onResultListener)
	{

		if (LoginFacade.isLogined() == false) {
			Base.LOG.debug("updateBadgeCount not login");
			return;
		}

		HandyAsyncTaskRe task = new HandyAsyncTaskRe(context, new HandyAsyncCommand() {
			// Written by the worker in executeExceptionSafely and read in onResult only on the
			// success branch.
			PushBadgePayload badge;

			@Override
			public boolean executeExceptionSafely()
			{
				PushAPI push = new PushAPI();
				badge = push.getBadgeCount();
				return true;
			}

			@Override
			public void onResult(boolean isSuccess, Exception e)
			{
				if (onResultListener != null) {
					// Telling the listener first lets BadgePolling reschedule even when this
					// request failed.
					onResultListener.onResult(isSuccess, e);
				}

				// The unauthorized check comes before isSuccess, so that error leads to logout
				// whatever the success flag says.
				if (e != null && e instanceof UnauthorizedException) {
					LogoutRunnable runnable = new LogoutRunnable(context, true);
					runnable.run();
				} else if (isSuccess) {
					new NotificationUtils(context).setBadgeTimeStamp(badge.getUpdatedTime());

					badgeCountChanged(context, badge.newsCount, badge.dmCount);

					if (onResultListener != null) {
						onResultListener.onSuccess(badge);
					}
				} else {
					Base.LOG.warn("getBadgeCount fail", e);
				}

			}
		});

		task.execute();
	}

	public static void updateBadgeCount(final Context context, PushBadgePayload badge)
	{
		if (LoginFacade.isLogined() == false) {
			Base.LOG.debug("updateBadgeCount not login");
			return;
		}

		badgeCountChanged(context, badge.newsCount, badge.dmCount);
	}

	private static void badgeCountChanged(Context context, final int newsCount, final int dmCount)
	{
		Base.LOG.debug("badgeCountChanged newsCount:" + newsCount + " dmCount:" + dmCount);

		// The news count alone is stored for the pull-down tooltip; direct messages do not affect
		// it.
		ToolTipHelper.getInstance().storeToolTip(ToolTipHelper.ToolTipType.PULLDOWN_CLEAR, newsCount);

		MainFrameFragmentActivity.TopBadgeUIUpdater topBadge = BeanContainerImpl.instance().getNullableBean(
			MainFrameFragmentActivity.TopBadgeUIUpdater.class);
		MainFrameFragmentActivity.BottomBadgeUIUpdater bottomBadge = BeanContainerImpl.instance().getNullableBean(
			MainFrameFragmentActivity.BottomBadgeUIUpdater.class);

		// The updaters are looked up on the calling thread but touched only on the main looper,
		// because Android views may only be changed from there.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				if (topBadge != null) {
					topBadge.updateNewsBadgeCounter(newsCount);
					topBadge.updateDmBadgeCounter(dmCount);
				}

				if (bottomBadge != null) {
					// The bottom counter shows the sum, e.g. 3 news and 2 messages give 5.
					bottomBadge.setCounter(newsCount + dmCount);
				}
			}
		});
	}
}
