/*
 * Fills a ConfirmResult from the server's JSON answer, preferring a result object over an error
 * object.
 */
package jp.quatenex.common.android.billing.api.request;

import jp.quatenex.common.android.billing.model.ConfirmResult;

import org.json.JSONObject;

/**
 * Reads the billing server's answer: {"result":{"status":..}} or {"error":{"code":..,"message":..}}.
 */
class ApiResultParser {

	static void parse(JSONObject json, ConfirmResult result) {
		JSONObject body = json.optJSONObject("result");
		if (body != null) {
			result.status = body.optInt("status", 99);
			result.returnParam = body.optString("returnParam", "");
			result.message = body.optString("message", "");
			result.errorCode = body.optString("errorCode", "");
		} else {
			JSONObject error = json.optJSONObject("error");
			// Without a result object the status is 99; e.g. {"error":{"code":"E1"}} gives
			// errorCode "E1" and an empty message, while with neither object the code and message
			// keep their earlier values.
			result.status = 99;
			if (error != null) {
				result.errorCode = error.optString("code");
				result.message = error.optString("message");
			}
		}
	}
}
