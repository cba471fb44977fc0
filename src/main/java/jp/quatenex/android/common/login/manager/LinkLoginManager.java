/*
 * Drives social logins for an activity: Twitter through an authorization task and a separate
 * activity, Facebook through a connector and a shared auth listener, and Line through a connector
 * that also updates the user's mid on the server. OpenID login is passed straight through.
 * Connectors are built lazily and then reused, so each keeps the activity it was first created
 * with. The activity field, by contrast, is overwritten by loginTwitter and loginFacebook, and it
 * is read by the Facebook listener and by later lazy creation. The host's lifecycle and
 * activity-result callbacks reach the Facebook connector through the forwarding methods at the
 * bottom.
 */
package jp.quatenex.android.common.login.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import jp.quatenex.android.common.helper.ErrorAwareProgressAsyncTask;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.ProgressAsyncTask;
import jp.quatenex.android.common.login.LoginActivity;
import jp.quatenex.android.common.login.LoginOpenIdActivity;
import jp.quatenex.android.common.login.LoginTwitterActivity;
import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.model.LineAuthException;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.common.login.model.UpdateMidResult;
import jp.quatenex.android.common.login.sns.AuthListener;
import jp.quatenex.android.common.login.sns.FacebookConnector;
import jp.quatenex.android.common.login.sns.FacebookConnectorImpl;
import jp.quatenex.android.common.login.sns.LineConnector;
import jp.quatenex.android.common.login.sns.LineConnectorImpl;
import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.common.login.sns.SnsAccountInfo;
import jp.quatenex.android.common.login.sns.TwitterConnector;
import jp.quatenex.android.common.login.sns.TwitterConnectorImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.login.util.ActiveIntervalChecker;
import jp.quatenex.line.android.sdk.auth.AuthException;
import jp.quatenex.line.android.sdk.auth.LineAuth;
import jp.quatenex.line.android.sdk.auth.LoginListener;

public class LinkLoginManager {
    
    /**
     * Minimum-interval value 2000, passed to both the Twitter and the Facebook checker.
     */
    private static final long FACEBOOK_TERM_TO_LOGIN = 2000;
    
    private static final LogObject LOG = new LogObject("login");

    /**
     * Public and reassigned by loginTwitter and loginFacebook. The Facebook listener and later
     * lazy connector creation use whatever value it holds at that moment.
     */
    public Activity activity;
    
    // twitter login
    private volatile TwitterConnector twConnector = null;
    /**
     * Gates loginTwitter: when check() returns false, the call is dropped before the activity
     * field or the connector is touched.
     */
    private final ActiveIntervalChecker twChecker = new ActiveIntervalChecker(FACEBOOK_TERM_TO_LOGIN); 
    
    // facebook login
    private volatile FacebookConnector fbConnector = null;
    private final ActiveIntervalChecker fbChecker = new ActiveIntervalChecker(FACEBOOK_TERM_TO_LOGIN);
    
    // line login
    private volatile LineConnector lineConnector = null;
    
