/*
 * Loads the frame list from the server through a caching JSON client, and falls back to a bundled
 * asset when the response is empty or loading fails. Either path merges the stored properties of
 * each frame (new-mark read date, fold state) into the parsed frames before notifying the
 * listener. Only the server path rebuilds the free-ratio subset. setFolded updates both the frame
 * in memory and the database, so the state is applied again on the next load.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.dao.FrameDaoImpl;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.model.Frame;
import jp.quatenex.pick.android.camera.resource.model.FrameListContainer;
import jp.quatenex.pick.android.camera.resource.model.ResultContainer;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCache;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtag;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;
import jp.quatenex.pick.android.common.model.DeviceInfo;

public class FrameBoImpl implements FrameBo {
	static final String FRAME_ASSET_NAME = "frame_list_ver3.json";

	static final LogObject LOG = new LogObject("njapp");
	
	HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();
	String frameUrl = "/frame/v3";
	boolean loadedFromLocalResource = false;
	
	/**
	 * Volatile because the load callbacks replace these lists while getList and
	 * getFreeSupportedList may read them.
	 */
	volatile List<Frame> list = new ArrayList<Frame>();
	volatile List<Frame> freeSupportedList = new ArrayList<Frame>();
	private Context context;
	
	public FrameBoImpl(Context context) {
		this.context = context;
	}
	
	/**
	 * The device UUID is appended as a path segment: server base + /frame/v3/ + UUID, then
	 * suffixed.
	 */
	String getUrl() {
		StringBuilder urlBuilder = new StringBuilder(128);
		urlBuilder.append(ServerTypeHelper.getserverType().getServer()).append(frameUrl).append("/").append(DeviceInfo.getUUID());
		return SuffixedUrlBuilder.getSuffixedUrlFromUrl(urlBuilder.toString());
	}

	static Gson buildGsonBuilder() {
		return new GsonBuilder()
		    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
		    .create();
	}
	
	@Override
	public void load(OnLoadListener listener) {
		AssertException.assertNotNull(listener);
		HandyJsonClientWithCache.OnLoadJsonListener onLoadJsonListener = new FrameLoadListener(listener);
		handyJsonClientWithCache.load(getUrl(), onLoadJsonListener);
	}

	/**
	 * A null list counts as empty, which covers a response whose list field was absent.
	 */
	boolean isEmpty() {
		return list == null ? true : list.isEmpty();
	}
	
	@Override
	public List<Frame> getList() {
		return list;
	}

	@Override
	public void setFolded(String frameName, boolean folded) {
		// Only the first frame with that name is changed; the database row is updated even when no
		// frame matched.
		for (Frame frame : list) {
			if (frame.getName().equals(frameName)) {
				frame.folded = folded;
				break;
			}
		}
		
		DBContainer dbContainer = new DBContainer();
		try {
			dbContainer.frameDao.update(frameName, folded);
		} finally {
			dbContainer.close();
		}
	}

	class FrameLoadListener implements HandyJsonClientWithCache.OnLoadJsonListener {
		private final OnLoadListener listener;
		
		FrameLoadListener(OnLoadListener listener) {
			this.listener = listener;
		}
		
		public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception {
			HandyProfiler profiler = new HandyProfiler(LOG);
			Gson gson = buildGsonBuilder();
			Type type = new TypeToken<ResultContainer<FrameListContainer>>() {}.getType();
	        ResultContainer<FrameListContainer> frameResultContainer = gson.fromJson(jsonWithEtag.reader, type);
			profiler.tockWithDebug(("FrameBoImpl.onReadyToParse"));
			// The server list is stored before the empty check, so on an empty response it is then
			// replaced by the asset list.
			list = frameResultContainer.result.list;
			if (isEmpty()) {
				loadLocalResource();
			} else {
				updatePropertiesFromDB();				
				populateFreeSupportedList();
				listener.onDataLoaded();
			}
		}

		/**
		 * Failures are logged and answered with the bundled asset; once the asset has loaded,
		 * later failures do not reach the listener.
		 */
		public void onException(Exception e) {
			LOG.warn(e);
			if (loadedFromLocalResource == false) {
				loadLocalResource();
			}
		}
		
		/**
		 * The asset holds a bare FrameListContainer, not the ResultContainer wrapper the server
		 * returns. freeSupportedList is not rebuilt on this path, and any error, including a
		 * missing asset, goes to listener.onException.
		 */
		void loadLocalResource() {
			try {
				Gson gson = buildGsonBuilder();
				Reader reader = new InputStreamReader(context.getAssets().open(FRAME_ASSET_NAME));
				FrameListContainer frameListContainer = gson.fromJson(reader, FrameListContainer.class);
				list = frameListContainer.list;
				updatePropertiesFromDB();
				listener.onDataLoaded();
				// Set only after success, so a failed asset load is tried again on the next
				// exception.
				loadedFromLocalResource = true;
			} catch (Exception e) {
				LOG.error(e);
				listener.onException(e);
			}
		}
		
		private void populateFreeSupportedList() {
			List<Frame> freeSupportedList = new ArrayList<Frame>();
			for (Frame frame : list) {
				if (frame.freeRatioAvailable) {
					freeSupportedList.add(frame);
				}
			}
			// Built in a local list and assigned once, so readers never see it half filled.
			FrameBoImpl.this.freeSupportedList = freeSupportedList;
		}

		private void updatePropertiesFromDB() {
			Map<String, FrameDaoImpl.FrameProperties> framePropertiesMap;
			DBContainer dbContainer = new DBContainer();
			try {
				framePropertiesMap = dbContainer.frameDao.getMap();
			} finally {
				dbContainer.close();
			}
			for (Frame frame : list) {
				FrameDaoImpl.FrameProperties propeties = framePropertiesMap.get(frame.name);
				if (propeties != null) {
					frame.setLastReadDateOfNewMark(propeties.lastReadDateOfNewMark);
					// Fold state is restored only for frames that have sub-frames, while the
					// new-mark date is restored for every frame that has stored properties.
					if (frame.hasSubFrames()) {
						frame.folded = propeties.folded;
					}
				}
			}			
		}
		
		
	}


	@Override
	public List<Frame> getFreeSupportedList() {
		return freeSupportedList;
	}
}
