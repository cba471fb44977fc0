/*
 * Wraps MarketBillingService for price lookups. startSetup records whether billing is supported
 * and reports that to the listener synchronously, before it returns. querySkuDetails then maps
 * each requested id to a price. Queries made before a successful setup, or after dispose, return
 * response 6 without contacting the market.
 */
package jp.quatenex.common.android.billing.google.iab3;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.Map;

/**
 * IAB v3 connection to the market, used to read product prices.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	private Context mContext;
	private boolean mSetupDone = false;

	public IabHelper(Context context) {
		mContext = context;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupDone = mContext != null && MarketBillingService.checkBillingSupported();
		IabResult result = mSetupDone ? new IabResult(0, "Setup successful.") : new IabResult(3, "Billing service unavailable.");
		if (listener != null) {
			listener.onIabSetupFinished(result);
		}
	}

	public void dispose() {
		mSetupDone = false;
		mContext = null;
	}

	/**
	 * Ids the market does not list are skipped, so a successful result can hold fewer entries than
	 * skuList; an id repeated in skuList is added once per occurrence.
	 */
	public SkuDetailResult querySkuDetails(ArrayList<String> skuList) {
		if (!mSetupDone) {
			return new SkuDetailResult(6, "not set up");
		}
		Map<String, String> products = MarketBillingService.products();
		SkuDetailResult result = new SkuDetailResult(0, "OK");
		for (String sku : skuList) {
			String price = products.get(sku);
			if (price != null) {
				result.addSkuDetails(new SkuDetails(sku, price));
			}
		}
		return result;
	}
}
