package jp.quatenex.pick.android.camera.deco.tab;

import android.app.Activity;
import android.widget.ImageButton;

import java.util.Map;

import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.camera.R;

/**
 * Every tab with a button on this screen is enabled, shown, and registered in the map.
 */
public class ShowAllTabStrategy implements StampTabStrategy {
	
	@Override
	public boolean isDisabledTab(StampTabType stampTabType) {
		// The shop's photo stamp tab has no button here, as it is left out of the map.
		return stampTabType == StampTabType.PHOTO;
	}
	
	@Override
	public void initTabButtons(Map<StampTabType, ImageButton> tabButtonMap, Activity activity) {
		// Nine entries, one per tab view; note that KIRAKIRA maps to normal_tab and ACCESSORY to
		// face_tab.
		tabButtonMap.put(StampTabType.HISTORY, (ImageButton) activity.findViewById(R.id.history_tab));
		tabButtonMap.put(StampTabType.SPONSOR, (ImageButton) activity.findViewById(R.id.sponsor_tab));
		tabButtonMap.put(StampTabType.KIRAKIRA, (ImageButton) activity.findViewById(R.id.normal_tab));
		tabButtonMap.put(StampTabType.CHARACTER, (ImageButton) activity.findViewById(R.id.character_tab));
		tabButtonMap.put(StampTabType.ACCESSORY, (ImageButton) activity.findViewById(R.id.face_tab));
		tabButtonMap.put(StampTabType.MESSAGE, (ImageButton) activity.findViewById(R.id.message_tab));
		tabButtonMap.put(StampTabType.ALPHABET, (ImageButton) activity.findViewById(R.id.alphabet_tab));
		tabButtonMap.put(StampTabType.SHOP, (ImageButton) activity.findViewById(R.id.shop_tab));
		tabButtonMap.put(StampTabType.PURCHASED, (ImageButton) activity.findViewById(R.id.purchased_tab));
	}
	
	@Override
	public boolean ableToSelectStamp() {
		return true;
	}
}
