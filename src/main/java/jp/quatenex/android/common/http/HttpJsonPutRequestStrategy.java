/*
 * Sends the JSON body stored by the parent strategy with PUT, by supplying an HttpPut for the URI.
 */
package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPut;

public class HttpJsonPutRequestStrategy extends HttpJsonRequestStrategy {

	@Override
	protected HttpEntityEnclosingRequestBase getRequestBase(String uri) {
		return new HttpPut(uri);
	}

}
