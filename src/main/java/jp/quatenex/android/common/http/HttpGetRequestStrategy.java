/*
 * Builds a GET request with an Accept-Encoding: gzip header; HandyHttpClientImpl falls back to
 * this strategy when none is set.
 */
package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpGetRequestStrategy implements HandyHttpClient.HttpRequestStrategy {
	public HttpUriRequest getHttpUriRequest(String uri) {
		HttpUriRequest httpGet = new HttpGet(uri);
		HandyHttpHelper.addGzipHeader(httpGet);
		return httpGet;
	}
}
