/*
 * Process-wide singleton that forwards purchase-failure records to a remote log URL by starting a
 * LoggingAsynTask. init must run first; until then, or while the URL is empty, isLogging is false
 * and both sendFailLog overloads do nothing. The single-record overload wraps its argument in a
 * one-element list and always passes isEnd as false.
 */
package jp.quatenex.common.android.billing.log;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.billing.api.task.LoggingAsynTask;

public class BillingLogManager {
	/**
	 * Guards the lazy creation of the singleton so that concurrent first callers all get the same
	 * instance.
	 */
	private static final Object lock = new Object();
	private static BillingLogManager instance;

	private static LogObject log = new LogObject("billing");

	private Context context = null;
	private String logUrl = "";
	private boolean logging = false;

	private BillingLogManager() {
	}

	public static BillingLogManager getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new BillingLogManager();
			}
			return instance;
		}
	}

	public void init(Context context, String logUrl) {
		// Only the application context is kept, so the long-lived singleton does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		this.logUrl = logUrl;
		logging = true;
	}

	/**
	 * All three conditions must hold: init has stored a context, logging is on, and the URL is
	 * non-empty.
	 */
	public boolean isLogging() {
		if (context != null && logging && !StringUtils.isEmpty(logUrl)) {
			return true;
		}
		return false;
	}

	public void clearOldLog(Context context) {
	}

	public void sendFailLog(PurchaseFailInfo log) {
		if (isLogging()) {
			List<PurchaseFailInfo> list = new ArrayList<PurchaseFailInfo>();
			list.add(log);
			sendFailLog(list, false);
		}
	}

	/**
	 * An empty or null list is logged at debug level and dropped. Otherwise each call starts a new
	 * task, with isEnd passed through unchanged.
	 */
	public synchronized void sendFailLog(List<PurchaseFailInfo> failInfoList, boolean isEnd) {
		if (isLogging()) {
			if (failInfoList == null || failInfoList.size() == 0) {
				log.debug("sendFailLog failInfoList error");
				return;
			}

			LoggingAsynTask task = new LoggingAsynTask(context, logUrl, failInfoList, isEnd);
			task.execute();
		}
	}
}
