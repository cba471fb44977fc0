/*
 * Asks /infra/shorturl/v2 for a shortened form of a URL, passing the original as the originalUrl
 * query parameter and returning the string result.
 */
package jp.quatenex.pick.android.api;

import java.net.URLEncoder;

import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.parser.GSONHandler;

public class InfraAPI {

	public String getShortUrl(final String originalUrl) {
		GetApi<ServerResponse<String>> getApi = GetApi.newInstance();
		getApi.setPath("/infra/shorturl/v2");

		GetRequestParam requestParam = new GetRequestParam() {

			@Override
			public String getQueryString() {
				// The one-argument URLEncoder.encode uses the platform default charset; e.g. "a
				// b&c" becomes "a+b%26c", so characters such as & cannot break the query string.
				String encodedUrl = URLEncoder.encode(originalUrl);
				return "?originalUrl=" + encodedUrl;
			}
		};

		ServerResponse<String> response = getApi.execute(requestParam, GSONHandler.STRING);
		return response.result;
	}
}
