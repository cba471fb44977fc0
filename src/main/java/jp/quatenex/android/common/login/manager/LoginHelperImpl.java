/*
 * Logs in through the login API and writes the results into three persistent stores: the auth
 * cookie and user hash, the profile (email, nickname, device email, mid) and the credentials used.
 * The static init methods set the debug flag and set up the HTTP client. apiLoginAndSaveLoginInfo
 * picks one of four login methods from the kind of credential saved. Each login method calls the
 * API and then takes one of two paths. On failure it clears the login and profile stores and
 * removes only the password from the account store. On success it fetches the profile with the new
 * cookie and overwrites all three stores. doFastLogin renews a cookie that is due for update,
 * first by a status check and then by a full email and password login.
 */
package jp.quatenex.android.common.login.manager;

import android.content.Context;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.login.api.LoginAPI;
import jp.quatenex.android.common.login.api.LoginAPIImpl;
import jp.quatenex.android.common.login.model.LoginInfo;
import jp.quatenex.android.common.login.model.LoginResultInfo;
import jp.quatenex.android.common.login.model.MyInfo;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.common.login.model.PersistentMyAccountInfo;
import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import org.apache.http.client.CookieStore;

public class LoginHelperImpl implements LoginHelper {

    private static final LogObject LOG = new LogObject("login");

    /**
     * 
     * @param context
     * @param debugMode
     * @deprecated instead of {@link LoginHelperImpl#init(Context, boolean, String)}
     */
    @Deprecated
    public static void init(Context context, boolean debugMode) {
        // Older variant: it sets up the HTTP client without an app id.
        AppConfig.setDebug(debugMode);
        HandyHttpClientImpl.init(context);
    }

    /**
     * ライブラリの設定
     * @param context
     * @param debugMode LOG出力のmode
     * @param appId
     */
    public static void init(Context context, boolean debugMode, String appId) {
        // The debug flag decides whether LOG output is produced, as the parameter doc says.
        AppConfig.setDebug(debugMode);
        HandyHttpClientImpl.init(context, appId);
    }
    
    /**
     * 保持しているAuthCookieをチェックする。<br>
     * 期限切れ間近のCookieだった場合は、 保持しているlogin情報でSilent Loginを行う
     * 
     * @param context
     * @return
     */
    @Override
    public LoginInfo doFastLogin(Context context, String naverEmail, String password) {
        LOG.debug("doFastLogin");

        // Loads the saved cookie state. If the cookie is not yet due for update, the loaded object
        // is returned unchanged and no API call is made.
        PersistentLoginInfo loginInfo = new PersistentLoginInfo(context);
        loginInfo.load();

        // 期限切れ間近、または期限切れか？
        if (loginInfo.isTimeToUpdateAuthCookie()) {
            LoginAPI api = new LoginAPIImpl();
            
            // 期限切れでない場合
            if (loginInfo.isLogined()) {
                // A non-null result is a renewed cookie. Null means the session cannot be
                // extended, so control falls through to a full login.
                CookieStore newAuthCookie = api.checkLoginStatusAndGetNewCookie(loginInfo.authCookie); 
                if (newAuthCookie != null) {
                    loginInfo.authCookie = newAuthCookie;
                    // The renewed cookie is saved so that later loads see it and its new expiry.
                    loginInfo.save();
                    
                    return loginInfo;
                }
            }
            
            // ここにいる場合は、期限切れ 
            loginInfo.clear();
            
            // 新しくCookieを作成する
            LoginResultInfo loginResult = api.doApiLoginEx(naverEmail, password);
            // clear() has already run above. A failed login saves nothing more, and the cleared
            // object is returned, so callers must check it rather than assume it holds a cookie.
            if (loginResult.succeeded()) {
                loginInfo.authCookie = loginResult.authCookie;
                loginInfo.userHash = loginResult.userHash;

                loginInfo.save();
            }
        }
        // All paths return the same loginInfo instance.
        return loginInfo;
    }
    
