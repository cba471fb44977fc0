/*
 * Holds process-wide login settings in static volatile fields that callers set beforehand and the
 * rest of the login code reads, such as the context, the event and session factories, the phase,
 * the UI type and the line channel settings. Getters derive some values on demand: fromUrl from
 * the package name, the server domain from the phase and the user agent from the current session.
 * The context should be set before any getter that depends on it, since getFromUrl yields an empty
 * string without one.
 */
package jp.quatenex.common.android.login;

import android.content.Context;

import java.util.Locale;

import jp.quatenex.android.common.login.api.ServerType;
import jp.quatenex.android.common.login.util.LanguageUtil;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.net.HttpClientHelper;
import jp.quatenex.android.commons.nstat.EventFactory;
import jp.quatenex.android.commons.nstat.SessionFactory;
import jp.quatenex.line.android.sdk.LinePhase;

/**
 * ログインに関する設定情報を保持するクラス
 */
public final class LoginConfig {

    /**
     * ログインUIのタイプ（デフォルト）
     */
    public static final int LOGIN_UI_DEFAULT = 0;

    /**
     * ログインUIのタイプ（サインアップTopから）
     */
    public static final int LOGIN_UI_SIGNUUP_TOP = 1;

    /**
     * ログインUIのタイプ（LINEログインを含める）
     */
    public static final int LOGIN_UI_WITH_LINE = 2;

    private LoginConfig() {
    }

    private static volatile EventFactory eventFactory;

    private static volatile SessionFactory sessionFactory;

    private static volatile Context context;

    private static volatile String fromUrl;

    /**
     * Defaults to RELEASE, which getServerDomain maps to the REAL server, as it does every phase
     * other than ALPHA and BETA.
     */
    private static volatile Phase phase = Phase.RELEASE;

    /**
     * Defaults to LOGIN_UI_WITH_LINE (2); setLoginUiType stores any int without checking it
     * against the three constants.
     */
    private static volatile int loginUiType = LOGIN_UI_WITH_LINE;

    private static volatile boolean useOtherSiteLogin = true;

    private static volatile String lineChannelId;

    private static volatile String lineAuthScheme;

    private static volatile LinePhase lineServer = LinePhase.REAL;

    public static Context getContext() {
        return context;
    }

    public static EventFactory getEventFactory() {
        return eventFactory;
    }

    public static String getFromUrl() {
        if(fromUrl==null && context!=null) {
            fromUrl = context.getPackageName()+"://";
        }
        // Returns an empty string, never null, while neither a value nor a context has been set.
        return (fromUrl==null) ? "" : fromUrl;
    }

    public static Phase getPhase() {
        return phase;
    }

    public static String getServerDomain() {
        String server;
        switch (phase) {
            case ALPHA:
                server = ServerType.ALPHA.getServer();
                break;
            case BETA:
                server = ServerType.BETA.getServer();
                break;
            default:
                server = ServerType.REAL.getServer();
                break;
        }
        return server;
    }

    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public static String getUserAgent() {
        // Reads the volatile field once so the null check and the call use the same factory;
        // returns an empty string when none is set.
        SessionFactory factory = sessionFactory;
        return factory == null ? "" : HttpClientHelper.makeUserAgent(factory.getSession());
    }

    public static int getLoginUiType() {
        return loginUiType;
    }

    public static boolean isUseOtherSiteLogin() {
        return useOtherSiteLogin;
    }

    public static void setContext(Context context) {
        // A null context is ignored and the previous one kept; only the application context is
        // stored, so a passed Activity is not held by this static field.
        if(context!=null) {
            LoginConfig.context = context.getApplicationContext();
        }
    }

    public static void setEventFactory(EventFactory factory) {
        eventFactory = factory;
    }

    public static void setFromUrl(String fromUrl) {
        // Rejects any value StringUtils.isBlank reports as blank and puts the value in the
        // exception message.
        if(StringUtils.isBlank(fromUrl)) {
            throw new IllegalArgumentException("fromUrl is "+fromUrl);
        }
        LoginConfig.fromUrl = fromUrl;
    }

    public static void setLocale(Locale locale) {
        LanguageUtil.execute(locale);
    }

    public static void setPhase(Phase phase) {
        // Null leaves the phase unchanged, and LOCAL is stored as ALPHA, so getServerDomain uses
        // the ALPHA server for it.
        if(phase != null) {
            LoginConfig.phase = (phase==Phase.LOCAL) ? Phase.ALPHA : phase;
        }
    }

    public static void setSessionFactory(SessionFactory factory) {
        sessionFactory = factory;
    }

    public static void setLoginUiType(int loginUiType) {
        LoginConfig.loginUiType = loginUiType;
    }

    public static void setUseOtherSiteLogin(boolean useOtherSiteLogin) {
        LoginConfig.useOtherSiteLogin = useOtherSiteLogin;
    }

    public static void setLineChannelId(String lineChannelId) {
        LoginConfig.lineChannelId = lineChannelId;
    }

    public static void setLineAuthScheme(String lineAuthScheme) {
        LoginConfig.lineAuthScheme = lineAuthScheme;
    }

    public static void setLineServer(LinePhase lineServer) {
        LoginConfig.lineServer = lineServer;
    }

    public static String getLineChannelId() {
        return lineChannelId;
    }

    public static String getLineAuthScheme() {
        return lineAuthScheme;
    }

    public static LinePhase getLineServer() {
        return lineServer;
    }
}
