/*
 * Serves as the static entry point of the login library: it answers queries on the current login
 * (account, cookies, userHash, login state) from a shared PersistentLoginInfo, starts foreground
 * and background login through LoginManager implementations, and clears stored data on logout.
 * Most queries reload persisted state on each call and need a context in LoginConfig; every
 * Context overload stores that context first and then delegates to the no-argument form. A cached
 * Account is built lazily from persisted account info and dropped when a login starts or on
 * logout. It also keeps the device id and per-mid access tokens in SharedPreferences.
 */
package jp.quatenex.common.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.container.BeansException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.login.Const;
import jp.quatenex.android.common.login.LoginActivity;
import jp.quatenex.android.common.login.manager.LinkLoginManager;
import jp.quatenex.android.common.login.manager.LoginBackgroundManagerImpl;
import jp.quatenex.android.common.login.manager.LoginManager;
import jp.quatenex.android.common.login.manager.LoginManager.LoginEventListener;
import jp.quatenex.android.common.login.manager.LoginManagerImpl;
import jp.quatenex.android.common.login.manager.SendUdidManager;
import jp.quatenex.android.common.login.manager.SyncLoginBackgroundManager;
import jp.quatenex.android.common.login.model.LoginInfo;
import jp.quatenex.android.common.login.model.MyInfo;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.common.login.model.PersistentMyAccountInfo;
import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.SessionFactory;
import jp.quatenex.android.commons.nstat.ValueStore;
import jp.quatenex.common.android.login.util.ActiveIntervalChecker;
import jp.quatenex.line.android.sdk.auth.LineAuth;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * ログインに関するFacadeクラス
 * 
 */
public final class LoginFacade {
    /**
     * Name of the SharedPreferences file that holds the saved device id under KEY_USER_DEVICE_ID.
     */
    private static final String LOGIN_UDID = "login_udid";

    private static final String KEY_USER_DEVICE_ID = "user_device_id";

    private static final LogObject LOG = Const.LOGIN_LOG;

    /**
     * Stateless listener given to a login manager when the caller passes no listener; it only
     * logs.
     */
    private static final LoginEventListener DUMMY_LOGIN_EVENT_LISTENER = new DummyLoginEventListener();

    private static final long INTERVAL = 3000;

    /**
     * Shared container holding the single PersistentLoginInfo registered under LoginInfo.class.
     */
    private static final BeanContainer CONTAINER = BeanContainerImpl.instance();

    /**
     * Account built from persisted or fetched account info; null means getAccount must rebuild it.
     */
    private static volatile Account account;

    /**
     * Created on first use by a2aLoginLine or isLineInstalled; logout only uses it when it already
     * exists.
     */
    private static LinkLoginManager linkLoginManager;

    private static ActiveIntervalChecker intervalChecker = new ActiveIntervalChecker(INTERVAL);

    /**
     * Kept only in memory; setLineAuth also mirrors its token into the line_access_token
     * preferences.
     */
    private static LineAuth lineAuth = null;

    /**
     * Cached device id, filled by initDeviceUserId or getUdid and written by
     * saveUdidInPrefsNonParam.
     */
    private static volatile String userDeviceId = null;

    private LoginFacade() {
        // ignore
    }

    /**
     * ログイン中のアカウント情報を取得する。アカウント情報が取得できない場合、Account.NULL_ACCOUNTを返す。
     * 
     * @return
     */
    public static Account getAccount() {
        // A logged-out state returns NULL_ACCOUNT even if a cached account is still set.
        if (!isLogined()) {
            return Account.NULL_ACCOUNT;
        }

        // Local copy of the volatile field so the checks and the return all use one value.
        Account account = LoginFacade.account;
        if (account == null) {
            PersistentMyAccountInfo myInfo = getMyInfo();
            if (myInfo != null) {
                String nickname = myInfo.nickname;
                String email = myInfo.email;
                String deviceEmail = myInfo.deviceEmail;
                String mid = myInfo.mid;
                // Caches only when a nickname or email is present; otherwise the info is read
                // again on the next call.
                if (StringUtils.isNotEmpty(nickname) || StringUtils.isNotEmpty(email)) {
                    account = new AccountImpl(nickname, email, deviceEmail, mid);
                    LoginFacade.account = account;
                }
            }
        }

        if (account == null) {
            account = Account.NULL_ACCOUNT;
        }
        return account;
    }

