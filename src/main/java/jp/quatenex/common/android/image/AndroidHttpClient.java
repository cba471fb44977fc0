/*
 * An HttpClient that delegates every call to a single DefaultHttpClient. That client is built with
 * a pooling connection manager, connect and socket timeouts, stale checking off and a fixed
 * User-Agent. Instances come from newInstance, which uses 20-second timeouts and the default agent
 * when none is given. The execute overloads pass straight through to the delegate. Callers should
 * call close when done; it shuts down the pooled connections, after which the client cannot send
 * requests.
 */
package jp.quatenex.common.android.image;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HttpClient with timeouts and a User-Agent set, whose connections are released by close().
 */
@SuppressWarnings("deprecation")
public class AndroidHttpClient implements HttpClient {

    private static final String DEFAULT_USER_AGENT = "Android";

    /**
     * 20 * 1000 ms is 20 seconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 20 * 1000;

    private final DefaultHttpClient delegate;

    /**
     * Protected: outside the package and subclasses, instances come only from the newInstance
     * factories.
     */
    protected AndroidHttpClient(String userAgent, int connectTimeout, int readTimeout) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        // With stale checking off, a pooled connection is not tested before reuse, so one the
        // server has already closed surfaces as an IOException from execute.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // Set on the shared params, so every request sent through this client carries the agent.
        HttpProtocolParams.setUserAgent(params, userAgent);
        // The pooling manager lets several threads use this client at once, each request borrowing
        // its own connection from the pool.
        delegate = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
    }

    public static AndroidHttpClient newInstance() {
        return newInstance(DEFAULT_USER_AGENT);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        // A null agent falls back to DEFAULT_USER_AGENT.
        return new AndroidHttpClient(userAgent == null ? DEFAULT_USER_AGENT : userAgent,
                DEFAULT_TIMEOUT_MILLIS, DEFAULT_TIMEOUT_MILLIS);
    }

    /** Releases every connection of this client. */
    public void close() {
        // Closes every pooled connection; requests made through this client afterwards fail.
        delegate.getConnectionManager().shutdown();
    }

    @Override
    public HttpParams getParams() {
        // Returns the delegate's live params, so changes made here affect later requests.
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return delegate.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        return delegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException,
            ClientProtocolException {
        return delegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException,
            ClientProtocolException {
        return delegate.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(request, responseHandler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        return delegate.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
            HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(target, request, responseHandler, context);
    }
}
