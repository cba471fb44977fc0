/*
 * Sends DELETE requests. The URL is the base chosen by the parameter class, then the path, then
 * the query string when the parameter is a DeleteRequestParam.
 */
package jp.quatenex.pick.android.api.helper;

import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.common.http.HttpDeleteRequestStrategy;
import jp.quatenex.pick.android.api.request.DeleteRequestParam;
import jp.quatenex.pick.android.api.request.ObsRequestParam;
import jp.quatenex.pick.android.api.request.RequestParam;

/**
 * DELETE method로 요청하는 API.
 */
public class DeleteApi<T> extends PickBaseApi<T> {
	public static <T> DeleteApi<T> newInstance() {
		return new DeleteApi<T>();
	}

	protected DeleteApi() {

	}

	@Override
	public String getUrl(RequestParam requestParam) {

		StringBuilder sb = new StringBuilder();

		// Only ObsRequestParam selects the storage server; any other parameter, including null,
		// selects the API server.
		if (requestParam instanceof ObsRequestParam) {
			sb.append(serverType.getObsServer());
		} else {
			sb.append(serverType.getApiServer());
		}

		sb.append(path);

		// Other parameter types add nothing after the path.
		if (requestParam instanceof DeleteRequestParam) {

			DeleteRequestParam deleteRequestParam = (DeleteRequestParam) requestParam;
			sb.append(deleteRequestParam.getQueryString());
		}

		return sb.toString();
	}

	@Override
	public HandyHttpClient.HttpRequestStrategy getHttpRequestStrategy(RequestParam requestParam) {
		// Returns a new strategy on each call.
		return new HttpDeleteRequestStrategy();
	}
}
