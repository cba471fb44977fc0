/*
 * Runs a purchase restore. execute posts a task that gets the restore action from the request's
 * plugin, shows a localized progress indicator when asked, and starts the restore with an inner
 * listener. The missing-action path and the action's completion callback both end in onFinish.
 * onFinish stops progress, hands the RestoreResult to the caller's listener and then disposes the
 * handler.
 */
package jp.quatenex.common.android.billing.handler;

import android.content.Context;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.control.BillingManagerPlugin;
import jp.quatenex.common.android.billing.language.Messages;
import jp.quatenex.common.android.billing.language.MessagesFactory;
import jp.quatenex.common.android.billing.restore.RestoreAction;
import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;

public class RestoreHandler extends BillingHandler {

	RestoreRequest restoreRequest;
	RestoreListener listener;
	
	public RestoreHandler(Context context, RestoreListener listener, RestoreRequest restoreRequest) {
		super(context);
		this.listener = listener;
		this.restoreRequest = restoreRequest;
	}

	@Override
	public void execute() {
		post(new Runnable() {

			@Override
			public void run() {
				BillingManagerPlugin plugin = restoreRequest.pg.getPlugin();
				final RestoreAction restoreAction = plugin.getRestoreAction();
				// Without a restore action the request ends at once. The result carries a
				// BillingError built from codes 1 and 1 plus the plugin name, and no progress is
				// ever started.
				if (restoreAction == null) {
					log.debug("restoreAction null");
					BillingError error = new BillingError(1, 1, restoreRequest.pg + " restoreAction error");
					onFinish(new RestoreResult(error));
					return;
				}
				
				// The progress label comes from the request's locale through LocaleFlag and
				// MessagesFactory.
				if (restoreRequest.progress) {
					Messages messages = MessagesFactory.getMessages(LocaleFlag.getInstance(restoreRequest.locale));
					startProgress(context, messages.getRestoreProgress());
				} else {
					log.debug("progress not use");
				}
				
				restoreAction.restorePurchase(context, new BillingRestoreListener(), restoreRequest);
			}
		});
	}
	
	/**
	 * Progress is stopped before the listener is told, and dispose runs only after the listener
	 * returns.
	 */
	private void onFinish(final RestoreResult result) {
		log.debug("RestoreHandler onFinishRestore ");
		stopProgress();
		listener.onRestoreResult(result);
		dispose();
	}
	
	public class BillingRestoreListener implements RestoreAction.RestoreActionListener {

		@Override
		public void onFinishRestore(RestoreResult result) {
			onFinish(result);
		}
	}
	
	public static LogObject log = new LogObject("billing");
}
