/*
 * Attaches LoginFacade's login cookies to outgoing requests in three forms: a Cookie header on an
 * HttpURLConnection, a Cookie header on an HttpClient request, or a cookie store on a
 * HandyHttpClient. validCookieStore is the check they share; a store passes only if it holds a
 * cookie named NJID_AUT. The OBS variant instead copies just that cookie into a new store bound to
 * the storage host. The methods that require login throw UnauthorizedException when the check
 * fails.
 */
package jp.quatenex.pick.android.api.helper;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.common.android.login.LoginFacade;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class CookieStoreChecker {
    public static final String COOKIE_NAME = "Cookie";

    public static final String NJID_AUT_COOKIE = "NJID_AUT";

    /**
     * Joins cookies in getCookies order as name=value, each followed by ";" with no spaces. For
     * example, A=1 and B=2 give "A=1;B=2;". A null store gives an empty string.
     */
    public static String getCookieString(CookieStore cookieStore) {
        String cookieString = "";

        if (cookieStore != null) {
            for (Cookie cookie : cookieStore.getCookies()) {
                cookieString = cookieString + cookie.getName();
                cookieString = cookieString + "=";
                cookieString = cookieString + cookie.getValue();
                cookieString = cookieString + ";";
            }
        }

        return cookieString;
    }

    /**
     * Does nothing, and throws nothing, when the user is logged out or the store lacks NJID_AUT.
     */
    public static final void setCookieForHttpUrlConnection(HttpURLConnection httpUrlConnection) {
        boolean validCookie = false;

        if (LoginFacade.isLogined()) {
            CookieStore cookieStore = LoginFacade.getLoginCookieStore();
            validCookie = validCookieStore(cookieStore);

            if (true == validCookie) {
                // setRequestProperty replaces any Cookie value already set on the connection.
                httpUrlConnection.setRequestProperty(COOKIE_NAME, getCookieString(cookieStore));
            }
        }
    }

    public static void setCookieForHttpClient(HttpUriRequest httpRequest) {

        if (LoginFacade.isLogined()) {
            CookieStore cookieStore = LoginFacade.getLoginCookieStore();
            boolean validCookie = validCookieStore(cookieStore);

            if (true == validCookie) {
                // setHeader overwrites an existing Cookie header instead of adding a second one.
                httpRequest.setHeader(COOKIE_NAME, getCookieString(cookieStore));
            }
        }
    }

    /**
     * With needLogin false, an anonymous request goes ahead without cookies. With needLogin true,
     * a missing login or a missing NJID_AUT throws. The client's store is changed only when the
     * cookie is valid.
     */
    public static final void setValidCookieOrUnauthorizedException(HandyHttpClient handyHttpClient, boolean needLogin) {
        boolean validCookie = false;
        if (LoginFacade.isLogined()) {
            CookieStore cookieStore = LoginFacade.getLoginCookieStore();
            validCookie = validCookieStore(cookieStore);

            if (true == validCookie) {
                handyHttpClient.setCookieStore(cookieStore);
            }
        }

        if (true == needLogin) {
            if (false == validCookie) {
                throw new UnauthorizedException();
            }
        }
    }

    /**
     * Requires login and an NJID_AUT cookie, and throws otherwise. Only that one cookie is sent to
     * the storage host.
     */
    public static final void setValidCookieOrUnauthorizedExceptionForOBS(HandyHttpClient handyHttpClient) {
        if (false == LoginFacade.isLogined()) {
            throw new UnauthorizedException();
        }

        CookieStore cookieStore = LoginFacade.getLoginCookieStore();
        final List<Cookie> cookieList = cookieStore.getCookies();

        for (Cookie cookie : cookieList) {
            String cookieName = cookie.getName();

            if (NJID_AUT_COOKIE.equals(cookieName)) {
                String cookieValue = cookie.getValue();
                BasicClientCookie obsCookie = new BasicClientCookie(cookieName, cookieValue);
                // Version and expiry are copied from the login cookie, while domain and path are
                // set anew.
                obsCookie.setVersion(cookie.getVersion());
                obsCookie.setExpiryDate(cookie.getExpiryDate());
                // the storage host's domain (PickBaseApi.serverType's obsServer)
                obsCookie.setDomain(URI.create(PickBaseApi.serverType.getObsServer()).getHost());
                // Path "/" lets the cookie match every path on that host.
                obsCookie.setPath("/");

                CookieStore obsCookieStore = new BasicCookieStore();
                obsCookieStore.addCookie(obsCookie);
                handyHttpClient.setCookieStore(obsCookieStore);
                // The first NJID_AUT cookie found wins.
                return;
            }
        }

        throw new UnauthorizedException();
    }

    /**
     * cookie store에 NJID_AUT cookie가 있는 경우 정상적인 로그인 cookie로 판단한다.
     * 사실 cookie는 여러개가 존재할 수 있다.
     *
     * @param cookieStore
     * @return 주어진 cookie가 유효한면 true
     */
	private static final boolean validCookieStore(CookieStore cookieStore) {
        boolean validCookie = false;

        if (null != cookieStore) {
            final List<Cookie> cookieList = cookieStore.getCookies();
            // A null or empty cookie list counts as invalid.
            if (null != cookieList && cookieList.size() != 0) {

                for (Cookie cookie : cookieList) {
                    String cookieName = cookie.getName();
                    if (NJID_AUT_COOKIE.equals(cookieName)) {
                        validCookie = true;
                        break;
                    }
                }
            }
        }

        return validCookie;
    }
}
