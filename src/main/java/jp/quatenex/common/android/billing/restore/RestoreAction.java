/*
 * Runs a purchase-restore flow whose start and end hooks are supplied by subclasses.
 * restorePurchase stores the context, listener and request, then calls onStartRestore;
 * confirmRestore hands a receipt to a RestoreAsynTask built with this action. Outcomes enter
 * through onSuccess or either onFail overload, which wrap them in a RestoreResult and pass it to
 * onFinish. There onPostRestore runs, a failure gets a message in the request's locale, and the
 * listener receives the result.
 */
package jp.quatenex.common.android.billing.restore;

import android.content.Context;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.api.task.RestoreAsynTask;
import jp.quatenex.common.android.billing.language.Messages;
import jp.quatenex.common.android.billing.language.MessagesFactory;
import jp.quatenex.common.android.billing.restore.model.RestoreProduct;
import jp.quatenex.common.android.billing.restore.model.RestoreReceipt;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;

public abstract class RestoreAction {

	protected Context context;
	public RestoreRequest restoreRequest;
	private static LogObject log = new LogObject("billing");
	private RestoreActionListener listener = null;

	public void restorePurchase(Context context,
			RestoreActionListener listener, RestoreRequest request) {
		// The fields are set before the hook so that onStartRestore and the later error-message
		// lookup can read them; a second call replaces the earlier listener and request.
		this.context = context;
		this.listener = listener;
		this.restoreRequest = request;
		onStartRestore();
	}

	/**
	 * 영수증으로 복원 확인 작업을 비동기로 실행
	 */
	protected void confirmRestore(RestoreReceipt rr) {
		log.debug("confirmRestore ");
		RestoreAsynTask task = new RestoreAsynTask(this, rr);
		task.execute();

	}

	public void onSuccess(List<RestoreProduct> restoreProductList,
			String returnParam) {
		RestoreResult rr = new RestoreResult(restoreProductList, returnParam);
		onFinish(rr);
	}

	public void onFail(int status, int step, String message) {
		BillingError error = new BillingError(status, step, message);
		RestoreResult rr = new RestoreResult(error);
		onFinish(rr);
	}

	public void onFail(int status, int step, String message, String vendorReason) {
		BillingError error = new BillingError(status, step, message, vendorReason);
		RestoreResult rr = new RestoreResult(error);
		onFinish(rr);
	}

	protected void onFinish(RestoreResult result) {
		onPostRestore();
		// Only failed results get a status message, chosen through getErrorMessage, which needs
		// restoreRequest and its locale to be set.
		if (!result.result) {
			result.error.statusMessage =  getErrorMessage(result.error);
		}

		// 결과 전달
		if (listener == null) {
			log.error("RestoreAction onFinish listener null");
		} else {
			listener.onFinishRestore(result);
		}
	}


	/**
	 *  에러시 보여줄 메시지를 추출
	 */
	protected String getErrorMessage(BillingError error) {
		Messages messages = MessagesFactory.getMessages(LocaleFlag. getInstance(restoreRequest.locale));

		String message;

		// Status 491 maps to the network error and 121 to its own message; any other status, such
		// as 500, falls to the generic restore-failure message.
		switch (error.status) {
		case 491:
			message = messages.getErrorNetwork();
			break;
		case 121:
			message = messages.getError121();			
			break;
		default:
			message = messages.getRestoreFail();
		}
		return  message;
	}


	protected abstract void onStartRestore();

	protected abstract void onPostRestore();

	public interface RestoreActionListener {
		void onFinishRestore(RestoreResult restoreResult);
	}

}
