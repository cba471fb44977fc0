/*
 * Restricts the stamp tabs to shop and purchased: initTabButtons hides the containers of the other
 * seven tab buttons and puts only those two buttons in the caller's map, matching isDisabledTab,
 * which disables every other type.
 */
package jp.quatenex.pick.android.camera.deco.tab;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import java.util.Map;

import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.camera.R;

/**
 * shop과 purchased탭만 활성화 되도록한다.
 */
public class ShopOnlyStrategy implements StampTabStrategy {
	
	@Override
	public boolean isDisabledTab(StampTabType stampTabType) {
		if (stampTabType == StampTabType.SHOP || stampTabType == StampTabType.PURCHASED) {
			return false;
		}
		return true;
	}

	@Override
	public void initTabButtons(Map<StampTabType, ImageButton> tabButtonMap, Activity activity) {
		int[] resIdArray = {R.id.history_tab, R.id.sponsor_tab, R.id.normal_tab, 
				R.id.character_tab, R.id.face_tab, R.id.message_tab, R.id.alphabet_tab};
		for (int resId : resIdArray) {
			// The parent layout is hidden so the whole tab cell disappears, not just the button;
			// each id must exist in the activity's current layout, or getParent is called on null.
			View parentLayout = (View) activity.findViewById(resId).getParent();
			parentLayout.setVisibility(View.GONE);
		}
		tabButtonMap.put(StampTabType.SHOP, (ImageButton) activity.findViewById(R.id.shop_tab));
		tabButtonMap.put(StampTabType.PURCHASED, (ImageButton) activity.findViewById(R.id.purchased_tab));
	}
	
	@Override
	public boolean ableToSelectStamp() {
		return true;
	}
}
