/*
 * Sends GET requests with optional conditional fetching and optional timing. After useEtag, the
 * caller's map is keyed by full request URL: each request adds the stored tag as an If-None-Match
 * header, and each response's ETag is written back, so a map shared across instances keeps working
 * between calls. After setProfiling, a sample user's requests are timed around the base execute,
 * and the result is sent through ApiProfileManager under the path plus an optional argument.
 */
package jp.quatenex.pick.android.api.helper;

import android.text.TextUtils;

import java.util.HashMap;

import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.common.http.HttpGetRequestStrategy;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.api.request.ObsRequestParam;
import jp.quatenex.pick.android.api.request.RequestParam;
import com.google.gson.reflect.TypeToken;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * GET method로 요청하는 API. ETag 처리와 응답시간 프로파일링을 지원한다.
 */
public class GetApi<T> extends PickBaseApi<T> {
	private static final String IF_NONE_MATCH = "IF-None-Match";
	private static final String ETAG = "ETag";

	/**
	 * Null means ETag handling is off. The map belongs to the caller and is not copied.
	 */
	private HashMap<String, String> etagMap;

	public static <T> GetApi<T> newInstance() {
		return new GetApi<T>();
	}

	protected GetApi() {

	}

	private boolean isProfiling = false;
	private String profilingArgument;

	/**
	 * profilingArgument is only appended to the reported name and never changes the request.
	 */
	public void setProfiling(boolean isProfiling, String profilingArgument) {
		this.isProfiling = isProfiling;
		this.profilingArgument = profilingArgument;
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

		// Null and other parameter types add no query string.
		if (requestParam instanceof GetRequestParam) {
			GetRequestParam getRequestParam = (GetRequestParam) requestParam;
			sb.append(getRequestParam.getQueryString());
		}

		return sb.toString();
	}

	@Override
	public HandyHttpClient.HttpRequestStrategy getHttpRequestStrategy(RequestParam requestParam) {
		return new HttpGetRequestStrategyWithEtag();
	}

	/**
	 * An inner class, so it reads the enclosing etagMap when each request is built. The lookup
	 * uses the same URL string that getUrl produced, so different query strings get separate
	 * entries.
	 */
	private class HttpGetRequestStrategyWithEtag extends HttpGetRequestStrategy {
		@Override
		public HttpUriRequest getHttpUriRequest(String url) {
			HttpUriRequest httpUriRequest = super.getHttpUriRequest(url);

			if (etagMap != null) {
				String etag = etagMap.get(url);
				if (etag != null) {
					httpUriRequest.addHeader(IF_NONE_MATCH, etag);
				}
			}

			return httpUriRequest;
		}
	}

	public void useEtag(HashMap<String, String> etagMap) {
		this.etagMap = etagMap;
	}

	@Override
	protected boolean isResponseNotModifiedPossible() {
		// True exactly when useEtag has been given a non-null map.
		return (etagMap != null);
	}

	@Override
	protected void checkNotModifiedResponse(String url, HttpResponse httpResponse) {
		if (etagMap != null) {
			Header headerETag = httpResponse.getFirstHeader(ETAG);

			// A response without an ETag leaves any earlier entry for that URL unchanged.
			if (headerETag != null) {
				etagMap.put(url, headerETag.getValue());
			}
		}
	}

	@Override
	public T execute(RequestParam requestParam, TypeToken<?> typeToken) {
		// Timing happens only when profiling is on and the user is a sample user; otherwise this
		// is a plain call.
		if (!isProfiling) {
			return super.execute(requestParam, typeToken);
		}

		ApiProfileManager profileManager = ApiProfileManager.getInstance();
		boolean isSample = profileManager.isSampleUser();
		if (!isSample) {
			return super.execute(requestParam, typeToken);
		}

		// Wall-clock milliseconds around the whole base execute. If it throws, nothing is
		// reported. Example: start 1000 and end 1230 report "230".
		long startTime = System.currentTimeMillis();
		T res = super.execute(requestParam, typeToken);
		long endTime = System.currentTimeMillis();
		long responseTime = endTime - startTime;
		handleProfiling(profileManager, responseTime);
		return res;

	}

	private void handleProfiling(ApiProfileManager profileManager, long responseTime) {
		if (profileManager != null) {
			StringBuilder pathSb = new StringBuilder();
			pathSb.append(path);
			// Path "/api/test" with argument "hello123" reports "/api/test/hello123". A null or
			// empty argument reports the path alone.
			if (!TextUtils.isEmpty(profilingArgument)) {
				// ex) /api/api/test/hello123
				pathSb.append("/").append(profilingArgument);
			}
			String apiLat = String.valueOf(responseTime);
			String apiName = pathSb.toString();
			profileManager.execute(apiLat, apiName);
		}
	}
}
