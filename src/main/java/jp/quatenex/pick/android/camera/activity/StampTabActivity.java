/*
 * Shows the stamp picker as a hidden TabHost whose tabs each embed a StampGridActivity for one
 * StampTabType, switched by custom image buttons that a StampTabStrategy creates. Stamp metadata
 * lives in a shared StampOverviewBo taken from the bean container. This activity is its
 * OnLoadListener, so results of load, refresh and checkExpired come back through onDataLoaded or
 * onException, which set each enabled tab's reserved error type and pass the result to live child
 * grids. When the overview container is empty at start, the tab UI is built only after the first
 * load ends; otherwise it is built at once and reloaded in the background. Billing broadcasts and
 * section download results trigger refreshTabs.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.pick.android.camera.ExternalLibraryStrategy;
import jp.quatenex.pick.android.camera.billing.BillingUtil;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.common.helper.newmark.NewMarkUpdatable;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.common.widget.TabButtonScrollView;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.helper.StampHelper;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.deco.tab.ShopOnlyAndNotAbleToSelectStampStrategy;
import jp.quatenex.pick.android.camera.deco.tab.ShopOnlyStrategy;
import jp.quatenex.pick.android.camera.deco.tab.ShowAllTabStrategy;
import jp.quatenex.pick.android.camera.deco.tab.StampTabStrategy;
import jp.quatenex.pick.android.camera.deco.tab.WithoutShopStrategy;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.exception.InMaintenanceException;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.camera.resource.service.SectionDownloadService;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.widget.StatusChangeDialog;
import jp.quatenex.pick.camera.R;

/**
 * Receives overview load results, updates new marks per tab and accepts refresh requests from
 * child grids through StampTabListener.
 */
public class StampTabActivity extends TabActivity implements OnLoadListener, NewMarkUpdatable<StampTabType>, StampTabType.StampTabListener {

    /**
     * Bundle key under which onSaveInstanceState stores the selected tab so it can be reselected
     * after recreation.
     */
    private static final String PARAM_CURRENT_TAB_TYPE = "paramCurrentTabType";
    /**
     * Carries a FromType as a Parcelable; onCreate reads it with getParcelableExtra.
     */
    public static final String PARAM_FROM_TYPE = "fromType";
    public static final String PARAM_FROM_LIVE_MODE = "fromLiveMode";
    /**
     * Grid height handed unchanged to every StampGridActivity; initUI uses -1 when the extra is
     * absent.
     */
    public static final String PARAM_GRID_HEIGHT = "gridHeight";
    public static final String PARAM_IS_BEAUTY_MODE = "isBeautyMode";

    /**
     * Area codes sent with every tab click event; LSS is used when the caller came from live mode
     * and SSM otherwise, and the choice also decides PARAM_FROM_LIVE_MODE for the child grids.
     */
    public static final String AREA_CODE_LSS = "cmr_lss";
    public static final String AREA_CODE_SSM = "cmr_ssm";

    /**
     * Read from the "shopOnly" extra; chooses both the title text and the tab strategy.
     */
    private boolean shopOnlyFlag;

    /**
     * Non-null only while the first load started by initStampWithProgress is pending;
     * hideProgressSafely treats it as the signal to build the UI exactly once.
     */
    SimpleProgressDialog progressDialog;
    TabHost hiddenTabHost;
    TabButtonScrollView scrollView;
    ImageButton leftScrollBtn, rightScrollBtn;
    Button restoreBtn;
    /**
     * selectTab moves currentTabType into prevTabType before switching, so the tab-change listener
     * and the restore-button logic can see the tab that was left.
     */
    StampTabType currentTabType, prevTabType;
    StampOverviewBo overViewBo;
    /**
     * Created lazily on the first restore and reused; its showing state tells
     * handleRestoreActionFromBilling whether this screen started the restore.
     */
    private Dialog restoreProgressDialog;
    /**
     * Set at the end of initUI; selectTab and updateNewMark do nothing before that, because tabs
     * and buttons are not yet attached.
     */
    private boolean inited = false;
    /**
     * Null until the first setLocale call, which only records the locale; any later change
     * restarts the activity.
     */
    private BasicPreference.LocaleType localeType;
    private SectionDownloadService downloadService;
    private boolean isBeautyMode;
    private String nClickAreaCode;
    private FromType fromType;

