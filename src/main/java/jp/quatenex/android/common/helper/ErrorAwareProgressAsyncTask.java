/*
 * ProgressAsyncTask that first checks for an UnauthorizedException. If the context handles it, the
 * dialog is dismissed and the command's own callbacks are skipped; otherwise normal result
 * delivery runs.
 */
package jp.quatenex.android.common.helper;

import android.content.Context;

public class ErrorAwareProgressAsyncTask extends ProgressAsyncTask {

	public ErrorAwareProgressAsyncTask(Context context, AsyncCommand asyncCmd) {
		super(context, asyncCmd);
	}

	public ErrorAwareProgressAsyncTask(Context context, HandyAsyncCommand handyAsyncCommand) {
		super(context, handyAsyncCommand);
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (UnauthorizedExceptionHelper.processIfExceptionRaised(exception, context)) {
			pd.dismiss();
			return;
		}
		
		super.onPostExecute(result);
	}
}