    /**
     * ログイン中のアカウント情報を取得する。アカウント情報が取得できない場合、Account.NULL_ACCOUNTを返す。
     * 
     * @param context
     * @return
     */
    public static Account getAccount(Context context) {
        // Storing the context first lets getLoginInfo and getMyInfo create their persisted
        // objects; the other Context overloads follow the same pattern.
        LoginConfig.setContext(context);
        return getAccount();
    }

    /**
     * ログインcookie (org.apache.http.cookie.Cookie interface)
     * 
     * @return
     */
    public static Cookie getLoginCookie() {
        PersistentLoginInfo loginInfo = getLoginInfo();
        // Null when no login info can be created because LoginConfig holds no context.
        return (loginInfo == null) ? null : loginInfo.getAuthCookieEntry();
    }

    /**
     * ログインcookie (Cookie interface)
     * 
     * @param context
     * @return
     */
    public static Cookie getLoginCookie(Context context) {
        LoginConfig.setContext(context);
        return getLoginCookie();
    }

    /**
     * ログインcookie (org.apache.http.client.CookieStore interface)
     * 
     * @return
     */
    public static CookieStore getLoginCookieStore() {
        PersistentLoginInfo loginInfo = getLoginInfo();
        return (loginInfo == null) ? null : loginInfo.getAuthCookie();
    }

    /**
     * ログインcookie (org.apache.http.client.CookieStore interface)
     * 
     * @param context
     * @return
     */
    public static CookieStore getLoginCookieStore(Context context) {
        LoginConfig.setContext(context);
        return getLoginCookieStore();
    }

    /**
     * ログインデータを取得する。
     * 
     * @return ログインデータ
     */
    public static LoginData getLoginData() {
        // PersistentLoginInfo implements LoginData, so the loaded info is returned as is, or null
        // without a context.
        LoginData data = getLoginInfo();
        return (data == null) ? null : data;
    }

    /**
     * ログインデータを取得する。
     * 
     * @param context
     * @return
     */
    public static LoginData getLoginData(Context context) {
        LoginConfig.setContext(context);
        return getLoginData();
    }

    /**
     * ログインcookie取得。
     * 
     * @return ログインcookie。情報を取得できない場合はnull
     * @deprecated use {@code #getLoginCookie()}
     */
    @Deprecated
    public static PersistentLoginInfo getPersistentLoginInfo() {
        return getLoginInfo();
    }

    /**
     * ログインcookie取得。
     * 
     * @param context
     * @return ログインcookie。情報を取得できない場合はnull
     * @deprecated use {@code #getLoginCookie()}
     */
    @Deprecated
    public static PersistentLoginInfo getPersistentLoginInfo(Context context) {
        LoginConfig.setContext(context);
        return getPersistentLoginInfo();
    }

    /**
     * ログインユーザのuserHash（encId cookieから取得）。
     * 
     * @return
     */
    public static String getUserHash() {
        PersistentLoginInfo loginInfo = getLoginInfo();
        return (loginInfo == null) ? null : loginInfo.getUserHash();
    }

    /**
     * ログインユーザのuserHash（encId cookieから取得）。
     * 
     * @param context
     * @return
     */
    public static String getUserHash(Context context) {
        LoginConfig.setContext(context);
        return getUserHash();
    }

    /**
     * ログイン中か確認する。
     * 
     * @return trueの場合はログイン中、falseの場合はログインしていない
     */
    public static boolean isLogined() {
        PersistentLoginInfo loginInfo = getLoginInfo();
        return (loginInfo == null) ? false : loginInfo.isLogined();
    }

    /**
     * ログイン中か確認する。
     * 
     * @param context
     * @return trueの場合はログイン中、falseの場合はログインしていない
     */
    public static boolean isLogined(Context context) {
        LoginConfig.setContext(context);
        return isLogined();
    }

