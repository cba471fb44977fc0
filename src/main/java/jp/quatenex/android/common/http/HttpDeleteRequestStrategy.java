/*
 * Builds a DELETE request for the given URI with an Accept-Encoding: gzip header, for use as a
 * HandyHttpClient request strategy.
 */
package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpDeleteRequestStrategy implements HandyHttpClient.HttpRequestStrategy {
	public HttpUriRequest getHttpUriRequest(String uri) {
		HttpUriRequest httpDelete = new HttpDelete(uri);
		HandyHttpHelper.addGzipHeader(httpDelete);
		return httpDelete;
	}
}
