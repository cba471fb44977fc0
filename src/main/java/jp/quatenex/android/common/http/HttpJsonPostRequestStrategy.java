/*
 * Sends the JSON body stored by the parent strategy with POST, by supplying an HttpPost for the
 * URI.
 */
package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

public class HttpJsonPostRequestStrategy extends HttpJsonRequestStrategy {

	@Override
	protected HttpEntityEnclosingRequestBase getRequestBase(String uri) {
		return new HttpPost(uri);
	}

}
