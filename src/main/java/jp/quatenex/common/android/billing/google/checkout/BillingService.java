package jp.quatenex.common.android.billing.google.checkout;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Sends requests to the market billing service and hands its answers to ResponseHandler.
 */
public class BillingService {

	private static LogObject log = new LogObject("billing_plugin_google");

	private Context mContext;
	/**
	 * Each purchase or restore answer gets the next value as its startId.
	 */
	private int mStartId = 0;

	/** A purchase request sent to the market. */
	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A restore request sent to the market. */
	public class RestoreTransactions {
		public final long mNonce;

		public RestoreTransactions(long nonce) {
			mNonce = nonce;
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Asks whether the market supports billing; the answer arrives at onBillingSupported. False
	 * when the request could not be sent.
	 */
	public boolean checkBillingSupported() {
		// Without a context nothing is sent and no callback follows.
		if (mContext == null) {
			return false;
		}
		ResponseHandler.checkBillingSupportedResponse(MarketBillingService.checkBillingSupported());
		return true;
	}

	/**
	 * Starts a purchase; the response code arrives at onRequestPurchaseResponse and a completed
	 * order at onPurchaseStateChangeAll.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		if (mContext == null) {
			return false;
		}
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		String[] notifyIds = new String[1];
		// notifyIds is filled by the market: slot 0 holds a notification id when purchase data is
		// ready.
		int code = MarketBillingService.requestPurchase(mContext.getPackageName(), productId, developerPayload, notifyIds);
		log.debug("requestPurchase " + productId + " response " + code);
		// Codes outside the enum's range are reported as RESULT_ERROR.
		ResponseHandler.responseCodeReceived(request, CheckoutConsts.ResponseCode.valueOf(code));
		// Purchase data is read only for an OK code that came with a notification id.
		if (code == MarketBillingService.RESULT_OK && notifyIds[0] != null) {
			getPurchaseInformation(++mStartId, notifyIds);
		}
		return true;
	}

	private void getPurchaseInformation(int startId, String[] notifyIds) {
		// generateNonce records the nonce, so verifyPurchase accepts this answer exactly once.
		long nonce = Security.generateNonce();
		String[] data = MarketBillingService.getPurchaseInformation(nonce, notifyIds);
		// data[0] is the signed data and data[1] its signature.
		purchaseStateChanged(startId, data[0], data[1]);
	}

	private void purchaseStateChanged(int startId, String signedData, String signature) {
		ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
		// Unreadable data, or data whose nonce is unknown or already used, is dropped, and the
		// observer is not told.
		if (purchases == null) {
			log.warn("purchaseStateChanged unverified data");
			return;
		}
		ResponseHandler.purchaseResponse(startId, purchases, signedData, signature);
	}

	public boolean confirmNotifications(int startId, String[] notifyIds) {
		if (mContext == null) {
			return false;
		}
		// True only when the market answers RESULT_OK.
		return MarketBillingService.confirmNotifications(notifyIds) == MarketBillingService.RESULT_OK;
	}

	/**
	 * Asks the market for every order of this app; the orders arrive at onPurchaseStateChangeAll
	 * with the given nonce.
	 */
	public boolean restoreTransactions(long nonce) {
		if (mContext == null) {
			return false;
		}
		// The nonce must be registered before the request, or verifyPurchase rejects the answer.
		Security.addNonce(nonce);
		// RESULT_OK is reported without waiting for the market's answer.
		ResponseHandler.responseCodeReceived(new RestoreTransactions(nonce), CheckoutConsts.ResponseCode.RESULT_OK);
		String[] data = MarketBillingService.restoreTransactions(mContext.getPackageName(), nonce);
		purchaseStateChanged(++mStartId, data[0], data[1]);
		return true;
	}
}
