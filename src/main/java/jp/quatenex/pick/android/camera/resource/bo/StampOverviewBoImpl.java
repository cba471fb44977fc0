/*
 * Keeps the stamp overview, made of categories from the stamp overview API merged with download
 * state from the local DB, plus the store list from the store overview API. When the stamp data
 * arrives, a freshly built container is staged in overviewContainerWithoutStore. It becomes the
 * visible container only when updateStoreOverview attaches the store list, so a new container is
 * never shown without stores. load drives both APIs and notifies the caller either directly or
 * later from the store listener, and maketInfoLoaded stops the store listener from notifying
 * again. checkExpired rewrites expired sections in the DB and calls refresh, which rebuilds the
 * container and runs load again.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.api.StampOverviewApi;
import jp.quatenex.pick.android.camera.resource.api.StampOverviewApiImpl;
import jp.quatenex.pick.android.camera.resource.api.StoreOverviewApi;
import jp.quatenex.pick.android.camera.resource.api.StoreOverviewApiImpl;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;

public class StampOverviewBoImpl implements StampOverviewBo {
	final static LogObject LOG = new LogObject("njapp");

	StampCategory shopCategory;
	
	StampOverviewApi stampOverviewApi = new StampOverviewApiImpl();
	StoreOverviewApi storeOverviewApi = new StoreOverviewApiImpl();
	
	/**
	 * Volatile so that getContainer and isContainerEmpty on other threads see a newly published
	 * container without taking the lock.
	 */
	private volatile StampOverviewContainer overviewContainer = new StampOverviewContainer();
	/**
	 * Holds a container built from the stamp API and the DB that has not yet received the store
	 * list; it is null when nothing is waiting, and it is read and written under this object's
	 * lock.
	 */
	private StampOverviewContainer overviewContainerWithoutStore = null;

	/**
	 * Becomes true once load has notified its caller directly, after which the store listener
	 * stops forwarding onDataLoaded; nothing in this class resets it.
	 */
	volatile boolean maketInfoLoaded = false;

	/**
	 * Replaced by the DB's section meta map on each populateFromDB and empty until the first one.
	 */
	Map<Long, SectionMeta> sectionMetaMap = Collections.emptyMap();
	
	/**
	 * getAndClearDirty uses getAndSet, so any number of setDirty calls before a read yield exactly
	 * one true, even across threads.
	 */
	AtomicBoolean dirty = new AtomicBoolean(false);
	
	/**
	 * Builds the container outside the lock because it reads the DB, and locks only to stage the
	 * result; a later stage replaces an earlier one that was never published.
	 */
	private void populateStampOverviewContainer() {
		StampOverviewContainer overviewContainer = populateFromDB(stampOverviewApi.getList(), stampOverviewApi.getEtag());
		synchronized (this) {
			overviewContainerWithoutStore = overviewContainer;
		}
	}
	
	/**
	 * Three cases: if the store list is not loaded, nothing changes; if a container is staged, it
	 * gets the stores, becomes current and the stage is cleared; otherwise the stores of the
	 * current container are replaced in place.
	 */
	public synchronized void updateStoreOverview() {
		if (storeOverviewApi.isLoaded() == false) {
			LOG.warn("storeOverviewApi is not loaded");
		} else if (overviewContainerWithoutStore != null) {
			overviewContainerWithoutStore.setStores(storeOverviewApi.getList());
			setOverviewContainer(overviewContainerWithoutStore);
			overviewContainerWithoutStore = null;
		} else {
			overviewContainer.setStores(storeOverviewApi.getList());
		}
	}

	/**
	 * overviewContainer is assigned only here and in its initializer, so refusing null keeps
	 * getContainer from ever returning null.
	 */
	private void setOverviewContainer(StampOverviewContainer overviewContainer) {
		if (overviewContainer == null) {
			LOG.warn("overviewContainer is null");
		} else {
			this.overviewContainer = overviewContainer;
		}
	}

	/**
	 * Returns true when the data was ready and the caller was notified within this call, or when
	 * checkExpired handed over to a refresh; returns false when completion is left to the inner
	 * listeners.
	 */
	@Override
	public boolean load(final OnLoadListener onLoadListener) {
		AssertException.assertNotNull(onLoadListener);
		
		HandyProfiler parserProfiler = new HandyProfiler(LOG);
		
		StampOverviewInnerOnLoadListener stampOverviewInnerOnLoadListener = new StampOverviewInnerOnLoadListener(onLoadListener);
		stampOverviewApi.load(stampOverviewInnerOnLoadListener);
			
		StoreOverviewInnerOnLoadListener storeOverviewInnerOnLoadListener = new StoreOverviewInnerOnLoadListener(onLoadListener);
		// Store loading starts only if the stamp API reports loaded right after its load call;
		// otherwise this call leaves the store API alone.
		if (stampOverviewApi.isLoaded()) {
			storeOverviewApi.load(storeOverviewInnerOnLoadListener);
		}

		boolean loaded = true;

		// Counts as loaded when either listener finished synchronously and the store list is there,
		// since the staged container is published only with it.
		if ((stampOverviewInnerOnLoadListener.isLoaded() == false && storeOverviewInnerOnLoadListener.isLoaded() == false)
				|| storeOverviewApi.isLoaded() == false) {
			loaded = false;
		}

		if (loaded) {
			updateStoreOverview();
			// If checkExpired started a refresh, that refresh has already run the listener and a
			// nested load, so this method returns before notifying a second time.
			if (checkExpired(onLoadListener)) {
				return true;
			}
			// Set before the callback so that a store listener firing afterwards does not call
			// onDataLoaded again.
			maketInfoLoaded = true;
			// onLoadListener.onDataLoaded 한번만 호출 되도록함.
			onLoadListener.onDataLoaded();
		} else {
			// The data is not ready yet, so the current container is still checked for expired
			// sections; any notification then comes from the inner listeners.
			checkExpired(onLoadListener);
		}
		if (AppConfig.isDebug()) {
			parserProfiler.tockWithInfo("StampOverviewBoImpl.load = " + loaded);
		}
		return loaded;
	}

	/**
	 * An empty container returns false at once. A section that is really expired, or whose
	 * directory is not valid after download, is cancelled, which deletes its rows and resets its
	 * meta; otherwise a section that needs to expire is marked expired. Any change triggers
	 * refresh, and the method returns true.
	 */
	@Override
	public boolean checkExpired(OnLoadListener onLoadListener) {
		if (overviewContainer.isEmpty()) {
			return false;
		}
		LOG.debug("=== checkExpired ===");
		boolean needToRefresh = false;
		Collection<StampSectionSummary> values = overviewContainer.getSectionSummaryMap()
				.values();

		for (StampSectionSummary sectionSummary : values) {
			final SectionMeta sectionMeta = sectionSummary.getSectionMeta();
			// A new detail object for each section; only its DB-writing methods are used, so it
			// needs no loaded detail.
			SectionDetailBo<? extends AbstractSectionDetail> sectionDetailBo = new StampSectionDetailBoImpl();
			if (sectionMeta.isReallyExpired() || sectionMeta.isDirValidIfDownloaded() == false) {
				sectionDetailBo.cancelDownload(sectionSummary.id);
				needToRefresh = true;
			} else if (sectionMeta.needToExpire()) {
				sectionDetailBo.expireDownload(sectionSummary.id);
				needToRefresh = true;
			}
		}
		if (needToRefresh) {
			LOG.info("=== checkExpired needToRefresh ===");
			refresh(onLoadListener);
		}
		return needToRefresh;
	}

	/**
	 * Opens its own DBContainer and closes it in finally; the new container carries the given
	 * etag, and the API categories are applied before the DB maps.
	 */
	private StampOverviewContainer populateFromDB(List<StampCategory> list, String etag) {
		HandyProfiler parserProfiler = new HandyProfiler(LOG);

		StampOverviewContainer overviewContainer = new StampOverviewContainer(etag);
		DBContainer dbContainer = new DBContainer();
		try {
			this.sectionMetaMap = dbContainer.stampSectionMetaDao.getMap();
			Map<Long, List<Stamp>> stampSectionDetailMap = dbContainer.stampSectionDetailDao.getListWithSectionIdMap();
			Map<String, List<DateTimeFont>> dateTimeFontsMap = dbContainer.dateTimeFontDao.getListWithStampIdMap();
			overviewContainer.populate(list);
			overviewContainer.populate(sectionMetaMap, stampSectionDetailMap, dateTimeFontsMap);
		} finally {
			dbContainer.close();
			parserProfiler.tockWithDebug("StampOverviewBoImpl.populateFromDB");
		}
		
		return overviewContainer;
	}

	@Override
	public StampOverviewContainer getContainer() {
		return overviewContainer;
	}
	
	@Override
	public boolean isContainerEmpty() {
		return overviewContainer.isEmpty();
	}

	/**
	 * Rebuilds only when a container is already non-empty, reusing the stamp API's current list
	 * and etag with fresh DB rows, so sections changed by checkExpired show their new state.
	 * Publishing still needs the store list to be loaded, and load then runs in both cases.
	 */
	@Override
	public void refresh(OnLoadListener onLoadListener) {
		if (AppConfig.isDebug())
			LOG.info("StampOverviewBo.refresh");

		if (!overviewContainer.isEmpty()) {
			HandyProfiler parserProfiler = new HandyProfiler(LOG);
			populateStampOverviewContainer();
			updateStoreOverview();
			onLoadListener.onDataLoaded();
			if (AppConfig.isDebug()) {
				parserProfiler.tockWithInfo("StampOverviewBoImpl.refresh");
			}
		}
		
		load(onLoadListener);
	}

	/** Shop prices loaded for the current overview version. */
	private volatile ProductPriceMap extraData;

	@Override
	public ProductPriceMap getExtraData() {
		return extraData;
	}

	@Override
	public void setExtraData(ProductPriceMap extraData) {
		this.extraData = extraData;
	}

	@Override
	public boolean getAndClearDirty() {
		return dirty.getAndSet(false);
	}

	@Override
	public void setDirty() {
		dirty.set(true);
	}

	/**
	 * Marks itself loaded, publishes any staged container with the new store list, and forwards
	 * onDataLoaded only while load has not already notified the caller; exceptions are passed
	 * through unchanged.
	 */
	class StoreOverviewInnerOnLoadListener extends LoadedAwareOnLoadListener {
		private OnLoadListener listener;

		public StoreOverviewInnerOnLoadListener(OnLoadListener listener) {
			this.listener = listener;
		}

		@Override
		public void onDataLoaded() {
			super.onDataLoaded();
			updateStoreOverview();
			if (maketInfoLoaded == false) {
				listener.onDataLoaded();
			}
		}

		@Override
		public void onException(Exception e) {
			listener.onException(e);
		}

	}

	/**
	 * Builds and stages the container but does not notify the caller; that notification comes from
	 * load or from the store listener once the stores are attached.
	 */
	class StampOverviewInnerOnLoadListener extends LoadedAwareOnLoadListener {
		private OnLoadListener listener;

		public StampOverviewInnerOnLoadListener(OnLoadListener listener) {
			this.listener = listener;
		}

		@Override
		public void onDataLoaded() {
			super.onDataLoaded();
			populateStampOverviewContainer();
		}

		@Override
		public void onException(Exception e) {
			listener.onException(e);
		}

	}

}