    /**
     * ログイン時のcookieに対応するユーザかどうかを判定する。
     * 
     * @param userHash
     * @return
     */
    public static boolean isLoginedUser(String userHash) {
        PersistentLoginInfo loginInfo = getLoginInfo();
        // False when no login info is available, without consulting the userHash.
        return (loginInfo != null) && loginInfo.isLoginedUser(userHash);
    }

    /**
     * ログイン時のcookieに対応するユーザかどうかを判定する。
     * 
     * @param context
     * @param userHash
     * @return
     */
    public static boolean isLoginedUser(Context context, String userHash) {
        LoginConfig.setContext(context);
        return isLoginedUser(userHash);
    }

    public static boolean isExistLoginAccount(Context context) {
        // Builds and loads the saved account from the given context without touching LoginConfig,
        // so it works before any context is registered.
        PersistentLoginAccount account = new PersistentLoginAccount(context);
        account.load();
        return account.isValid();
    }

    /**
     * ログインを行う。
     * 
     * @param activity 現在表示中のアクティビティ
     * @param listener ログイン成功時に呼ばれるリスナー
     * @param reqCode startActivityForResult で使用する原因コード
     */
    public static void login(Activity activity, int reqCode, LoginListener listener) {
        // Delegates with a delay of 0L.
        login(activity, reqCode, listener, 0L);
    }

    /**
     * ログインを行う。
     * 
     * @param activity 現在表示中のアクティビティ
     * @param listener ログイン成功時に呼ばれるリスナー
     * @param reqCode startActivityForResult で使用する原因コード
     * @param delay 遅延時間。指定されない場合、デフォルトは0。
     */
    public static void login(Activity activity, int reqCode, LoginListener listener, long delay) {
        LoginConfig.setContext(activity);
        // The user agent is set up before the manager runs so its requests carry the app id from
        // the current session.
        initUserAgent();
        executeLoginManager(new LoginManagerImpl(activity, reqCode, delay), listener);
    }

    /**
     * バックグラウンドでのログインを試みる。（signin2 & autologin）<br>
     * 
     * このメソッドは非同期処理のため、バックグランドログイン成功を保証しない。
     * バックグランドログイン成功保証を行う場合、{@code #loginBackground(Context)}メソッドを使用する。
     * 
     * @param listener
     */
    public static void loginBackground(Context context, LoginBackgroundListener listener) {
        // Runs without a progress dialog.
        loginBackground(context, listener, false);
    }

    /**
     * @param context
     * @param listener
     * @param showDialog 進捗を表示するかどうか
     */
    public static void loginBackground(Context context, LoginBackgroundListener listener, boolean showDialog) {
        LoginConfig.setContext(context);
        initUserAgent();
        executeLoginManager(new LoginBackgroundManagerImpl(context, showDialog), listener);
    }

    /**
     * バックグラウンドでのログインを試みる。（signin2 & autologin）<br>
     * 
     * このメソッドは同期処理のため、バックグランドログイン成功保証する。
     * 
     * @return
     */
    public static boolean loginBackground() {
        initUserAgent();
        // Uses the context already in LoginConfig, so one must have been registered before this
        // overload is called.
        SyncLoginBackgroundManager manager = new SyncLoginBackgroundManager(LoginConfig.getContext());
        // With no caller listener, the dummy listener receives the events.
        executeLoginManager(manager, null);
        // The outcome is read from the manager itself rather than from a listener.
        return manager.succeeded();
    }

    /**
     * バックグラウンドでのログインを試みる。（signin2 & autologin）<br>
     * 
     * このメソッドは同期処理のため、バックグランドログイン成功保証する。
     * 
     * @param context
     * @return
     */
    public static boolean loginBackground(Context context) {
        LoginConfig.setContext(context);
        return loginBackground();
    }

