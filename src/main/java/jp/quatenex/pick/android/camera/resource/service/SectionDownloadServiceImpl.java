/*
 * Starts zip downloads of manual sections on the shared pool, at most one per section id, always
 * treating them as stamp resources. Progress goes to the shared section summary state holder. A
 * failure broadcasts the section under the manualSection extra, and a success marks the stamp
 * overview dirty. The retry receiver, registered on the first download, sends the section from a
 * retry broadcast back through download.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.SectionSummaryStateHolder;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.ManualSection;
import jp.quatenex.pick.android.common.helper.BroadcastReceiverHelper;

public class SectionDownloadServiceImpl extends BaseDownloadService<ManualSection> implements SectionDownloadService, ServiceAware<ManualSection> {
	public SectionDownloadServiceImpl(Context context) {
		this.context = context;
	}
	
	public synchronized void download(ManualSection section) {
		init();
		
		long id = section.id;
		// A second request for an id already in the map is dropped, including a retry that arrives
		// while the first job still runs.
		if (downloaderMap.containsKey(id)) {
			LOG.warn("duplicated request");
			return;
		}
		LOG.debug(String.format("SectionDownloadServiceImpl.download (%d) at (thread = %s)", id, Thread.currentThread().toString()));
		ZipDownloader<ManualSection> downloader = new ZipDownloader<ManualSection>(section, this,
				new ZipSectionDownloaderStrategy(section));
		// Set before the job is queued, so this true can never overwrite the false that onFinished
		// writes.
		updateDownloadingStatus(id, true);
		downloaderMap.put(id, downloader);
		executor.execute(downloader);
	}
	
	private void init() {
		if (inited) {
			return;
		}
		
		LOG.info("=== SectionDownloadServiceImpl.init ===");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SectionDownloadServiceHelper.getRetryBroadcastMsg(ResourceType.STAMP));
		BroadcastReceiverHelper.registerReceiverNotExported(context, broadcastReceiver, intentFilter);
		
		inited = true;
	}


	private void updateDownloadingStatus(long id, boolean force) {
		// Every section is reported as ResourceType.STAMP, and force is passed through unchanged.
		SectionSummaryStateHolder.instance().updateDownloadingStatus(id, ResourceType.STAMP, force);
	}
	
	public void onFinished(ManualSection targetObject, ResultType resultType) {
		AssertException.assertNotNull(targetObject);
		long id = targetObject.id;
		
		if (ResultType.FAILED.equals(resultType)) {
			Intent intent = new Intent(SectionDownloadServiceHelper.getFailBroadcastMsg(ResourceType.STAMP));
			// The retry receiver reads the same literal key, so both must change together.
			intent.putExtra("manualSection", targetObject);
			context.sendBroadcast(intent);
		} else if (ResultType.SUCCESS.equals(resultType))  {
			StampOverviewBo bo = container.getBean(StampOverviewBo.class);
			bo.setDirty();
		}
		updateDownloadingStatus(id, false);
		// The id is removed last, so isDownloading stays true until the status has already been
		// cleared.
		downloaderMap.remove(id);
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.info("SectionDownloadServiceImpl.onReceive intent " + intent);
			
			if (SectionDownloadServiceHelper.getRetryBroadcastMsg(ResourceType.STAMP).equals(intent.getAction())) {
				try {
					ManualSection section = (ManualSection) intent.getSerializableExtra("manualSection");
					AssertException.assertNotNull(section);
					download(section);
				} catch (Exception e) {
					LOG.warn(e);
				}
			}
		}
	};
}
