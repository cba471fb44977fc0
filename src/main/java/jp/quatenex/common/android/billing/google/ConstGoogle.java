/*
 * Holds the log tag for the Google billing plugin.
 */
package jp.quatenex.common.android.billing.google;

public class ConstGoogle {

	public static final String TAG = "billing_plugin_google";
}
