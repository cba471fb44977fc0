/*
 * Puts in-memory caches in front of FilterPreferenceImpl: one map for ordinary and one for beauty
 * opacities, both keyed by filterType.toString(). A read that misses fills the map from storage; a
 * write updates the map at once and passes the store to HandyExecutor. Like the other wrappers it
 * is a singleton built on first use, and setContext must come before the first instance(). There
 * is no broadcast or refresh here, so a cached entry is replaced only by this object's own
 * setters.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.deco.filter.FilterType;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class FilterPreferenceAsyncImpl implements FilterPreference {

	public static final LogObject LOG = new LogObject("njapp");
	static FilterPreferenceAsyncImpl instance;
	FilterPreferenceImpl impl;
	static Context context;

	FilterPreferenceAsyncImpl() {
		impl = new FilterPreferenceImpl(context);
	}

	public static FilterPreferenceAsyncImpl instance() {
		if (instance == null) {
			instance = new FilterPreferenceAsyncImpl();
		}
		return instance;
	}

	public static void setContext(Context context) {
		FilterPreferenceAsyncImpl.context = context;
	}

	Map<String, Integer> cache = new HashMap<String, Integer>();
	Map<String, Integer> beautyCache = new HashMap<String, Integer>();

	@Override
	public int getFilterOpacity(FilterType filterType) {
		LOG.debug("getFilterOpacity");
		// A null filter type returns 255 and is never cached.
		if (filterType == null) {
			return 255;
		}
		int opacity;
		// Each key is loaded from storage at most once; after that the map value is returned
		// instead of the stored one.
		if (cache.get(filterType.toString()) == null) {
			opacity = impl.getFilterOpacity(filterType);
			cache.put(filterType.toString(), opacity);
		} else {
			opacity = cache.get(filterType.toString());
		}
		LOG.debug("getFilterOpacity:" + filterType + opacity);
		return opacity;
	}

	@Override
	public void setFilterOpacity(final FilterType filterType, final int opacity) {
		LOG.debug("setFilterOpacity");
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setFilterOpacity(filterType, opacity);
			}
		});
		// The cache is written in the calling thread after the task is scheduled, so an immediate
		// get sees the new opacity.
		cache.put(filterType.toString(), opacity);
	}

	@Override
	public int getBeautyFilterOpacity(FilterType filterType) {
		if (filterType == null) {
			return 255;
		}
		int opacity;
		if (beautyCache.get(filterType.toString()) == null) {
			opacity = impl.getBeautyFilterOpacity(filterType);
			beautyCache.put(filterType.toString(), opacity);
		} else {
			opacity = beautyCache.get(filterType.toString());
		}
		LOG.debug("getBeautyFilterOpacity:" + filterType + opacity);
		return opacity;
	}

	@Override
	public void setBeautyFilterOpacity(final FilterType filterType, final int opacity) {
		LOG.debug("setBeautyFilterOpacity");
		HandyExecutor.execute(new Runnable() {
			public void run() {
				impl.setBeautyFilterOpacity(filterType, opacity);
			}
		});
		beautyCache.put(filterType.toString(), opacity);
	}

}
