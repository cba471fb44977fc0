/*
 * Posts the confirm parameters for one order to the given URL and turns every outcome into a
 * ConfirmResult instead of throwing. Server errors and I/O failures become status 491 with retry
 * set, other failures become 99, and any other answer is read by ApiResultParser.
 */
package jp.quatenex.common.android.billing.api.request;

import java.io.IOException;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.api.util.HttpUtil;
import jp.quatenex.common.android.billing.api.util.ParameterUtil;
import jp.quatenex.common.android.billing.model.ConfirmResult;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends the market receipt to the confirm URL the reservation gave; a network failure asks for a
 * retry.
 */
public class ConfirmAPIImpl {

	public static LogObject log = new LogObject("billing");

	public ConfirmResult confirmPurchase(String url, String nhnOrderId, String userId, String signedData, String signature, PG pg) {
		ConfirmResult result = new ConfirmResult(nhnOrderId);
		HttpUtil.checkApiDelay();
		try {
			HttpResponse response = HttpUtil.getHttpClient().execute(HttpUtil.getHttpPost(url, ParameterUtil.makeConfirmListParam(userId, signedData, signature, pg)));
			int code = response.getStatusLine().getStatusCode();
			// Only 5xx counts as retryable; a 4xx body still goes to the JSON parser, e.g. a 404
			// with an HTML page ends in the catch-all with status 99.
			if (code >= 500) {
				result.status = 491;
				result.message = "http " + code;
				result.retry = true;
				return result;
			}
			ApiResultParser.parse(new JSONObject(EntityUtils.toString(response.getEntity())), result);
		} catch (IOException e) {
			log.warn("confirmPurchase " + e);
			result.status = 491;
			// String.valueOf turns a null exception message into the text "null" rather than
			// leaving null.
			result.message = String.valueOf(e.getMessage());
			result.retry = true;
		} catch (Exception e) {
			log.error("confirmPurchase", e);
			result.status = 99;
			result.message = String.valueOf(e.getMessage());
		}
		log.debug("confirmPurchase " + result);
		return result;
	}
}
