/*
 * Loads the section summaries of one store and merges them with the download state stored in the
 * local DB into a StoreOverviewContainer. load and refresh pass storeId to the API, and it is 0
 * until setStoreId is called. When the API's listener fires, populateContainer rebuilds the
 * container from the DB and then the caller is notified. checkExpired marks sections as cancelled
 * or expired in the DB and, if any changed, reloads through a fresh API object.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.api.StoreContainerApi;
import jp.quatenex.pick.android.camera.resource.api.StoreContainerApiImpl;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.StoreOverviewContainer;

public class StoreContainerBoImpl implements StoreContainerBo {
	final static LogObject LOG = new LogObject("njapp");
	private int storeId;

	StoreContainerApi storeContainerApi = new StoreContainerApiImpl();

	private volatile StoreOverviewContainer overviewContainer = new StoreOverviewContainer();

	private void populateContainer() {
		// Replaces the volatile field in one write, so getContainer returns either the old
		// container or the fully built new one.
		overviewContainer = populateFromDB(storeContainerApi.getList());
	}

	@Override
	public boolean load(final OnLoadListener onLoadListener) {
		AssertException.assertNotNull(onLoadListener);
		
		OnLoadListener storeContainerInnerOnLoadListener = new StoreContainerInnerOnLoadListener(onLoadListener);
		storeContainerApi.load(storeId, storeContainerInnerOnLoadListener);

		checkExpired(onLoadListener);
		return true;
	}

	/**
	 * Unlike the stamp overview, only isReallyExpired leads to cancellation here; directory
	 * validity is not checked.
	 */
	@Override
	public boolean checkExpired(OnLoadListener onLoadListener) {
		if (overviewContainer.isEmpty()) {
			return false;
		}
		LOG.debug("=== checkExpired ===");
		boolean needToRefresh = false;
		for (final StampSectionSummary sectionSummary : overviewContainer.sectionSummaries) {
			final SectionMeta sectionMeta = sectionSummary.getSectionMeta();
			SectionDetailBo<? extends AbstractSectionDetail> sectionDetailBo = new StampSectionDetailBoImpl();
			if (sectionMeta.isReallyExpired()) {
				sectionDetailBo.cancelDownload(sectionSummary.id);
				needToRefresh = true;
			} else if (sectionMeta.needToExpire()) {
				sectionDetailBo.expireDownload(sectionSummary.id);
				needToRefresh = true;
			}
		}
		if (needToRefresh) {
			LOG.info("=== checkExpired needToRefresh ===");
			// A new StoreContainerApiImpl is created before reloading, as refresh also does, so
			// the reload does not go through the API object used by the first load.
			storeContainerApi = new StoreContainerApiImpl();
			storeContainerApi.load(storeId, new StoreContainerInnerOnLoadListener(onLoadListener));
		}
		return needToRefresh;
	}

	/**
	 * Reads every section meta and the stamp lists grouped by section id, then lets the container
	 * join them with the API summaries; the DB is closed in finally.
	 */
	private StoreOverviewContainer populateFromDB(List<StampSectionSummary> stampSectionSummaryList) {
		HandyProfiler parserProfiler = new HandyProfiler(LOG);

		StoreOverviewContainer overviewContainer = new StoreOverviewContainer();
		DBContainer dbContainer = new DBContainer();
		try {
			Map<Long, SectionMeta> stampSectionMetaMap = dbContainer.stampSectionMetaDao.getMap();
			Map<Long, List<Stamp>> stampSectionDetailMap = dbContainer.stampSectionDetailDao.getListWithSectionIdMap();
			overviewContainer.populate(stampSectionSummaryList, stampSectionMetaMap, stampSectionDetailMap);
		} finally {
			dbContainer.close();
			parserProfiler.tockWithDebug("StoreOverviewContainer.populateFromDB");
		}
		return overviewContainer;
	}

	@Override
	public StoreOverviewContainer getContainer() {
		return overviewContainer;
	}
	
	@Override
	public boolean isContainerEmpty() {
		return overviewContainer.isEmpty();
	}

	@Override
	public void refresh(OnLoadListener onLoadListener) {
		// Swaps in a new API object and then runs the normal load, including its expiry check.
		storeContainerApi = new StoreContainerApiImpl();
		load(onLoadListener);
	}

	@Override
	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	/**
	 * Rebuilds the container before notifying, so the caller's onDataLoaded already sees the new
	 * data through getContainer; exceptions are forwarded unchanged.
	 */
	class StoreContainerInnerOnLoadListener implements OnLoadListener {
		private OnLoadListener listener;

		public StoreContainerInnerOnLoadListener(OnLoadListener listener) {
			this.listener = listener;
		}

		@Override
		public void onDataLoaded() {
			populateContainer();
			listener.onDataLoaded();
		}

		@Override
		public void onException(Exception e) {
			listener.onException(e);
		}
		
	}

}
