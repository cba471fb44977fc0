package jp.quatenex.android.common.login.manager;

import jp.quatenex.android.common.login.model.LoginInfo;

/**
 * ログイン管理IF
 * 
 * 	<code>
 * LoginManager loginManager = new LoginManagerImpl(activity, requestCode);
 * loginManager.setLoginEventListener(new LoginEventListener() {
 *  public void onSucceeded(LoginInfo loginInfo) {
 *      ~~~~ログイン成功時の処理~~~
 *  }
 * 
 *  public void onException(Exception e, String message) {
 *      ~~~~ログイン失敗時の処理~~~~
 *  }
 * });
 * 
 * loginManager.execute();
 * </code>
 */
public interface LoginManager {

	/**
	 * Callbacks for execute(). LoginManagerImpl asserts that one is set before use.
	 * SyncLoginBackgroundManager ignores it and reports through succeeded() instead.
	 */
	interface LoginEventListener {
		/**
		 * ログイン成功時にコールされる
		 * 
		 * @param loginInfo 
		 */
		void onSucceeded(LoginInfo loginInfo);
		
		/**
		 * ログイン失敗時にコールされる
		 * 
		 * @param e
		 * @param message
		 */
		void onException(Exception e, String message);
	}
	
	/**
	 * ログインイベントのハンドラを登録する
	 * 
	 * @param loginEventListener
	 */
	void setLoginEventListener(LoginEventListener loginEventListener);
	
	/**
	 * ログイン実行
	 * 
	 * ログイン(認証)された場合、LoginEventListener#onSucceeded()がコールされる
	 * ログインに失敗した場合、LoginEventListener#onException()がコールされる
	 * 
     * 保存済認証情報の有効期限が切れそう or 切れている場合には、確実にログインを試みる必要あるっしょ？
     * → NO!
     * - アプリにshowの段階で認証Cookieをもっていれば、保存してある情報でログインを試みればいい
     * - もし認証Cookieが期限切れなら、APIが認証出来ず、エラーを返すはず
     * - そこでは、RESPを見て、認証Cookie無いと利用出来ない系の機能なら、ログインアプリを起動する or エラー扱いにすればいい
     * - 認証Cookieなしで使えるAPIなら、そのまま使えば良いじゃない
     * - Activityが開始されるオーバーヘッドは少ない方がいいと思う
	 * 
	 * 
	 */
	void execute();
}
