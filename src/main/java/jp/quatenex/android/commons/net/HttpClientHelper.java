/*
 * Builds User-Agent strings and Apache HttpClient connection managers. Device facts are gathered
 * from a Context (app version, locale, android.os.Build values) or read from a Session, and both
 * routes feed the package-private formatter, which also appends optional features. A single static
 * volatile field caches the first non-empty User-Agent, and both getCachedUserAgent overloads
 * share it. Each connection-manager factory gets a new scheme registry with http on port 80 over
 * plain sockets and https on port 443 over FixedSSLSocketFactory.
 */
package jp.quatenex.android.commons.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.Session;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * org.apache.http.client.HttpClient を作成するためのヘルパークラス。
 */
@ThreadSafe
public final class HttpClientHelper {

    /** キャッシュされている User-Agent 文字列 */
    private static volatile String userAgent;

    /**
     * 既定のコンストラクタ。
     */
    private HttpClientHelper() {
        // Do nothing.
    }

    /**
     * 初回のみユーザーエージェントを構築し、2回目以降はキャッシュした値を返すメソッド。
     *
     * @param context Context。
     * @param appId アプリケーション ID。
     * @return User-Agent 文字列。
     */
    public static String getCachedUserAgent(Context context, String appId) {
        final String ua;
        // An empty appId returns "" without touching the cache, so a later call with a real appId
        // still builds and stores a value.
        if (StringUtils.isEmpty(appId)) {
            ua = "";
        } else if (HttpClientHelper.userAgent != null) {
            // The cache is shared with the Session overload, so once set it is returned no matter
            // which context or appId is passed.
            ua = HttpClientHelper.userAgent;
        } else {
            ua = makeUserAgent(context, appId);
            HttpClientHelper.userAgent = ua;
        }
        return ua;
    }

    /**
     * 初回のみユーザーエージェントを構築し、2回目以降はキャッシュした値を返すメソッド。
     *
     * @param session 通信時に使うセッション情報。
     * @return User-Agent 文字列。
     */
    public static String getCachedUserAgent(Session session) {
        final String ua;
        // A null session or an empty appId gives "" and leaves the cache unset.
        if ((session == null) || StringUtils.isEmpty(session.appId)) {
            ua = "";
        } else if (HttpClientHelper.userAgent != null) {
            ua = HttpClientHelper.userAgent;
        } else {
            ua = makeUserAgent(session);
            HttpClientHelper.userAgent = ua;
        }
        return ua;
    }

    /**
     * User-Agent 文字列を作成する。
     *
     * @param context Context。
     * @param appId アプリケーション ID。
     * @return User-Agent 文字列。
     */
    public static String makeUserAgent(Context context, String appId) {
        // The (Object) null cast passes a one-element features array holding null; the formatter
        // skips null entries, so no feature is appended.
        return makeUserAgent(context, appId, (Object) null);
    }

    /**
     * User-Agent 文字列を作成する。
     *
     * @param context Context。
     * @param appId アプリケーション ID。
     * @param features 任意の追加情報。
     * @return User-Agent 文字列。
     */
    public static String makeUserAgent(Context context, String appId, Object... features) {
        final String ua;
        if (StringUtils.isEmpty(appId)) {
            ua = "";
        } else {
            // If the package lookup fails, getAppVersion returns "1.0" instead of throwing.
            String appVer = getAppVersion(context);

            Locale locale = getAppLocale(context);

            // OS release, model and build id come from android.os.Build for the running device,
            // unlike the Session overload, which uses values already stored in the session.
            ua = makeUserAgent(appId, appVer, Build.VERSION.RELEASE, locale, Build.MODEL, Build.ID, features);
        }
        return ua;
    }

    /**
     * 引数から User-Agent 文字列を作成する。
     *
     * @param session セッション情報。
     * @param features 任意の追加情報。
     * @return User-Agent 文字列。
     */
    public static String makeUserAgent(Session session, Object... features) {
        final String ua;

        // Same guard as getCachedUserAgent(Session): a null session or an empty appId yields "".
        if ((session == null) || StringUtils.isEmpty(session.appId)) {
            ua = "";
        } else {
            ua = makeUserAgent(
                    session.appId,
                    session.appVer,
                    session.osVer,
                    session.locale,
                    session.deviceName,
                    session.buildId,
                    features
                    );
        }
        return ua;
    }

