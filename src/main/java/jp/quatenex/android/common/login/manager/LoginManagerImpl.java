/*
 * Runs login for an Activity. execute loads the saved account. If there is none, it starts
 * LoginActivity for a result. If the saved cookie is still fresh, it reports success at once.
 * Otherwise it runs AutoLoginAsyncCommand inside LoginProgressAsyncTask, and that command renews
 * the cookie or logs in again. The command then calls the listener or starts LoginActivity.
 * setLoginEventListener must be called before execute, because execute asserts the listener is
 * set. The two persistent objects are shared by execute and the inner command. delayedStartTime is
 * fixed when the object is built and delays only the LoginActivity starts made after the
 * auto-login fails or throws.
 */
package jp.quatenex.android.common.login.manager;

import android.app.Activity;
import android.content.Intent;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.login.Const;
import jp.quatenex.android.common.login.LoginActivity;
import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.api.LoginAPI;
import jp.quatenex.android.common.login.api.LoginAPIImpl;
import jp.quatenex.android.common.login.model.LoginResultInfo;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.login.helper.LoginProgressAsyncTask;

import org.apache.http.client.CookieStore;

/**
 * ログインモジュールの管理者
 * 
 */
public class LoginManagerImpl implements LoginManager {
    /**
     * Intent extra key for channelId when LoginActivity is started directly.
     */
    public static final String CHANNEL_ID = "ChannelID";

    private static final LogObject LOG = Const.LOGIN_LOG;

    private LoginEventListener loginEventListener;

    private Activity owner;

    private final int loginRequestCode;

    /**
     * Absolute wall-clock time in ms. For example, built at time T with a delay of 1500, it holds
     * T+1500.
     */
    private final long delayedStartTime;

    private PersistentLoginAccount loginAccount;

    private PersistentLoginInfo loginInfo;

    /**
     * チャンネルID
     */
    private String channelId;

    /**
     * コンストラクタ (通常利用)
     * 
     * @param owner
     */
    public LoginManagerImpl(Activity owner, int loginRequestCode) {
        // A delay of 0 makes delayedStartTime "now", so a failed auto-login starts the login
        // screen without waiting.
        this(owner, loginRequestCode, 0);
    }

    /**
     * コンストラクタ (特殊利用 )
     * 
     * @param owner
     * @param delayMillis 遅延時間（ミリ秒）。ログイン画面の起動を現在時刻からこの時間だけ遅らせる
     */
    public LoginManagerImpl(Activity owner, int loginRequestCode, long delayMillis) {
        this.owner = owner;
        this.loginRequestCode = loginRequestCode;
        this.delayedStartTime = System.currentTimeMillis() + delayMillis; 

        loginAccount = new PersistentLoginAccount(owner);
        loginInfo = new PersistentLoginInfo(owner);
    }
    
    /**
     * コンストラクタ 
     * @param owner
     * @param loginRequestCode
     * @param channelId
     * @param delayMillis
     */
    public LoginManagerImpl(Activity owner, int loginRequestCode, String channelId, long delayMillis)
    {
        this.owner = owner;
        this.loginRequestCode = loginRequestCode;
        // Only this constructor sets channelId. The other two leave it null, and that null is
        // still put into the intent extra.
        this.channelId = channelId;
        this.delayedStartTime = System.currentTimeMillis() + delayMillis; 

        loginAccount = new PersistentLoginAccount(owner);
        loginInfo = new PersistentLoginInfo(owner);
    }
    
    /**
     * @see jp.quatenex.android.common.login.manager.LoginManager#execute()
     */
    @Override
    public void execute() {
        AssertException.assertNotNull(loginEventListener);

        loginAccount.load();

        // No valid saved account: the login screen starts at once, with no error message and
        // without honouring delayedStartTime.
        if (!loginAccount.isValid()) {
            Intent intent = new Intent(owner, LoginActivity.class);
            intent.putExtra(CHANNEL_ID, channelId);
            owner.startActivityForResult(intent, loginRequestCode);
            return;
        }
        
        loginInfo.load();

        // 保存済Cookieチェック
        if (!loginInfo.isTimeToUpdateAuthCookie()) {
            // The cookie is not due for update, so success is reported on the caller's thread with
            // no network call.
            loginEventListener.onSucceeded(loginInfo);
            return;
        }
        
        // 保存済ログイン情報でログインを試みる
        LoginProgressAsyncTask loginProgressAsyncTask = 
        	new LoginProgressAsyncTask(owner, new AutoLoginAsyncCommand());
        
        // This progress text is shown while the command runs.
        loginProgressAsyncTask.setProgressMessage(owner.getString(R.string.loginProgressRequestLogin));
		loginProgressAsyncTask.execute();
    }


