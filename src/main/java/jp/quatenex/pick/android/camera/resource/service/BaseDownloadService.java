/*
 * Shared base for services that run per-item downloads on a two-thread pool, tracking each running
 * job by id in downloaderMap and notifying registered listeners. Subclasses put a job in the map
 * when they start it and take it out when it finishes. cancel and isDownloading only read that
 * map.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.common.attribute.Cancelable;

public abstract class BaseDownloadService<T> implements DownloadService<T>, ServiceAware<T> {
	static final int MAX_THREAD = 2;
	
	static final LogObject LOG = new LogObject("njapp");
	Context context;
	
	ConcurrentHashMap<Long, Cancelable> downloaderMap = new ConcurrentHashMap<Long, Cancelable>();
	
	/**
	 * Fixed pool of MAX_THREAD workers: with three requests, two run and the third waits in the
	 * queue.
	 */
	final ExecutorService executor = Executors.newFixedThreadPool(MAX_THREAD);
	BeanContainer container = BeanContainerImpl.instance();
	boolean inited = false;
	
	List<DownloadListener> listeners = new CopyOnWriteArrayList<DownloadListener>();

	@Override
	public void cancel(long id) {
		// Cancel only signals the running job. The map entry stays until the subclass finish
		// callback removes it.
		Cancelable downloader = downloaderMap.get(id);
		if (downloader == null) {
			LOG.warn("no downloader found");
		} else {
			LOG.debug("=== cancel " + id);
			downloader.cancel();
		}
	}
	
	@Override
	public void registerListener(DownloadListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	@Override
	public void unregisterListener(DownloadListener l) {
		listeners.remove(l);
	}

	@Override
	public List<DownloadListener> getListeners() {
		return listeners;
	}

	@Override
	public boolean isDownloading(long id) {
		return downloaderMap.containsKey(id);
	}
}
