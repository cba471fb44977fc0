/*
 * Decides which shop tabs are disabled and registers the visible tab buttons of an activity, and
 * it can be passed in a Parcel.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.app.Activity;
import android.os.Parcelable;
import android.widget.ImageButton;

import java.util.Map;

public interface ShopTabStrategy extends Parcelable {

    boolean isDisabledTab(ShopTabType storeTabType);

    void initTabButtons(Map<ShopTabType, ImageButton> tabButtonMap, Activity activity);
}
