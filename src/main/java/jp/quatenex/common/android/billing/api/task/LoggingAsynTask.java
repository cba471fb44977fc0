/*
 * Sends a batch of purchase failure records to a log endpoint on a background thread, tagged with
 * the app's package name.
 */
package jp.quatenex.common.android.billing.api.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.api.request.ErrorLogAPIImpl;
import jp.quatenex.common.android.billing.log.PurchaseFailInfo;

public class LoggingAsynTask extends AsyncTask<Void, Void, Void> {

	public static LogObject log = new LogObject("billing");
	
	Context context;
	String logUrl;
	List<PurchaseFailInfo> failInfoList;
	boolean scheduleLogging;
	
	public LoggingAsynTask(Context context, String logUrl, List<PurchaseFailInfo> failInfoList, boolean scheduleLogging) {
		this.context = context;
		this.logUrl = logUrl;
		this.failInfoList = failInfoList;
		this.scheduleLogging = scheduleLogging;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// A null or empty list ends the task after a debug line, so no request is made.
		if (failInfoList == null || failInfoList.size() == 0) {
			log.debug("sendFailLog failInfoList error");
			return null;
		}
		
		ErrorLogAPIImpl api = new ErrorLogAPIImpl();
    	// The context is read only here, for the package name, so it must be non-null whenever the
    	// list has entries.
    	api.sendFailLog(logUrl, context.getPackageName(), failInfoList);
		
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {
		super.onPostExecute(result);
	}
}
