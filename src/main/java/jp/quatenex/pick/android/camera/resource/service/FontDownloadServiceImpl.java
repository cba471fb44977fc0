/*
 * Starts font zip downloads on the shared pool, at most one per font id, and reports the outcome.
 * A failure goes out as a broadcast carrying the font, and a success marks the font overview
 * dirty. A receiver registered on the first download listens for the retry action and passes the
 * font back into download, so a retry follows the same path as a first request.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.common.helper.BroadcastReceiverHelper;

public class FontDownloadServiceImpl extends BaseDownloadService<LocaledFont> implements FontDownloadService, ServiceAware<LocaledFont> {
	private boolean inited = false;
	
	
	public FontDownloadServiceImpl(Context context) {
		this.context = context;
	}
	
	public synchronized void download(LocaledFont lf) {
		// The retry receiver is registered on the first call only, guarded by the inited flag.
		init();
		
		long id = lf.getId();
		if (downloaderMap.containsKey(id)) {
			LOG.warn("duplicated request");
			return;
		}
		LOG.debug(String.format("FontDownloadServiceImpl.download (%d) at (thread = %s) ",
				id, Thread.currentThread().toString()));
		ZipDownloader<LocaledFont> downloader = new ZipDownloader<LocaledFont>(lf, this,
				new ZipFontDownloaderStrategy(lf));
		// Marked before execute, so the false that onFinished sets always comes after this true.
		updateDownloadingStatus(id, true);
		downloaderMap.put(id, downloader);
		executor.execute(downloader);
	}
	
	private void init() {
		if (inited) {
			return;
		}
		
		LOG.info("=== FontDownloadServiceImpl.init ===");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FontDownloadServiceHelper.getRetryBroadcastMsg());
		BroadcastReceiverHelper.registerReceiverNotExported(context, broadcastReceiver, intentFilter);
		
		inited = true;
	}


	private void updateDownloadingStatus(long id, boolean force) {
		FontOverviewBo bo = container.getBean(FontOverviewBo.class);
		bo.updateDownloadingStatus(id, force);
	}
	
	public void onFinished(LocaledFont targetObject, ResultType resultType) {
		AssertException.assertNotNull(targetObject);
		long id = targetObject.getId();
		
		if (ResultType.FAILED.equals(resultType)) {
			Intent intent = new Intent(FontDownloadServiceHelper.getFailBroadcastMsg());
			intent.putExtra(FontDownloadServiceHelper.EXTRA_NAME, targetObject);
			context.sendBroadcast(intent);
		} else if (ResultType.SUCCESS.equals(resultType))  {
			FontOverviewBo bo = container.getBean(FontOverviewBo.class);
			bo.setDirty();
		}
		// Runs for every result, including ones other than FAILED and SUCCESS. It clears the
		// downloading status and frees the id, so a later request or retry is accepted.
		updateDownloadingStatus(id, false);
		downloaderMap.remove(id);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.info("FontDownloadServiceImpl.onReceive intent " + intent);
			
			if (FontDownloadServiceHelper.getRetryBroadcastMsg().equals(intent.getAction())) {
				try {
					// The retry intent must carry the font under the same extra key the failure
					// broadcast uses. A missing extra fails the not-null assertion and a wrong
					// type fails the cast; either is caught and only logged.
					LocaledFont lf = (LocaledFont) intent.getSerializableExtra(FontDownloadServiceHelper.EXTRA_NAME);
					AssertException.assertNotNull(lf);
					download(lf);
				} catch (Exception e) {
					LOG.warn(e);
				}
			}
		}
	};
}