    /**
     * The credential checks run in a fixed order: email/password first, then OAuth, OpenID and
     * Line. The first valid kind wins.
     */
    public LoginResultInfo apiLoginAndSaveLoginInfo(Context context, PersistentLoginAccount loginAccount) {
        LoginResultInfo loginResult = null;
        
        if (loginAccount.isValidNaverLoginInfo()) {
            loginResult = naverLoginAndSaveLoginInfo(context, loginAccount.email, loginAccount.password);
        } else if (loginAccount.isValidOauthLoginInfo()) {
            loginResult = oauthLoginAndSaveLoginInfo(context, loginAccount.oauthType, loginAccount.accessToken, loginAccount.tokenSecret);
        } else if (loginAccount.isValidOpenIdInfo()) {
            loginResult = openIdLoginAndSaveLoginInfo(context, loginAccount.openId, loginAccount.accessToken);
        } else if (loginAccount.isVaildLineInfo()) {
            loginResult = lineAuthLoginAndSaveLoginInfo(context, loginAccount.mid);
        } else {
            // With no usable credential, no API call is made and no store is changed. The result
            // carries resultCode -1.
            loginResult = new LoginResultInfo();
            loginResult.resultCode = -1;
        }
        return loginResult;
    }
    
    @Override
    public LoginResultInfo naverLoginAndSaveLoginInfo(Context context, String naverEmail, String password) {
        LOG.debug("naverLoginAndSaveLoginInfo");

        // The API login runs before any store is touched, so an exception here leaves all stores
        // as they were.
        LoginAPI api = new LoginAPIImpl();
        LoginResultInfo loginResult = api.doApiLoginEx(naverEmail, password);
        
        PersistentLoginInfo loginInfo = new PersistentLoginInfo(context);
        PersistentLoginAccount persistentAccount = new PersistentLoginAccount(context);
        PersistentMyAccountInfo myAccountInfo = new PersistentMyAccountInfo(context);
        // Failure path. The login and profile stores are cleared, but the account only loses its
        // password, unlike the full clear() on success.
        if (! loginResult.succeeded()) {
            
            loginInfo.clear();
            myAccountInfo.clear();
            persistentAccount.clearPassword();
        } else {
            // The profile is fetched with the cookie that was just issued. If this call throws,
            // none of the three stores has been saved yet.
            MyInfo myInfo = api.getMyInfo(loginResult.authCookie);
            
            myAccountInfo.email = myInfo.email;
            myAccountInfo.nickname = myInfo.nickname;
            myAccountInfo.deviceEmail = myInfo.deviceEmail;
            myAccountInfo.mid = myInfo.mid;
            // Store order is profile, then cookie/hash, then credentials. A failure partway
            // through leaves the earlier stores already written.
            myAccountInfo.save();
            
            loginInfo.authCookie = loginResult.authCookie;
            loginInfo.userHash = loginResult.userHash;
            loginInfo.save();
    
            // clear() runs before the new fields are set, so credentials of another kind (an OAuth
            // token, an OpenID or a mid) are not kept beside the email. If they were kept, the
            // dispatch in apiLoginAndSaveLoginInfo could later pick the wrong method.
            persistentAccount.clear();
            persistentAccount.email = naverEmail;
            persistentAccount.password = password;
            persistentAccount.save();
        }

        return loginResult;
    }
    