    /**
     * @see jp.quatenex.android.common.login.manager.LoginManager#setLoginEventListener(jp.quatenex.android.common.login.manager.LoginManager.LoginEventListener)
     */
    @Override
    public void setLoginEventListener(LoginEventListener loginEventListener) {
        this.loginEventListener = loginEventListener;
    }


    class AutoLoginAsyncCommand implements AsyncCommand {

		LoginResultInfo loginResult;
		
		/**
		 * Each command gets its own API client.
		 */
		LoginAPI loginAPI = new LoginAPIImpl();
		
		/**
		 * @see jp.quatenex.android.common.helper.AsyncCommand#executeExceptionSafely()
		 */
		@Override
		public boolean executeExceptionSafely() {
		    // execute only builds this command after loginAccount passed isValid, and this assert
		    // checks that again.
		    AssertException.assertTrue(loginAccount.isValid());
		    
			// ログイン済みか？
	        if (loginInfo.isLogined()) {

		  		// チェックLoginStatus APIの利用
				CookieStore newAuthCookie = loginAPI.checkLoginStatusAndGetNewCookie(loginInfo.authCookie); 
				if (newAuthCookie != null) {
					// The renewed cookie is saved to storage, so onSucceeded can hand the same
					// in-memory loginInfo to the listener.
					loginInfo.authCookie = newAuthCookie;
					loginInfo.save();

		            return true;
				}
	        
	            // The status check gave no cookie, so the stale session is cleared before the full
	            // login below.
	            loginInfo.clear();
	        }

			// 新しくCookieを作成する
			LoginResultInfo newLoginResult = new LoginHelperImpl().apiLoginAndSaveLoginInfo(owner, loginAccount);
			// Kept so that onFailed can pass the server's error message to the login screen.
			loginResult = newLoginResult; 
			if (newLoginResult.succeeded()) {
				
			    // Copies the new cookie and hash into this in-memory loginInfo, which was cleared
			    // above, so the listener gets them. Storage was already written by the helper.
			    loginInfo.authCookie = newLoginResult.authCookie;
			    loginInfo.userHash = newLoginResult.userHash;

		        return true;
		    }
			
	        return false;
		}

		/**
		 * @see jp.quatenex.android.common.helper.AsyncCommand#onSucceeded()
		 */
		@Override
		public void onSucceeded() {
    		AssertException.assertNotNull(loginEventListener);
			
			// The listener receives the shared loginInfo, updated by whichever path succeeded.
			loginEventListener.onSucceeded(loginInfo);
		}

		/**
		 * @see jp.quatenex.android.common.helper.AsyncCommand#onFailed()
		 */
		@Override
		public void onFailed() {
		    // loginResult stays null if the command ended on the status-check path or stopped
		    // before the full login finished. The login screen then gets no message.
		    String errorMessage = (loginResult == null) ? null : loginResult.getErrorMessage();
			startLoginActivity(errorMessage);
		}


		/**
		 * @see jp.quatenex.android.common.helper.AsyncCommand#onException(java.lang.Exception, java.lang.String)
		 */
		@Override
		public void onException(Exception e, String errorMessage) {
		    LOG.debug(errorMessage, e);
			// After an exception the message is only logged and is not passed to the login screen.
			startLoginActivity(null);
		}
		
		private void startLoginActivity(String errorMessage) {
			
			Intent intent = new Intent(owner, LoginActivity.class);
			// An empty or null message adds no extra, so LoginActivity sees the key only when
			// there is text.
			if (StringUtils.isNotEmpty(errorMessage)) {
		        intent.putExtra("errorMessage", errorMessage);
			}
	        // Worked example: delayedStartTime is T+1500 and the failure comes at T+400. waitTime
	        // is 1100, so the thread sleeps 1100 ms. A failure after T+1500 gives a waitTime of 0
	        // or less, and there is no wait.
	        long waitTime = delayedStartTime - System.currentTimeMillis();
	        if (0 < waitTime) {
	        	try {
	        		// An interrupt is swallowed, and the login screen then starts before the full
	        		// delay has passed.
	        		Thread.sleep(waitTime);
	        	} catch (InterruptedException e) {
				}
	        }
	        owner.startActivityForResult(intent, loginRequestCode);
		}
	}
}
