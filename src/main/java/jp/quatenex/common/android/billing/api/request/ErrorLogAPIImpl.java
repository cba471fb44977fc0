/*
 * Sends a batch of purchase failure records to a log server and reports whether it was accepted;
 * any exception, from building the JSON body through the request, is logged and turned into false,
 * so callers never see a throw.
 */
package jp.quatenex.common.android.billing.api.request;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.api.util.HttpUtil;
import jp.quatenex.common.android.billing.api.util.ParameterUtil;
import jp.quatenex.common.android.billing.log.PurchaseFailInfo;

import org.apache.http.HttpResponse;

/**
 * Posts purchase failure logs as JSON to the log URL.
 */
public class ErrorLogAPIImpl {

	public static LogObject log = new LogObject("billing");

	public boolean sendFailLog(String logUrl, String packageName, List<PurchaseFailInfo> failInfoList) {
		try {
			String body = ParameterUtil.makeErrorLogJSonParam(packageName, failInfoList).toString();
			HttpResponse response = HttpUtil.getHttpClient().execute(HttpUtil.getHttpPost(logUrl, body));
			int code = response.getStatusLine().getStatusCode();
			log.debug("sendFailLog " + code);
			// Only exactly 200 counts as sent; any other status, including other 2xx codes,
			// returns false.
			return code == 200;
		} catch (Exception e) {
			log.error("sendFailLog", e);
			return false;
		}
	}
}