    /**
     * Shared by every Facebook connector this manager creates. The activity field is read when the
     * callback fires, so it must be a LoginActivity at that point or the cast throws
     * ClassCastException.
     */
    private AuthListener facebookAuthListener = new AuthListener() {
        @Override
        public void onSuccess(SnsAccountInfo snsInfo) {
            if (AppConfig.isDebug()) {
                LOG.debug(snsInfo);
            }
            // A success without an access token is treated as an invalid response. It is only
            // shown as a short toast, and no login is attempted.
            if(!StringUtils.isEmpty(snsInfo.getAccessToken())) {
                ((LoginActivity)activity).loginNaverFromOauth(OAuthType.FACEBOOK, snsInfo);                   
            }
            else {
                Toast.makeText(activity, R.string.errMsgInvalidResponseException, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(Exception exception) {
            // Errors are only logged, and only when AppConfig.isDebug() is true; the user gets no
            // message from this listener.
            if (AppConfig.isDebug()) {
                LOG.error("Facebook onError", exception);
            }
        }
    };
    
    public LinkLoginManager(Activity activity){
        this.activity = activity;
    }
    
    /**
     * Twitter 로그인
     */
	public void loginTwitter(final Activity activity) {
        if (twChecker.check() == false) {
            if (AppConfig.isDebug()) {
                LOG.verbose("loginTwitter() : ignored.");
            }
            return;
        }
        
        // Set only after the gate passes, so a dropped call leaves the previous activity in place.
        this.activity = activity;
        
        // An existing connector is reused and keeps the activity it was built with.
        if(twConnector == null) {
            twConnector = new TwitterConnectorImpl(activity);
        }

        // start twitter login activity
        ErrorAwareProgressAsyncTask task = null;
        // The authorize call runs as the task's command with a progress message. Only a true
        // result moves on to the authorization screen; onResult does nothing for a false result.
        task = new ErrorAwareProgressAsyncTask(activity, new HandyAsyncCommand() {
            
            @Override
            public boolean executeExceptionSafely() {
                return twConnector.authorize();
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (result == true) {
                    // Here activity is the method parameter, not the field. The connector's
                    // authorization URL goes in the auth_url extra, and the result returns to the
                    // caller's onActivityResult with request code 10, where getTwitterAccountInfo
                    // can turn it into account info.
                    Intent intent = new Intent(activity, LoginTwitterActivity.class);
                    intent.putExtra("auth_url", twConnector.getAuthorizationURL());
                    activity.startActivityForResult(intent, 10);
                }
            }
        });
        
        task.setProgressMessage(activity.getString(R.string.progressRequest));
        task.execute();
    }

    /**
     * Facebook 로그인
     */
    public boolean loginFacebook(Activity activity) {
        // Returns false both when the gate rejects the call and when connector setup or login
        // throws. A true result only means login() returned without throwing.
        if (!fbChecker.check()) {
            if (AppConfig.isDebug()) {
                LOG.debug("loginFacebook() : ignored.");
            }
            return false;
        }
        
        
        if (AppConfig.isDebug()) {
            LOG.debug("loginFacebook()");
        }
        this.activity = activity;
        
        boolean isExistConnector = false;
        try {
            // initFacebook returns true when a connector already existed, and that connector is
            // logged out first so login starts from a logged-out state. A freshly built connector
            // is logged in directly.
            isExistConnector = initFacebook();
            if(isExistConnector) {
                fbConnector.logout();
            }
            fbConnector.login();
            return true;

        } catch (Exception e) {
            LOG.error(e);
        }

        return false;
    }
    
    /**
     * Open ID 서비스 로그인
     * @param activity
     * @param requestCode
     * @param openIdType
     */
    public void loginOpenIdService(Activity activity, int requestCode, OAuthType openIdType) {
        // No interval gate here. The OpenID activity is started directly, and its result returns
        // to the given activity with requestCode.
        LoginOpenIdActivity.startActivityForResult(activity, requestCode, openIdType);
    }
    
    /**
     * Line 로그인
     * @param activity
     */
	public void loginLine(Activity activity) {
        // Only the first call's activity is used to build the connector; later calls with a
        // different activity still reuse it.
        if(lineConnector == null){
            lineConnector  = new LineConnectorImpl(activity);
        }
        
        lineConnector.loginLine();
    
    }

    public UpdateMidResult updateLineMid(final String mid) {
        // Builds the connector from the activity field if no Line call has created one yet, then
        // returns the connector's result unchanged.
        if(lineConnector == null){
            lineConnector  = new LineConnectorImpl(this.activity);
        }
        return lineConnector.updateLineMid(mid);
    }
    
    
    /**
     * Twitter Login결과 중에서 AccessToken이 존재할 경우, SnsAccountInfo를 생성
     * @param requestCode
     *      requestCode
     * @param resultCode
     *      정상처리(RESULT_OK), BackKey로 중단(RESULT_CANCELED)
     * @return
     *      SnsAccountInfo. Twitter에서 OAuth인증이 성공적으로 이루어졌을경우, AccessToken값이 존재한다.
     */
    public SnsAccountInfo getTwitterAccountInfo(int requestCode, int resultCode,Intent data) {
        // If no connector exists, one is built from the activity field so the result can still be
        // handled. The returned info comes entirely from the connector.
        if(twConnector == null){
            twConnector =  new TwitterConnectorImpl(activity);
        }
        return twConnector.onTwitterActivityResult(requestCode, resultCode, data); 
    }
    
    public boolean isLoginSupportedLineInstalled(Activity activity){
        // Creates the connector with the given activity when none exists yet.
        if(lineConnector == null){
            lineConnector = new LineConnectorImpl(activity);
        }
        // The check receives the argument activity even when the connector was built with a
        // different one.
        return lineConnector.isLoginSupportedLineInstalled(activity);
    }
    
    public void clearFacebookInfo(){
    	// initFacebook guarantees a connector, so logout never runs on null. A connector created
    	// at this moment is logged out straight away.
    	initFacebook();
    	
    	fbConnector.logout();
    }

    public void a2aLoginLine(Activity activity, jp.quatenex.line.android.sdk.auth.LoginListener listener) {
        if(lineConnector == null){
            lineConnector = new LineConnectorImpl(activity);
        }
        // The caller's listener is wrapped so that a successful Line login first updates the mid
        // on the server before onSuccess reaches the caller.
        lineConnector.a2aLogin(activity, new LineA2ALoginListener(activity, listener));
    }
    
    /**
     * Passes cancel and failure straight through. Success is turned into a server mid update, and
     * that update's outcome decides which callback the wrapped listener receives.
     */
    private class LineA2ALoginListener implements jp.quatenex.line.android.sdk.auth.LoginListener {

        Activity activity;
        jp.quatenex.line.android.sdk.auth.LoginListener listener;
        
        public LineA2ALoginListener(Activity activity, jp.quatenex.line.android.sdk.auth.LoginListener listener) {
            super();
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onCancel() {
            listener.onCancel();
        }

        @Override
        public void onFail(AuthException exception) {

            listener.onFail(exception);
        }

        @Override
        public void onSuccess(final LineAuth lineAuth) {
            
            ProgressAsyncTask task = new ErrorAwareProgressAsyncTask(activity, new HandyAsyncCommand() {
                
                UpdateMidResult updateResult;
                
                @Override
                public boolean executeExceptionSafely() {
                    
                    // Stored login info is loaded first, so any save or clear below is applied to
                    // what was already persisted.
                    PersistentLoginInfo loginInfo = new PersistentLoginInfo(activity);
                    loginInfo.load();
                    
                    updateResult = lineConnector.updateLineMid(lineAuth.getMid());
                    // A false result returns early and leaves the stored login info untouched.
                    if(!updateResult.result) return updateResult.result;
                    
                    // A successful update that carries cookies replaces the stored auth cookie and
                    // user hash. A successful update without cookies clears the stored login info.
                    if (null != updateResult.cookieStore) {
                        loginInfo.authCookie = updateResult.cookieStore;
                        loginInfo.userHash = updateResult.userHash;
                        loginInfo.save();
                    } else {
                        loginInfo.clear();
                    }
                    return updateResult.result;
                }

                @Override
                public void onResult(boolean result, Exception exception) {
                    // Branches are checked in order. For example, an update returning result false
                    // with errorCode 301 makes the command return false, so the second branch
                    // sends a LineAuthException carrying 301 and the duplicatedMid message. If
                    // updateLineMid threw, updateResult stays null and the exception branch
                    // reports UNKNOWN_ERROR. Any other failure is reported as NETWORK_ERROR.
                    if(result){
                        // The mid is passed to LoginFacade before the caller's onSuccess runs.
                        LoginFacade.updateLineMidInfo(lineAuth.getMid());
                        listener.onSuccess(lineAuth);
                    }else if(!result && updateResult != null && updateResult.errorCode == 301) {            //중복 Mid error code 301
                        LineAuthException newException = new LineAuthException(AuthException.Type.UNKNOWN_ERROR, updateResult.errorCode, activity.getString(R.string.duplicatedMid));
                        listener.onFail(newException);
                    }else if(exception != null){
                        listener.onFail(new AuthException(AuthException.Type.UNKNOWN_ERROR));
                    }else if(!result){
                        listener.onFail(new AuthException(AuthException.Type.NETWORK_ERROR));
                    }
                }
                
            });

            task.setProgressMessage(activity.getString(R.string.progressRequest));
            task.execute();
            
        }
        
    };    
    
    
    /**
     * Creates the connector from the current activity field and the shared listener when none
     * exists, and returns false in that case. Returns true when a connector already existed, and
     * never replaces it.
     */
    public boolean initFacebook(){
        if(fbConnector  == null){
            fbConnector = new FacebookConnectorImpl(activity, facebookAuthListener);
            return false;
        }
        return true;
    }
    
    public void onCreate(Bundle savedInstanceState){
        // Each forwarding method calls initFacebook first, so the connector call never hits null
        // even when no login has run.
        initFacebook();
        fbConnector.onCreate(savedInstanceState);
    }
    
    public void onResume(){
        initFacebook();
        fbConnector.onResume();
    }
    
    public void onPause(){
        initFacebook();
        fbConnector.onPause();
    }
    
    public void onDestroy(){
        initFacebook();
        fbConnector.onDestroy();
        // After its own onDestroy, the connector is also logged out.
        fbConnector.logout();
    }
    
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        initFacebook();
        fbConnector.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(final Bundle outState){
        initFacebook();
        fbConnector.onSaveInstanceState(outState);
    }
    
    public void onRestoreInstanceState(final Bundle savedInstanceState){
        initFacebook();
        fbConnector.onRestoreInstanceState(savedInstanceState);
    }
    
}
