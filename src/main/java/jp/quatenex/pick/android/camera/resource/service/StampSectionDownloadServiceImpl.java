/*
 * Downloads stamp sections. Each request becomes a ZipDownloader with a stamp zip strategy and
 * runs on the base class's executor. Retry broadcasts for the stamp type come back through
 * MyBroadcastReceiver and re-enter download. onFinished passes the outcome to processFinished,
 * with the StampOverviewBo from the bean container as the object to mark dirty.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.SectionSummaryStateHolder;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionDetail;

public class StampSectionDownloadServiceImpl extends
		AbstractDownloadService<StampSectionDetail> implements
		StampSectionDownloadService, ServiceAware<StampSectionDetail> {

	private static final ResourceType RESOURCE_TYPE = ResourceType.STAMP;

	public StampSectionDownloadServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public synchronized void download(StampSectionDetail sectionDetail) {
		init();
		final long sectionId = sectionDetail.getId();
		if (downloaderMap.containsKey(sectionId)) {
			LOG.warn("duplicated request");
			return;
		}

		{
			LOG.debug(String.format(
					"SectionDownloadServiceImpl.download (%d) at (thread = %s)",
					sectionId, Thread.currentThread().toString()));
			ZipDownloader<StampSectionDetail> downloader = new ZipDownloader<StampSectionDetail>(
					sectionDetail, this, new ZipStampSectionDownloaderStrategy(
							sectionDetail));
			SectionSummaryStateHolder.instance().updateDownloadingStatus(
					sectionId, RESOURCE_TYPE, true);
			// From here isDownloading reports true until processFinished removes the entry.
			downloaderMap.put(sectionId, downloader);
			executor.execute(downloader);
		}

	}

	@Override
	protected String getRetryBroadcastMsg() {
		return SectionDownloadServiceHelper.getRetryBroadcastMsg(getResourceType());
	}

	@Override
	protected BroadcastReceiver getNewBroadcastReceiver() {
		return new MyBroadcastReceiver();
	}

	class MyBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			LOG.info("SectionDownloadServiceImpl.onReceive intent " + intent);
			if (getRetryBroadcastMsg().equals(intent.getAction())) {
				try {
					// An intent whose extra is missing or is not a stamp detail is logged and
					// dropped.
					StampSectionDetail sectionDetail = (StampSectionDetail) intent
							.getSerializableExtra(SectionDownloadServiceHelper.EXTRA_NAME);
					AssertException.assertNotNull(sectionDetail);
					download(sectionDetail);

				} catch (Exception e) {
					LOG.warn(e);
				}
			}
		}

	}

	public void onFinished(StampSectionDetail sectionDetail, ResultType resultType) {
		// The StampOverviewBo is looked up on every call and marked dirty only on success.
		processFinished(sectionDetail, resultType, context, getResourceType(), downloaderMap, container.getBean(StampOverviewBo.class));
	}

	ResourceType getResourceType() {
		return RESOURCE_TYPE;
	}
}