    /**
     * ログアウトを行う。
     */
    public static void logout() {
        // Clears the persisted login info first so isLogined reports false from here on.
        PersistentLoginInfo loginInfo = getLoginInfo();
        if (loginInfo != null) {
            loginInfo.clear();
        }

        PersistentLoginAccount loginAccount = newLoginAccount();
        // Linked login info is removed only for an OAuthType.FACEBOOK account and only when
        // linkLoginManager exists; for other OAuth types it is left in place.
        if (loginAccount != null && loginAccount.isValidOauthLoginInfo()) {
            if (loginAccount.oauthType.equals(OAuthType.FACEBOOK.code) && linkLoginManager != null) {
                // FB連携ログインクッキーを消すのに必要
                linkLoginManager.clearFacebookInfo();
            }
        } // TWオーリジンの連携ログイン情報は、ログアウトを行わず、使い回す。

        if (loginAccount != null) {
            // The stored password is cleared for every saved account, whether or not it used
            // OAuth.
            loginAccount.clearPassword();
        }

        PersistentMyAccountInfo myInfo = getMyInfo();
        if (myInfo != null) {
            myInfo.clear();
        }

        // Passing null also removes every entry from the line_access_token preferences.
        setLineAuth(null);

        // Dropping the cache makes the next getAccount return NULL_ACCOUNT or rebuild from
        // storage.
        account = null;
    }

    /**
     * ログアウトを行う。
     * 
     * @param context
     */
    public static void logout(Context context) {
        LoginConfig.setContext(context);
        logout();
    }

