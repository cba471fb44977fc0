package jp.quatenex.common.android.billing.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.util.DialogHelper;

/**
 * One billing job run on the main thread; BillingManager holds one at a time until it disposes
 * itself.
 */
public abstract class BillingHandler extends Handler {

	protected Context context;

	public BillingHandler(Context context) {
		// Bound to the main looper, so messages run on the UI thread whatever thread creates the
		// handler.
		super(Looper.getMainLooper());
		this.context = context;
	}

	public abstract void execute();

	protected void startProgress(Context context, String msg) {
		DialogHelper.startProgress(context, msg);
	}

	protected void stopProgress() {
		DialogHelper.stopProgress();
	}

	protected void dispose() {
		// Subclasses call this when done so BillingManager can take the next job.
		BillingManager.getInstance().disposeHandler(this);
	}
}
