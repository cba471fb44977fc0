/*
 * Obtains a purchase reservation on a background thread and passes it, with the original
 * reservation, to the billing manager on the UI thread. When BillingConfig.skipReservation is set,
 * the handler is not called and a locally made test result is used instead.
 */
package jp.quatenex.common.android.billing.api.task;

import android.os.AsyncTask;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.BillingConfig;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.util.DummyUtil;

public class ReserveAsynTask extends AsyncTask<Void, Void, ReservationResult> {
	
	public static LogObject log = new LogObject("billing");
	
	Reservation reservation;
	int retryCount;
	
	public ReserveAsynTask(Reservation reservation) {
		this.reservation = reservation;
	}
	
	@Override
	protected ReservationResult doInBackground(Void... params) {
		ReservationResult result = null;
		
		// This shortcut yields status 0, a generated test order id and an empty confirm URL,
		// without any handler call.
		if (BillingConfig.skipReservation) {
			result = new ReservationResult();
			result.status = 0;
			result.nhnOrderId = DummyUtil.makeTestOrderId();
			result.confirmUrl = "";
		}
		else {
			BillingShopApiHandler handler = reservation.handler;
			if (handler != null) {
				result = handler.reservePurchase(reservation.purchaseInfo);
			}
			else {
				// Without a handler, an empty result is returned rather than null.
				result = new ReservationResult();
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(final ReservationResult result) {
		ReservationResult tempResult = result;
		// A null from the handler is also replaced with an empty result, so onCompleteReserve
		// always receives an object.
		if (tempResult == null) {
			tempResult = new ReservationResult();
		}
		
		BillingManager mgr =  BillingManager.getInstance();
		mgr.onCompleteReserve(reservation, tempResult);
		super.onPostExecute(tempResult);
	}
}
