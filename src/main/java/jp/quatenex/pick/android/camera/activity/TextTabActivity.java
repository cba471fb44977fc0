/*
 * Hosts a font picker screen with three tabs (history, font list, font downloads), each backed by
 * its own activity. The activity class for each tab comes from the current process policy
 * strategy. initUI passes every tab the same launch extras plus a shared RefreshHelper. Three
 * image buttons drive tab switching through selectTab, which records currentTabType so it survives
 * a state save and restore. On every resume the new-mark badge is refreshed from the shared font
 * overview container and a background download of the listed fonts is started; the download is
 * cancelled again on pause.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.helper.DateHelper;
import jp.quatenex.pick.android.camera.common.helper.newmark.NewMarkUpdatable;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.deco.strategy.TextActivityStrategy;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.FontOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextTabActivity extends TabActivity implements NewMarkUpdatable<TextTabType>, NStatModeAware {

	public static final String PARAM_TEXT_INFO = "textInfo";
	/** 텍스트 입력창의 margin size */
	public static final String PARAM_TEXT_MARGIN = "editTextMargin";
	public static final String PARAM_ORIGINAL_IMG_PIXEL_SIZE = "originalImgPixelSize";
	public static final String PARAM_BITMAP_WIDTH = "bitmapWidth";
	public static final String PARAM_BITMAP_HEIGHT = "bitmapHeight";
	public static final String PARAM_BITMAP_URI = "bitmapUri";
	public static final String PARAM_GRID_HEIGHT = "gridHeight";
	public static final String PARAM_STAMP_SCALE = "stampScale";
	// 문구 입력창에서 TextActivity를 실행했는지 여부
	public static final String PARAM_FROM_TEXT_INPUT_ACTIVITY = "fromTextInputActivity";
	public static final String PARAM_IS_BEAUTY_MODE = "isBeautyMode";
	public static final String PARAM_TEXT_TAB_TYPE = "textTabType";
	public static final String PARAM_REFRESH_HELPER = "refreshHelper";

	public static final String AREA_CODE_FMS = "cmr_fms";
	public static final String AREA_CODE_TMS = "cmr_tms";

	private boolean isBeautyMode = false;

	private static final String PARAM_CURRENT_TAB_TYPE = "paramCurrentTabType";
	/**
	 * Ordered to match the tab add order in initUI, so index i here and tab i of hiddenTabHost
	 * refer to the same tab type.
	 */
	ImageButton[] buttons;
	TabHost hiddenTabHost;
	TextTabType currentTabType;

	private HandyAsyncTaskEx backgroundDownloadTask;

	/**
	 * One instance is created per activity and put into every tab's intent under
	 * PARAM_REFRESH_HELPER.
	 */
	private RefreshHelper refreshHelper = new RefreshHelper();

	/**
	 * Convenience overload that launches with fromTextInputActivity set to false.
	 */
	public static void startActivityForResult(Activity activity, int flag, boolean isBeautyMode, TextTabType textTabType, int gridHeight,
				int originImgPixelSizem, TextInfo textInfo, Rect textMargin) {
		startActivityForResult(activity, flag, isBeautyMode, textTabType, gridHeight, originImgPixelSizem, textInfo, textMargin, false);
	}

	public static void startActivityForResult(Activity activity, int flag, boolean isBeautyMode, TextTabType textTabType, int gridHeight,
			int originImgPixelSize, TextInfo textInfo, Rect textMargin, boolean fromTextInputActivity) {
		ProcessPolicyStrategy p = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
		// The launched class is resolved through the strategy, so it need not be TextTabActivity
		// itself.
		Intent intent = new Intent(activity, p.getTextActivityStrategy().getTextTabActivityClass());
        intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
		intent.putExtra(PARAM_TEXT_TAB_TYPE, textTabType);
		intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
		intent.putExtra(PARAM_ORIGINAL_IMG_PIXEL_SIZE, originImgPixelSize);
		intent.putExtra(PARAM_TEXT_INFO, textInfo);
		intent.putExtra(PARAM_TEXT_MARGIN, textMargin);
		intent.putExtra(PARAM_FROM_TEXT_INPUT_ACTIVITY, fromTextInputActivity);
		activity.startActivityForResult(intent, flag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_text_tab_layout);
		isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);

		initTitle();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonTitleHelper.initTitleLayoutForContainer(this);
		updateNewMark(TextTabType.DOWNLOAD);
		// Runs on every resume, not only the first, so returning to the screen re-checks the badge
		// and restarts the download.
		runBackgroundDownload();
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause so the download task is stopped whenever the screen leaves
		// the foreground.
		BackgroundScheduler.clear(backgroundDownloadTask);
		super.onPause();
	}

	private void initTitle() {
		TextView titleText = (TextView) this.findViewById(R.id.deco_title_text);
		titleText.setText(R.string.font);
	}

	private void initUI() {
		// Missing extras fall back to -1 for the grid height and 0 for the pixel size; these
		// defaults are forwarded unchanged to every tab.
		int gridHeight = getIntent().getIntExtra(PARAM_GRID_HEIGHT, -1);
		TextInfo textInfo = (TextInfo) getIntent().getSerializableExtra(PARAM_TEXT_INFO);
		boolean fromTextInputActivity = getIntent().getBooleanExtra(PARAM_FROM_TEXT_INPUT_ACTIVITY, false);

		hiddenTabHost = getTabHost();

		Rect margin = getIntent().getParcelableExtra(PARAM_TEXT_MARGIN);
		int originImgPxelSize = getIntent().getIntExtra(PARAM_ORIGINAL_IMG_PIXEL_SIZE, 0);
		TextActivityStrategy p = ProcessPolicyStrategyHolder.getProcessPolicyStrategy().getTextActivityStrategy();

		Intent historyIntent = new Intent(this, p.getTextFontHistoryActivityClass());
		setTabIntent(historyIntent, gridHeight, originImgPxelSize, textInfo, margin, fromTextInputActivity, isBeautyMode);
		// Tabs must be added in history, font, download order, because selectTab switches tabs by
		// the position stored in tabIdx.
		hiddenTabHost.addTab(hiddenTabHost.newTabSpec(TextTabType.HISTORY.toString())
	                .setIndicator(TextTabType.HISTORY.toString())
	                .setContent(historyIntent));

		Intent fontIntent = new Intent(this, p.getTextFontActivityClass());
		setTabIntent(fontIntent, gridHeight, originImgPxelSize, textInfo, margin, fromTextInputActivity, isBeautyMode);
		hiddenTabHost.addTab(hiddenTabHost.newTabSpec(TextTabType.FONT.toString())
	                .setIndicator(TextTabType.FONT.toString())
	                .setContent(fontIntent));

		Intent downIntent = new Intent(this, p.getTextFontDownloadListActivityClass());
		setTabIntent(downIntent, gridHeight, originImgPxelSize, textInfo, margin, fromTextInputActivity, isBeautyMode);

		hiddenTabHost.addTab(hiddenTabHost.newTabSpec(TextTabType.DOWNLOAD.toString())
                .setIndicator(TextTabType.DOWNLOAD.toString())
                .setContent(downIntent));


		this.buttons = new ImageButton[] {
				(ImageButton)findViewById(R.id.history_tab),
				(ImageButton)findViewById(R.id.font_tab),
				(ImageButton)findViewById(R.id.download_tab)
		};

		// Every tab switch, whether from a button or from restored state, re-evaluates the
		// download badge.
		hiddenTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateNewMark(TextTabType.DOWNLOAD);
			}
		});

		// A missing extra yields null here; no tab is then selected explicitly.
		TextTabType initialTabType = (TextTabType) getIntent().getSerializableExtra(PARAM_TEXT_TAB_TYPE);
		if (initialTabType != null) {
			selectTab(initialTabType);
		}
	}


	/**
	 * Every tab receives the same extras, so each tab activity reads the launch parameters under
	 * the same keys the launcher used.
	 */
	private void setTabIntent(Intent intent, int gridHeight, int originPixelSize, TextInfo textInfo, Rect margin, boolean fromTextInputActivity, boolean isBeautyMode) {
		intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
		intent.putExtra(PARAM_ORIGINAL_IMG_PIXEL_SIZE, originPixelSize);
		intent.putExtra(PARAM_TEXT_INFO, textInfo);
		intent.putExtra(PARAM_TEXT_MARGIN, margin);
		intent.putExtra(PARAM_FROM_TEXT_INPUT_ACTIVITY, fromTextInputActivity);
		intent.putExtra(PARAM_REFRESH_HELPER, refreshHelper);
        intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
	}

	/**
	 * For example, a type with tabIdx 2 switches to the third tab (download) and leaves only
	 * buttons[2] selected. If tabIdx is outside 0 to 2, no tab is switched and all buttons are
	 * deselected, but currentTabType is still updated.
	 */
	private void selectTab(TextTabType type) {
		currentTabType = type;
		for (int i = 0; i < buttons.length; i++) {
			if (type.tabIdx == i) {
				hiddenTabHost.setCurrentTab(i);
			}
			buttons[i].setSelected(type.tabIdx == i);
		}
	}

	/**
	 * Each tab click sends an analytics event under AREA_CODE_TMS, tagged with the beauty or
	 * normal mode, before switching tabs.
	 */
	public void onClickHistoryTab(View v)	{
		NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TMS, "history");
		selectTab(TextTabType.HISTORY);
	}

	public void onClickFontTab(View v) {
		NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TMS, "simple");
		selectTab(TextTabType.FONT);
	}

	public void onClickDownloadTab(View v){
		NStatHelper.sendEvent(getNStatMode(), AREA_CODE_TMS, "download");
		selectTab(TextTabType.DOWNLOAD);
	}

	/**
	 * The badge depends only on the font container; the type argument is not consulted. When the
	 * container is empty the badge keeps its current visibility.
	 */
	@Override
	public void updateNewMark(TextTabType type) {
		BeanContainer container = BeanContainerImpl.instance();
        FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);

        FontOverviewContainer fontContainer = fontBo.getContainer();

		if (!fontContainer.isEmpty()) {
			// Lists are checked in order: app language, then system language, then English. The
			// badge becomes visible on the first list that has a new font and is hidden only when
			// none of the three has one.
			boolean isVisible = isNewMarkVisible(fontContainer.listWithAppLang);
			if (isVisible) {
				setNewMarkVisibility(View.VISIBLE);
			}
			else {
				isVisible = isNewMarkVisible(fontContainer.listWithSystemLang);
				if (isVisible) {
					setNewMarkVisibility(View.VISIBLE);
				}
				else {
					isVisible = isNewMarkVisible(fontContainer.listWithEngLang);
					if (isVisible) {
						setNewMarkVisibility(View.VISIBLE);
					}
					else {
						setNewMarkVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Returns true as soon as one font's new-mark date is still showable relative to its last-read
	 * date and the current time; an empty list returns false.
	 */
	private boolean isNewMarkVisible(List<LocaledFont> fontList) {
		boolean isVisible = false;
		for (LocaledFont localedFont : fontList) {
			Font font = localedFont.font;
			if (DateHelper.isNewMarkVisible(font.newMarkDate, font.getLastReadDateOfNewMark(), new Date(System.currentTimeMillis()))) {
				isVisible = true;
				break;
			}
		}
		return isVisible;
	}

	private void setNewMarkVisibility(int visibility) {
		View newmark = findViewById(R.id.tab_new_mark);
		newmark.setVisibility(visibility);
	}

	/**
	 * Does nothing when the container is empty. Otherwise any earlier task is cleared first, so at
	 * most one download task is held in backgroundDownloadTask.
	 */
	private void runBackgroundDownload() {
		BeanContainer container = BeanContainerImpl.instance();
        FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);

        final FontOverviewContainer fontContainer = fontBo.getContainer();
		if (!fontContainer.isEmpty()) {
			BackgroundScheduler.clear(backgroundDownloadTask);
			backgroundDownloadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() {
					// The three lists are concatenated as they are, in app, system, English order,
					// so a font that appears in more than one list is queued more than once.
					ArrayList<DownloadableItem> backgroundDownloadList = new ArrayList<DownloadableItem>();
					backgroundDownloadList.addAll(fontContainer.listWithAppLang);
					backgroundDownloadList.addAll(fontContainer.listWithSystemLang);
					backgroundDownloadList.addAll(fontContainer.listWithEngLang);

					BackgroundScheduler.runBackgroundDownload(backgroundDownloadList);
					return true;
				}

				// The result is ignored; the task reports success unconditionally once the
				// scheduler call returns.
				@Override
				public void onResult(boolean result, Exception exception) {
				}
			});
			backgroundDownloadTask.execute();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// currentTabType is null if no tab was ever chosen (no launch extra and no click); restore
		// then skips reselection.
		outState.putSerializable(PARAM_CURRENT_TAB_TYPE, currentTabType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reselects the saved tab after the base class restores its own state, so the button
		// highlight matches the restored tab.
		TextTabType lastTabType = (TextTabType) savedInstanceState.getSerializable(PARAM_CURRENT_TAB_TYPE);
		if (lastTabType != null) {
			selectTab(lastTabType);
		}
	}

	/**
	 * Implemented by a tab that wants to be notified when RefreshHelper.refresh is called.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public class RefreshHelper implements Serializable {

		private static final long serialVersionUID = 1338952713647303681L;

		/**
		 * Keyed by tab type, so registering a second listener for the same tab replaces the first.
		 */
		private HashMap<TextTabType, OnRefreshListener> map = new HashMap<TextTabType, OnRefreshListener>();

		public void addListener(TextTabType tabType, OnRefreshListener listener) {
			map.put(tabType, listener);
		}

		/**
		 * Calls every registered listener in the HashMap's iteration order, which is not the order
		 * they were added.
		 */
		public void refresh() {
			for (TextTabType type : map.keySet()) {
				map.get(type).onRefresh();
			}
		}
	}

    @Override
    public NStatHelper.NStatMode getNStatMode() {
        // Beauty mode comes from the launch extra read in onCreate and selects which analytics
        // mode tab events are sent under.
        return (isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE);
    }
}