    /**
     * ログイン画面を呼び出す。
     * 
     * @param activity
     * @param reqCode このログイン処理を行うときのリクエストコード。
     */
    public static void startLoginActivity(Activity activity, int reqCode) {
        LoginConfig.setContext(activity);
        // Starts LoginActivity directly; the result comes back to the activity's onActivityResult
        // with reqCode.
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    static PersistentMyAccountInfo getMyInfo() {
        // A fresh instance loaded from storage on each call, or null without a context.
        return newMyInfo();
    }

    static PersistentLoginInfo getLoginInfo() {
        PersistentLoginInfo loginInfo = null;
        try {
            // A BeansException is treated as no instance being registered yet.
            loginInfo = (PersistentLoginInfo) CONTAINER.getBean(LoginInfo.class);
        } catch (BeansException ignore) {
            // 未登録の場合は新規に生成する
        }

        if (loginInfo == null) {
            loginInfo = newLoginInfo();
            if (loginInfo == null) {
                return null;
            }
        }
        // load() runs on every access, including for the registered instance, so callers see the
        // persisted state at call time.
        loginInfo.load();
        return loginInfo;
    }

    static void updateAccount(MyInfo myInfo) {
        if (myInfo != null) {
            // Replaces the cached account with the given values; a null argument leaves the cache
            // as it is.
            Account account = new AccountImpl(myInfo.nickname, myInfo.email, myInfo.deviceEmail, myInfo.mid);
            LoginFacade.account = account;
        }
    }

    private static void executeLoginManager(LoginManager manager, LoginListener listener) {
        // Clears the cached account before the attempt so getAccount rebuilds it after the new
        // login.
        account = null;

        LoginEventListener loginEventListener;
        if (listener == null) {
            loginEventListener = DUMMY_LOGIN_EVENT_LISTENER;
        }
        else {
            // Wraps the caller's listener so success calls onLogin, and failure calls onFail only
            // for a LoginBackgroundListener.
            loginEventListener = new LoginEventListenerImpl(listener);
        }
        manager.setLoginEventListener(loginEventListener);

        manager.execute();
    }

    private static void initUserAgent() {
        Context context = LoginConfig.getContext();
        SessionFactory factory = LoginConfig.getSessionFactory();
        // Skipped when either the context or the session factory is missing.
        if (context != null && factory != null) {
            HandyHttpClientImpl.init(context, factory.getSession().appId);
        }
    }

    private static PersistentLoginAccount newLoginAccount() {
        Context context = LoginConfig.getContext();

        PersistentLoginAccount loginAccount = null;
        if (context == null) {
            // Without a context the error is logged and null is returned, which callers such as
            // logout check for.
            LOG.error("LoginConfig.getContext() is null.");
        }
        else {
            loginAccount = new PersistentLoginAccount(context);
            loginAccount.load();
        }
        return loginAccount;
    }

    private static PersistentMyAccountInfo newMyInfo() {
        Context context = LoginConfig.getContext();

        PersistentMyAccountInfo myInfo = null;
        if (context == null) {
            LOG.error("LoginConfig.getContext() is null.");
        }
        else {
            myInfo = new PersistentMyAccountInfo(context);
            myInfo.load();
        }
        return myInfo;
    }

    private static PersistentLoginInfo newLoginInfo() {
        Context context = LoginConfig.getContext();

        PersistentLoginInfo loginInfo = null;
        if (context == null) {
            LOG.error("LoginConfig.getContext() is null.");
        }
        else {
            loginInfo = new PersistentLoginInfo(context);

            // Registering only when absent and then reading back from the container means every
            // caller gets the same instance, even if another one was registered first.
            CONTAINER.registerBeanIfNotRegistered(LoginInfo.class, loginInfo);
            loginInfo = (PersistentLoginInfo) CONTAINER.getBean(LoginInfo.class);
        }
        return loginInfo;
    }

    private static class LoginEventListenerImpl implements LoginEventListener {

        private final LoginListener listener;

        private LoginEventListenerImpl(LoginListener listener) {
            this.listener = listener;
        }

        public void onSucceeded(LoginInfo loginInfo) {
            LOG.debug("LoginEventListenerImpl : onSucceeded()");
            listener.onLogin();
        }

        public void onException(Exception e, String errorMessage) {
            LOG.debug("LoginEventListenerImpl : onException()");
            LOG.debug(errorMessage, e);
            // A plain LoginListener has no failure callback, so it hears nothing when the login
            // fails.
            if (listener instanceof LoginBackgroundListener) {
                LoginBackgroundListener bgListener = (LoginBackgroundListener) listener;
                bgListener.onFail();
            }
        }

    }

    private static class DummyLoginEventListener implements LoginEventListener {

        public void onSucceeded(LoginInfo loginInfo) {
            LOG.debug("DummyLoginEventListener : onSucceeded()");
        }

        public void onException(Exception e, String errorMessage) {
            LOG.debug("DummyLoginEventListener : onException()");
        }

    }

    /**
     * LINE ログイン設定
     * 
     * @param auth LINEログイン情報
     */
    public static void setLineAuth(LineAuth auth) {
        lineAuth = auth;
        // Saves the token under the mid only when both are non-empty; any other input, null
        // included, clears all saved tokens.
        if (auth != null && StringUtils.isNotEmpty(auth.getMid()) && StringUtils.isNotEmpty(auth.getAccessToken())) {
            LoginFacade.saveLineAccessToken(auth.getMid(), auth.getAccessToken());
        }
        else {
            LoginFacade.clearLineAccessToken();
        }
    }

    /**
     * LINE ログイン情報の存在確認
     * 
     * @return LINEログイン済みの場合true 未ログイン時false
     */
    public static boolean existLineAuth() {
        return lineAuth != null;
    }

    /**
     * LINE ログイン情報の取得
     * 
     * @return LINEログイン未済の場合null
     */
    public static LineAuth getLineAuth() {
        return lineAuth;
    }

    /**
     * a2a経由でLINEログインをする
     * 
     * @param activity {@link Activity}
     * @param listener ログイン結果を受け取るリスナ
     */
    public static void a2aLoginLine(Activity activity, jp.quatenex.line.android.sdk.auth.LoginListener listener) {
        if (linkLoginManager == null) {
            // Built with the first activity passed here or to isLineInstalled and reused
            // afterwards; the current activity is still passed on each call.
            linkLoginManager = new LinkLoginManager(activity);
        }
        linkLoginManager.a2aLoginLine(activity, listener);
    }

    /**
     * LoginActivityからのログイン時にLINEがインストールされているか確認する
     * 
     * @param activity LINEがインストールされているか調べるためのコンテキスト
     * @return true:インストール済み, false:未インストール
     */
    public static boolean isLineInstalled(Activity activity) {
        if (linkLoginManager == null) {
            linkLoginManager = new LinkLoginManager(activity);
        }
        return linkLoginManager.isLoginSupportedLineInstalled(activity);
    }

    /**
     * LINEに移行する際にNaverLogin側に保持しているLINE midを更新する
     * 
     * @param lineMid LINEのミッド
     * @hide
     */
    public static void updateLineMidInfo(String lineMid) {
        PersistentMyAccountInfo myInfo = getMyInfo();
        myInfo.mid = lineMid;
        // Rebuilds the cached account with the new mid before saving the info, so getAccount
        // reflects it at once.
        Account account = new AccountImpl(myInfo.nickname, myInfo.email, myInfo.deviceEmail, myInfo.mid);
        LoginFacade.account = account;
        myInfo.save();
    }

    public static void initDeviceUserId() {
        // Compares the id from ValueStore with the one saved in preferences.
        final String udid = getValueStoreUdid();
        final String savedUdid = getSavedUdid();
        if (userDeviceId == null || StringUtils.isEmpty(userDeviceId)) {
            // Seeds the cache from the saved id only while the cache is still empty.
            userDeviceId = savedUdid;
        }
        // 保存されていないか変更があった場合 かつ ログイン済みの場合
        if ((StringUtils.isEmpty(savedUdid) || !udid.equals(savedUdid)) && LoginFacade.isLogined()) {
            new SendUdidManager(LoginFacade.getUdid()).execute();
        }
    }

    public static String getUdid() {
        if (userDeviceId == null || StringUtils.isEmpty(userDeviceId)) {
            // The saved id takes precedence; the ValueStore id is used only when nothing is saved,
            // and the result is cached but not written to preferences.
            userDeviceId = getSavedUdid();
            // 保存されていない場合は新しく生成して再取得
            if (StringUtils.isEmpty(userDeviceId)) {
                userDeviceId = getValueStoreUdid();
            }
        }
        return userDeviceId;
    }

    public static String getValueStoreUdid() {
        return ValueStore.getId(LoginConfig.getContext());
    }

    public static String getSavedUdid() {
        // From HONEYCOMB on, MODE_MULTI_PROCESS makes the preferences be reread so writes from
        // other processes of the app are seen; each preferences method below repeats the same mode
        // choice.
        int mode = Activity.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Activity.MODE_MULTI_PROCESS;
        }
        // The context in LoginConfig is dereferenced directly, so one must be registered before
        // this and the other preferences methods run.
        final SharedPreferences prefs = LoginConfig.getContext().getSharedPreferences(LOGIN_UDID, mode);
        // Returns an empty string when no id has been saved.
        return prefs.getString(KEY_USER_DEVICE_ID, "");
    }

