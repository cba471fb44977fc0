/*
 * Shows every stamp tab except shop and purchased: the constructor hides those two tab cells at
 * once, initTabButtons registers the other seven buttons, and isDisabledTab also disables PHOTO,
 * which gets no button. Stamps remain selectable.
 */
package jp.quatenex.pick.android.camera.deco.tab;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import java.util.Map;

import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.camera.R;

/**
 * Shop/Purchased 탭이 제외된다.
 */
public class WithoutShopStrategy implements StampTabStrategy {

    /**
     * Hiding happens at construction, so the activity's layout must already be set; a missing
     * shop_tab or purchased_tab view makes getParent fail. The parent is hidden so the whole cell
     * disappears, not just the button.
     */
    public WithoutShopStrategy(Activity stampActivity) {
        View parentLayout = (View) stampActivity.findViewById(R.id.shop_tab).getParent();
        parentLayout.setVisibility(View.GONE);
        parentLayout = (View) stampActivity.findViewById(R.id.purchased_tab).getParent();
        parentLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean isDisabledTab(StampTabType stampTabType) {
        // Any type not listed here, such as HISTORY, is enabled.
        if (stampTabType == StampTabType.SHOP || stampTabType == StampTabType.PURCHASED || stampTabType == StampTabType.PHOTO) {
            return true;
        }
        return false;
    }

    @Override
    public void initTabButtons(Map<StampTabType, ImageButton> tabButtonMap, Activity activity) {
        // SHOP, PURCHASED and PHOTO are left out of the map to match isDisabledTab.
        tabButtonMap.put(StampTabType.HISTORY, (ImageButton) activity.findViewById(R.id.history_tab));
        tabButtonMap.put(StampTabType.SPONSOR, (ImageButton) activity.findViewById(R.id.sponsor_tab));
        tabButtonMap.put(StampTabType.KIRAKIRA, (ImageButton) activity.findViewById(R.id.normal_tab));
        tabButtonMap.put(StampTabType.CHARACTER, (ImageButton) activity.findViewById(R.id.character_tab));
        tabButtonMap.put(StampTabType.ACCESSORY, (ImageButton) activity.findViewById(R.id.face_tab));
        tabButtonMap.put(StampTabType.MESSAGE, (ImageButton) activity.findViewById(R.id.message_tab));
        tabButtonMap.put(StampTabType.ALPHABET, (ImageButton) activity.findViewById(R.id.alphabet_tab));
    }

    @Override
    public boolean ableToSelectStamp() {
        return true;
    }
}
