/*
 * Keeps the Gnb new-mark badges for stamps, text and brushes in step with the loaded resource data
 * by calling DecoUIChanger.setGnbNewMarkEnable. On each resume, still-queued tasks are cancelled.
 * Stamp and text then each either queue a background refresh, whose load listener re-evaluates the
 * badge on the UI thread, or evaluate cached data at once. Brushes are evaluated through
 * VersionUpdateHelper, whose load listener calls back into this class. The shared task queue is
 * then run, deferred through DelayedRunner only on the first resume.
 */
package jp.quatenex.pick.android.camera.common.helper.newmark;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.helper.DateHelper;
import jp.quatenex.pick.android.camera.common.helper.DelayedRunner;
import jp.quatenex.pick.android.camera.common.helper.HandySerialAsyncTaskHelper;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.brush.BrushGridItem;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.FontOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

public class GnbNewMarkUpdater {
	
	static final LogObject LOG = new LogObject("njapp");

	/**
	 * Decides per type whether a forced refresh is due; its flag is cleared after each resume pass
	 * has read it.
	 */
	ProcessPolicyStrategy strategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();

	/**
	 * Holds the tasks queued during one resume pass; runTaskList empties it after starting them,
	 * so clearTaskList can only cancel tasks not yet started.
	 */
	private ArrayList<HandySerialAsyncTaskEx> taskList = new ArrayList<HandySerialAsyncTaskEx>();

	Handler handler = new Handler();
	/**
	 * Only the first run goes through DelayedRunner; this is set false when that run is scheduled,
	 * not when it fires.
	 */
	boolean isFirstTimeRunning = true;
	private Activity owner;
	private VersionUpdateHelper.OnNewMarkLoadListener onNewMarkLoadListener;

	public GnbNewMarkUpdater(Activity owner) {
		this.owner = owner;
		// Created once so the same instance can be added in updateFilterAndBrushNewMarkAsync and
		// removed again in release.
		onNewMarkLoadListener = new VersionUpdateHelper.OnNewMarkLoadListener() {
			@Override
			public void onLoaded() {
				updateBrushNewMark();
			}
		};
	}
	/**
	 * Call when the owner goes away: it cancels tasks still queued and detaches the brush listener
	 * so VersionUpdateHelper stops calling into this updater.
	 */
	public void release() {
		clearTaskList();
		BeanContainer container = BeanContainerImpl.instance();
		VersionUpdateHelper versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);

