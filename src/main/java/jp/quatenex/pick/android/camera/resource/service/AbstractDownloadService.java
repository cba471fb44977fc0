/*
 * Shared base for section download services. It tracks one running downloader per section id, runs
 * downloaders on a two-thread pool, keeps the download listeners and, on first init, registers a
 * non-exported receiver for the subclass's retry action. A subclass sets context, calls init, adds
 * its downloader to downloaderMap and submits it. processFinished reports the outcome and clears
 * the entry, so the section can be downloaded again.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import java.io.Serializable;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.AbleToSetDirty;
import jp.quatenex.pick.android.camera.resource.bo.SectionSummaryStateHolder;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.common.attribute.Cancelable;
import jp.quatenex.pick.android.common.helper.BroadcastReceiverHelper;

public abstract class AbstractDownloadService<T> implements
		DownloadService<T>, ServiceAware<T> {
	static final int MAX_THREAD = 2;
	static final LogObject LOG = new LogObject("njapp");
	static BeanContainer container = BeanContainerImpl.instance();

	/**
	 * Map key:sectionId
	 */
	ConcurrentHashMap<Long, Cancelable> downloaderMap = new ConcurrentHashMap<Long, Cancelable>();

	final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREAD);
	/**
	 * Copy-on-write, so listeners can be added or removed while another thread iterates them.
	 */
	List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();

	private BroadcastReceiver broadcastReceiver;
	Context context;

	/**
	 * Not synchronized itself; the stamp subclass calls init from its synchronized download, so
	 * the receiver is registered once there.
	 */
	private boolean inited = false;

	protected void init() {
		if (!inited) {
			LOG.info("=== AbstractDownloadService.init ===");
			broadcastReceiver = getNewBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(getRetryBroadcastMsg());
			BroadcastReceiverHelper.registerReceiverNotExported(context, broadcastReceiver, intentFilter);

			inited = true;
		}
	}
	
	protected abstract BroadcastReceiver getNewBroadcastReceiver();
	protected abstract String getRetryBroadcastMsg();

	public void cancel(long sectionId) {

		// Only signals the downloader; the map entry stays until processFinished removes it, so
		// isDownloading remains true until then.
		Cancelable downloader = downloaderMap.get(sectionId);
		if (downloader == null) {
			LOG.warn("no downloader found");
			return;
		}
		LOG.debug("=== cancel " + sectionId);
		downloader.cancel();
	}

	public void registerListener(DownloadListener listener) {
		// Skips a listener that is already present, so it is not notified twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	public List<DownloadListener> getListeners() {
		return listeners;
	}

	public boolean isDownloading(long sectionId) {
		return downloaderMap.containsKey(sectionId);
	}

	static void processFinished(AbstractSectionDetail sectionDetail,
			ResultType resultType, Context context, ResourceType resourceType,
			ConcurrentHashMap<Long, Cancelable> downloaderMap, AbleToSetDirty ableToSetDirty) {
		AssertException.assertNotNull(sectionDetail);
		long sectionId = sectionDetail.getId();
		// FAILED broadcasts the detail under the type's fail action, SUCCESS marks the given
		// holder dirty, and CANCELLED does neither.
		if (ResultType.FAILED.equals(resultType)) {
			Intent intent = new Intent(
					SectionDownloadServiceHelper.getFailBroadcastMsg(resourceType));
			intent.putExtra(SectionDownloadServiceHelper.EXTRA_NAME,
					(Serializable) sectionDetail);
			context.sendBroadcast(intent);
		} else if (ResultType.SUCCESS.equals(resultType)) {
			ableToSetDirty.setDirty();
		}
		SectionSummaryStateHolder.instance().updateDownloadingStatus(sectionId,
				resourceType, false);
		// Removed last, after the status update, so the duplicate check in download lets the
		// section through again only at this point.
		downloaderMap.remove(sectionId);
	}
}
