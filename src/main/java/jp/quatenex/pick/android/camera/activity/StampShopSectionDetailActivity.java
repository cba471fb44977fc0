/*
 * Stamp section detail screen that keeps at most two instances alive. A static list records live
 * instances in creation order. When two already exist, onCreate finishes the newest one before
 * adding itself, and onDestroy removes the instance from the list.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.LinkedList;

import jp.quatenex.pick.android.camera.common.model.ResourceType;

public class StampShopSectionDetailActivity extends AbstractShopSectionDetailActivity {
	
	private static final int DEPTH_THE_ACTIVITY = 2;
	/**
	 * Shared by all instances and holds them until onDestroy removes them.
	 */
	private static LinkedList<Activity> activityHistoryList = new LinkedList<Activity>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		handleActivityOnDepthLimit();
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		clearDeadActivityOnDepthLimit();
	}
	
	private void handleActivityOnDepthLimit() {
		// Example: with A and B in the list, creating C finishes B and leaves A, C.
		if (activityHistoryList.size() >= DEPTH_THE_ACTIVITY) {
			// 맨 마지막 액티비티 제거
			activityHistoryList.removeLast().finish();
		}
		
		// 현재 액티비티 추가
    	activityHistoryList.addLast(this);
    }
	
	private void clearDeadActivityOnDepthLimit() {
		if (activityHistoryList != null) {
			if (activityHistoryList.remove(this)) {
			};
		}
	}
	
	@Override
	protected int[] getHeaderGradientColor() {
	 	return null;
	}
}
