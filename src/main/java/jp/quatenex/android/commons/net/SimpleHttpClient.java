package jp.quatenex.android.commons.net;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import jp.quatenex.android.commons.annotation.NotThreadSafe;
import jp.quatenex.android.commons.nstat.Session;

/**
 * A small HTTP client with its own cookie store. Close it when done.
 */
@NotThreadSafe
@SuppressWarnings("deprecation")
public class SimpleHttpClient {

    /**
     * Used for both the connect timeout and the read timeout: 20 * 1000 = 20000 ms, 20 seconds
     * each.
     */
    private static final int TIMEOUT_MILLIS = 20 * 1000;

    private final DefaultHttpClient client;

    /**
     * @param session the session whose User-Agent the requests carry
     * @param multiConnection whether requests may run on several connections at once
     * @param redirecting whether redirects are followed
     */
    public SimpleHttpClient(Session session, boolean multiConnection, boolean redirecting) {
        this(HttpClientHelper.getCachedUserAgent(session), multiConnection, redirecting);
    }

    /**
     * @param userAgent the User-Agent of the requests; none when empty
     * @param multiConnection whether requests may run on several connections at once
     * @param redirecting whether redirects are followed
     */
    public SimpleHttpClient(String userAgent, boolean multiConnection, boolean redirecting) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        HttpClientParams.setRedirecting(params, redirecting);
        // A null or empty agent leaves the User-Agent parameter unset.
        if (userAgent != null && userAgent.length() > 0) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        // This choice decides whether requests can share the client concurrently; close() shuts
        // the manager down.
        final ClientConnectionManager manager = multiConnection
                ? HttpClientHelper.newMultiClientConnectionManager(params)
                : HttpClientHelper.newSingleClientConnectionManager(params);
        client = new DefaultHttpClient(manager, params);
    }

    public CookieStore getCookieStore() {
        return client.getCookieStore();
    }

    /**
     * Sends a GET with the parameters as query and reads the response body to its end.
     *
     * @return the status code
     * @throws HttpResponseException when the status is not 2xx
     */
    public int getAndConsume(String url, List<? extends Header> headers, NameValuePair... params) throws IOException {
        // A null array is passed on as null, which means no query. Null elements are dropped in
        // withQuery.
        return getAndConsume(url, headers, params == null ? null : Arrays.asList(params));
    }

    /**
     * Sends a GET with the parameters as query and reads the response body to its end.
     *
     * @return the status code
     * @throws HttpResponseException when the status is not 2xx
     */
    public int getAndConsume(String url, List<? extends Header> headers, List<? extends NameValuePair> params) throws IOException {
        // setHeader replaces an earlier header of the same name, so among duplicate names in the
        // list the last one wins. Null entries are skipped.
        final HttpGet get = new HttpGet(withQuery(url, params));
        if (headers != null) {
            for (Header header : headers) {
                if (header != null) {
                    get.setHeader(header);
                }
            }
        }
        final HttpResponse response = client.execute(get);
        final HttpEntity entity = response.getEntity();
        // The body is read to its end even for an error status, so the connection is released
        // before any throw.
        EntityUtils.consume(entity);
        final int status = response.getStatusLine().getStatusCode();
        // Only 2xx counts as success. When redirects are off, a 3xx arrives here and throws.
        if (status < 200 || 300 <= status) {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        return status;
    }

    /**
     * After shutdown the client's connections are closed and it must not be used again.
     */
    public void close() {
        client.getConnectionManager().shutdown();
    }

    private static String withQuery(String url, List<? extends NameValuePair> params) {
        if (params == null) {
            return url;
        }
        // Null pairs are dropped. If none remain, the URL is returned unchanged, with no lone '?'.
        final List<NameValuePair> nonNull = new java.util.ArrayList<NameValuePair>(params.size());
        for (NameValuePair p : params) {
            if (p != null) {
                nonNull.add(p);
            }
        }
        if (nonNull.isEmpty()) {
            return url;
        }
        // Uses '&' when the URL already has a query. Example: "/p?a=1" with b = "x y" gives
        // "/p?a=1&b=x+y".
        return url + (url.indexOf('?') < 0 ? '?' : '&') + URLEncodedUtils.format(nonNull, "UTF-8");
    }
}
