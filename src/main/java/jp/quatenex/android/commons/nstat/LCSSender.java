/*
 * Sends one LCS request per call on a single background thread, and handles the NNB cookie that
 * nStat event sends also reuse. Each task builds the URL from the phase domain or an overriding
 * server host and the page type, builds its own User-Agent, and attaches the stored NNB cookie if
 * there is one. When no NNB was stored, any NNB cookie from the response is saved through
 * ValueStore. makeNNBCookie is also called by the EventCollector worker for its requests.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.net.HeaderList;
import jp.quatenex.android.commons.net.SimpleHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

final class LCSSender {

    private static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;

    /**
     * A single thread runs LCS sends one at a time, in the order they were submitted.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private LCSSender() {
        // Do nothing.
    }

    /**
     * LCS の送信。
     * <p/>
     * 別スレッドで送信し、NNB クッキーが未保存の場合はレスポンスの NNB を保存する。
     *
     * @param context
     * @param session
     * @param pageType ページタイプ。
     */
    static void sendLCS(Context context, final Session session, final String pageType) {
        // Returns at once. Logging, the request and the NNB handling all happen on the executor
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final NStatLogObject nStatLog = new NStatLogObject();
                nStatLog.lcsRegistered(session);

                final String url = makeUrl(getDomain(), pageType);
                final String userAgent = makeUserAgent(session);
                // Null when no NNB has been stored yet, which later triggers saveNNB.
                final Cookie nnbCookie = makeNNBCookie(context, getDomain());

                if (AppConfig.isDebug()) {
                    log.verbose('[' + LCSSender.class.getSimpleName() + "] sendLCS() : "
                            + "\n url = " + url
                            + "\n User-Agent = " + userAgent
                            + "\n NNB = " + ((nnbCookie == null) ? "" : nnbCookie.getValue())
                            );
                }

                final SimpleHttpClient client
                = new SimpleHttpClient(
                        session,
                        false,
                        false
                );

                try {
                    if (nnbCookie != null) {
                        client.getCookieStore().addCookie(nnbCookie);
                    }

                    final HeaderList headers = new HeaderList("User-Agent", userAgent);
                    // A plain GET with only a User-Agent header and no query parameters beyond
                    // those in the URL.
                    client.getAndConsume(url, headers, (NameValuePair) null);

                    // The response cookie is saved only when the request went out without a stored
                    // NNB.
                    if (nnbCookie == null) {
                        saveNNB(context, client.getCookieStore(), nStatLog);
                    }

                    nStatLog.lcsSended(session);
                } catch (Exception e) {
                    if (AppConfig.isDebug()) {
                        log.info('[' + LCSSender.class.getSimpleName() + "] sendLCS() : failed to send LCS event : " + e);
                    } else {
                        log.warn('[' + LCSSender.class.getSimpleName() + "] sendLCS() : failed to send LCS event.", e);
                    }
                } finally {
                    // The client is closed on every path, including failures.
                    client.close();
                }
            }
        });
    }

    /**
     * 保存済みの NNB からクッキーを生成する。未保存の場合は null。
     */
    static Cookie makeNNBCookie(Context context, String domain) {
        final BasicClientCookie result;
        String nnb = ValueStore.getNNB(context);
        // An empty or missing stored value gives no cookie at all.
        if (StringUtils.isNotEmpty(nnb)) {
            result = new BasicClientCookie("NNB", nnb);
            // Setting the domain and the root path lets the cookie store match the cookie to
            // requests for that host.
            result.setDomain(domain);
            result.setPath("/");
        } else {
            result = null;
        }
        return result;
    }

    /**
     * 接続先サーバのドメイン。<br>
     * ALPHA と RELEASE だけ。
     */
    private static String getDomain() {
        // A host set through NstatFactory.setServerHost takes the place of the phase's domain.
        if (NstatFactory.getServerHost() != null) {
            return NstatFactory.getServerHost();
        }
        // Without an override, RELEASE uses the production domain and every other phase uses the
        // staging domain.
        return AppConfig.getNstatPhase() == Phase.RELEASE ?
                "startup.example" : "startup-staging.example";
    }

    private static String makeUrl(String domain, String pageType) {
        return new StringBuilder(64)
        .append("http://").append(domain)
        .append("/m?u=").append("client%3A%2F%2F").append(pageType).append("&EOU")
        .toString();
    }

    private static String makeUserAgent(Session session) {
        // Example: osVer "9", deviceName "X1", appId "app" and appVer "2.1" give "nApps (Android
        // 9; X1; app; 2.1)". This differs from the HttpClientHelper format.
        return
        new StringBuilder(64)
        .append("nApps (")
        .append("Android").append(' ').append(session.osVer).append("; ")
        .append(session.deviceName).append("; ").append(session.appId).append("; ").append(session.appVer)
        .append(')')
        .toString();
    }

    /**
     * NNBの保存。
     */
    private static void saveNNB(Context context, CookieStore cookieStore, NStatLogObject log) {
        // With no context there is nowhere to store the value, so nothing is saved.
        if (context == null) {
            return;
        }

        for (Cookie cookie : cookieStore.getCookies()) {
            // Names are matched case-insensitively. Only the first matching cookie is considered,
            // and an empty value is not stored.
            if ("NNB".equalsIgnoreCase(cookie.getName())) {
                final String value = cookie.getValue();
                if (AppConfig.isDebug()) {
                    LCSSender.log.verbose('[' + LCSSender.class.getSimpleName() + "] saveNNB() : NNB = " + value);
                }

                if (StringUtils.isNotEmpty(value)) {
                    ValueStore.setNNB(context, cookie.getValue());
                }

                break;
            }
        }
    }
}
