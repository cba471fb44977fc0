/*
 * Confirms one restored receipt with the restore server on a background thread. It then routes the
 * outcome to the restore action's success or failure callback on the UI thread. The URL and
 * license name come from the action's restore request; the receipt data and signature come from
 * the receipt item.
 */
package jp.quatenex.common.android.billing.api.task;

import android.os.AsyncTask;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.api.request.RestoreConfirmAPI;
import jp.quatenex.common.android.billing.api.request.RestoreConfirmAPIImpl;
import jp.quatenex.common.android.billing.api.result.RestoreConfirmResult;
import jp.quatenex.common.android.billing.restore.RestoreAction;
import jp.quatenex.common.android.billing.restore.model.RestoreReceipt;

public class RestoreAsynTask extends AsyncTask<Void, Void, RestoreConfirmResult>{
	
	public static   LogObject log = new LogObject("billing");
	
	/**
	 * These fields are protected, so subclasses can reach the action and the receipt.
	 */
	protected RestoreAction restore;
	protected RestoreReceipt receipt;
	
	public RestoreAsynTask(RestoreAction action, RestoreReceipt item) {
		this.restore = action;
		this.receipt = item;
	}

	@Override
	protected RestoreConfirmResult doInBackground(Void... params) {
		RestoreConfirmAPI api = new RestoreConfirmAPIImpl();
		RestoreConfirmResult result = api.confirmRestore(this.restore.restoreRequest.restoreConfirmUrl, this.receipt.receipt,this.receipt.signature, this.restore.restoreRequest.licenseName);
		return result;
	}

	@Override
	protected void onPostExecute(final RestoreConfirmResult result) {
		
		RestoreConfirmResult checkResult = result;
		// A null API result becomes a failure with status 99 and a fixed message, so onFail is
		// called instead of dereferencing null.
		if ( checkResult == null) {
			checkResult = new RestoreConfirmResult();
			checkResult.status = 99;
			checkResult.message="RestoreConfirmResult null";
		}
		if (checkResult.isSucceed()) {
			this.restore.onSuccess(checkResult.products, checkResult.returnParam);
		} else {
			// The first argument is always 4 here; the server's status, error code and message
			// pass through unchanged.
			this.restore.onFail(4, checkResult.status, checkResult.errorCode, checkResult.message);
		}
		super.onPostExecute(checkResult);
	}
	
}
