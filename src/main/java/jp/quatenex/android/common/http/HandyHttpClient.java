/*
 * Contract for an HTTP client with a settable cookie store and params that turns a URI into a
 * response, while a pluggable strategy builds the request object (method, headers, body) for each
 * URI.
 */
package jp.quatenex.android.common.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;

public interface HandyHttpClient {
	public void setCookieStore(CookieStore cookieStore);
	public CookieStore getCookieStore();
	public void setHttpReqeustStategy(HttpRequestStrategy strategy);
	public HttpResponse getHttpResponse(String uri);
	public void close();
	
	public HttpParams getHttpParams();
	
	public interface HttpRequestStrategy {
		public HttpUriRequest getHttpUriRequest(String uri);
	}
}
