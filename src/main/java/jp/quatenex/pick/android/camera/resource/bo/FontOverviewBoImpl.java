/*
 * Merges the server font list with the locally downloaded fonts and their metadata into a
 * FontOverviewContainer for display. load asks the current FontServerApi for data.
 * FontOnLoadListener then reads the downloaded list and meta map from the database, merges them in
 * populateContainer, and publishes a new container before notifying the caller. checkExpired and
 * refresh replace api with a new instance, so later merges read from that one.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.resource.api.FontServerApi;
import jp.quatenex.pick.android.camera.resource.api.FontServerApiImpl;
import jp.quatenex.pick.android.camera.resource.dao.DownloadedFontDao;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.FontMeta;
import jp.quatenex.pick.android.camera.resource.model.FontOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.LocaledDownloadedFont;

public class FontOverviewBoImpl implements FontOverviewBo {
	static final LogObject LOG = new LogObject("njapp");
	FontServerApi api = new FontServerApiImpl();
	/**
	 * Replaced, never mutated, by populateContainer; being volatile, getContainer returns either
	 * the old container or a fully populated new one.
	 */
	volatile FontOverviewContainer fontContainer = new FontOverviewContainer();
	/**
	 * Survives container rebuilds: each new container is populated from it, so a font stays marked
	 * as downloading after a reload.
	 */
	Set<Long> downloadingIdSet = Collections.synchronizedSet(new HashSet<Long>());
	AtomicBoolean dirty = new AtomicBoolean(false);
	
	private void populate(FontServerApi api){
		HandyProfiler profiler = new HandyProfiler(LOG);
		List<DownloadedFont> downloadedList;
		Map<Long, FontMeta> fontMetaMap;
		List<Font> localList;
		
		DBContainer dbContainer = new DBContainer();
		try {
			DownloadedFontDao downloadedFontDao = dbContainer.downloadedFontDao;
			downloadedList = downloadedFontDao.getDownloadedList();
			fontMetaMap = dbContainer.fontMetaDao.getMap();
		} finally {
			dbContainer.close();
		}
		localList = api.getList();
		
		// Copied because removeDuplicatedFontList removes entries, which would otherwise shrink
		// the API's own list; the Font objects are shared, so their sortOrder is still written.
		List<Font> temp = new ArrayList<Font>(localList);
		populateContainer(temp, downloadedList, fontMetaMap);
		
        if (AppConfig.isDebug()) {
        	profiler.tockWithDebug("FontBoImpl.populate");
        }
	}
	
	public boolean load(OnLoadListener listener) {
		FontServerApi loadingApi = api;
		OnLoadListener onLoadApiListener = new FontOnLoadListener(listener, loadingApi);
		HandyProfiler profiler = new HandyProfiler(LOG);
		loadingApi.load(onLoadApiListener);
        if (AppConfig.isDebug()) {
        	profiler.tockWithDebug("FontBoImpl.load");
        }
        // Runs against the container built by the previous load, so on the first load the
        // container is empty and nothing is checked. Its refresh wraps the caller's listener
        // itself, so the list is rebuilt from the refreshed API, not again from this one.
        checkExpired(listener);
        // Reflects fontContainer at the moment this returns, not necessarily the data just
        // requested.
        return !isContainerEmpty();
	}
	
	class FontOnLoadListener implements OnLoadListener {
		private OnLoadListener listener;
		// The answer is read from the API that was loaded: a refresh meanwhile replaces api with
		// one still empty.
		private final FontServerApi api;

		public FontOnLoadListener(OnLoadListener listener, FontServerApi api) {
			this.listener = listener;
			this.api = api;
		}

		public void onDataLoaded() {
			populate(api);
			listener.onDataLoaded();
		}

		@Override
		public void onException(Exception e) {
			listener.onException(e);
		}
	}
	
	void populateContainer(List<Font> fontList, List<DownloadedFont> downloadedList, Map<Long, FontMeta> metaMap) {
		removeDuplicatedFontList(fontList, downloadedList);
		
		BasicPreference pref = BasicPreferenceAsyncImpl.instance();
		BasicPreference.LocaleType prefLocaled = pref.getLocale();
		BasicPreference.LocaleType systemLocale = pref.getDefaultLocale();
		
		FontOverviewContainer fontOverviewContainer = new FontOverviewContainer();
		fontOverviewContainer.populate(fontList, downloadedList, metaMap, prefLocaled, systemLocale, downloadingIdSet);
		// Assigned only after populate has finished, so readers never see a partly built
		// container.
		fontContainer = fontOverviewContainer;
	}

	/**
	 * Each server font gets sortOrder equal to its position. A downloaded font that is also on the
	 * server takes that order, and the server entry is removed; a downloaded font missing from the
	 * server is dropped. Example: server ids [5, 7, 9] and downloaded [7, 3] give 7 the sortOrder
	 * 1, leave fontList as [5, 9], and remove 3 with a warning.
	 */
	private void removeDuplicatedFontList(List<Font> fontList, List<DownloadedFont> downloadedList) {
		HashMap<Long, Font> fontMap = new HashMap<Long, Font>();
		int index = 0;
		for (Font font : fontList) {
			fontMap.put(font.id, font);
			font.sortOrder = index++;
		}
		List<DownloadedFont> removedListSinceInconsistency = new ArrayList<DownloadedFont>();
		for (DownloadedFont downloadedFont : downloadedList) {
			Font font = fontMap.get(downloadedFont.id);
			if (font != null) {
				fontList.remove(font);
				downloadedFont.setSortOrder(font.sortOrder);
			} else {
				removedListSinceInconsistency.add(downloadedFont);
			}
		}
		
		// Only fonts not already downloaded are filtered for server-side expiry; downloaded ones
		// stay in downloadedList either way.
		removeExpiredAtServer(fontList);
		
		// Removed after the loop, because removing from downloadedList while iterating it would
		// throw ConcurrentModificationException.
		for (DownloadedFont removed : removedListSinceInconsistency) {
			LOG.warn("downloadedFont is removed since inconsistency - " + removed);
			downloadedList.remove(removed);
		}
		
		// Sorted by DownloadedFont's natural ordering after the sort orders were copied from the
		// server list.
		Collections.sort(downloadedList);
	}
	
	private void removeExpiredAtServer(List<Font> fontList) {
		HandyProfiler profiler = new HandyProfiler(LOG);

		List<Font> expiredList = new ArrayList<Font>();
		for (Font font : fontList) {
			if (font.isDownloadableExpired()) {
				expiredList.add(font);
			}
		}
		for (Font expired : expiredList) {
			fontList.remove(expired);
		}

		if (AppConfig.isDebug()) {
			profiler.tockWithDebug("FontBoImpl.removeExpiredAtServer");
		}
	}

	public FontOverviewContainer getContainer() {
		return fontContainer;
	}


	public void refresh(OnLoadListener listener) {
		// A fresh instance starts with an empty list, so results from the old API cannot enter the
		// new merge.
		api = new FontServerApiImpl();
		load(listener);
	}
	
	@Override
	public boolean checkExpired(OnLoadListener listener) {
		boolean needToRefresh = false;
		if (fontContainer.isEmpty() == false) {
			LOG.debug("=== checkExpired ===");
			for (LocaledDownloadedFont downloadedFont : fontContainer.downloadedListWithEngLang) {
				DownloadedFontBo downloadedFontBo = new DownloadedFontBoImpl();
				if (downloadedFont.isReallyExpired()) {
					downloadedFontBo.cancelDownload(downloadedFont.getId());
					needToRefresh = true;
				} else if (downloadedFont.needToExpire()) {
					downloadedFontBo.expireDownload(downloadedFont.getId());
					needToRefresh = true;
				}
			}
			if (needToRefresh) {
				LOG.info("=== checkExpired needToRefresh ===");
				api = new FontServerApiImpl();
				api.load(new FontOnLoadListener(listener, api));
			}
		}
		return needToRefresh;
	}

	@Override
	public void updateDownloadingStatus(long id, boolean downloading) {
		fontContainer.updateDownloadingStatus(id, downloading);
		if (downloading) {
			downloadingIdSet.add(id);
		} else {
			downloadingIdSet.remove(id);
		}
	}

	
	@Override
	public boolean isContainerEmpty() {
		return fontContainer.isEmpty();
	}
	
	@Override
	public boolean getAndClearDirty() {
		return dirty.getAndSet(false);
	}
	
	@Override
	public void setDirty() {
		dirty.set(true);
	}

}
