/*
 * Runs two lookups side by side and reports one combined flag. One lookup fetches the new-post
 * count of the "notice" board; the other fetches app info to tell whether a newer version exists.
 * Both callbacks write into one shared CheckedNotice under its lock. Whichever callback finishes
 * second calls the listener, so when each lookup answers once the listener is called once. The
 * flag is true if an update is needed or any new post exists.
 */
package jp.quatenex.pick.android.helper.notice;

import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class NoticeVersionBadgeHelper
{
	/**
	 * Each checked flag is set only by its own setter, which is how a callback knows whether the
	 * other half has already answered.
	 */
	private static class CheckedNotice
	{
		private boolean versionChecked = false;
		private boolean needUpdate = false;

		private boolean bbsNoticeChecked = false;
		private int newCount = 0;

		public void setVersion(boolean need)
		{
			versionChecked = true;
			needUpdate = need;
		}

		public void setBBSNotice(int count)
		{
			bbsNoticeChecked = true;
			newCount = count;
		}

		public boolean getVersionChecked()
		{
			return versionChecked;
		}

		public boolean getBBSNoticeChecked()
		{
			return bbsNoticeChecked;
		}

		public boolean getHasNotice()
		{
			// Either reason is enough, e.g. no update needed and 2 new posts gives true.
			return needUpdate || newCount > 0;
		}
	}

	public interface OnHasNoticeListener
	{
		public void onHasNotice(boolean hasNotice);
	}

	public static void check(final OnHasNoticeListener onHasNoticeListener)
	{
		final CheckedNotice checkedNotice = new CheckedNotice();
		LineNotice.getBoardNewCount("notice", new LineNoticeCallback<BoardNewCount>() {
			@Override
			public void onResult(boolean isSuccess, NoticeCallbackResult<BoardNewCount> callbackResult)
			{
				// A failed board lookup counts as zero new posts, so it still completes its half
				// and cannot hold back the listener.
				int count = 0;
				if (true == isSuccess) {
					BoardNewCount boardNewCount = callbackResult.getData();
					count = boardNewCount.getNewCount();
				}
				// The lock serializes the two callbacks, so only the later one sees both checked
				// flags set.
				synchronized (checkedNotice) {
					checkedNotice.setBBSNotice(count);
					if (true == checkedNotice.getVersionChecked() && onHasNoticeListener != null) {
						onHasNoticeListener.onHasNotice(checkedNotice.getHasNotice());
					}
				}
			}
		});

		LineNotice.getAppInfo(new LineNoticeCallback<AppInfoData>() {

			@Override
			public void onResult(boolean isSuccess, NoticeCallbackResult<AppInfoData> callbackResult)
			{
				// A failed app-info lookup counts as no update needed.
				boolean need = false;

				if (true == isSuccess) {
					AppInfoData appInfoData = callbackResult.getData();
					// The numeric versionCode is used when present; otherwise the version names
					// are compared as text, ignoring case.
					if (false == StringUtils.isEmpty(appInfoData.versionCode)) {
						int thisVersion = DeviceUtils.getAppVersionCode();
						int latestversion = Integer.valueOf(appInfoData.versionCode);
						if (thisVersion < latestversion) {
							need = true;
						}
					} else {
						String thisVersion = DeviceUtils.getAppVersionName();
						String latestversion = appInfoData.version;
						// A negative result means the installed name sorts before the published
						// one, which counts as needing an update.
						if (thisVersion.compareToIgnoreCase(latestversion) < 0) {
							need = true;
						}
					}
				}

				synchronized (checkedNotice) {
					checkedNotice.setVersion(need);
					if (true == checkedNotice.getBBSNoticeChecked() && onHasNoticeListener != null) {
						onHasNoticeListener.onHasNotice(checkedNotice.getHasNotice());
					}
				}
			}
		});
	}

	public static void cancel()
	{

	}
}
