/*
 * Copies a verified purchase's fields and parses its developer payload into dp.
 */
package jp.quatenex.common.android.billing.google.model;

import jp.quatenex.common.android.billing.google.checkout.Security;
import jp.quatenex.common.android.billing.google.util.PayloadUtil;

public class VerifiedPurchaseEx extends Security.VerifiedPurchase {
	public DeveloperPayload dp;
	
	public VerifiedPurchaseEx(Security.VerifiedPurchase vp)
	{
		super(vp.purchaseState, vp.notificationId, vp.productId,
				vp.orderId, vp.purchaseTime, vp.developerPayload);
	
		dp = PayloadUtil.separatePayload(vp.developerPayload);
	}
	
	public boolean isValid() {
		// An empty order id fails the check. This also catches payloads that were not valid JSON,
		// because their fields then stay empty.
		if (dp.orderId.length() < 1) {
			// 필요정보 누락
			return false;
		}
		return true;
	}
	
	
	
	@Override
	public String toString() {
		return "VerifiedPurchaseEx [dp=" + dp + "]";
	}
}
