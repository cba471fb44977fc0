/*
 * Performs automatic login from stored credentials and reports the outcome through a
 * LoginEventListener, which setLoginEventListener must provide before execute. execute stops early
 * with onException(null, "") when the stored account is invalid. It also stops early with
 * onSucceeded and the stored info when the auth cookie is not yet due for an update. Otherwise
 * AutoLoginAsyncCommand runs in either a progress task or a plain AsyncTask, chosen by
 * showProgress. The command first tries to refresh the existing cookie and falls back to a full
 * login with the stored account, and both paths work on the shared loginAccount and loginInfo
 * fields.
 */
package jp.quatenex.android.common.login.manager;

import android.content.Context;
import android.os.AsyncTask;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.login.Const;
import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.api.LoginAPI;
import jp.quatenex.android.common.login.api.LoginAPIImpl;
import jp.quatenex.android.common.login.model.LoginResultInfo;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.helper.LoginProgressAsyncTask;

import org.apache.http.client.CookieStore;

public class LoginBackgroundManagerImpl implements LoginManager{
    private static final LogObject LOG = Const.LOGIN_LOG;
    private LoginEventListener loginEventListener;
    private PersistentLoginAccount loginAccount;
    private PersistentLoginInfo loginInfo; 
    private Context context;
    /**
     * Fixed at construction: true runs the command under LoginProgressAsyncTask with a progress
     * message, false runs it under LoginAsyncTask with no UI of its own.
     */
    private final boolean showProgress;
    
    public LoginBackgroundManagerImpl(Context context, boolean showProgress){
        this.context = context;
        loginAccount = new PersistentLoginAccount(context);
        loginInfo = new PersistentLoginInfo(context);
        this.showProgress = showProgress;
    }

    @Override
    public void execute() {
        // Checks that a listener has been set before anything is loaded.
        AssertException.assertNotNull(loginEventListener);
        loginAccount.load();
        if(!loginAccount.isValid()){
            loginEventListener.onException(null, "");
            return;
        }
        
        loginInfo.load();
        // A cookie that is not due for an update is reported as success synchronously, without
        // starting any task.
        if(!loginInfo.isTimeToUpdateAuthCookie()){
            loginEventListener.onSucceeded(loginInfo);
            return;
        }
        
        if(showProgress){
            LoginProgressAsyncTask task = new LoginProgressAsyncTask(context, new AutoLoginAsyncCommand());
            task.setProgressMessage(context.getString(R.string.loginProgressRequestLogin));
            task.execute();
        }else{
            LoginAsyncTask task = new LoginAsyncTask(context, new AutoLoginAsyncCommand());
            task.execute();
        }
        
    }
    
    class AutoLoginAsyncCommand implements AsyncCommand{

        LoginResultInfo loginResult;
        LoginAPI loginAPI = new LoginAPIImpl();
        @Override
        public boolean executeExceptionSafely() {
            // The account was already validated in execute; this repeats the check when the
            // command runs.
            AssertException.assertTrue(loginAccount.isValid());
            // Refresh path: a non-null new cookie store is saved and ends the command with
            // success. A null result clears the stored info and falls through to a full login.
            if(loginInfo.isLogined()){
                CookieStore newAuthCookieStore = loginAPI.checkLoginStatusAndGetNewCookie(loginInfo.authCookie);
                if(newAuthCookieStore != null){
                    loginInfo.authCookie = newAuthCookieStore;
                    loginInfo.save();
                    return true;
                }else{
                    loginInfo.clear();
                }
            }
            
            LoginHelperImpl loginHelper = new LoginHelperImpl();
            // On success, only the in-memory loginInfo fields are updated here; this method calls
            // no save on loginInfo after copying them.
            loginResult = loginHelper.apiLoginAndSaveLoginInfo(context, loginAccount);
            if(loginResult.succeeded()){
                loginInfo.authCookie = loginResult.authCookie;
                loginInfo.userHash = loginResult.userHash;
            }else{
                return false;
            }
            return true;
        }

        @Override
        public void onSucceeded() {
            AssertException.assertNotNull(loginEventListener);
            loginEventListener.onSucceeded(loginInfo);
        }

        @Override
        public void onFailed() {
            LOG.debug("AutoLoginAsyncCommand fail");
            // A plain failure carries no exception and an empty message, the same signal execute
            // sends for an invalid account.
            loginEventListener.onException(null, "");
        }

        @Override
        public void onException(Exception exception, String message) {
            LOG.debug(message, exception);
            loginEventListener.onException(exception,message);
        }
        
    }

    @Override
    public void setLoginEventListener(LoginEventListener eventListener) {
        this.loginEventListener = eventListener;
    }

    
    /**
     * Runs the command without a progress dialog. doInBackground turns any exception into false,
     * so from this task a failure always reaches onFailed and never the command's onException.
     */
    public class LoginAsyncTask extends AsyncTask<Void, Void, Boolean> {

        protected Context context;
        AutoLoginAsyncCommand asyncCmd;

        public LoginAsyncTask(Context context, AutoLoginAsyncCommand asyncCmd) {
            this.context = context;
            this.asyncCmd = asyncCmd;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;  
            try{
                    
                result = asyncCmd.executeExceptionSafely();
            }
            catch(Exception e) { 
                result = false;
            }
           
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the listener callbacks are delivered
            // there.
            if(result)
                asyncCmd.onSucceeded();
            else
                asyncCmd.onFailed();
            super.onPostExecute(result);
        }
    }
    
}
