/*
 * Tab strategy that enables only the tabs whose group is in its group list. DEFAULT takes every
 * ShopTabGroupType, so under it no tab is disabled and every stamp tab button is registered. It
 * crosses Parcels by ordinal.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import java.util.Map;

import jp.quatenex.pick.android.camera.deco.model.ShopTabType.ShopTabGroupType;

public enum StampTabStrategy implements ShopTabStrategy {

    DEFAULT();

    private final ShopTabGroupType[] tabGroupTypes;

    private StampTabStrategy(ShopTabGroupType[] tabGroupTypes) {
        this.tabGroupTypes = tabGroupTypes;
    }

    private StampTabStrategy() {
        this(ShopTabGroupType.values());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, and createFromParcel indexes values() with it, so the order
        // of constants must not change between writing and reading.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<StampTabStrategy> CREATOR = new Parcelable.Creator<StampTabStrategy>() {

        @Override
        public StampTabStrategy createFromParcel(Parcel source) {
            return StampTabStrategy.values()[source.readInt()];
        }

        @Override
        public StampTabStrategy[] newArray(int size) {
            return new StampTabStrategy[size];
        }
    };

    private boolean isIncluded(ShopTabType storeTabType) {
        boolean includedChecket = false;
        for (ShopTabGroupType tabGroupType : tabGroupTypes) {
            if (storeTabType.getShopTabGroupType() == tabGroupType) {
                includedChecket = true;
                break;
            }
        }
        return includedChecket;
    }

    @Override
    public boolean isDisabledTab(ShopTabType shopTabType) {
        // A null tab counts as enabled rather than being checked.
        return shopTabType != null && !isIncluded(shopTabType);
    }

    @Override
    public void initTabButtons(Map<ShopTabType, ImageButton> tabButtonMap, Activity activity) {
        for (StampTabType tabType : StampTabType.values()) {
            // Each StampTabType's button is looked up by its view id in the given activity, so all
            // of them must exist in its layout. An excluded tab has its parent view hidden instead
            // of being mapped.
            ImageButton btn = (ImageButton) activity.findViewById(tabType.viewId);
            if (isIncluded(tabType)) {
                tabButtonMap.put(tabType, btn);
            } else {
                ((View) btn.getParent()).setVisibility(View.GONE);
            }
        }
    }
}
