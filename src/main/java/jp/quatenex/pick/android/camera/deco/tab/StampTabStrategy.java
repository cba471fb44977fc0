/*
 * Chooses a stamp tab layout: which tab types are disabled, which buttons go into the tab map, and
 * whether stamps are selectable.
 */
package jp.quatenex.pick.android.camera.deco.tab;

import android.app.Activity;
import android.widget.ImageButton;

import java.util.Map;

import jp.quatenex.pick.android.camera.deco.model.StampTabType;

public interface StampTabStrategy {
	
	public boolean isDisabledTab(StampTabType stampTabType);

	public void initTabButtons(Map<StampTabType, ImageButton> tabButtonMap, Activity activity);

	boolean ableToSelectStamp();
}