    public static void saveUdidInPrefs(final String udid) {
        int mode = Activity.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Activity.MODE_MULTI_PROCESS;
        }
        final SharedPreferences prefs = LoginConfig.getContext().getSharedPreferences(LOGIN_UDID, mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USER_DEVICE_ID, udid);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public static void saveUdidInPrefsNonParam() {
        int mode = Activity.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Activity.MODE_MULTI_PROCESS;
        }
        final SharedPreferences prefs = LoginConfig.getContext().getSharedPreferences(LOGIN_UDID, mode);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes whatever the cache holds, as filled by getUdid or initDeviceUserId.
        editor.putString(KEY_USER_DEVICE_ID, userDeviceId);
        editor.commit();
    }

    /**
     * Preferences file holding access tokens keyed by mid.
     */
    private static final String LINE_ACCESS_TOKEN = "line_access_token";

    public static void saveLineAccessToken(final String mid, final String accessToken) {
        int mode = Activity.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Activity.MODE_MULTI_PROCESS;
        }
        final SharedPreferences prefs = LoginConfig.getContext().getSharedPreferences(LINE_ACCESS_TOKEN, mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mid, accessToken);
        editor.commit();
    }

    public static String getSavedLineAccessToken(String mid) {
        int mode = Activity.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Activity.MODE_MULTI_PROCESS;
        }
        final SharedPreferences prefs = LoginConfig.getContext().getSharedPreferences(LINE_ACCESS_TOKEN, mode);
        // Returns an empty string when no token is stored for that mid.
        return prefs.getString(mid, "");
    }

    public static void clearLineAccessToken() {
        int mode = Activity.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Activity.MODE_MULTI_PROCESS;
        }
        final SharedPreferences prefs = LoginConfig.getContext().getSharedPreferences(LINE_ACCESS_TOKEN, mode);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes the tokens of every mid, not only the current one.
        editor.clear();
        editor.commit();
    }
}