		versionNewMarkHelper.removeOnLoadListener(onNewMarkLoadListener);
	}

	public void updateNewMarkAtOnResume() {
		clearTaskList();

		updateStampNewMarkAsync();
		updateTextNewMarkAsync();
		updateFilterAndBrushNewMarkAsync(); // call last( after non-AsyncTask )

		// Cleared only after both stamp and text have read the flag; clearing it earlier would
		// make them reuse cached data instead of refreshing.
		strategy.clearNeedToRefreshNewMark();

		runTaskListRunner();
	}

	void runTaskListRunner() {
		// If a second resume arrives before the delayed first run fires, clearTaskList has already
		// cancelled the first pass's tasks. The new tasks then run at once, and the delayed run
		// finds an empty list.
		if (isFirstTimeRunning) {
			DelayedRunner.runDelayed(new Runnable() {
				@Override
				public void run() {
					LOG.debug("run delayed GnbNewMarkUpdater.runTaskList");
					runTaskList();
				}
			});
			isFirstTimeRunning = false;
		}
		else {
			runTaskList();
		}
	}

	private void runTaskList() {
		// Each task is handed to HandySerialAsyncTaskHelper, then the list is cleared so a later
		// clearTaskList does not cancel tasks already started.
		for (HandySerialAsyncTaskEx task : taskList) {
			HandySerialAsyncTaskHelper.execute(task);
		}
		taskList.clear();
	}

	private void clearTaskList() {
		for (HandySerialAsyncTaskEx task : taskList) {
			task.cancel(true);
		}
		taskList.clear();
	}

	/**
	 * Sets a badge directly, bypassing the data checks used by the update methods below.
	 */
	public void updateByController(NewMarkType type, boolean isEnable) {
		DecoUIChanger.setGnbNewMarkEnable(owner, type, isEnable);
	}

	private void updateFilterAndBrushNewMarkAsync() {
		BeanContainer container = BeanContainerImpl.instance();
		VersionUpdateHelper versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);

		// Registered on every call and before the load check, so a load finished by the queued
		// task reaches updateBrushNewMark.
		versionNewMarkHelper.addOnLoadListener(onNewMarkLoadListener);

		if (!versionNewMarkHelper.isLoaded()) {
			LOG.info("=== refreshBrushNewMark ===");
			taskList.add(versionNewMarkHelper.buildTask()); // refresh내부에서 onLoadListener에 업데이트를 일임하겠다.		
		}
		else {
			updateBrushNewMark();
		}
	}

	private void updateStampNewMarkAsync() {
		BeanContainer container = BeanContainerImpl.instance();
		final StampOverviewBo overViewBo = container.getBean(StampOverviewBo.class);

		// Refresh when the strategy asks for it or nothing is cached yet; otherwise the badge is
		// computed from the cached container without queuing a task.
		if (strategy.isNeedToRefreshNewMark(NewMarkType.STAMP) || overViewBo.isContainerEmpty()) {
			refreshStampNewMark(overViewBo);
		}
		else {
			updateStampNewMark(overViewBo);
		}
	}

	private void refreshStampNewMark(final StampOverviewBo overViewBo) {
		LOG.info("=== refreshStampNewMark ===");

		// The badge update is posted with runOnUiThread because the refresh runs inside a
		// background task.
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

		// refresh is called from executeExceptionSafely, which always reports true; the badge
		// change comes from the listener, not from onResult.
		HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() {
				overViewBo.refresh(listener);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
			}
		});
		taskList.add(task);
	}

	private void updateStampNewMark(StampOverviewBo overViewBo) {
		StampOverviewContainer overviewContainer = overViewBo.getContainer();

		boolean isVisible = false;
	    // Any one section whose new mark is visible at the current time turns the badge on; an
	    // empty map leaves it off.
	    for (StampSectionSummary sectionSummary : overviewContainer.getSectionSummaryMap().values()) {
			if (SectionDateHelper.isNewMarkVisible(sectionSummary, new Date(System.currentTimeMillis()))) {
				isVisible = true;
				break;
			}
		}

		DecoUIChanger.setGnbNewMarkEnable(owner, NewMarkType.STAMP, isVisible);
	}

	private void updateBrushNewMark() {
		BeanContainer container = BeanContainerImpl.instance();
		VersionUpdateHelper versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);

		// Does nothing until VersionUpdateHelper has loaded; the registered listener calls back
		// here once loading finishes.
		if (versionNewMarkHelper.isLoaded()) {
			boolean isVisible = false;

				// Scans the separator items of every brush tab, checking each item's section id
				// for a visible BRUSH mark.
				for (BrushTabType type : BrushTabType.values()) {
					List<BrushGridItem> list = type.getSeparatorList();
					for (BrushGridItem item : list) {
						if (versionNewMarkHelper.isNewMarkVisible(item.sectionId, NewMarkType.BRUSH)) {
							isVisible = true;
							break;
						}
					}
				}

			DecoUIChanger.setGnbNewMarkEnable(owner, NewMarkType.BRUSH, isVisible);	
		}		
	}

	private void updateTextNewMarkAsync() {
		BeanContainer container = BeanContainerImpl.instance();
		final FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);

		// Same rule as for stamps: a forced refresh or an empty cache queues a task, otherwise
		// cached fonts are checked now.
		if (strategy.isNeedToRefreshNewMark(NewMarkType.TEXT) || fontBo.isContainerEmpty()) {
			refreshTextNewMark(fontBo);
		}
		else {
			updateTextNewMark(fontBo);
		}
	}

	private void refreshTextNewMark(final FontOverviewBo fontBo) {
		LOG.info("=== refreshTextNewMark ===");

		OnLoadListener listener = new OnLoadListener() {
			@Override
			public void onException(Exception e) {
			}

			@Override
			public void onDataLoaded() {
				owner.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateTextNewMark(fontBo);
					}
				});
			}
		};

		HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() {
				fontBo.refresh(listener);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
			}
		});
		taskList.add(task);
	}

	private void updateTextNewMark(FontOverviewBo fontBo) {
		FontOverviewContainer fontContainer = fontBo.getContainer();	
		// An empty container leaves the TEXT badge as it was, neither enabling nor disabling it.
		if (!fontContainer.isEmpty()) {

			// Lists are checked in order: app language, system language, then English. The first
			// list with a visible mark enables the badge, and it is disabled only when all three
			// have none.
			boolean isVisible = isNewMarkVisible(fontContainer.listWithAppLang);

			if (isVisible) {
				DecoUIChanger.setGnbNewMarkEnable(owner, NewMarkType.TEXT, true);	
			}
			else {
				if (isNewMarkVisible(fontContainer.listWithSystemLang)) {
					DecoUIChanger.setGnbNewMarkEnable(owner, NewMarkType.TEXT, true);	
				}
				else if (isNewMarkVisible(fontContainer.listWithEngLang)) {
					DecoUIChanger.setGnbNewMarkEnable(owner, NewMarkType.TEXT, true);	
				}
				else {
					DecoUIChanger.setGnbNewMarkEnable(owner, NewMarkType.TEXT, false);
				}
			}
		}
	}

	private boolean isNewMarkVisible(List<LocaledFont> fontList) {
		// Returns true at the first font whose newMarkDate, last read date and the current time
		// pass DateHelper.isNewMarkVisible; an empty list gives false.
		for (LocaledFont localedFont : fontList) {
			Font font = localedFont.font;
			if (DateHelper.isNewMarkVisible(font.newMarkDate, font.getLastReadDateOfNewMark(), new Date(System.currentTimeMillis()))) {
				return true;
			}
		}
		return false;
	}
}
