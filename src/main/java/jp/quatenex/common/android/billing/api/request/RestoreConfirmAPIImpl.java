/*
 * Posts the receipt, signature and seller to the confirm URL after HttpUtil.checkApiDelay, then
 * parses the JSON answer into a RestoreConfirmResult. If the answer has a "result" object, it
 * fills status, message, returnParam and products. Otherwise the "error" object supplies errorCode
 * and message, and status is set to 99. Failures inside the request and parsing become a status on
 * the result instead of an exception: network and read failures give 491, anything else gives 99.
 */
package jp.quatenex.common.android.billing.api.request;

import java.io.IOException;
import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.api.result.RestoreConfirmResult;
import jp.quatenex.common.android.billing.api.util.HttpUtil;
import jp.quatenex.common.android.billing.api.util.ParameterUtil;
import jp.quatenex.common.android.billing.restore.model.RestoreProduct;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the restore receipt to the restore confirm URL; the server answers with the products it
 * accepts.
 */
public class RestoreConfirmAPIImpl implements RestoreConfirmAPI {

	public static LogObject log = new LogObject("billing");

	@Override
	public RestoreConfirmResult confirmRestore(String url, String receipt, String signature, String seller) {
		RestoreConfirmResult result = new RestoreConfirmResult();
		HttpUtil.checkApiDelay();
		try {
			HttpResponse response = HttpUtil.getHttpClient().execute(HttpUtil.getHttpPost(url, ParameterUtil.makeRestoreConfirmListParam(receipt, signature, seller)));
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			JSONObject body = json.optJSONObject("result");
			if (body != null) {
				// A result object without a status gives 99, so it is never mistaken for success
				// (status 0).
				result.status = body.optInt("status", 99);
				result.returnParam = body.optString("returnParam", "");
				result.message = body.optString("message", "");
				JSONArray products = body.optJSONArray("products");
				// products stays null when the answer has no products array, so callers must tell
				// null apart from an empty list.
				if (products != null) {
					result.products = new ArrayList<RestoreProduct>();
					for (int i = 0; i < products.length(); i++) {
						JSONObject item = products.getJSONObject(i);
						RestoreProduct product = new RestoreProduct();
						// getString throws when productId is missing, which sends the whole answer
						// to the catch with status 99, although products already added stay in the
						// list; the other two fields default to 0.
						product.productId = item.getString("productId");
						product.status = item.optInt("status");
						product.purchaseState = item.optInt("purchaseState");
						result.products.add(product);
					}
				}
			} else {
				JSONObject error = json.optJSONObject("error");
				result.status = 99;
				if (error != null) {
					result.errorCode = error.optString("code");
					result.message = error.optString("message");
				}
			}
		} catch (IOException e) {
			// Connection, timeout and read failures, including reading the body, give 491, which
			// keeps them apart from the 99 of server and parse errors.
			result.status = 491;
			// String.valueOf turns a null exception message into the text "null", so message is
			// never null here.
			result.message = String.valueOf(e.getMessage());
		} catch (Exception e) {
			log.error("confirmRestore", e);
			result.status = 99;
			result.message = String.valueOf(e.getMessage());
		}
		return result;
	}
}