    /**
     * 接続を管理する ClientConnectionManager を構築する。
     *
     * @param params HTTP パラメータ。
     * @return ClientConnectionManager。
     * @deprecated Use {@link #newMultiClientConnectionManager(HttpParams)} instead.
     */
    @Deprecated
    public static ClientConnectionManager newClientConnectionManager(HttpParams params) {
        return newMultiClientConnectionManager(params);
    }

    /**
     * 複数の接続に対応する ClientConnectionManager を構築する。
     *
     * @param params HTTP パラメータ。
     * @return ClientConnectionManager
     */
    public static ClientConnectionManager newMultiClientConnectionManager(HttpParams params) {
        // ThreadSafeClientConnManager pools connections, so several threads can run requests at
        // once.
        return new ThreadSafeClientConnManager(params, newSchemeRegistry());
    }

    /**
     * 複数のスレッドから一つの接続だけを効率よく使い回す ClientConnectionManager を構築する。
     *
     * @param params HTTP パラメータ。
     * @return ClientConnectionManager
     */
    public static ClientConnectionManager newSingleClientConnectionManager(HttpParams params) {
        // SingleClientConnManager keeps one connection at a time; callers must not run overlapping
        // requests through it.
        return new SingleClientConnManager(params, newSchemeRegistry());
    }

    /**
     * User-Agent 文字列を作成する。
     */
    static String makeUserAgent(
            String appId,
            String appVer,
            String osVer,
            Locale locale,
            String deviceName,
            String buildId,
            Object... features
            ) {
        // A null locale falls back to the JVM default, which covers a Configuration that reports
        // no locale.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // Example: "app", "2.1", "9", locale ja_JP, "X1", "B7" and no features give "app/2.1
        // (Linux; U; Android 9; ja-JP; X1 Build/B7)". A locale with no country gives "ja-".
        final StringBuilder ua = new StringBuilder(128)
        .append(appId).append('/').append(appVer)
        .append(" (Linux; U; ")
                .append("Android").append(' ').append(osVer).append("; ")
                .append(locale.getLanguage()).append('-')
                .append(locale.getCountry()).append("; ")
                .append(deviceName)
                .append(" Build/").append(buildId)
                ;

        // Each feature becomes "; " plus its String.valueOf text, after StringUtils.trimToNull.
        // Entries that are null, or that trimToNull maps to null, are skipped. Example: features
        // {null, 5} add only "; 5".
        if (features != null) {
            String str;
            for (Object obj : features) {
                if (obj == null) {
                    continue;
                }
                str = StringUtils.trimToNull(String.valueOf(obj));
                if (str == null) {
                    continue;
                }
                ua.append("; ").append(str);
            }
        }

        // The closing parenthesis comes after the features, so they sit inside the bracketed part.
        ua.append(')');
        return ua.toString();
    }

    private static Locale getAppLocale(Context context) {
        Locale locale;
        // Any failure while reading the configuration is logged and replaced by the JVM default
        // locale.
        try {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            locale = config.locale;
        } catch (Exception e) {
            PrivateConst.COMMONS_CORE_LOG_OBJECT.warn(e);
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * アプリケーションのバージョンを取得する。
     *
     * @param context Context。
     * @return アプリバージョン。
     */
    private static String getAppVersion(Context context) {
        final String appVer;
        // Any exception, including a missing package, is logged and "1.0" is returned.
        try {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            appVer = info.versionName;
        } catch (Exception e) {
            PrivateConst.COMMONS_CORE_LOG_OBJECT.warn(e);
            return "1.0";
        }
        return appVer;
    }

    private static SchemeRegistry newSchemeRegistry() {
        // A new registry per manager, so the managers share no scheme state.
        SchemeRegistry sr = new SchemeRegistry();
        Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        sr.register(httpScheme);

        SocketFactory sslSocketFactory = newSSLSocketFactory();
        Scheme httpsScheme = new Scheme("https", sslSocketFactory, 443);
        sr.register(httpsScheme);
        return sr;
    }

    private static SocketFactory newSSLSocketFactory() {
        SocketFactory sslSocketFactory;
        sslSocketFactory = new FixedSSLSocketFactory();
        return sslSocketFactory;
    }
}
