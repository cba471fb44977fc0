/*
 * Sends a PUT to the current server plus the configured path, with form parameters taken from the
 * request parameter. PickBaseApi.execute calls getUrl for the address and getHttpRequestStrategy
 * for the PUT body.
 */
package jp.quatenex.pick.android.api.helper;

import java.util.ArrayList;

import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.common.http.HttpPutRequestStrategy;
import jp.quatenex.pick.android.api.request.ObsRequestParam;
import jp.quatenex.pick.android.api.request.PutRequestParam;
import jp.quatenex.pick.android.api.request.RequestParam;

import org.apache.http.NameValuePair;

public class PutApi<T> extends PickBaseApi<T> {


	protected PutApi() {}

	@Override
	public String getUrl(RequestParam requestParam) {
		StringBuilder sb = new StringBuilder();

		// ObsRequestParam requests go to the obs server and all others go to the API server; path
		// is appended as it is.
		if (requestParam instanceof ObsRequestParam) {
			sb.append(serverType.getObsServer());
		} else {
			sb.append(serverType.getApiServer());
		}
		sb.append(path);

		return sb.toString();
	}

	public static <T> PutApi<T> newInstance() {
		return new PutApi<T>();
	}

	@Override
	public HandyHttpClient.HttpRequestStrategy getHttpRequestStrategy(RequestParam requestParam) {
		HttpPutRequestStrategy putReqeustStrategy = new HttpPutRequestStrategy();
		ArrayList<NameValuePair> nameValueParams;
		// Parameters that are not a PutRequestParam send an empty parameter list.
		if (requestParam instanceof PutRequestParam) {
			PutRequestParam reqParam = (PutRequestParam) requestParam;
			nameValueParams = reqParam.getPutParams();
		} else {
			nameValueParams = new ArrayList<NameValuePair>();
		}
		putReqeustStrategy.setParams(nameValueParams);

		return putReqeustStrategy;
	}
}
