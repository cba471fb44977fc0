/*
 * Extends the base POST strategy with an optional JSON body and an optional If-None-Match header.
 * A given body is sent as UTF-8, and the request declares JSON both as its content type and as the
 * accepted reply. The ETag header is added only when a tag exists, which lets the server answer
 * 304.
 */
package jp.quatenex.pick.android.camera.resource.net;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import jp.quatenex.android.common.http.HttpPostRequestStrategy;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class HttpPostRequestStrategyWithEtag extends HttpPostRequestStrategy {

	static final String IF_NONE_MATCH = "IF-None-Match";
	private String json;
	private String etag;

	public HttpPostRequestStrategyWithEtag(String json, String etag) {
		super();
		this.json = json;
		this.etag = etag;
	}

	@Override
	public HttpUriRequest getHttpUriRequest(String url) {
        ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
        setParams(nameValuePair);
		// The cast relies on the base strategy returning an entity-enclosing request such as
		// HttpPost.
		HttpEntityEnclosingRequestBase httpPost = (HttpEntityEnclosingRequestBase) super.getHttpUriRequest(url);
		if (json != null)
		{
			try
			{
				StringEntity se = new StringEntity(json.toString(), "UTF-8");
				httpPost.setEntity(se);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
			} catch (UnsupportedCharsetException e)
			{
				e.printStackTrace();
			}
		}
		if (etag != null)
			httpPost.addHeader(IF_NONE_MATCH, etag);

		return httpPost;
	}
}
