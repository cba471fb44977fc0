/*
 * Runs the refresh-or-relogin sequence of LoginManagerImpl synchronously on the calling thread,
 * with no UI and no listener. Call execute first; succeeded() then reports that run's outcome. A
 * missing or invalid saved account gives false with no API call, and a fresh cookie gives true
 * with no API call. Otherwise a status-check renewal or a full login through LoginHelperImpl
 * decides the result.
 */
package jp.quatenex.android.common.login.manager;

import android.content.Context;

import jp.quatenex.android.common.login.api.LoginAPI;
import jp.quatenex.android.common.login.api.LoginAPIImpl;
import jp.quatenex.android.common.login.model.LoginResultInfo;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;

import org.apache.http.client.CookieStore;

/**
 * ログインモジュールの管理者
 * 
 */
public class SyncLoginBackgroundManager implements LoginManager {

	private final Context context;
	/**
	 * False until execute runs; after that it reflects only the most recent run.
	 */
	private boolean succeeded = false;

	public SyncLoginBackgroundManager(Context context) {
		this.context = context;
	}

	@Override
	public void execute() {
		PersistentLoginAccount loginAccount = new PersistentLoginAccount(context);
		PersistentLoginInfo loginInfo = new PersistentLoginInfo(context);

		loginAccount.load();
		if (!loginAccount.isValid()) {
			succeeded = false;
			return;
		}

		loginInfo.load();

		// 保存済Cookieチェック
		if (!loginInfo.isTimeToUpdateAuthCookie()) {
			succeeded = true;

			return;
		}

		LoginAPI loginAPI = new LoginAPIImpl();
		
		// ログイン済みか？
		if (loginInfo.isLogined()) {

			// チェックLoginStatus APIの利用
			CookieStore newAuthCookie = loginAPI.checkLoginStatusAndGetNewCookie(loginInfo.authCookie); 
			if (newAuthCookie != null) {
				loginInfo.authCookie = newAuthCookie;
				loginInfo.save();

				succeeded = true;

				return;
			}

			// The status check gave no cookie, so the old session is cleared before a full login
			// is tried.
			loginInfo.clear();
		}

		// 新しくCookieを作成する
		LoginResultInfo loginResult = new LoginHelperImpl().apiLoginAndSaveLoginInfo(context, loginAccount);
		if (loginResult.succeeded()) {

			loginInfo.authCookie = loginResult.authCookie;
			loginInfo.userHash = loginResult.userHash;

			succeeded = true;

			return;
		}

		succeeded = false;
		return;
	}

	/**
	 * The listener is ignored; callers poll succeeded() instead.
	 */
	@Override
	public void setLoginEventListener(LoginEventListener loginEventListener) {}
	
	public boolean succeeded() {
		return succeeded;
	}
}
