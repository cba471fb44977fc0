/*
 * Carries a billing failure's step and status, fixed at construction, plus optional error code and
 * messages that default to empty strings; the constructors chain so each adds one field to the
 * shorter one.
 */
package jp.quatenex.common.android.billing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Failure of a billing step (1 start, 2 reserve, 3 market, 4 confirm) with its status code.
 */
public class BillingError {

	private int step;
	public int status;
	public String errorCode = "";
	public String message = "";
	public String statusMessage = "";
	/**
	 * Insertion-ordered, so toString lists reasons in the order addReason added them; a repeated
	 * key replaces its value in place.
	 */
	public Map<String, String> reasonMap = new LinkedHashMap<String, String>();

	public BillingError(int step, int status) {
		this.step = step;
		this.status = status;
	}

	public BillingError(int step, int status, String message) {
		this(step, status);
		this.message = message;
	}

	public BillingError(int step, int status, String errorCode, String message) {
		this(step, status, message);
		this.errorCode = errorCode;
	}

	public int getStep() {
		return step;
	}

	public void addReason(String key, String value) {
		reasonMap.put(key, value);
	}

	@Override
	public String toString() {
		return "BillingError [step=" + step + ", status=" + status + ", errorCode=" + errorCode + ", message=" + message
				+ ", statusMessage=" + statusMessage + ", reasonMap=" + reasonMap + "]";
	}
}