    /**
     * Cleared in onPause and before each new run, so at most one download task started here is
     * scheduled at a time.
     */
    HandyAsyncTaskEx backgroundDownloadTask;
    /**
     * Decides which tabs are disabled and fills tabButtonMap; every tab loop skips the tabs it
     * disables.
     */
    StampTabStrategy tabStrategy;
    /**
     * One button per enabled tab; selectTab and updateNewMark look buttons up here, so each
     * enabled tab they receive needs an entry.
     */
    Map<StampTabType, ImageButton> tabButtonMap;

    /**
     * Parcelled by ordinal, so the order of the constants defines the value written and read back.
     */
    public enum FromType implements Parcelable {
        DEFAULT,
        LIVE_MODE,
        HOME;

        public static final Creator<FromType> CREATOR =  new Creator<FromType>() {
            @Override
            public FromType createFromParcel(Parcel source) {
                // Maps the stored ordinal back to a constant; an ordinal outside the range throws
                // ArrayIndexOutOfBoundsException.
                return values()[source.readInt()];
            }

            @Override
            public FromType[] newArray(int size) {
                return new FromType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        boolean isLiveMode() {
            return equals(LIVE_MODE);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }


    /**
     * Convenience overload that launches with FromType.DEFAULT.
     */
    public static void startActivity(final Activity activity, final int requestCode,
                                     final StampTabType lastTabType, final int gridHeight,
                                     final boolean shopOnly, final boolean isBeautyMode) {
        StampTabActivity.startActivity(activity, requestCode, lastTabType, gridHeight, shopOnly, FromType.DEFAULT, isBeautyMode);
    }

    public static void startActivity(final Activity activity, final int requestCode,
                                     final StampTabType lastTabType, final int gridHeight,
                                     final boolean shopOnly, final FromType fromType, final boolean isBeautyMode) {
        // Flags the stamp new marks to be refreshed before the screen opens.
        ProcessPolicyStrategy processPolicyStrategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
        processPolicyStrategy.setNeedToRefreshNewMark(NewMarkType.STAMP);
        Intent intent = new Intent(activity, StampTabActivity.class);
        // The "stampTapType" key is read back by initStampInfo and hideProgressSafely and is also
        // used for each child grid's intent.
        intent.putExtra("stampTapType", lastTabType);
        intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
        intent.putExtra("shopOnly", shopOnly);
        // An enum is both Serializable and Parcelable, so the cast selects the Parcelable overload
        // of putExtra, which matches getParcelableExtra in onCreate.
        intent.putExtra(PARAM_FROM_TYPE, (Parcelable) fromType);
        intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with the chosen locale's
        // resources.
        setLocale();

        // StampTabType constants are shared static state, so errors reserved by an earlier
        // instance would otherwise still show in the new tabs.
        for (StampTabType tab : StampTabType.values()) {
            tab.setReservedErrorType(ErrorType.NO_ERROR);
        }

        setContentView(R.layout.camera_stamp_tab_layout);

        fromType = getIntent().getParcelableExtra(PARAM_FROM_TYPE);
        // Example: FromType.LIVE_MODE gives "cmr_lss"; DEFAULT or HOME gives "cmr_ssm".
        nClickAreaCode = fromType.isLiveMode() ? AREA_CODE_LSS : AREA_CODE_SSM;
        shopOnlyFlag = getIntent().getBooleanExtra("shopOnly", false);
        isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);

        // Order matters: the title and the strategy need shopOnlyFlag, the buttons come from the
        // strategy, and initStampInfo may call initUI, which needs both.
        initTitle();
        initTabStrategy();
        initTabButtons();
        initStampInfo();

        // Listens for the purchased, restored and abused billing actions; billingListener tells
        // them apart, and onDestroy unregisters it.
        BillingUtil.registerReceiver(StampTabActivity.this, billingListener,
                "jp.quatenex.linecamera.android.billing.ACTION_PURCHASED",
                "jp.quatenex.linecamera.android.billing.ACTION_RESTORED",
                "jp.quatenex.linecamera.android.billing.ACTION_ABUSED");

        BeanContainer beanContainer = BeanContainerImpl.instance();
        downloadService = beanContainer.getBean(SectionDownloadService.class);
        // Every section download result triggers a silent refresh; onDestroy unregisters the
        // listener.
        downloadService.registerListener(downloadListener);
        StampOverviewBo overViewBo = beanContainer.getBean(StampOverviewBo.class);
        // Refreshes without a progress dialog when the overview reports pending changes; the call
        // also clears that state.
        if (overViewBo.getAndClearDirty()) {
            refreshTabs(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checks again on return, so a locale changed elsewhere restarts this screen.
        setLocale();
        // Restarts the background download that onPause cancelled.
        runBackgroundDownload();
        CommonTitleHelper.initTitleLayoutForContainer(this);
        // Before any tab is selected currentTabType is null, and isAvailableUpdateNewMark then
        // turns this into a no-op.
        updateNewMark(currentTabType);
        tryAbuseCheck();
    }

    @Override
    protected void onPause() {
        // Stops the scheduled background download while the screen is not in front.
        BackgroundScheduler.clear(backgroundDownloadTask);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared per-tab errors again so they do not reach the next instance.
        for (StampTabType tab : StampTabType.values()) {
            tab.setReservedErrorType(ErrorType.NO_ERROR);
        }

        downloadService.unregisterListener(downloadListener);
        BillingUtil.unregisterReceiver(StampTabActivity.this, billingListener);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(PARAM_CURRENT_TAB_TYPE, currentTabType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the UI is still waiting for its first load, selectTab returns at once because inited
        // is false.
        StampTabType tabType = (StampTabType) savedInstanceState.getSerializable(PARAM_CURRENT_TAB_TYPE);
        if (tabType != null) {
            selectTab(tabType);
        }
    }

    /**
     * Compares the stored locale with the preference; the first call only records it and applies
     * the configuration, while a later change also finishes this activity and starts a copy of its
     * intent so every view is inflated again in the new locale.
     */
    private void setLocale() {
        BasicPreference.LocaleType newLocaleType = BasicPreferenceAsyncImpl.instance().getLocale();
        if (localeType != newLocaleType) {// 서로 다를 때

            Configuration configuration = new Configuration();
            configuration.locale = newLocaleType.locale;
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

            if (localeType == null) {
                localeType = newLocaleType;
            } else {
                localeType = newLocaleType;

                finish();
                startActivity(new Intent(getIntent()));
            }

        } else {// 같을 때
            // Same locale, so nothing is applied; both values are only logged.
            Log.w("stampTabLocale", "1.localeType:"+localeType);
            Log.w("stampTabLocale", "2.newLocaleType:" + newLocaleType);
        }
    }

    /**
     * Example: shopOnly true and FromType.HOME give ShopOnlyAndNotAbleToSelectStampStrategy;
     * shopOnly true from live mode with live mode available gives ShopOnlyStrategy; shopOnly false
     * gives WithoutShopStrategy when the external library is enabled, else ShowAllTabStrategy.
     */
    private void initTabStrategy() {
        if (shopOnlyFlag) {
            // 홈에서 진입했거나 라이브 모드를 사용할 수 없으면 스탬프를 선택할 수 없음
            if (FromType.HOME.equals(fromType) || !MemoryStrategy.strategy.isLiveModeAvailable()) {
                tabStrategy = new ShopOnlyAndNotAbleToSelectStampStrategy();
            } else {
                tabStrategy = new ShopOnlyStrategy();
            }
        } else {
            if (ExternalLibraryStrategy.isEnabled()) {
                tabStrategy = new WithoutShopStrategy(this);
            } else {
                tabStrategy = new ShowAllTabStrategy();
            }
        }
    }

    private void initTitle() {
        TextView titleText = (TextView) findViewById(R.id.deco_title_text);
        
        if (shopOnlyFlag) {
            titleText.setText(R.string.stamp_shop); 
        } else {
            titleText.setText(R.string.stamp);
        }
    }

    private void initTabButtons() {
        tabButtonMap = new HashMap<StampTabType, ImageButton>();
        // The strategy decides which buttons exist and fills the map keyed by tab type.
        tabStrategy.initTabButtons(tabButtonMap, this);
    }

    private void initStampInfo() {
        BeanContainer beanContainer = BeanContainerImpl.instance();
        overViewBo = beanContainer.getBean(StampOverviewBo.class);
        // With no cached overview, the UI waits for a load behind a progress dialog; with cached
        // data it is built at once and the load runs in the background.
        if (overViewBo.isContainerEmpty()) {
            initStampWithProgress();
        } else {
            // The load reports through this activity's OnLoadListener methods, so onResult has
            // nothing to do here.
            HandyAsyncTaskEx handyTask = new HandyAsyncTaskEx(
                    new HandyAsyncCommandEx() {

                        public boolean executeExceptionSafely() {
                            StampOverviewBo overViewBo = StampTabActivity.this.overViewBo;
                            overViewBo.load(StampTabActivity.this);
                            return true;
                        }

                        public void onResult(boolean success, Exception ex) {
                        }

                    }
                    );
            handyTask.execute();
            initUI();
            // A missing extra gives null, and selectTab then leaves the selection unchanged while
            // currentTabType is also null.
            selectTab((StampTabType) getIntent().getSerializableExtra("stampTapType"));
        }

    }

    private void initUI() {
        // -1 is passed on when the caller gave no grid height.
        final int gridHeight = getIntent().getIntExtra(PARAM_GRID_HEIGHT, -1);
        hiddenTabHost = getTabHost();

        // Tabs are added in enum order, one per enabled type, and each tab's tag is the enum's
        // string form.
        for (StampTabType tabType : StampTabType.values()) {

            if (!tabStrategy.isDisabledTab(tabType)) {
                initTabUI(tabType, gridHeight);
            }
        }

        initTabScroll();

        restoreBtn = (Button) findViewById(R.id.restore_btn);

        // setCurrentTabByTag in selectTab calls this after prevTabType is set, so the new mark of
        // the tab just left is refreshed.
        hiddenTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String tabId) {
                updateNewMark(prevTabType);

                HandyAsyncTaskEx handyTask = new HandyAsyncTaskEx(
                        new HandyAsyncCommandEx() {

                            // Checks expiry when data is cached, otherwise loads it; both report
                            // back through onDataLoaded or onException.
                            public boolean executeExceptionSafely() {
                                StampOverviewBo overViewBo = StampTabActivity.this.overViewBo;
                                if (!overViewBo.isContainerEmpty()) {
                                    overViewBo.checkExpired(StampTabActivity.this);
                                } else {
                                    overViewBo.load(StampTabActivity.this);
                                }
                                return true;
                            }

                            public void onResult(boolean success, Exception ex) {
                            }

                        }
                        );
                handyTask.execute();
            }

        });
        // Set before the loop because updateNewMark returns early while inited is false.
        inited = true;

        for (StampTabType tabType : StampTabType.values()) {
            if (!tabStrategy.isDisabledTab(tabType)) {
                updateNewMark(tabType);
            }
        }

    }

    /**
     * The tab tag is also the LocalActivityManager id of the embedded grid, which getChildActivity
     * uses to find it.
     */
    private void initTabUI(StampTabType tabType, int gridHeight) {
        Intent intent = new Intent(this, StampGridActivity.class);
        intent.putExtra("stampTapType", tabType);
        intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
        // True only when the area code was set from live mode.
        intent.putExtra(PARAM_FROM_LIVE_MODE, AREA_CODE_LSS.equals(nClickAreaCode));
        intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);

        hiddenTabHost.addTab(hiddenTabHost.newTabSpec(tabType.toString())
                .setIndicator(tabType.toString())
                .setContent(intent));
    }

