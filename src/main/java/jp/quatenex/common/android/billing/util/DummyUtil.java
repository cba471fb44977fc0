package jp.quatenex.common.android.billing.util;

/**
 * Order ids made locally when the reservation is skipped (BillingConfig.skipReservation).
 */
public class DummyUtil {

	private static final String TEST_ORDER_PREFIX = "TEST_ORDER_";

	public static String makeTestOrderId() {
		// Only millisecond time is used, so two ids made in the same millisecond are equal.
		return TEST_ORDER_PREFIX + System.currentTimeMillis();
	}

	public static boolean isTestOrderId(String orderId) {
		// null is never a test id.
		return orderId != null && orderId.startsWith(TEST_ORDER_PREFIX);
	}
}
