package jp.quatenex.pick.android.share.controller;

import jp.quatenex.common.share.AuthManager;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.share.model.SocialService;

/**
 * Ties one social account's stored state (SocialService) to the AuthManager that signs it in and
 * out. Connecting goes through AuthManager.callAuth; its result comes back through
 * onAuthSuccess/onAuthError from the share base activities.
 */
public class SocialServiceController {

	private final AuthManager authManager;
	private final SocialService data;

	/**
	 * Each flag silences only the next result. onAuthSuccess and onAuthError set it back to true.
	 */
	private boolean successDialog = true;
	private boolean failDialog = true;

	public SocialServiceController(AuthManager authManager, SocialService data) {
		this.authManager = authManager;
		this.data = data;
	}

	public SocialType getSocialType() {
		return data.getSocialType();
	}

	public SocialService getData() {
		return data;
	}

	public boolean isConnected() {
		return SocialHelper.checkConnected(data);
	}

	public boolean isActivated() {
		return data.isActivated();
	}

	/**
	 * The new activation state is saved at once.
	 */
	public void toggleActivation() {
		data.setActivation(!data.isActivated());
		data.save();
	}

	public void connectSocialService() {
		// Processing stays true until onAuthSuccess or onAuthError clears it.
		data.setProcessing(true);
		authManager.callAuth(data.getSocialType());
	}

	public void enableSuccessDialog(boolean enable) {
		this.successDialog = enable;
	}

	public void enableFailDialog(boolean enable) {
		this.failDialog = enable;
	}

	/**
	 * A connection that succeeds is stored and activated.
	 */
	public void onAuthSuccess(String token, String tokenSecret) {
		// Null tokens are stored as empty strings.
		data.setAccessToken(token == null ? "" : token);
		data.setAccessTokenSecret(tokenSecret == null ? "" : tokenSecret);
		data.setActivation(true);
		data.save();
		data.setProcessing(false);
		if (successDialog) {
			ToastUx.show(R.string.setting_external_service_newly_connect);
		}
		successDialog = true;
	}

	public void onAuthError() {
		data.setProcessing(false);
		if (failDialog) {
			ToastUx.show(R.string.share_auth_fail);
		}
		failDialog = true;
	}

	/**
	 * Signs the account out and forgets its stored token.
	 */
	public void clearData(boolean showDialog) {
		// The AuthManager logs out before the local fields are cleared and saved. The processing
		// flag is left unchanged.
		authManager.logout(data.getSocialType());
		data.setAccessToken("");
		data.setAccessTokenSecret("");
		data.setUserId("");
		data.setActivation(false);
		data.save();
		if (showDialog) {
			ToastUx.show(R.string.linecam_error_social_connection_deleted);
		}
	}
}
