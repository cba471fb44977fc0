/*
 * Extends the shared account screen with this app's logout clean-up, and checks the stored LINE
 * login before its channel token is handed back. The user hash is captured when logout is clicked,
 * so onCompleteLogout can clean up for that user and then clear pending local uploads.
 */
package jp.quatenex.pick.android.activity;

import android.view.View;

import jp.quatenex.common.android.login.AccountInfoNewActivity;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.line.android.sdk.auth.LineAuth;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.helper.LogoutRunnable;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.model.domain.social.LineAuthEx;
import jp.quatenex.pick.android.share.line.LineHelper;
import jp.quatenex.pick.android.upload.UploadLocalProvider;

public class PickAccountActivity extends AccountInfoNewActivity {

	private String lastUserHash;

	public PickAccountActivity() {
	}

	@Override
	public void onClickLogoutBtn(View view) {
		// Captured before calling the base method, so the value belongs to the user who pressed
		// logout.
		lastUserHash = LoginFacade.getUserHash();
		super.onClickLogoutBtn(view);
	}

	@Override
	protected void onCompleteLogout() {
		// run() is called directly, so the clean-up runs on the calling thread before the upload
		// store is cleared.
		new LogoutRunnable(this, lastUserHash).run();

		UploadLocalProvider ulp = UploadLocalProvider.getInstance();
		ulp.clear();
	}

	@Override
	public void onUnauthorizedException() {
		ActivityHelper.onUnauthorizedException(this);
	}

	@Override
	protected void requestLineChannelToken(final OnReceiveLineChannelTokenListener listener) {
		// The stored auth is passed on only if the MID is valid and equals the account's MID;
		// otherwise it is removed and listener is never called.
		LineHelper.getLineAuthEx(this, new LineHelper.OnHandle() {
			@Override
			public void onSuccess(LineAuthEx lineAuthEx) {
				boolean isValidMid = LineHelper.isValidMID();

				if (isValidMid == false) {
					removeLineAuth(lineAuthEx.mid);
					return;
				}

				String mid = UserProfileHelper.getAccountMid();

				if (mid.equals(lineAuthEx.mid) == false) {
					removeLineAuth(lineAuthEx.mid);
					return;
				}

				LineAuth lineAuth = LineAuthEx.valueOf(lineAuthEx);
				listener.onReceiveChannelToken(lineAuth);
			}

			@Override
			public void onFailed(Exception ex) {
				// Failures are only logged; listener is not called.
				Base.LOG.error(ex);
			}

			private void removeLineAuth(String mid) {
				LineHelper.removeLineAuthEx(PickAccountActivity.this, mid, new LineHelper.OnHandle() {
					@Override
					public void onSuccess(LineAuthEx lineAuthEx) {
					}

					@Override
					public void onFailed(Exception ex) {
						// ex may be null, in which case a fixed message is logged instead.
						if (ex != null) {
							Base.LOG.error(ex);
						} else {
							Base.LOG.error("delete lineAuth failed");
						}
					}
				});
			}
		});
	}
}
