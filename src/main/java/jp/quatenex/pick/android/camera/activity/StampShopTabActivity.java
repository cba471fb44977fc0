/*
 * Runs the stamp shop screen. It hosts one hidden tab per StampTabType that the tab strategy
 * enables, and each tab is a StampShopGridActivity child. refreshTabs reloads the shared
 * StampOverviewBo on a background task. The result arrives through stampOverViewLoadListener,
 * which moves to the UI thread, updates each enabled tab's stored error and new mark, notifies any
 * live child activity, and then rebuilds the UI. Tab buttons send a stats event and select a tab.
 * The edit button opens a section-ordering screen, and an OK result from it triggers a refresh
 * that scrolls to the top.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.deco.model.ShopTabStrategy;
import jp.quatenex.pick.android.camera.deco.model.ShopTabType;
import jp.quatenex.pick.android.camera.deco.model.StampTabStrategy;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.OverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.SimpleListContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.service.StampSectionDownloadService;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class StampShopTabActivity extends AbstractShopTabActivity {

	private static final String PARAM_CURRENT_TAB_TYPE = "paramCurrentTabType";

	/**
	 * Request code shared by onClickEditBtn, which launches the ordering screen, and
	 * onActivityResult, which matches its result.
	 */
	public static final int REQ_CODE_EDIT = 2000;

	/**
	 * Both callbacks wrap their work in runOnUiThread, because they touch views and child
	 * activities and may be called from the background refresh. The error type is stored on every
	 * enabled tab enum constant, so it is kept even for a tab whose child activity is null at this
	 * moment.
	 */
	OnLoadListener stampOverViewLoadListener = new OnLoadListener() {
		public void onException(final Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					for (StampTabType stampTabType : StampTabType.values()) {
						if (tabStrategy.isDisabledTab(stampTabType))
							continue;
						stampTabType.setReservedErrorType(ErrorType.getErrorTypeWithException(e));
						StampShopGridActivity childActivity = (StampShopGridActivity) getChildActivity(stampTabType);
						if (childActivity != null) {
							childActivity.onException(e);
						}
					}
				}
			});
		}

		// Enabled tabs get NO_ERROR and a new-mark update before their child is told, and initUI
		// and the edit-button visibility are handled only after all tabs are processed.
		public void onDataLoaded() {
			runOnUiThread(new Runnable() {
				public void run() {
					for (StampTabType stampTabType : StampTabType.values()) {
						if (tabStrategy.isDisabledTab(stampTabType))
							continue;
						stampTabType.setReservedErrorType(ErrorType.NO_ERROR);
						updateNewMark(stampTabType);
						StampShopGridActivity childActivity = (StampShopGridActivity) getChildActivity(stampTabType);
						if (childActivity != null) {
							childActivity.onDataLoaded();
						}
					}
					initUI();
					hideProgressIfNecessary();
					editBtn.setVisibility(isEditableTab(currentTabType) ? View.VISIBLE : View.GONE);
				}
			});
		}
	};

	/**
	 * Marks the process policy so new marks get refreshed, then launches the screen. lastTabType
	 * is passed only when the DEFAULT strategy does not disable it. The strategy is cast to
	 * Parcelable so that it is stored as a parcelable extra, which getShopTabStrategy reads back.
	 */
	public static void startActivity(Activity activity, int requestCode, StampTabType lastTabType) {
		ProcessPolicyStrategy processPolicyStrategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
		processPolicyStrategy.setNeedToRefreshNewMark();

		Intent intent = new Intent(activity, StampShopTabActivity.class);
		StampTabStrategy tabStrategy = StampTabStrategy.DEFAULT;
		if (!tabStrategy.isDisabledTab(lastTabType)) {
			intent.putExtra("shopTapType", lastTabType);
		}
		intent.putExtra("tabStrategy", (Parcelable) tabStrategy);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void refreshIfDirty() {
		// getAndClearDirty reads and resets the flag together, so a second call with no change in
		// between does nothing; the refresh runs without a progress dialog.
		boolean isDirty = ((StampOverviewBo) getOverviewBo()).getAndClearDirty();
		if (isDirty) {
			refreshTabs(false);
		}
	}

	@Override
	protected void initDownloadService() {
		BeanContainer beanContainer = BeanContainerImpl.instance();
		// Registering downloadListener here lets download events from the shared service reach
		// this activity.
		downloadService = beanContainer.getBean(StampSectionDownloadService.class);
		downloadService.registerListener(downloadListener);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.camera_stamp_shop_tab_layout;
	}

	@Override
	protected int getTitleResourceId() {
		return R.string.stamp;
	}

	@Override
	protected ShopTabStrategy getShopTabStrategy() {
		// Returns the strategy that startActivity put under "tabStrategy"; it is null if the
		// activity was launched without that extra.
		return (ShopTabStrategy) getIntent().getParcelableExtra("tabStrategy");
	}

	@Override
	protected OverviewBo<?> getOverviewBo() {
		BeanContainer beanContainer = BeanContainerImpl.instance();
		return beanContainer.getBean(StampOverviewBo.class);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The current tab is saved only when it is set; onRestoreInstanceState reads the same key
		// back and reselects it.
		if (currentTabType != null) {
			outState.putSerializable(PARAM_CURRENT_TAB_TYPE, currentTabType);
		}

		super.onSaveInstanceState(outState);
		baseActivityHelper.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		baseActivityHelper.onRestoreInstanceState(savedInstanceState);

		// restore selected tab
		StampTabType tabType = (StampTabType) savedInstanceState.getSerializable(PARAM_CURRENT_TAB_TYPE);
		if (tabType != null) {
			selectTab(tabType);
		}
	}

	/**
	 * The tab's tag is tapType.toString(), which is the same key getChildActivity uses to find the
	 * child through LocalActivityManager. The StampCategoryModel in the intent carries the tab
	 * type and list height to the grid activity.
	 */
	private void initTabUI(final StampTabType tapType, int listHeight) {

		final Intent intent = new Intent(this, StampShopGridActivity.class);
		final StampCategoryModel categoryModel = new StampCategoryModel(tapType, listHeight);
		intent.putExtra("categoryModel", categoryModel);

		// add tab (hidden)
		hiddenTabHost.addTab(hiddenTabHost.newTabSpec(tapType.toString()).setIndicator(tapType.toString()).setContent(intent));

	}

	@Override
	public void refreshTabs(boolean showLoading) {
		refreshTabs(showLoading, false);
	}

	/**
	 * Clears the stored error on enabled tabs first, so a previous failure is not shown while the
	 * reload runs. showLoading picks SimpleProgressAsyncTask, which is given this activity, over
	 * the plain HandyAsyncTaskEx. Loaded data and errors flow through stampOverViewLoadListener,
	 * not onResult. onResult only handles the scroll-to-top request, and only when a header
	 * listener bean is registered.
	 */
	public void refreshTabs(boolean showLoading, final boolean isScrollToTop) {

		for (StampTabType stampTabType : StampTabType.values()) {
			if (!tabStrategy.isDisabledTab(stampTabType)) {
				stampTabType.setReservedErrorType(ErrorType.NO_ERROR);
			}
		}

		HandyAsyncCommandEx downloadOverView = new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() {
				overViewBo.refresh(stampOverViewLoadListener);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception ex) {
				if (isScrollToTop) {
					TitleHelper.OnClickContainerHeaderListener listener = BeanContainerImpl.instance().getNullableBean(TitleHelper.OnClickContainerHeaderListener.class);
					if (listener != null) {
						listener.onClickContainerHeader();
					}
				}
			}
		};
		if (showLoading) {
			SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, downloadOverView);
			task.execute();
		} else {
			HandyAsyncTaskEx task = new HandyAsyncTaskEx(downloadOverView);
			task.execute();
		}

	}

	@Override
	protected void addChildTabs() {
		// The list height is computed once and handed to every enabled tab.
		int listHeight = DecoListHelper.getComputedListHeight(this);
		for (StampTabType stampTabType : StampTabType.values()) {
			if (tabStrategy.isDisabledTab(stampTabType))
				continue;
			initTabUI(stampTabType, listHeight);
		}
	}

	@Override
	protected void resetShopTabReservedError() {
		for (StampTabType stampTabType : StampTabType.values()) {
			stampTabType.setReservedErrorType(ErrorType.NO_ERROR);
		}
	}

	@Override
	protected void updateNewMarkIfNecessary() {
		for (StampTabType stampTabType : StampTabType.values()) {
			if (tabStrategy.isDisabledTab(stampTabType))
				continue;
			updateNewMark(stampTabType);
		}
	}

	@Override
	public int getNewmarkVisibility(ShopTabType shopTabType) {
		int newMarkVisibility = View.GONE;

		StampOverviewContainer container = (StampOverviewContainer) overViewBo.getContainer();
		StampCategory category = container.getCategoryById(shopTabType.getCategoryId());

		if (category != null) {
			for (StampSectionSummary sectionSummary : category.getSectionSummaries()) {
				if (SectionDateHelper.isDownloadableExpired(sectionSummary))
					continue;
				if (SectionDateHelper.isNewMarkVisible(sectionSummary, new Date(System.currentTimeMillis()))) {
					newMarkVisibility = View.VISIBLE;
					break;
				}
			}
		}
		return newMarkVisibility;
	}

	@Override
	protected OnLoadListener getOverViewLoadListener() {
		return stampOverViewLoadListener;
	}

	@Override
	protected boolean isEditableTab(ShopTabType shopTabType) {
		boolean isEditable = false;
		StampOverviewContainer overViewContainer = (StampOverviewContainer) overViewBo.getContainer();
		if (overViewContainer != null && !overViewContainer.isEmpty()) {
			StampCategory category = overViewContainer.getCategoryById(currentTabType.getCategoryId());
			if (category != null && !category.getSectionSummaries().isEmpty() && shopTabType != StampTabType.HISTORY) {
				isEditable = true;
			}
		}
		return isEditable;
	}

	/**
	 * Each tab button handler sends a stats event with its own label and then selects the matching
	 * tab type.
	 */
	public void onClickHistoryTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "history");
		selectTab(StampTabType.HISTORY);
	}

	public void onClickPhotoTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "photo");
		selectTab(StampTabType.PHOTO);
	}

	public void onClickSponsorTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "sponsor");
		selectTab(StampTabType.SPONSOR);
	}

	public void onClickNormalTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "kirakira");
		selectTab(StampTabType.KIRAKIRA);
	}

	public void onClickCharacterTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "character");
		selectTab(StampTabType.CHARACTER);
	}

	public void onClickFaceTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "accessory");
		selectTab(StampTabType.ACCESSORY);
	}

	public void onClickMessageTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "message");
		selectTab(StampTabType.MESSAGE);
	}

	public void onClickAlphabetTab(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "alphabet");
		selectTab(StampTabType.ALPHABET);
	}

	/**
	 * fullScroll moves the tab-button strip all the way to that end in one step.
	 */
	public void onClickLeftScrollBtn(View view) {
		tabButtonScrollView.fullScroll(View.FOCUS_LEFT);
	}

	public void onClickRightScrollBtn(View view) {
		tabButtonScrollView.fullScroll(View.FOCUS_RIGHT);
	}

	/**
	 * Confirms before restoring, and only the positive button starts the restore progress dialog.
	 */
	public void onClickRestoreBtn(View view) {
		NStatHelper.sendEvent(nClickAreaCode, "restore");
		CustomAlertDialog.show(StampShopTabActivity.this, R.string.restore_message, R.string.alert_restore_message_positive, R.string.alert_common_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							showRestoreProgressDialog();
						}
					}
				}, null);
	}

	/**
	 * Collects the current tab's section summaries, skipping those past their download expiry. If
	 * none remain, or the category is missing, nothing is launched and no event is sent. The
	 * result comes back under REQ_CODE_EDIT.
	 */
	public void onClickEditBtn(View view) {

		StampOverviewContainer container = (StampOverviewContainer) overViewBo.getContainer();
		StampCategory category = container.getCategoryById(currentTabType.getCategoryId());
		if (category != null) {
			ArrayList<AbstractSectionSummary> models = new ArrayList<AbstractSectionSummary>();

			for (AbstractSectionSummary sectionSummary : category.getSectionSummaries()) {
				if (SectionDateHelper.isDownloadableExpired(sectionSummary))
					continue;
				models.add(sectionSummary);
			}

			if (!models.isEmpty()) {
				NStatHelper.sendEvent(nClickAreaCode, "sort");
				SimpleListContainer<AbstractSectionSummary> sectionsContainer = new SimpleListContainer<AbstractSectionSummary>(models);
				StampShopSectionOrderActivity.startActivityForResult(this, REQ_CODE_EDIT, sectionsContainer, StampShopSectionOrderActivity.class);
			}
		}
	}

	/**
	 * A child that is missing or finishing counts as absent and gives null, and every caller
	 * checks for null before using it.
	 */
	@Override
	protected Activity getChildActivity(ShopTabType shopTabType) {
		LocalActivityManager localActivityManager = getLocalActivityManager();
		Activity childActivity = localActivityManager.getActivity(shopTabType.toString());
		if (childActivity == null || childActivity.isFinishing())
			return null;
		return childActivity;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the ordering screen refreshes, without a progress dialog, and
		// scrolls the list to the top.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE_EDIT && resultCode == RESULT_OK) {
			// only sort was changed.
			refreshTabs(false, true);
		}
	}
}
