package jp.quatenex.common.android.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer of the shop server's reservation; status 0 is success. A result nobody filled in is a
 * failure (99).
 */
public class ReservationResult {

	public int status = 99;
	public String message = "";
	public String errorCode = "";
	public String confirmUrl = "";
	public String nhnOrderId = "";
	public Map<String, String> extras = new HashMap<String, String>();

	/**
	 * Only status 0 succeeds; any other value is a failure.
	 */
	public boolean isSucceed() {
		return status == 0;
	}

	@Override
	public String toString() {
		return "ReservationResult [status=" + status + ", message=" + message + ", errorCode=" + errorCode
				+ ", nhnOrderId=" + nhnOrderId + ", confirmUrl=" + confirmUrl + "]";
	}
}
