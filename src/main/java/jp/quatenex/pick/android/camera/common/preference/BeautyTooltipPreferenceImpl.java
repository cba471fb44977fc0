/*
 * Keeps a running count and per-tooltip "shown" flags in one shared-preferences file opened with
 * MODE_MULTI_PROCESS. The count is read with a default of 0 and raised by reading the current
 * value and then committing the value plus one. Each "shown" flag uses the tooltip id's decimal
 * string as its key and defaults to false. Every call reopens the preferences file instead of
 * holding it in a field.
 */
package jp.quatenex.pick.android.camera.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class BeautyTooltipPreferenceImpl implements BeautyTooltipPreference {

    public static final String PREFERENCE_FILE_NAME = "beautyTooltip";

    public static final String KEY_DECO_IMAGE_COUNT = "decoImageCount";

    private Context context;

    public BeautyTooltipPreferenceImpl(Context context) {
        this.context = context;
    }

    @Override
    public int getDecoImageCount() {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS).getInt(
                KEY_DECO_IMAGE_COUNT, 0);
    }

    @Override
    public void increaseDecoImageCount() {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        // A missing key reads as 0, so the first call stores 1; a stored 4 becomes 5.
        int currentCount = preference.getInt(KEY_DECO_IMAGE_COUNT, 0);
        Editor edit = preference.edit();
        edit.putInt(KEY_DECO_IMAGE_COUNT, currentCount + 1);
        edit.commit();
    }

    @Override
    public boolean isSmartGuideShown(Integer beautyTooltipId) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        // The key is the Integer's toString, so id 12 uses key "12"; a null id throws
        // NullPointerException here.
        return preference.getBoolean(beautyTooltipId.toString(), false);
    }

    @Override
    public void setSmartGuideShown(Integer beautyTooltipId, boolean isShow) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_MULTI_PROCESS);
        Editor edit = preference.edit();
        // Writes false as well as true, so a flag can be reset by passing false.
        edit.putBoolean(beautyTooltipId.toString(), isShow);
        edit.commit();
    }

}
