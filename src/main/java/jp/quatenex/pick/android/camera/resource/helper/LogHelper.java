/*
 * Sends fire-and-forget HTTP GET log pings to the stamp server. sendLog creates the executor on
 * first use, then queues a runnable that builds a URL from the log type, an id, the device UUID
 * and an sno value, and executes the request. The response is not read, and failures are only
 * logged. With a single worker thread, pings are sent one at a time in the order they were queued.
 */
package jp.quatenex.pick.android.camera.resource.helper;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.pick.android.camera.ExternalLibraryStrategy;
import jp.quatenex.pick.android.camera.push.SNOUtil;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;
import jp.quatenex.pick.android.common.model.DeviceInfo;

import org.apache.http.client.methods.HttpGet;

public abstract class LogHelper {

	public static final LogObject LOG = new LogObject("LogHelper");
	private static final int MAX_THREAD = 1;
	private static ExecutorService executor;
	/**
	 * Read without locking by initOnce's check; volatile makes the write done under the lock
	 * visible.
	 */
	private static volatile boolean inited = false;
	
	public static enum LogType {
		// Category View
		CV("CategoryView"),
		// StampDownload View
		SDV("StampDownloadView"),
		// StampDownload
		SD("StampDownload");

		/**
		 * getUrl puts type.toString(), the constant name such as "SD", into the URL, not this
		 * typeName.
		 */
		String typeName;
		
		private LogType(String typeName) {
			this.typeName = typeName;
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one executor.
	 */
	private static synchronized void initOnce() {
		if (!inited) {
			executor = Executors.newFixedThreadPool(MAX_THREAD);
			inited = true;
		}
	}

	public static void sendLog(Context context, final LogType type, final String id) {
		initOnce();
		// Only the application context is captured, so the queued runnable does not keep the
		// passed context alive.
		final Context appContext = context.getApplicationContext();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
				String deviceId = DeviceInfo.getUUID();
				String sno = getSnoByLibraryStrategy(appContext, deviceId);
				String url = getUrl(type, id, deviceId, sno);
				LOG.debug("type = " + type + ", id = " + id + ", url = " + url);
				HttpGet httpRequest = null;
				try {
					httpRequest = new HttpGet(url);
					httpRequest.setHeader("User-Agent", HandyHttpClientImpl.userAgent);
				} catch (IllegalArgumentException e) {
					LOG.warn("IllegalArgumentException from " +  url, e);
					return;
				}

				// A new client is created for each ping and always closed in finally.
				try {
					client.execute(httpRequest);
				} catch (Exception e) {
					httpRequest.abort();
					LOG.warn(e);
				} finally {
					client.close();
				}
			}
		};
		executor.execute(runnable);
	}
	
	private static String getSnoByLibraryStrategy(Context context, String uuid) { 
		// When the external library strategy is enabled, the UUID is reused as sno, so two path
		// segments carry the same value.
		return (ExternalLibraryStrategy.isEnabled()) ? uuid : SNOUtil.getSNO(context);
	}
	
	private static String getUrl(LogType type, String id, String uuid, String sno) {
		// The segments run type, uuid, id, sno: type SD, id "123", uuid U and sno S give
		// ".../SD/U/123/S" before the suffix is applied.
		String url = ServerTypeHelper.getStampServerUrl() + "/log/linecamera/"
				+ type.toString() + "/" + uuid + "/" + id + "/" + sno;
		
		return SuffixedUrlBuilder.getSuffixedUrlFromUrl(url);
	}
}
