package jp.quatenex.common.android.billing;

import jp.quatenex.common.android.billing.control.BillingManagerPlugin;

/**
 * Payment gateways; each holds the plugin created for it.
 */
public enum PG {
	GOOGLE,
	DEFAULT;

	/**
	 * An enum constant is a single object in the process, so the plugin is shared process-wide and
	 * the last setPlugin wins.
	 */
	private BillingManagerPlugin plugin;

	public BillingManagerPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(BillingManagerPlugin plugin) {
		this.plugin = plugin;
	}
}
