/*
 * Base for a tabbed shop screen. A hidden TabHost holds child activities, while image buttons in a
 * horizontal scroll view act as the visible tabs. onCreate sets up the layout, strategy, download
 * service, title and tab buttons, then starts an asynchronous overview load; a progress dialog
 * appears only when the overview container is empty. When the load completes, initUI runs once: it
 * adds the child tabs, wires the scroll arrows and the tab-change listener, and selects the tab
 * named in the intent. The inited flag keeps selectTab and updateNewMark inert until then.
 * Subclasses supply the layout, strategy, overview, child tabs and new-mark visibility.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.BaseActivityHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.common.helper.newmark.NewMarkUpdatable;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.common.widget.TabButtonScrollView;
import jp.quatenex.pick.android.camera.deco.model.ShopTabStrategy;
import jp.quatenex.pick.android.camera.deco.model.ShopTabType;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.OverviewBo;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.DownloadService;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.widget.StatusChangeDialog;

/**
 * TabActivity 기반의 실시간 스티커, 프레임, 앨범탭 구현을 위한 추상 Class 그리고 함께 사용하는 Button들에 대한 Event 및 wedget에 대한 초기화.
 *
 * <p/>{@link #addChildTabs()} : 탭에 대한 자식 Activity 생성 
 *
 */
public abstract class AbstractShopTabActivity extends TabActivity implements NewMarkUpdatable<ShopTabType> {
    
    /**
     * Public intent extra keys shared with callers and subclasses.
     */
    public static final String PARAM_FROM_LIVE_MODE = "fromLiveMode";
    public static final String PARAM_DECO_EDIT_TYPE = "decoEditType";
    public static final String PARAM_CATEGORY_MODEL = "categoryModel";
    public static final String PARAM_TAB_STRATEGY = "tabStrategy";
    
    /**
     * Area codes; onCreate sets nClickAreaCode to AREA_CODE_SSM.
     */
    public static final String AREA_CODE_LSS = "cmr_lss";   
    public static final String AREA_CODE_SSM = "cmr_ssm";

    protected static final String PARAM_CURRENT_TAB_TYPE = "paramCurrentTabType";
    
    protected BaseActivityHelper baseActivityHelper = new BaseActivityHelper(this, false);

    protected DownloadService<?> downloadService;
    
    protected TabHost hiddenTabHost;
    
    protected ImageButton leftScrollBtn;
    protected ImageButton rightScrollBtn;
    protected ImageButton editBtn;
    protected Button restoreBtn;
    
    protected SimpleProgressDialog progressDialog;
    private Dialog restoreProgressDialog;
    
    Map<ShopTabType, ImageButton> tabButtonMap;
    ShopTabType currentTabType;
    /**
     * The tab that was current before the last selectTab; the tab-change listener refreshes its
     * new mark.
     */
    ShopTabType prevTabType;
    
    ShopTabStrategy tabStrategy;
    protected TabButtonScrollView tabButtonScrollView;
    
    /**
     * Stays false until initUI has built the tabs. The body of initUI then runs only once, and
     * selectTab and isAvailableUpdateNewMark return early before that.
     */
    private boolean inited = false;

    OverviewBo<?> overViewBo;
    
    protected String nClickAreaCode;

    /**
     * At most one background download task is tracked; it is cleared in onPause and before a new
     * one starts.
     */
    HandyAsyncTaskEx backgroundDownloadTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseActivityHelper.onCreate();
        
        // Called both here and in onDestroy, so each instance starts and ends with the reserved
        // error reset.
        resetShopTabReservedError();
        
        setContentView(getContentViewResourceId());
        
        tabStrategy = getShopTabStrategy();

        nClickAreaCode = AREA_CODE_SSM;
        
        initDownloadService();        
        initTitle(getTitleResourceId());
        
        initTabButtons();
        initOverViewInfo();
        
