/*
 * Adds restore checks to the reservation task: it verifies a restore result's return parameter and
 * turns the reservation's forced-on product ids into restore products.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.restore.model.RestoreProduct;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;

public class RestoreReserveHttpTask extends CommonReserveHttpTask {
	public RestoreReserveHttpTask(Context context, String requestUrl) {
		super(context, requestUrl);
	}

	/**
	 * With products present, the return parameter decides; a failure sets codes 4 and 93 only when
	 * the result has no error yet, so an earlier error is kept.
	 */
	public boolean isCorrectReturnParam(RestoreResult result) {
		boolean isCorrect;
		// products 가 없으면 검증할 것이 없다.
		if (result.products == null || result.products.size() == 0) {
			isCorrect = true;
		} else {
			isCorrect = isCorrectReturnParam(result.returnParam);
			if (!isCorrect && result.error == null) {
				result.error = new BillingError(4, 93);
				result.error.statusMessage = "Authenticate Fail.";
			}
		}
		return isCorrect;
	}

	/**
	 * Returns null when the reservation lists none, otherwise one product per id with only
	 * productId set; an empty id array gives an empty list.
	 */
	public List<RestoreProduct> getForceEnabledProductList() {
		List<RestoreProduct> retList;
		if (reservationResult.forceEnabledProducts == null) {
			retList = null;
		} else {
			retList = new LinkedList<>();
			for (String id : reservationResult.forceEnabledProducts) {
				RestoreProduct product = new RestoreProduct();
				product.productId = id;

				retList.add(product);
			}
		}
		return retList;
	}
}
