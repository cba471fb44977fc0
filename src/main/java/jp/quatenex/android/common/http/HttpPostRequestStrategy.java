/*
 * Builds the request that HandyHttpClient sends. It is a POST unless a subclass returns another
 * entity-enclosing method from getRequestBase. The gzip header goes on first, then each caller
 * header in list order, then the parameters as the body.
 */
package jp.quatenex.android.common.http;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sends the parameters as a UTF-8 form body of a POST, with the headers set and the gzip header.
 */
public class HttpPostRequestStrategy implements HandyHttpClient.HttpRequestStrategy {

	private List<NameValuePair> params;

	private List<NameValuePair> headers;

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public void setHeaders(List<NameValuePair> headers) {
		this.headers = headers;
	}

	@Override
	public HttpUriRequest getHttpUriRequest(String uri) {
		HttpEntityEnclosingRequestBase request = getRequestBase(uri);
		HandyHttpHelper.addGzipHeader(request);
		// Null headers or params are skipped, so a request with neither carries only the gzip
		// header and no entity.
		if (headers != null) {
			for (NameValuePair header : headers) {
				request.addHeader(header.getName(), header.getValue());
			}
		}
		if (params != null) {
			try {
				request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported.
				throw new IllegalArgumentException(e);
			}
		}
		return request;
	}

	/**
	 * Subclasses may override this to send the same headers and body with another entity-enclosing
	 * method.
	 */
	protected HttpEntityEnclosingRequestBase getRequestBase(String uri) {
		return new HttpPost(uri);
	}
}