        refreshIfDirty();
    }
    
    abstract protected void resetShopTabReservedError();

	@Override
    protected void onResume() {
        super.onResume();
        baseActivityHelper.onResume();
        
        CommonTitleHelper.initTitleLayoutForContainer(this);
        // Does nothing until initUI has run and the overview is loaded, so a resume before the
        // first load leaves new marks untouched.
        updateNewMark(currentTabType);
    }

    @Override
    protected void onPause() {
    	// Stops the pending background download before the activity leaves the foreground.
    	BackgroundScheduler.clear(backgroundDownloadTask);
        super.onPause();

        baseActivityHelper.onPause();
    }
    
    @Override
    protected void onDestroy() {
        resetShopTabReservedError();
        // Detaches the listener so download results no longer reach refreshTabs after destruction.
        downloadService.unregisterListener(downloadListener);

        baseActivityHelper.onDestroy();

        super.onDestroy();
    }
    
    protected final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onResult(long id, ResultType resultType, Exception e) {
        	// Every result, including failures, refreshes the tabs with smartDownloads false; the
        	// id and exception are ignored.
        	refreshTabs(false);
        }
        
        @Override
        public void onProgress(long id, int percent) {
        	//do nothing
        }
    };

    protected abstract void refreshIfDirty();
    protected abstract void updateNewMarkIfNecessary();

    protected abstract int getContentViewResourceId();
    protected abstract int getTitleResourceId();

    protected abstract boolean isEditableTab(ShopTabType tabType);
    protected abstract void refreshTabs(boolean smartDownloads);

    protected abstract void initDownloadService();

    /**
     * 구현체에서 각 탭 영역에 보여줄 Activity를 생성해야 함.
     */
    protected abstract void addChildTabs();
    protected abstract Activity getChildActivity(ShopTabType tabType);
    protected abstract ShopTabStrategy getShopTabStrategy();
    
    protected abstract OverviewBo<?> getOverviewBo();
    protected abstract OnLoadListener getOverViewLoadListener();
    
    abstract public int getNewmarkVisibility(ShopTabType tabType);

    protected void initTabButtons() {
    	tabButtonMap = new HashMap<ShopTabType, ImageButton>();
    	tabStrategy.initTabButtons(tabButtonMap, this);
    }
    
    
    protected void initOverViewInfo() {
    	overViewBo = getOverviewBo();
    	
    	// Both branches load the overview. Only an empty container shows the progress dialog
    	// first, and hideProgressIfNecessary closes it in onResult.
    	if (overViewBo.isContainerEmpty()) {
    		showProgress();
    		loadOverViewAysnc();
    		
    	} else {
    		loadOverViewAysnc();
    	}
    }
    
    private void loadOverViewAysnc() {
    	HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			
			@Override
			public boolean executeExceptionSafely() {
				overViewBo.load(getOverViewLoadListener());
				return true;
			}
			
			@Override
			public void onResult(boolean success, Exception e) {
				 // onResult ignores success, so the UI is built even if the load failed.
				 initUI();
				 hideProgressIfNecessary();
			}
		});
    	
    	task.execute();
    }
    
    protected void initUI() {
    	if (!inited) {
    		hiddenTabHost = getTabHost();
    		addChildTabs();
    		
    		initTabScroll();
    		
    		restoreBtn = (Button) findViewById(R.id.restore_btn);
    		editBtn = (ImageButton) findViewById(R.id.edit_btn);

    		// Each tab change refreshes the new mark of the tab just left. It then checks the
    		// overview for expiry in the background, or loads it if the container is still empty,
    		// and ignores the result.
    		hiddenTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
    			@Override public void onTabChanged(String tabId) {
    				updateNewMark(prevTabType);

    				HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
    					@Override
    					public boolean executeExceptionSafely() {
    						if (!overViewBo.isContainerEmpty()) {
    							overViewBo.checkExpired(getOverViewLoadListener());
    							
    						} else {
    							overViewBo.load(getOverViewLoadListener());
    						}
    						
    						return true;
    					}
    					
    					@Override
    					public void onResult(boolean success, Exception e) {
    					}
    				});
    				
    				task.execute();
    			}
    		});

    		inited = true;
    		
    		updateNewMarkIfNecessary();
    		
			// Extra key "shopTapType". If it is absent, type is null and so is currentTabType, so
			// selectTab does nothing and scrollTabButtonView finds no button for null and skips
			// scrolling.
			ShopTabType type = (ShopTabType)getIntent().getSerializableExtra("shopTapType");
			selectTab(type);
			scrollTabButtonView(currentTabType);
    	}
    }
    
    private void scrollTabButtonView(ShopTabType type) {
        ImageButton button = tabButtonMap.get(type);
        if (button != null)
        {
            // Scrolls so the button's parent layout ends at the right edge of the visible area.
            // Example: visible width 480 and layout right 600 give scrollTo(120, 0); a layout
            // already in view causes no scroll.
            View layout = (View)button.getParent();
            if (layout != null)
            {
                int showWidth = tabButtonScrollView.getWidth();
                if (showWidth < layout.getRight())
                {
                    tabButtonScrollView.scrollTo(layout.getRight() - showWidth, 0);
                }
            }
        }
    }
    
    /**
     * 의도적으로 탭을 변경하는 경우에 사용한다.
     * @param tabType 변경할 탭 타입
     */
    public void selectTab(ShopTabType tabType) {
        // A no-op before initUI or when the requested tab is already current.
        if (inited && hiddenTabHost != null && tabType != this.currentTabType) {
            prevTabType = currentTabType;
            currentTabType = tabType;
            
            // Tabs are looked up by the type's toString, so child tabs must be registered under
            // that tag.
            hiddenTabHost.setCurrentTabByTag(currentTabType.toString());
            
            // Every selectable type needs an entry in tabButtonMap; a missing button would make
            // get return null here.
            tabButtonMap.get(currentTabType).setSelected(true);

            if (prevTabType != null) {
            	tabButtonMap.get(prevTabType).setSelected(false);
            }
            
            // The restore button is hidden on every switch; the edit button shows only for tabs
            // the subclass marks as editable.
            restoreBtn.setVisibility(View.GONE);
            editBtn.setVisibility(isEditableTab(currentTabType) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateNewMark(ShopTabType tabType) {
    	// 일시 비활성 상태이면, newmark를 show하지 않는다.
    	if (tabStrategy.isDisabledTab(tabType)) {
    		return;
    	}
    	
    	if (!isAvailableUpdateNewMark(tabType)) {
    		return;
    	}
		
		// The new-mark view is taken as child index 1 of the button's parent, so that parent must
		// be a ViewGroup with at least two children.
		ImageButton tabButton = tabButtonMap.get(tabType);
		if (tabButton != null) {
	        ViewGroup layout = (ViewGroup)tabButton.getParent();
	        int visibility = getNewmarkVisibility(tabType);
	        View view = layout.getChildAt(1);
	        view.setVisibility(visibility);
		}
    }
    
    private boolean isAvailableUpdateNewMark(ShopTabType tabType) {
    	// True only after initUI, with a non-null tab type and a loaded, non-empty overview.
    	return inited && hiddenTabHost != null && tabType != null && overViewBo != null && !overViewBo.isContainerEmpty();
	}
    
    private void initTabScroll() {
        leftScrollBtn = (ImageButton)this.findViewById(R.id.left_scroll_btn);
        rightScrollBtn = (ImageButton)this.findViewById(R.id.right_scroll_btn);
    
        tabButtonScrollView = (TabButtonScrollView)findViewById(R.id.horizontalScrollView);
        tabButtonScrollView.setOnSizeChangedListener(new TabButtonScrollView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(boolean isScrollable) {
                // This listener only shows the right arrow; hiding the arrows is left to onScroll.
                if (isScrollable)
                {
                    rightScrollBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        
        tabButtonScrollView.setOnScrollListener(new TabButtonScrollView.OnScrollListener() {
			@Override
			public void onScroll(boolean isLeftEnd, boolean isRightEnd) {
				// Each arrow is hidden while the scroll view sits at that end and shown otherwise.
				int leftScrollBtnVisiblity = isLeftEnd ? View.GONE : View.VISIBLE;
				int rightScrollBtnVisibility = isRightEnd ? View.GONE : View.VISIBLE;
				
				leftScrollBtn.setVisibility(leftScrollBtnVisiblity);
				rightScrollBtn.setVisibility(rightScrollBtnVisibility);
			}
        });
    }
    
    // 이전 background download task를 정리하고 한 개의 task만 Running 하도록 함.
    protected void runBackgroundDownload(final ArrayList<? extends DownloadableItem> list) {
    	// Skipped while the overview is empty. Otherwise the previous task is cleared first, so
    	// only the newest list downloads.
    	if (!overViewBo.isContainerEmpty()) {
    		BackgroundScheduler.clear(backgroundDownloadTask);
    		
    		backgroundDownloadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
    			@Override
    			public boolean executeExceptionSafely() {
    				BackgroundScheduler.runBackgroundDownload(list);
    				return true;
    			}

    			@Override
    			public void onResult(boolean success, Exception e) {
    			}
    		});

    		backgroundDownloadTask.execute();
    	}
    }

    protected void initTitle(int resid) {
    	TextView titleText = ((TextView)this.findViewById(R.id.deco_title_text));
    	titleText.setText(resid);
    }
        
    protected void showConfirmDialog(int message) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(R.string.button_confirm, null)
        .setCancelable(false)
        .show();
    }

    protected void showConfirmDialog(String message) {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setMessage(message)
        .setPositiveButton(R.string.button_confirm, null)
        .setCancelable(false)
        .show();
    }
    
	/**
	 * Built lazily on first use, reused afterwards and made non-cancelable so the user cannot
	 * dismiss it during a restore.
	 */
	protected void showRestoreProgressDialog() {
		if (restoreProgressDialog == null) {
			restoreProgressDialog = new StatusChangeDialog.Builder(this)
					.setMessage(R.string.restoring)
					.setProgressBar(true).create();
			restoreProgressDialog.setCancelable(false);
		}
		AlertDialogHelper.showDialogSafely(restoreProgressDialog, this);
    }
    
    /**
     * Returns whether the dialog was showing before dismissal, so callers can tell if a restore
     * was in progress; returns false if it was never created.
     */
    protected boolean dismissRestoreProgressDialog() {
    	boolean isShowing = false;
    	
    	if (restoreProgressDialog != null) {
    		isShowing = restoreProgressDialog.isShowing();
    		
    		AlertDialogHelper.dismissDialogSafely(restoreProgressDialog, this);
    	}
    	
    	return isShowing;
    }
    
    protected void showProgress() {
        // Cancelable, and the reference is kept so hideProgressIfNecessary can close it after the
        // overview load.
        progressDialog = new SimpleProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    
    protected void hideProgressIfNecessary() {
        if (progressDialog != null) {
            progressDialog.hide();
            // Cleared so repeated calls do nothing.
            progressDialog = null;
        }
    }    
}
