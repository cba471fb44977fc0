/*
 * Works out whether the stamp shop tab and the stamp menu should show new marks, and reports this
 * through NewmarkUpdateListener. The constructor registers a receiver for
 * NewmarkBroadcastReceiver.BROADCAST_MSG_FOR_NEWMARK, shows marks from any cached stamp overview,
 * and starts a refresh that recomputes them on the UI thread. The overall result is kept in
 * overallStampNewmarkVisible. It reaches the menu only when updateNewmarkInStampMenu runs, whether
 * from a broadcast, from updateByOnResume or from a direct call.
 */
package jp.quatenex.pick.android.camera.common.helper.newmark;

import android.app.Activity;
import android.content.IntentFilter;
import android.view.View;

import java.util.Date;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.ExternalLibraryStrategy;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

public class StampShopNewMarkUpdater {
	
	/**
	 * blinkStampMenuNewmark receives the overall flag; onShopNewmarkUpdated receives a View
	 * visibility, VISIBLE or GONE when computed here, or the broadcast value unchanged.
	 */
	public interface NewmarkUpdateListener {
		void blinkStampMenuNewmark(boolean visibile);
		void onShopNewmarkUpdated(int visibile);
	}

	private Activity owner;
	private NewmarkUpdateListener updateListener;
	/**
	 * updateStampNewMark sets this without calling the listener, so the menu reflects it only on
	 * the next updateNewmarkInStampMenu.
	 */
	private boolean overallStampNewmarkVisible;
	
	private NewmarkBroadcastReceiver receiver;

	public StampShopNewMarkUpdater(Activity owner, NewmarkUpdateListener listener) {
		this.owner = owner;
		this.updateListener = listener;
		
		receiver = new NewmarkBroadcastReceiver(new NewmarkBroadcastReceiver.NewmarkBroadcastListener() {
			@Override
			public void onNewmarkUpdated(int shopNew, int overall) {
				setShopNewmarkVisibility(shopNew);
				// Any value other than GONE counts as visible, so INVISIBLE also sets the flag to
				// true.
				overallStampNewmarkVisible = overall != View.GONE;
				updateNewmarkInStampMenu();
			}
		});
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(NewmarkBroadcastReceiver.BROADCAST_MSG_FOR_NEWMARK);		
		owner.registerReceiver(receiver, iFilter);

		updateStampNewMarkAsync();	
	}
	
	/**
	 * Unregisters the receiver that the constructor registered, so it must be called once when the
	 * updater is no longer used.
	 */
	public void release(Activity owner) {
		owner.unregisterReceiver(receiver);
    }

	public void updateByOnResume() {
		updateNewmarkInStampMenu();	
	}
	
	private void updateStampNewMarkAsync() {
		
		BeanContainer container = BeanContainerImpl.instance();
		final StampOverviewBo overViewBo = container.getBean(StampOverviewBo.class);

		// Show the newmarks first if we have loaded the stamp overview.
		//
		if (!overViewBo.isContainerEmpty()) {
			updateStampNewMark(overViewBo);
		}
		
		// Then, request new overview.
		//
		OnLoadListener listener = new OnLoadListener() {
			@Override
			public void onException(Exception e) {
			}

			@Override
			public void onDataLoaded() {
				owner.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateStampNewMark(overViewBo);
					}
				});
			}
		};

		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() {
				overViewBo.refresh(listener);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
			}
		});
		// Unlike GnbNewMarkUpdater, the task is executed at once rather than queued.
		task.execute();
	}

	private void updateStampNewMark(StampOverviewBo overViewBo) {
		StampOverviewContainer overviewContainer = overViewBo.getContainer();
		
		// To view only the shop category tab.
		//
		if (!ExternalLibraryStrategy.isEnabled()) {

			// Example: if one shop section is within its new-mark period now, the shop mark
			// becomes VISIBLE, the overall flag is set and the full scan is skipped.
			StampCategory shopCategory = overviewContainer.getCategoryById(StampTabType.SHOP.getCategoryId());
			int newmarkVisibility = View.GONE;
		    for (StampSectionSummary sectionSummary : shopCategory.getSectionSummaries()) {
				if (SectionDateHelper.isNewMarkVisible(sectionSummary, new Date(System.currentTimeMillis()))) {
					newmarkVisibility = View.VISIBLE;
					break;
				}
			}
			
			setShopNewmarkVisibility(newmarkVisibility);
			if (newmarkVisibility == View.VISIBLE) {
				overallStampNewmarkVisible = true;
				return;
			}
		}
		// To view other category tab.
		//
	    for (StampSectionSummary sectionSummary : overviewContainer.getSectionSummaryMap().values()) {
			if (SectionDateHelper.isNewMarkVisible(sectionSummary, new Date(System.currentTimeMillis()))) {
				overallStampNewmarkVisible = true;
				return;
			}
		}
	    
	    overallStampNewmarkVisible = false;
	}
	
	private void setShopNewmarkVisibility(int visibility) {
		if (!ExternalLibraryStrategy.isEnabled()){
			updateListener.onShopNewmarkUpdated(visibility);
		}
	}

	public void updateNewmarkInStampMenu() {
	    if (!overallStampNewmarkVisible) {
			updateListener.blinkStampMenuNewmark(false);
	    }
	    else {
			updateListener.blinkStampMenuNewmark(true);
	    }
	}
}
