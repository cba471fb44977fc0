package jp.quatenex.common.android.billing;

/**
 * Process-wide billing switches. Every test switch is off by default and only
 * PurchaseSetting.testSetting turns one on.
 */
public class BillingConfig {

	/** Confirm without a market purchase (test only). */
	public static boolean virtualPurchase = false;

	/** Make a local test reservation instead of calling the shop server (test only). */
	public static boolean skipReservation = false;

	/** Keep the market notification unconfirmed (test only). */
	public static boolean blockGoogleConfirm = false;

	/** Wait apiDelayTime before API calls (test only). */
	public static boolean useApiDelay = false;

	/**
	 * Milliseconds, so 3000 is 3 seconds. The field is static and mutable, so a change affects
	 * every later call in the process.
	 */
	public static long apiDelayTime = 3000;

	/** Show the progress dialog while purchasing. */
	public static boolean purchaseProgress = true;

	/** Seller name sent with confirm requests. */
	public static String licenseName = "naverjapan";
}