    /**
     * The scroll arrows appear only once the scroll view reports that its content can scroll; the
     * right arrow is shown first because the row starts at its left end, and each arrow is hidden
     * at its own end.
     */
    private void initTabScroll() {
        scrollView = (TabButtonScrollView) findViewById(R.id.horizontalScrollView);
        scrollView.setOnSizeChangedListener(new TabButtonScrollView.OnSizeChangedListener() {
            public void onSizeChanged(boolean scrollEnable) {
                if (scrollEnable) {
                    leftScrollBtn = (ImageButton) findViewById(R.id.left_scroll_btn);
                    rightScrollBtn = (ImageButton) findViewById(R.id.right_scroll_btn);
                    rightScrollBtn.setVisibility(View.VISIBLE);

                    scrollView.setOnScrollListener(new TabButtonScrollView.OnScrollListener() {
                        public void onScroll(boolean mostLeft, boolean mostRight) {
                            leftScrollBtn.setVisibility(mostLeft ? View.GONE
                                    : View.VISIBLE);
                            rightScrollBtn.setVisibility(mostRight ? View.GONE
                                    : View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests from child grids ignore isCategoryButton and always refresh every tab.
     */
    @Override
    public void refreshTabs(boolean withProgress, boolean isCategoryButton) {
        refreshTabs(withProgress);
    }

    /**
     * Clears reserved errors on enabled tabs, then refreshes the overview on a background task,
     * behind a progress dialog only when withProgress is true; the outcome arrives through
     * onDataLoaded or onException.
     */
    public void refreshTabs(boolean withProgress) {
        for (StampTabType tabType : StampTabType.values()) {

            if (!tabStrategy.isDisabledTab(tabType)) {
                tabType.setReservedErrorType(ErrorType.NO_ERROR);
            }
        }
        
        HandyAsyncCommandEx asyncCommand = new HandyAsyncCommandEx() {
            public boolean executeExceptionSafely() {
                overViewBo.refresh(StampTabActivity.this);
                return true;
            }

            public void onResult(boolean success, Exception ex) {
            }
        };
        if (withProgress) {
            SimpleProgressAsyncTask handyTask = new SimpleProgressAsyncTask(this, asyncCommand);
            handyTask.execute();
        } else {
            HandyAsyncTaskEx handyTask = new HandyAsyncTaskEx(asyncCommand);
            handyTask.execute();
        }
    }
    
    /**
     * Returns without effect before initUI, and when the tab is already current, which includes
     * null while nothing is selected.
     */
    public void selectTab(StampTabType tabType) {
        if (!inited)
            return;

        if(hiddenTabHost == null) return;

        if (tabType == currentTabType) {
            return;
        }

        prevTabType = currentTabType;
        currentTabType = tabType;

        // Switches the hidden host, which fires the tab-change listener before the button states
        // below are updated.
        hiddenTabHost.setCurrentTabByTag(currentTabType.toString());

        ImageButton curTabButton = tabButtonMap.get(currentTabType);
        curTabButton.setSelected(true);

        if (prevTabType != null) {
            ImageButton prevIcon = tabButtonMap.get(prevTabType);
            prevIcon.setSelected(false);
        }
        
        // Only a move between a restorable tab and another kind changes the restore button.
        // Example: HISTORY to SHOP shows it, SHOP to PURCHASED leaves it shown, PURCHASED to
        // KIRAKIRA hides it; on the first selection prevTabType is null and counts as not
        // restorable.
        if( isRestorableTab(prevTabType) && 
            !isRestorableTab(currentTabType) ) {
            restoreBtn.setVisibility(View.GONE);
        } else if( !isRestorableTab(prevTabType) &&
                   isRestorableTab(currentTabType) ) {
            restoreBtn.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * SHOP and PURCHASED are the tabs that show the restore button.
     */
    private boolean isRestorableTab(StampTabType tabType) {
        if( tabType == StampTabType.SHOP || 
            tabType == StampTabType.PURCHASED )
            return true;
        
        return false;
    }

    /**
     * Each click handler sends a stat event with its label and area code, then selects its tab;
     * onClickNormalTab selects KIRAKIRA and onClickFaceTab selects ACCESSORY.
     */
    public void onClickHistoryTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "history");
        selectTab(StampTabType.HISTORY);
    }

    public void onClickShopTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "shop");
        selectTab(StampTabType.SHOP);
    }

    public void onClickPurchasedTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "purchased");
        selectTab(StampTabType.PURCHASED);
    }

    public void onClickSponsorTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "sponsor");
        selectTab(StampTabType.SPONSOR);
    }

    public void onClickNormalTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "kirakira");
        selectTab(StampTabType.KIRAKIRA);
    }

    public void onClickCharacterTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "character");
        selectTab(StampTabType.CHARACTER);
    }

