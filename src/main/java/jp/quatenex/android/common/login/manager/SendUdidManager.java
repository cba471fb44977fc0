/*
 * Renews the saved auth cookie on a background AsyncTask and then records the udid given to the
 * constructor. The udid is saved to prefs only if the status check returned a new cookie;
 * otherwise an empty string is saved. udid is a static field, so the value saved is the one from
 * the most recently built instance.
 */
package jp.quatenex.android.common.login.manager;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.android.common.login.api.LoginAPI;
import jp.quatenex.android.common.login.api.LoginAPIImpl;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;

import org.apache.http.client.CookieStore;

/**
 * Udid送信モジュールの管理者
 * 
 */
public class SendUdidManager {
	private static String udid;
	
	public SendUdidManager(String udid)
	{
		SendUdidManager.udid = udid;
	}
	
	/**
	 * execute
	 */
	public void execute()
	{
		SendDummyApiAsyncTask loginTask = new SendDummyApiAsyncTask();
		loginTask.execute();
	}


	/**
	 * スレッドによってログイン状態確認のリクエストを実行する
	 */
	private static class SendDummyApiAsyncTask extends AsyncTask<Object, Integer, Boolean> {
		
		private Context mContext;
		public SendDummyApiAsyncTask()
		{
			// The context comes from LoginConfig when the task is built, not when it runs.
			mContext = LoginConfig.getContext();
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {

			boolean resultRet = false;

			PersistentLoginInfo loginInfo = new PersistentLoginInfo(mContext);
			loginInfo.load();

			// Any exception from the status check or the save leaves resultRet false, so the udid
			// is saved as empty.
			try {
				LoginAPI API = new LoginAPIImpl();
				CookieStore newAuthCookie = API.checkLoginStatusAndGetNewCookie(loginInfo.authCookie); 
				if (newAuthCookie != null) {
					loginInfo.authCookie = newAuthCookie;
					loginInfo.save();

					resultRet = true;
				}
			} catch (Exception e) {
				// do nothing
			}

			return resultRet;
		}


		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The context reference is dropped once the task has finished.
			mContext = null;
			
			if (result) {
				LoginFacade.saveUdidInPrefs(udid);
			} else {
				LoginFacade.saveUdidInPrefs("");
			}
		}
	}

}
