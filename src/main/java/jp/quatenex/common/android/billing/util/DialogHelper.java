/*
 * Keeps at most one progress dialog in a static field. When BillingConfig.purchaseProgress is on,
 * startProgress dismisses any current dialog and shows a new indeterminate spinner that cannot be
 * cancelled.
 */
package jp.quatenex.common.android.billing.util;

import android.app.ProgressDialog;
import android.content.Context;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.BillingConfig;

public class DialogHelper {

	private static ProgressDialog dialog = null;

	public static LogObject log = new LogObject("billing");

	public static void startProgress(Context context, String msg) {
		
		if (BillingConfig.purchaseProgress) {
			stopProgress();
			dialog = new ProgressDialog(context);
			dialog.setMessage(msg);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}

	}

	public static void stopProgress() {
		if (dialog != null) {
			Context context = dialog.getContext();
			if (context != null && !context.isRestricted() && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					DialogHelper.log.error("dialog dismiss", e);
				}
			}
			// The reference is cleared even when the dialog was not showing or dismiss threw, so
			// the next startProgress begins fresh.
			dialog = null;
		}
	}
}
