/*
 * Wraps an Apache DefaultHttpClient on a ThreadSafeClientConnManager, with 20-second connect and
 * read timeouts, 8192-byte socket buffers, no redirect following, stale checks off, and the static
 * userAgent. An init method must run first so that userAgent is set when the constructor builds
 * the params. getHttpResponse gets the request from the current strategy (GET if none), executes
 * it, and returns the response only when the status is 200, aborting the request otherwise. The
 * caller reads the entity, and close shuts down the connection manager.
 */
package jp.quatenex.android.common.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.net.HttpClientHelper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HandyHttpClientImpl implements HandyHttpClient {
	public static final String TAG = "HandyHttpClient";
	public static final LogObject LOG = new LogObject(TAG);
	
	ClientConnectionManager manager;
	DefaultHttpClient httpClient;
	HttpParams params;
	HttpRequestStrategy httpRequestStrategy;
	
	/**
	 * Shared by every instance but read only at construction, so a client built before a later
	 * init call keeps the value it saw then.
	 */
	public static String userAgent = null;
	
	public HandyHttpClientImpl() {
		this(null);
	}
	
	public HandyHttpClientImpl(SchemeRegistry schemeRegistry) {
		this.httpRequestStrategy = null;
		
		SchemeRegistry registry = schemeRegistry;
		if (registry == null) {
			registry = newDefaultSchemeRegistry();
		}
		
        // Must run before the manager and client are created, because it assigns the params field
        // that both constructors take.
        populateHttpParams();
		manager = new ThreadSafeClientConnManager(params, registry);
		httpClient = new DefaultHttpClient(manager, params);
	}
	private void populateHttpParams() {

		params = new BasicHttpParams();
		
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Redirects are not followed, so a 3xx response reaches checkHttpResponse and fails its
        // 200 check.
        HttpClientParams.setRedirecting(params, false);
        
        AssertException.assertNotNull(userAgent);
        HttpProtocolParams.setUserAgent(params, userAgent);
	}
	
	/**
	 * Registers plain http on port 80 and https on port 443 through the wrapping factory below;
	 * the constructor uses it when no registry is passed.
	 */
	protected static SchemeRegistry newDefaultSchemeRegistry() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", newSSLSocketFactory(), 443));
        return schemeRegistry;
    }
	
	private static SocketFactory newSSLSocketFactory() {
        SocketFactory sslSocketFactory = new LayeredSocketFactory() {
            private final SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();
 
            public Socket createSocket() throws IOException {
                return delegate.createSocket();
            }
 
            public Socket connectSocket(final Socket sock, final String host, final int port,
                    final InetAddress localAddress, final int localPort, final HttpParams params)
                    throws IOException {
                return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
            }
 
            public boolean isSecure(final Socket sock) throws IllegalArgumentException {
                return delegate.isSecure(sock);
            }
 
            public Socket createSocket(final Socket socket, final String host, final int port,
                    final boolean autoClose) throws IOException {
                // Called in the layered case, where an already connected socket is wrapped in TLS;
                // the hostname is written onto the socket's address before the delegate wraps it.
                injectHostname(socket, host);
                return delegate.createSocket(socket, host, port, autoClose);
            }
 
            private void injectHostname(final Socket socket, final String host) {
            	// 소켓 주소의 hostName 필드에 host 를 직접 설정
                try {
                    // Any failure, such as the field not existing, is swallowed, so the delegate
                    // is then called with the address unchanged.
                    final Field field = InetAddress.class.getDeclaredField("hostName");
                    field.setAccessible(true);
                    field.set(socket.getInetAddress(), host);
                } catch (Exception ignored) {
                }
            }
        };
        
        return sslSocketFactory;
    }
	
	/**
	 * Builds the user agent from the last segment of the package name, the installed versionName,
	 * the SDK level, the locale and build fields; a NameNotFoundException for the app's own
	 * package is rethrown as AssertException.
	 */
	private static void buildUserAgent(Context context) {
        PackageManager manager = context.getPackageManager(); 
        String packageName = context.getPackageName();
        PackageInfo info;
		try {
			info = manager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertException(e);
		}
		
        Locale locale = context.getResources().getConfiguration().locale;
        String localeString = locale.toString().replace("_", "-");
        
        // Keeps the text after the last dot: a.b.myapp gives myapp, and a name with no dot stays
        // whole because lastIndexOf returns -1.
        packageName = packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length());
        // With versionName 1.2, SDK_INT 19 and locale en_US (turned into en-US above) this gives
        // androidapp.myapp/1.2 (Linux; U; Android 19; en-US; MODEL Build/ID); the Android field is
        // the numeric API level, not the release name.
        userAgent = String.format("androidapp.%s/%s (Linux; U; Android %s; %s; %s Build/%s)"
                , packageName
                , info.versionName
                , Build.VERSION.SDK_INT
                , localeString
                , Build.MODEL
                , Build.ID
                );
	}
	
	/**
	 * Stores whatever HttpClientHelper.makeUserAgent returns as the shared userAgent for clients
	 * built afterwards.
	 */
	private static void buildUserAgent(Context context, String appId) {
        userAgent = HttpClientHelper.makeUserAgent(context, appId);
	}
	
	/**
	 * Application onCreate 메서드에서 한번 호출해 주세요. User-Agent 설정
	 */
	@Deprecated
	public static void init(Context context) {
		buildUserAgent(context);
	}
	
	/**
	 * Application onCreate 메서드에서 한번 호출해 주세요. appId 를 사용해 User-Agent 설정
	 */
	public static void init(Context context, String appId) {
		buildUserAgent(context, appId);
	}
	
	@Override
	public HttpParams getHttpParams() {
		return httpClient.getParams();
	}
	
	@Override
	public void setCookieStore(CookieStore cookieStore) {
		httpClient.setCookieStore(cookieStore);
	}
	@Override
	public CookieStore getCookieStore() {
		return httpClient.getCookieStore();
	}
	@Override
	public void setHttpReqeustStategy(HttpRequestStrategy strategy) {
		this.httpRequestStrategy = strategy;
	}

	@Override
	public HttpResponse getHttpResponse(String uri) {
		if (AppConfig.isDebug()) {
			LOG.debug("getHttpResponse() : " + uri);
		}
		
		// The default GET strategy stays in the field, so later calls on this instance keep using
		// GET until another strategy is set.
		if (httpRequestStrategy == null) {
			httpRequestStrategy = new HttpGetRequestStrategy();
		}
				
		HttpUriRequest httpGet = httpRequestStrategy.getHttpUriRequest(uri);
		if (AppConfig.isDebug()) {
			LOG.verbose("getHttpResponse() : headers");
			Header[] headers = httpGet.getAllHeaders();
			for (Header header : headers) {
				LOG.verbose(" " + header.getName() + " : " + header.getValue());
			}
		}
		
		HttpResponse httpResponse;
		try {
			// Any exception from execute, checked or not, aborts the request to release its
			// connection and is rethrown wrapped in NetworkException.
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception e) {
			httpGet.abort();	// 실패하더라도 abort
			throw new NetworkException(e);
		}
		
		try {
			// A failed check also aborts, so a non-200 response does not hold its pooled
			// connection; the original exception is rethrown unchanged.
			checkHttpResponse(httpResponse);
		} catch (RuntimeException e) {
			httpGet.abort();
			throw e;
		}

		return httpResponse;
	}
	
	/**
	 * Passes the response, then its status line, to InvalidResponseException.checkNotNull and
	 * compares the status code with 200 through InvalidStatusCodeException.checkEquals, so 201 or
	 * 204 is treated like an error; getHttpResponse aborts if any of these throws.
	 */
	protected void checkHttpResponse(HttpResponse httpResponse) {
		InvalidResponseException.checkNotNull(httpResponse);
		InvalidResponseException.checkNotNull(httpResponse.getStatusLine());

		int statusCode = httpResponse.getStatusLine().getStatusCode();
		InvalidStatusCodeException.checkEquals(HttpStatus.SC_OK, statusCode);
	}

	@Override
	public void close() {
		// Shuts down the connection manager and its pooled connections; the fields are not
		// cleared, so the instance is not reset for reuse.
		if (httpClient != null) {
			manager.shutdown();
		}
	}

}
