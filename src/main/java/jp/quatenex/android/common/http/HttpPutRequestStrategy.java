/*
 * Supplies an HttpPut for the URI as the request base, so requests built through the inherited
 * strategy go out with the PUT method.
 */
package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpPutRequestStrategy extends HttpPostRequestStrategy {

	@Override
	protected HttpEntityEnclosingRequestBase getRequestBase(String uri) {
		HttpUriRequest request = new HttpPost(uri);
		HandyHttpHelper.addGzipHeader(request);
		return new HttpPut(uri);
	}

}
