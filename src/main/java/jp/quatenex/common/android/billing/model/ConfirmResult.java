package jp.quatenex.common.android.billing.model;

/**
 * Answer of the confirm server; status 0 is success, retry asks for another try.
 */
public class ConfirmResult {

	/**
	 * Starts at 99, so an unfilled result counts as a failure.
	 */
	public int status = 99;
	public String errorCode = "";
	public String message = "";
	public String orderId;
	public String returnParam = "";
	/**
	 * isSucceed looks only at status; retry is read separately.
	 */
	public boolean retry = false;

	public ConfirmResult(String orderId) {
		this.orderId = orderId;
	}

	public boolean isSucceed() {
		return status == 0;
	}

	@Override
	public String toString() {
		return "ConfirmResult [status=" + status + ", errorCode=" + errorCode + ", message=" + message + ", orderId="
				+ orderId + ", retry=" + retry + "]";
	}
}
