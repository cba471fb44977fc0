/*
 * Sends a JSON body by POST or PUT to the base URL plus the path, with no query string.
 * getHttpRequestStrategy chooses the method from JsonRequestParam.isPostMethod and falls back to a
 * POST of "{}" for any other parameter, including null. Both strategy subclasses pass the built
 * request through addHeader, which adds an Accept-Language header taken from LocaleHelper's
 * locale.
 */
package jp.quatenex.pick.android.api.helper;

import java.util.Locale;

import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.common.http.HttpJsonPostRequestStrategy;
import jp.quatenex.android.common.http.HttpJsonPutRequestStrategy;
import jp.quatenex.android.common.http.HttpJsonRequestStrategy;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.api.request.ObsRequestParam;
import jp.quatenex.pick.android.api.request.RequestParam;
import jp.quatenex.pick.android.helper.LocaleHelper;

import org.apache.http.client.methods.HttpUriRequest;

public class JsonApi<T> extends PickBaseApi<T> {
	private static final String HEADER_LANGUAGE = "Accept-Language";

	public static <T> JsonApi<T> newInstance() {
		return new JsonApi<T>();
	}

	protected JsonApi() {

	}

	@Override
	public String getUrl(RequestParam requestParam) {
		StringBuilder sb = new StringBuilder();

		if (requestParam instanceof ObsRequestParam) {
			sb.append(serverType.getObsServer());
		} else {
			sb.append(serverType.getApiServer());
		}
		sb.append(path);

		return sb.toString();
	}

	@Override
	public HandyHttpClient.HttpRequestStrategy getHttpRequestStrategy(RequestParam requestParam) {
		final HttpJsonRequestStrategy jsonRequestStrategy;

		// Any non-JSON parameter gets an empty-object POST, so a body is always present.
		if (requestParam instanceof JsonRequestParam) {
			JsonRequestParam jsonRequestParam = (JsonRequestParam) requestParam;
			if (jsonRequestParam.isPostMethod()) {
				jsonRequestStrategy = new HttpJsonPostRequestStrategyEx();
			} else {
				jsonRequestStrategy = new HttpJsonPutRequestStrategyEx();
			}

			String jsonString = jsonRequestParam.getJsonString();
			jsonRequestStrategy.setJsonString(jsonString);
		} else {
			jsonRequestStrategy = new HttpJsonPostRequestStrategyEx();
			jsonRequestStrategy.setJsonString("{}");
		}

		return jsonRequestStrategy;
	}

	/**
	 * An inner class, so the call to addHeader uses the enclosing instance, including any subclass
	 * override.
	 */
	private final class HttpJsonPostRequestStrategyEx extends HttpJsonPostRequestStrategy {
		@Override
		public HttpUriRequest getHttpUriRequest(String url) {
			HttpUriRequest httpUriRequest = super.getHttpUriRequest(url);
			httpUriRequest = addHeader(httpUriRequest);
			return httpUriRequest;
		}
	}

	private final class HttpJsonPutRequestStrategyEx extends HttpJsonPutRequestStrategy {
		@Override
		public HttpUriRequest getHttpUriRequest(String url) {
			HttpUriRequest httpUriRequest = super.getHttpUriRequest(url);
			httpUriRequest = addHeader(httpUriRequest);
			return httpUriRequest;
		}
	}

	/**
	 * Protected so subclasses can change the header. A null request is passed back as null.
	 */
	protected HttpUriRequest addHeader(HttpUriRequest httpUriRequest) {
		if (httpUriRequest == null) {
			return null;
		}

		Locale locale = LocaleHelper.getLocale();
		// Locale.toString uses "_", so "ja_JP" becomes "ja-JP". A language-only locale such as
		// "en" is unchanged.
		String langValue = locale.toString().replace("_", "-");
		 // addHeader appends, so an Accept-Language header already on the request is not removed.
		 httpUriRequest.addHeader(HEADER_LANGUAGE, langValue);

		return httpUriRequest;
	}
}
