/*
 * Contract for reading a response body, or a URI's fetched body, as a JSON string.
 */
package jp.quatenex.android.common.http;

import org.apache.http.HttpResponse;

public interface HandyJsonClient {
	public String getJsonString(HttpResponse httpResponse);
	public String getJsonString(String uri);

}
