/*
 * Keeps tooltip show flags and smart-tooltip check counts in two in-memory maps in front of
 * TooltipPreferenceDaoImpl. Reads come from the cache, and writes update the cache at once while
 * the storage write is handed to HandyExecutor. Smart tooltip flags share the generic flag storage
 * by adding SMART_TOOLTIP_OFFSET, so smart id 5 uses generic id 1005. A single shared object comes
 * from instance(); setContext must run before the first instance() call, because the dao field
 * takes the static context when that object is built. refresh() drops both caches, so the next
 * reads go to storage again.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;

import java.util.HashMap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.receiver.SettingsChangedReceiver;
import jp.quatenex.pick.android.common.helper.HandyExecutor;

public class TooltipPreferenceBoImpl implements TooltipPreference, TooltipPreferenceBo, Refreshable {
    static final LogObject LOG = new LogObject(TooltipPreference.class.getSimpleName());
    static Context context;
    static TooltipPreferenceBoImpl instance;

    /**
     * Id to flag; a missing entry means storage has not been read for that id yet.
     */
    HashMap<Integer, Boolean> tooltipCache = new HashMap<Integer, Boolean>();
    /**
     * Keyed by the smart id itself, without the offset.
     */
    HashMap<Integer, Integer> smartTooltipCountCache = new HashMap<Integer, Integer>();
    TooltipPreferenceDaoImpl dao = new TooltipPreferenceDaoImpl(context);

    /**
     * A tooltip checked more than this many times has its show flag cleared in
     * updateTimeToShowSmartTooltip.
     */
    static final int MAX_COUNT = 20;

    TooltipPreferenceBoImpl() {
    }

    public static TooltipPreferenceBoImpl instance() {
        if (instance == null) {
            instance = new TooltipPreferenceBoImpl();
        }

        return instance;
    }

    public static void setContext(Context context) {
        TooltipPreferenceBoImpl.context = context;
    }

    @Override
    public boolean getNeedToShowTooltipFlag(int genericTooltipId) {
        return getNeedToShowTooltipFlag(genericTooltipId, true);
    }

    @Override
    public void clearNeedToShowTooltipFlag(final int tooltipId) {
        HandyExecutor.execute(new Runnable() {
            public void run() {
                dao.clearNeedToShowTooltipFlag(tooltipId);
            }
        });

        // The cache is set on the calling thread, so the next read returns false from the cache
        // without waiting on storage.
        tooltipCache.put(tooltipId, false);
    }

    @Override
    public void refresh() {
        tooltipCache.clear();
        smartTooltipCountCache.clear();
    }

    @Override
    public void sendBroadcast() {
        // Announces a camera-preference settings change; reset() calls this right after handing
        // off the clear.
        SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.CAMERA_PREFERENCE);
    }

    @Override
    public void reset() {
        HandyExecutor.execute(new Runnable() {
            public void run() {
                tooltipCache.clear();
                smartTooltipCountCache.clear();
                dao.reset();
            }
        });

        sendBroadcast();
    }

    static final int SMART_TOOLTIP_OFFSET = 1000;

    private int getGenericTooltipIdFromSmartTooltipId(int smartTooltipId) {
        return smartTooltipId + SMART_TOOLTIP_OFFSET;
    }

    @Override
    public void clearNeedToShowSmartTooltipFlag(int smartTooltipId) {
        if (AppConfig.isDebug()) {
            LOG.info("clearNeedToShowSmartTooltipFlag "+" : "+smartTooltipId);
        }

        clearNeedToShowTooltipFlag(getGenericTooltipIdFromSmartTooltipId(smartTooltipId));
    }

    @Override
    public void updateTimeToShowSmartTooltip(final int smartTooltipId) {
        // Counting stops once the flag is false, so a cleared tooltip keeps its last count.
        boolean needToShowSmartTooltipFlag = getNeedToShowSmartTooltipFlag(smartTooltipId, true);

        if (needToShowSmartTooltipFlag) {
            // The current count comes from the cache when present and otherwise from storage, so
            // counting carries on across restarts.
            final int count = getCheckedSmartTooltipCount(smartTooltipId) + 1;

            HandyExecutor.execute(new Runnable() {
                public void run() {
                    dao.updateCheckedSmartTooltipCount(smartTooltipId, count);
                }
            });
            smartTooltipCountCache.put(smartTooltipId, count);

            if (AppConfig.isDebug()) {
                LOG.info(String.format("updateTimeToShowSmartTooltip (%d) = %d -> %d", smartTooltipId, count - 1, count));
            }

            // Example: the 21st check stores 21, exceeds MAX_COUNT of 20 and clears the flag;
            // after that, isTimeToShowSmartTooltip returns false for this id until the flag is set
            // again.
            if (count > MAX_COUNT) {
                this.clearNeedToShowSmartTooltipFlag(smartTooltipId);
            }
        }
    }

    @Override
    public boolean getNeedToShowSmartTooltipFlag(int smartTooltipId, boolean defaultValue) {
        return getNeedToShowTooltipFlag(getGenericTooltipIdFromSmartTooltipId(smartTooltipId), defaultValue);
    }

    @Override
    public boolean isTimeToShowSmartTooltip(int smartTooltipId, int baseThresholdCount, int lastCountAdded) {
        boolean ret = false;

        boolean needToShowSmartTooltipFlag = getNeedToShowSmartTooltipFlag(smartTooltipId, true);
        if (needToShowSmartTooltipFlag) {
            // lastCountAdded is added to the stored count, and the tooltip is due only when the
            // sum equals the threshold or its double or quadruple exactly. With threshold 3 and a
            // stored count of 5, lastCountAdded 1 gives 6 and returns true, while 2 gives 7 and
            // returns false.
            int count = lastCountAdded + getCheckedSmartTooltipCount(smartTooltipId);
            if (count == baseThresholdCount || count == baseThresholdCount * 2 || count == baseThresholdCount * 4) {

                ret = true;
            }
        }

        return ret;
    }

    public int getCheckedSmartTooltipCount(int smartTooltipId) {
        int ret = 0;

        // The first read for an id loads it from storage, which gives 0 when never written, and
        // caches it.
        if (!smartTooltipCountCache.containsKey(smartTooltipId)) {
            ret = dao.getCheckedSmartTooltipCount(smartTooltipId);
            smartTooltipCountCache.put(smartTooltipId, ret);
        } else {
            ret = smartTooltipCountCache.get(smartTooltipId);
        }

        return ret;
    }

    @Override
    public boolean getNeedToShowTooltipFlag(int tooltipId, boolean defaultValue) {
        boolean ret = defaultValue;

        // On a cache miss, the flag is read with the caller's default and that result, default
        // included, is cached, so later calls for this id return it whatever default they pass.
        if (tooltipCache.get(tooltipId) == null) {
            ret = dao.getNeedToShowTooltipFlag(tooltipId, defaultValue);

            tooltipCache.put(tooltipId, ret);
        } else {
            ret = tooltipCache.get(tooltipId);
        }

        return ret;
    }

    @Override
    public void setNeedToShowSmartTooltipFlag(int smartTooltipId, final boolean needToShowTooltipFlag) {
        final int tooltipId = getGenericTooltipIdFromSmartTooltipId(smartTooltipId);

        HandyExecutor.execute(new Runnable() {
            public void run() {
                dao.setNeedToShowTooltipFlag(tooltipId, needToShowTooltipFlag);
            }
        });
        // Unlike clearNeedToShowTooltipFlag, this drops the cache entry instead of writing the new
        // value into it, so the next read loads the flag from storage.
        tooltipCache.remove(tooltipId);
    }

}
