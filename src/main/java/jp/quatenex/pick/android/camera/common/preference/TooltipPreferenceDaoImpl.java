/*
 * Reads and writes tooltip show flags and smart-tooltip check counts directly in the
 * SharedPreferences file named by PREFERENCE_FILE_NAME, with no caching. Flags are stored under
 * "tooltip_" plus the id and counts under "tooltip_count_" plus the id. Both kinds therefore live
 * in one file, and reset() hands that whole file to PreferenceHelper.clearPreference. Each write
 * commits before returning.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.pick.android.camera.common.helper.PreferenceHelper;

public class TooltipPreferenceDaoImpl implements TooltipPreference {

    public static final String PREFERENCE_FILE_NAME = "tooltip";
    private Context context;

    public TooltipPreferenceDaoImpl(Context context) {
        this.context = context;
    }

    private String getGenericTooltipIdString(int genericTooltipId) {
        // TooltipPreferenceBoImpl passes smart ids here with its offset added, so smart id 5's
        // flag lands under tooltip_1005.
        return "tooltip_" + Integer.toString(genericTooltipId);
    }

    @Override
    public boolean getNeedToShowTooltipFlag(int genericTooltipId) {
        // An unset flag means the tooltip should still be shown.
        return getNeedToShowTooltipFlag(genericTooltipId, true);
    }

    @Override
    public void clearNeedToShowTooltipFlag(int genericTooltipId) {
        setNeedToShowTooltipFlag(genericTooltipId, false);
    }

    public void setNeedToShowTooltipFlag(int genericTooltipId, boolean needToShowTooltipFlag) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(getGenericTooltipIdString(genericTooltipId), needToShowTooltipFlag);
        editor.commit();
    }

    @Override
    public void reset() {
        PreferenceHelper.clearPreference(context, PREFERENCE_FILE_NAME);
    }

    private String getSmartTooltipCountIdString(int genericTooltipId) {
        // Callers pass the smart id without the offset, so a smart tooltip's count key and flag
        // key carry different numbers.
        return "tooltip_count_" + Integer.toString(genericTooltipId);
    }

    public void updateCheckedSmartTooltipCount(int smartTooltipId, int count) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(getSmartTooltipCountIdString(smartTooltipId), count);
        editor.commit();
    }

    public int getCheckedSmartTooltipCount(int smartTooltipId) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        // A tooltip that was never counted reads as 0.
        return preference.getInt(getSmartTooltipCountIdString(smartTooltipId), 0);
    }

    public boolean getNeedToShowTooltipFlag(int genericTooltipId, boolean defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
        return preference.getBoolean(getGenericTooltipIdString(genericTooltipId), defaultValue);
    }

}
