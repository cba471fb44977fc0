package jp.quatenex.pick.android.imagefactory.provider.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HttpClient for image downloads with the shared User-Agent (AndroidHttpUrlConnection's partner).
 * Redirects are not followed, so the caller sees 301/302/303 and reads Location itself.
 */
public class AndroidHttpClient {
    private static String userAgent = "Android";

    private final DefaultHttpClient delegate;

    public static void setUserAgent(String userAgent) {
        AndroidHttpClient.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(int connectTimeout, int readTimeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, readTimeout);
        HttpProtocolParams.setUserAgent(params, userAgent);
        HttpClientParams.setRedirecting(params, false);
        return new AndroidHttpClient(new DefaultHttpClient(params));
    }

    private AndroidHttpClient(DefaultHttpClient delegate) {
        this.delegate = delegate;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