    /**
     * @param oauthType
     * @param accessToken
     * @param tokenSecret
     */
    public LoginResultInfo oauthLoginAndSaveLoginInfo(Context context, String oauthType, String accessToken, String tokenSecret) {
        // Same save-or-clear steps as the email login; only the API call and the stored credential
        // fields differ.
        LoginAPI api = new LoginAPIImpl();
        LoginResultInfo loginResult = api.oAuthLogin(oauthType, accessToken, tokenSecret);

        PersistentLoginInfo loginInfo = new PersistentLoginInfo(context);
        PersistentLoginAccount persistentAccount = new PersistentLoginAccount(context);
        PersistentMyAccountInfo myAccountInfo = new PersistentMyAccountInfo(context);
        if (! loginResult.succeeded()) {
            loginInfo.clear();
            myAccountInfo.clear();
            persistentAccount.clearPassword();
        } else {
            MyInfo myInfo = api.getMyInfo(loginResult.authCookie);
            
            myAccountInfo.email = myInfo.email;
            myAccountInfo.nickname = myInfo.nickname;
            myAccountInfo.deviceEmail = myInfo.deviceEmail;
            myAccountInfo.mid = myInfo.mid;
            myAccountInfo.save();
            
            loginInfo.authCookie = loginResult.authCookie;
            loginInfo.userHash = loginResult.userHash;
            loginInfo.save();

            persistentAccount.clear();
            // The type and the token pair are saved so that isValidOauthLoginInfo can replay this
            // login later.
            persistentAccount.oauthType = oauthType;
            persistentAccount.accessToken = accessToken;
            persistentAccount.tokenSecret = tokenSecret;
            persistentAccount.save();
        }
        return loginResult;
    }

    /**
     * @param openid
     * @param accessToken
     */
    public LoginResultInfo openIdLoginAndSaveLoginInfo(Context context, String openid, String accessToken) {
        LoginAPI api = new LoginAPIImpl();
        // OpenID login: same save-or-clear steps, keyed by openid and access token.
        LoginResultInfo loginResult = api.openIdLogin(openid, accessToken);

        PersistentLoginInfo loginInfo = new PersistentLoginInfo(context);
        PersistentLoginAccount persistentAccount = new PersistentLoginAccount(context);
        PersistentMyAccountInfo myAccountInfo = new PersistentMyAccountInfo(context);
        if (! loginResult.succeeded()) {
            loginInfo.clear();
            myAccountInfo.clear();
            persistentAccount.clearPassword();
        } else {
            MyInfo myInfo = api.getMyInfo(loginResult.authCookie);
            
            myAccountInfo.email = myInfo.email;
            myAccountInfo.nickname = myInfo.nickname;
            myAccountInfo.deviceEmail = myInfo.deviceEmail;
            myAccountInfo.mid = myInfo.mid;
            myAccountInfo.save();
            
            loginInfo.authCookie = loginResult.authCookie;
            loginInfo.userHash = loginResult.userHash;
            loginInfo.save();

            persistentAccount.clear();
            // The OAuth type saved here is always the LIVEDOOR code, whatever openid was given.
            persistentAccount.oauthType = OAuthType.LIVEDOOR.code;
            persistentAccount.openId = openid;
            persistentAccount.accessToken = accessToken;
            persistentAccount.save();
        }
        return loginResult;
        
    }
    
    /**
     * @param mid
     */
    public LoginResultInfo lineAuthLoginAndSaveLoginInfo(Context context, String mid) {
        LoginAPI api = new LoginAPIImpl();
        // Line login needs only the mid. The saved account holds the LINE type code plus that mid.
        LoginResultInfo loginResult = api.lineAuthLogin(mid);

        PersistentLoginInfo loginInfo = new PersistentLoginInfo(context);
        PersistentLoginAccount persistentAccount = new PersistentLoginAccount(context);
        PersistentMyAccountInfo myAccountInfo = new PersistentMyAccountInfo(context);
        if (! loginResult.succeeded()) {
            loginInfo.clear();
            myAccountInfo.clear();
            persistentAccount.clearPassword();
        } else {
            MyInfo myInfo = api.getMyInfo(loginResult.authCookie);

            myAccountInfo.email = myInfo.email;
            myAccountInfo.nickname = myInfo.nickname;
            myAccountInfo.deviceEmail = myInfo.deviceEmail;
            myAccountInfo.mid = myInfo.mid;
            myAccountInfo.save();

            loginInfo.authCookie = loginResult.authCookie;
            loginInfo.userHash = loginResult.userHash;
            loginInfo.save();

            persistentAccount.clear();
            persistentAccount.oauthType = OAuthType.LINE.code;
            persistentAccount.mid = mid;
            persistentAccount.save();
        }
        return loginResult;
    }
}
