package jp.quatenex.common.android.billing.google.checkout;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * A class to observe changes in purchase state. A custom subclass of this class
 * must implement the abstract callback methods.
 */
public abstract class PurchaseObserver {
	/**
	 * Base observer; callbacks posted through postPurchaseStateChangeAll run on the Handler's
	 * thread.
	 */
	private static final String TAG = "PurchaseObserver";
	private static LogObject log = new LogObject("PurchaseObserver");

	private final Context mActivity;
	private final Handler mHandler;
	/**
	 * This signature is used to look up startIntentSender by reflection, so the code still runs on
	 * platforms where that method is missing.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
			IntentSender.class, Intent.class, int.class, int.class, int.class };

	private Method mStartIntentSender;
	/**
	 * This array is reused by every call, so concurrent calls to startBuyPageActivity would
	 * overwrite each other's arguments.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];

	public PurchaseObserver(Context activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;

		initCompatibilityLayer();
	}

	/**
	 * This is called when the MarketBillingService has checked whether
	 * in-app billing is supported.
	 * 
	 * @param supported
	 *            true if in-app billing is supported.
	 */
	public abstract void onBillingSupported(boolean supported);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			CheckoutConsts.ResponseCode responseCode);

	public abstract void onPurchaseStateChangeAll(int startId,
			ArrayList<Security.VerifiedPurchase> purchaseObj, String signedData,
			String signature);

	/**
	 * This is called when the MarketBillingService has received an acknowledgment of a transaction we are restoring.
	 * 
	 * @param request
	 *            the RestoreTransactions request that this acknowledgment is for
	 * @param responseCode
	 *            the server's response code (RESULT_OK if everything went smoothly)
	 */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, CheckoutConsts.ResponseCode responseCode);

	/**
	 * A null result makes startBuyPageActivity fall back to PendingIntent.send.
	 */
	private void initCompatibilityLayer() {
		try {
			mStartIntentSender = mActivity.getClass().getMethod(
					"startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {
			mStartIntentSender = null;
		}
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		if (mStartIntentSender != null) {
			try {
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				// The three ints are flagsMask, flagsValues and extraFlags; all zero means no
				// flags change.
				mStartIntentSenderArgs[2] = 0;
				mStartIntentSenderArgs[3] = 0;
				mStartIntentSenderArgs[4] = 0;
				mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
			} catch (Exception e) {
				log.error("error starting activity", e);
			}
		} else {
			try {
				// Used when the Context has no startIntentSender, for example one that is not an
				// Activity.
				pendingIntent.send(mActivity, 0 /* code */, intent);
			} catch (PendingIntent.CanceledException e) {
				log.error("error starting activity", e);
			}
		}
	}

	void postPurchaseStateChangeAll(final int startId, final ArrayList<Security.VerifiedPurchase> purchases,
			final String signedData, final String signature) {
		// The callback is posted, not called directly, so it runs on the Handler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChangeAll(startId, purchases, signedData, signature);
			}
		});
	}

}
