/*
 * Builds the base GET request and adds an If-None-Match header carrying the stored ETag, so the
 * server can answer 304 when the data is unchanged; with a null tag the request is sent
 * unconditionally.
 */
package jp.quatenex.pick.android.camera.resource.net;

import jp.quatenex.android.common.http.HttpGetRequestStrategy;

import org.apache.http.client.methods.HttpUriRequest;

public class HttpGetRequestStrategyWithEtag extends HttpGetRequestStrategy {

	static final String IF_NONE_MATCH = "IF-None-Match";
	private String etag;
	
	public HttpGetRequestStrategyWithEtag(String etag) {
		this.etag = etag;
	}
	
	@Override
	public HttpUriRequest getHttpUriRequest(String url) {
		HttpUriRequest request = super.getHttpUriRequest(url);
		if (etag != null && etag != null)
			request.addHeader(IF_NONE_MATCH, etag);

		return request;
	}
}
