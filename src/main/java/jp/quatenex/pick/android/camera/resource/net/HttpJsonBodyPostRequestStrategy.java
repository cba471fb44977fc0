/*
 * Builds a POST request whose body is the JSON string given to setJsonBody. The body is sent as
 * UTF-8 with a matching Content-Type and an Accept-Encoding of gzip. getHttpUriRequest takes the
 * bare request from getRequestBase, which is protected so a subclass can replace it, and then
 * attaches the entity.
 */
package jp.quatenex.pick.android.camera.resource.net;

import java.nio.charset.UnsupportedCharsetException;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class HttpJsonBodyPostRequestStrategy implements HandyHttpClient.HttpRequestStrategy {

	public static final LogObject LOG = new LogObject("njapp");
	private String jsonBody;
	
	/** Return the POST request from the URL string */
	protected HttpEntityEnclosingRequestBase getRequestBase(String url) {
		// The headers are set on the request that is returned.
		if (AppConfig.isDebug()) LOG.info("HttpJsonBodyPostRequestStrategy.getRequestBase " + url);
		HttpPost request = new HttpPost(url);
		request.setHeader("Accept-Encoding", "gzip");
		request.setHeader("Content-Type", "application/json; charset=UTF-8");
		
		return request;
	}

	@Override
	public HttpUriRequest getHttpUriRequest(String url) {
        HttpEntityEnclosingRequestBase request = getRequestBase(url);
		request.setEntity(this.getHttpEntity());
        return request;
	}
	
	/**
	 * This must be called before getHttpUriRequest, because the entity is built from this field on
	 * every request.
	 */
	public void setJsonBody(String json) {
		if (AppConfig.isDebug()) LOG.info("HttpJsonBodyPostRequestStrategy.setJsonBody " + json);
		this.jsonBody = json;
	}

	private HttpEntity getHttpEntity() {
		try {
			// StringEntity uses UTF-8 here, the charset named in the header.
			return new StringEntity(jsonBody, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			// A missing UTF-8 charset is treated as an impossible state and raised as
			// AssertException.
			throw new AssertException(e);
		}
	}

}