    public void onClickFaceTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "accessory");
        selectTab(StampTabType.ACCESSORY);
    }

    public void onClickMessageTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "message");
        selectTab(StampTabType.MESSAGE);
    }

    public void onClickAlphabetTab(View v) {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "alphabet");
        selectTab(StampTabType.ALPHABET);
    }

    /**
     * The arrows jump straight to either end of the tab row.
     */
    public void onClickLeftScrollBtn(View v) {
        scrollView.fullScroll(View.FOCUS_LEFT);
    }

    public void onClickRightScrollBtn(View v) {
        scrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * Only the positive button starts a restore; the progress dialog is shown first so the
     * restored broadcast can tell this restore was started here.
     */
    public void onClickRestoreBtn(final View v) {
        CustomAlertDialog.show(this,
                R.string.restore_message,
                R.string.alert_restore_message_positive,
                R.string.alert_common_cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }

                        showRestoreProgressDialog();
                        BillingUtil.restore(StampTabActivity.this, false);
                    }
                }, null);
    }

    /**
     * Runs only when the overview has data, since the downloadable stamp list is built from it;
     * the previous task is cleared before a new one is scheduled.
     */
    private void runBackgroundDownload() {
        if (!overViewBo.isContainerEmpty()) {
            BackgroundScheduler.clear(backgroundDownloadTask);
            backgroundDownloadTask = new HandyAsyncTaskEx(
                    new HandyAsyncCommandEx() {

                        public boolean executeExceptionSafely() {
                            ArrayList<? extends DownloadableItem> list = StampHelper.getAllDownloadableStampList();
                            BackgroundScheduler.runBackgroundDownload(list);
                            return true;
                        }

                        public void onResult(boolean success, Exception ex) {
                        }
                    });
            backgroundDownloadTask.execute();
        }
    }

    /**
     * Runs on the UI thread because loads report from background tasks. NetworkException gives
     * NETWORK, InMaintenanceException gives SERVER_MAINTENANCE, and any other exception gives
     * SERVER_TEMPORARY, stored per enabled tab and passed to its grid if one is running.
     */
    public void onException(final Exception ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (StampTabType tabType : StampTabType.values()) {
                    if (tabStrategy.isDisabledTab(tabType)) {
                        continue;
                    }

                    if (ex instanceof NetworkException) {
                        tabType.setReservedErrorType(new ErrorType.ErrorTypeWithException(ErrorType.NETWORK, ex));
                    } else if (ex instanceof InMaintenanceException) {
                        tabType.setReservedErrorType(new ErrorType.ErrorTypeWithException(ErrorType.SERVER_MAINTENANCE, ex));
                    } else {
                        tabType.setReservedErrorType(new ErrorType.ErrorTypeWithException(ErrorType.SERVER_TEMPORARY, ex));
                    }
                    StampGridActivity child = getChildActivity(tabType);
                    if (child != null) {
                        child.onException(ex);
                    }
                }
            }
        });
    }

    /**
     * Clears errors, updates new marks and notifies live grids on the UI thread, then runs the
     * abuse check and hideProgressSafely; on the first load the new-mark updates here return
     * early, and initUI sets them once it runs inside hideProgressSafely.
     */
    public void onDataLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (StampTabType tabType : StampTabType.values()) {
                    if (tabStrategy.isDisabledTab(tabType)) {
                        continue;
                    }

                    tabType.setReservedErrorType(ErrorType.NO_ERROR);

                    updateNewMark(tabType);
                    StampGridActivity child = getChildActivity(tabType);
                    if (child != null) {
                        child.onDataLoaded();
                    }
                }
                tryAbuseCheck();
                hideProgressSafely();
            }
        });
        // Called on the caller's thread right after the UI work is posted, not inside it.
        runBackgroundDownload();
    }

    /**
     * The abuse check runs only once overview data exists.
     */
    private void tryAbuseCheck() {
        if (!overViewBo.isContainerEmpty()) {
            BillingUtil.abuseCheck(StampTabActivity.this);
        }
    }

    /**
     * Called from onDataLoaded and from the first load's onResult; whichever comes first builds
     * the UI and clears progressDialog, so the other call does nothing.
     */
    private void hideProgressSafely() {
        if (progressDialog != null) {
            initUI();
            selectTab((StampTabType) getIntent().getSerializableExtra("stampTapType"));
            progressDialog.hide();
            progressDialog = null;
        }
    }

    /**
     * The button's parent must hold the new-mark indicator at child index 1, whose visibility is
     * set here.
     */
    public void updateNewMark(StampTabType stampTabType) {
        if (tabStrategy.isDisabledTab(stampTabType)) {
            return;
        }

        if (!isAvailableUpdateNewMark(stampTabType)) {
            return;
        }

        ImageButton tabBtn = tabButtonMap.get(stampTabType);
        ViewGroup parent = (ViewGroup) tabBtn.getParent();
        int visibility = getNewmarkVisibility(stampTabType);
        parent.getChildAt(1).setVisibility(visibility);
    }

    /**
     * Guards against calls before initUI, with a null tab, or before the overview has data.
     */
    private boolean isAvailableUpdateNewMark(StampTabType stampTabType) {
        return inited && (hiddenTabHost != null) && (stampTabType != null)
                && (overViewBo != null) && !overViewBo.isContainerEmpty();
    }

    private void initStampWithProgress() {
        progressDialog = new SimpleProgressDialog(this);
        // The dialog can be cancelled, while the load task still runs and reports as usual.
        progressDialog.setCancelable(true);
        progressDialog.show();
        HandyAsyncTaskEx handyTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            public boolean executeExceptionSafely() {
                overViewBo.load(StampTabActivity.this);
                return true;
            }

            public void onResult(boolean success, Exception ex) {
                hideProgressSafely();
            }
        });
        handyTask.execute();
    }

    /**
     * Returns VISIBLE when the first section in the tab's category that is not download-expired
     * and shows a new mark right now is found, and GONE when none qualifies or the category is
     * missing. Example: with three sections where only the second is both new and unexpired, the
     * loop stops after two.
     */
    public int getNewmarkVisibility(StampTabType stampTabType) {
        int newMarkVisibility = View.GONE;
        StampOverviewContainer container = overViewBo.getContainer();

        StampCategory category = container.getCategoryById(stampTabType.getCategoryId());

        if(category != null) {
        	// 처음으로 조건에 맞는 섹션이 있으면 VISIBLE, 없으면 계속 조회함.
        	for(StampSectionSummary summary : category.getSectionSummaries()) {
                if (!SectionDateHelper.isDownloadableExpired(summary)
                        && SectionDateHelper.isNewMarkVisible(summary, new Date(System.currentTimeMillis()))) {
                	newMarkVisibility = View.VISIBLE;
                	break;
                }
            }
        }
        return newMarkVisibility;
    }

    private void showRestoreProgressDialog() {
        if (restoreProgressDialog == null) {
            restoreProgressDialog = new StatusChangeDialog.Builder(this)
                    .setMessage(R.string.restoring)
                    .setProgressBar(true)
                    .create();
            // Not cancelable, so the dialog stays until the restore result dismisses it.
            restoreProgressDialog.setCancelable(false);
        }

        AlertDialogHelper.showDialogSafely(restoreProgressDialog, this);
    }

    /**
     * Returns whether the dialog was showing before it was dismissed; the caller shows a result
     * popup only in that case.
     */
    private boolean dismissRestoreProgressDialog() {
        boolean isShowing = false;
        if (restoreProgressDialog != null) {
            isShowing = restoreProgressDialog.isShowing();
            AlertDialogHelper.dismissDialogSafely(restoreProgressDialog, this);
        }

        return isShowing;
    }

    /**
     * Both overloads show a single confirm-button message that cannot be cancelled.
     */
    private void showConfirmDialog(int msgResId) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
                StampTabActivity.this);

        builder.setMessage(msgResId)
                .setPositiveButton(R.string.button_confirm, null)
                .setCancelable(false)
                .show();
    }

    private void showConfirmDialog(String msg) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(
                StampTabActivity.this);

        builder.setMessage(msg)
                .setPositiveButton(R.string.button_confirm, null)
                .setCancelable(false)
                .show();
    }

    private void handleRestoreActionFromBilling(Intent intent, boolean result) {
        boolean needPopup = dismissRestoreProgressDialog();

        if (result) {
            String[] productIdArray = intent.getStringArrayExtra("productIds");
            // A successful restore with no product ids means there was no purchase history, so
            // there is nothing to refresh.
            if (productIdArray == null || productIdArray.length == 0) {
                if (needPopup) {
                    showConfirmDialog(R.string.no_purchase_history);
                }
            } else {
                if (needPopup) {
                    showConfirmDialog(R.string.restore_completed);
                }
                // Refreshes even when no popup is shown, since restored products change the shop
                // and purchased tabs.
                refreshTabs(false);
            }
        } else {
            if (needPopup) {
                showConfirmDialog(String.format(
                        getString(R.string.restore_failed),
                        BillingUtil.buildErrorMessageFromIntent(intent)));
            }
        }
    }

    private final DownloadListener downloadListener = new DownloadListener() {
        // Progress is ignored; each result, success or not, triggers a silent refresh.
        public void onProgress(long sectionId, int percent) {
        }

        @Override
        public void onResult(long sectionId, ResultType result, Exception e) {
            refreshTabs(false);
        }

    };

    private BroadcastReceiver billingListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing "result" extra counts as false.
            boolean result = intent.getBooleanExtra("result", false);

            if ("jp.quatenex.linecamera.android.billing.ACTION_PURCHASED".equals(action)) {
                refreshTabs(false);
            } else if ("jp.quatenex.linecamera.android.billing.ACTION_RESTORED".equals(action)) {
                handleRestoreActionFromBilling(intent, result);
            } else if ("jp.quatenex.linecamera.android.billing.ACTION_ABUSED".equals(action)) {
                // An abuse broadcast only takes effect when its result is true; the message comes
                // first, then a silent refresh.
                if (result) {
                    showConfirmDialog(R.string.abuse_message);
                    refreshTabs(false);
                }
            }
        }
    };

    /**
     * Looks up the embedded grid by its tab tag and returns null when it was never started or is
     * finishing; the cast holds because initTabUI embeds only StampGridActivity.
     */
    private StampGridActivity getChildActivity(StampTabType tabType) {
        final LocalActivityManager manager = getLocalActivityManager();
        Activity activity = manager.getActivity(tabType.toString());
        StampGridActivity child = null;
        if (activity != null) {
            if (activity.isFinishing() == false) {
                child = (StampGridActivity) activity;
            }
        }
        return child;
    }
}
