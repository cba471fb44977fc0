package jp.quatenex.common.android.billing.google.checkout;

/**
 * Codes and actions of the market billing protocol. The ACTION_ strings get the package name in
 * BillingManagerGooglePlugin.init.
 */
public class CheckoutConsts {

	/**
	 * Not final, because BillingManagerGooglePlugin.init rewrites them with the package name.
	 */
	public static String ACTION_CONFIRM_NOTIFICATION = "CONFIRM_NOTIFICATION";
	public static String ACTION_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static String ACTION_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	/** Answer codes of a market request, in the market's numbering. */
	public enum ResponseCode {
		/**
		 * valueOf maps the market's integer to the ordinal, so these must not be reordered.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// Out-of-range codes, such as 7 or -1, become RESULT_ERROR.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** State of one order, in the market's numbering. */
	public enum PurchaseState {
		/**
		 * The ordinals are the market's numbers, so do not reorder.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				// An unknown state reads as CANCELED, so it never counts as purchased.
				return CANCELED;
			}
			return values[index];
		}
	}
}
