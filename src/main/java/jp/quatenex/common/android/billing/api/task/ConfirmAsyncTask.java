/*
 * Confirms a purchase with the server on a background thread, retrying while the result asks for
 * it, then hands the outcome to the billing manager on the UI thread. The constructor captures
 * every request value. doInBackground makes the calls, and onPostExecute reports a result that is
 * never null.
 */
package jp.quatenex.common.android.billing.api.task;

import android.os.AsyncTask;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.api.request.ConfirmAPIImpl;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.model.ConfirmResult;

public class ConfirmAsyncTask extends AsyncTask<Void, Void, ConfirmResult> {
	
	/**
	 * Pauses in milliseconds before each retry: one first call, then up to three retries after
	 * waits of 1000, 1500 and 2000 ms.
	 */
	private static final long[] RETRY_INTERVAL = {1000L, 1500L, 2000L};
	
	String url;
	String userId;
	String nhnOrderId;
	String signedData;
	String signature;
	int startId;
	String notificationId;
	PG pg;
	
	public ConfirmAsyncTask(String url, String userId, String nhnOrderId, String signedData, String signature, 
			int startId, String notificationId, PG pg) {
		this.url = url;
		this.userId = userId;
		this.nhnOrderId = nhnOrderId;
		this.signedData = signedData;
		this.signature = signature;
		this.startId = startId;
		this.notificationId = notificationId;
		this.pg = pg;
	}
	
	@Override
	protected ConfirmResult doInBackground(Void... params) {
		ConfirmResult result = new ConfirmAPIImpl().confirmPurchase(url, nhnOrderId, userId, signedData, signature, pg);
		// The loop stops at the first result whose retry is false. If every call asks to retry,
		// four calls are made and the fourth result is returned whatever its retry flag says.
		for (long interval : RETRY_INTERVAL) {
			if (!result.retry) {
				break; 
			}
			try {
				// An interrupt only cuts the wait short; the next call still runs.
				Thread.sleep(interval);
			} catch (InterruptedException ignore) {}
			result = new ConfirmAPIImpl().confirmPurchase(url, nhnOrderId, userId, signedData, signature, pg);
		}
		return result;
	}

	@Override
	protected void onPostExecute(final ConfirmResult result) {
		ConfirmResult tmpResult = result;
		// A null result is replaced by one built from the order id, so the manager callback always
		// runs.
		if (tmpResult == null) {
			tmpResult = new ConfirmResult(nhnOrderId);
		}
		BillingManager.getInstance().onCompleteConfirm(pg, tmpResult, startId, notificationId);
		super.onPostExecute(tmpResult);
	}
	
}
