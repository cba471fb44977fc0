/*
 * Keeps one PurchaseObserver in a static field and forwards billing answers to it. The support
 * check and the two response-code callbacks are posted to the main looper, while purchaseResponse
 * calls the observer on the caller's thread. The observer is looked up when each runnable runs, so
 * an observer unregistered in between gets nothing, and answers arriving with no observer are
 * dropped.
 */
package jp.quatenex.common.android.billing.google.checkout;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Hands the market's answers to the one registered PurchaseObserver, on the main thread.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * The argument is not compared, so this clears whichever observer is registered, even one
	 * registered after the caller's.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	/**
	 * Synchronized so that runnables on the main thread see the latest register or unregister made
	 * from other threads.
	 */
	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		sHandler.post(new Runnable() {
			public void run() {
				PurchaseObserver observer = observer();
				if (observer != null) {
					observer.onBillingSupported(supported);
				}
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RequestPurchase request, final CheckoutConsts.ResponseCode responseCode) {
		sHandler.post(new Runnable() {
			public void run() {
				PurchaseObserver observer = observer();
				if (observer != null) {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			}
		});
	}

	public static void responseCodeReceived(final BillingService.RestoreTransactions request, final CheckoutConsts.ResponseCode responseCode) {
		sHandler.post(new Runnable() {
			public void run() {
				PurchaseObserver observer = observer();
				if (observer != null) {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			}
		});
	}

	public static void purchaseResponse(int startId, ArrayList<Security.VerifiedPurchase> purchases, String signedData, String signature) {
		PurchaseObserver observer = observer();
		if (observer != null) {
			observer.postPurchaseStateChangeAll(startId, purchases, signedData, signature);
		}
	}
}
