/*
 * Caches BeautyTooltipPreferenceImpl behind a lazily built singleton. Reads fill in-memory maps
 * from impl on first use, and writes update the maps at once while the stored change goes through
 * HandyExecutor. As with the basic settings, setContext must run before the first instance() call,
 * since impl is built from the static context at that point.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class BeautyTooltipPreferenceAsyncImpl implements BeautyTooltipPreference {

    static Context context;
    static BeautyTooltipPreferenceAsyncImpl instance;

    BeautyTooltipPreferenceImpl impl = new BeautyTooltipPreferenceImpl(context);

    BeautyTooltipPreferenceAsyncImpl() {
    }
    
    static public BeautyTooltipPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new BeautyTooltipPreferenceAsyncImpl();
        }

        return instance;
    }


    static public void setContext(Context context) {
        BeautyTooltipPreferenceAsyncImpl.context = context;
    }


    /**
     * cache holds only the "decoImageCount" entry; cacheSmartGuide is keyed by the guide id's
     * decimal string, e.g. 3 becomes "3".
     */
    Map<String, Integer> cache = new HashMap<String, Integer>();
    Map<String, Boolean> cacheSmartGuide = new HashMap<String, Boolean>();

    @Override
    public int getDecoImageCount() {

        int cachedData;

        if (cache.get("decoImageCount") == null) {
            cachedData = impl.getDecoImageCount();
            cache.put("decoImageCount", cachedData);
        } else {
            cachedData = cache.get("decoImageCount");
        }
        return cachedData;
    }
    
    @Override
    public void increaseDecoImageCount() {
        int count;
        if (cache.get("decoImageCount") == null) {
            count = impl.getDecoImageCount();
        } else {
            count = cache.get("decoImageCount");
        }

        // The cache is bumped from its own value, e.g. 4 to 5, while impl is told to increment its
        // stored count rather than being given the new number.
        cache.put("decoImageCount", count + 1);
        
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.increaseDecoImageCount();
            }
        });
    }

    @Override
    public boolean isSmartGuideShown(final Integer beautyTooltipId) {

        boolean cachedData;

        // A missed lookup reads impl and caches the answer, so each id reaches storage once per
        // process.
        if ( beautyTooltipId == null || cacheSmartGuide.get(beautyTooltipId.toString())==null ) {
            cachedData = impl.isSmartGuideShown(beautyTooltipId);
            cacheSmartGuide.put(beautyTooltipId.toString(), cachedData);
        } else {
            cachedData = cacheSmartGuide.get(beautyTooltipId.toString());
        }

        return cachedData;
    }

    @Override
    public void setSmartGuideShown(final Integer beautyTooltipId, final boolean shown) {
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSmartGuideShown(beautyTooltipId, shown);
            }
        });
        
        cacheSmartGuide.put(beautyTooltipId.toString(), shown);
    }
}
