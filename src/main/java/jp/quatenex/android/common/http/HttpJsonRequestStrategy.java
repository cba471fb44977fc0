/*
 * Builds a JSON request: a subclass supplies the method object through getRequestBase, and
 * getHttpUriRequest adds a UTF-8 JSON Content-Type, the gzip Accept-Encoding header, and the
 * stored jsonString as the body.
 */
package jp.quatenex.android.common.http;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public abstract class HttpJsonRequestStrategy implements HandyHttpClient.HttpRequestStrategy {
	private String jsonString;

	/**
	 * Call before getHttpUriRequest, because jsonString starts as null and goes into the
	 * StringEntity as it is; the same string is used for every request built afterwards.
	 */
	public void setJsonString(String json) {
		jsonString = json;
	}
	
	@Override
	public HttpUriRequest getHttpUriRequest(String uri) {
		HttpEntityEnclosingRequestBase httpRequest = getRequestBase(uri);
		httpRequest.setHeader("Content-Type", "application/json; charset=UTF-8");
		HandyHttpHelper.addGzipHeader(httpRequest);

		try {
			// UTF-8 is always supported, so this catch only turns an exception that cannot occur
			// into an IllegalArgumentException.
			StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
			httpRequest.setEntity(stringEntity);
		} catch (UnsupportedCharsetException e) {
			throw new IllegalArgumentException(e);
		}

		return httpRequest;
	}
	
	abstract HttpEntityEnclosingRequestBase getRequestBase(String uri);
}
