package jp.quatenex.common.android.billing.google.util;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.google.model.DeveloperPayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구글은 임의 데이터를 보낼수 있는 페이로드 문자열(길이 제한 없음)이 있으며,
 * 클라이언트와 서버에서 분석이 가능하다. 따라서 사용자 정보와 주문번호를 이 페이로드에 담아서 보내도록 하자.
 */
public class PayloadUtil {
	private static final String VERSION = "1";
	private static final String PAYLOAD_URL = "url";
	private static final String PAYLOAD_VERSION = "ver";
	private static final String PAYLOAD_USERID = "userId";
	private static final String PAYLOAD_ORDERID = "orderId";

    private static LogObject log = new LogObject("billing_plugin_google");

    /**
	 * 페이로드 문자열을 만든다.
	 * @return
	 */
	public static String makePayload(String userId, String nhnOrderId, String confirmUrl)
	{
		// Builds JSON such as {"ver":"1","userId":...,"orderId":...,"url":...}.
		JSONObject json = new JSONObject();
		try {
			json.put(PAYLOAD_VERSION, VERSION);
			json.put(PAYLOAD_USERID, userId);
			json.put(PAYLOAD_ORDERID, nhnOrderId);
			json.put(PAYLOAD_URL, confirmUrl);
		} catch (JSONException e) {
		    log.error("makePayload JSONException");
		}

		return json.toString();
	}

	/**
	 * Json 구조로 된 페이로드 문자열을 파싱한다
	 * @param payload
	 * @return
	 */
	public static DeveloperPayload separatePayload(String payload)
	{
		DeveloperPayload dp = new DeveloperPayload();

		try {
			// getString throws on a missing key, so fields after the missing one keep their empty
			// defaults.
			JSONObject json = new JSONObject(payload);
			dp.userId = json.getString(PAYLOAD_USERID);
			dp.orderId = json.getString(PAYLOAD_ORDERID);
			dp.confirmUrl = json.getString(PAYLOAD_URL);
		} catch (JSONException e) {
            log.error("separatePayload JSONException");
		}

		return dp;

	}
}
