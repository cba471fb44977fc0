/*
 * Hosts fragments inside a TabHost, swaps them as tabs change, and caps how many fragment
 * instances the whole app keeps alive. Setting the content view wires a TabManager to the layout's
 * tab host. Each tab change detaches the previous fragment, attaches or lazily builds the new one,
 * and moves the tab to the tail of a least-recently-used list. Every build bumps a static counter
 * in the nested FragmentManager; past a limit derived from heap and screen size, it recounts live
 * fragments across the activity stack and evicts the oldest tab's fragment, trying the main frame
 * activity first. The activity also forwards back, result and refresh events to an optional
 * listener, pairs image restore and release with either start/stop or resume/pause, and runs a
 * post-login routine.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.helper.UnauthorizedExceptionHandler;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.login.LoginBackgroundListener;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.login.LoginListener;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.activity.InstanceStorable;
import jp.quatenex.pick.android.activity.Refreshable;
import jp.quatenex.pick.android.activity.setting.SettingActivity;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.LogoutRunnable;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.helper.activity.ActivityStackManager;
import jp.quatenex.pick.android.helper.notice.BadgeUpdateHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.push.C2DMFacade;
import jp.quatenex.pick.android.upload.UploadLocalProvider;
import jp.quatenex.pick.android.util.DeviceUtils;

/**
 * Subclasses supply restore() and a layout containing android.R.id.tabhost and
 * R.id.realtabcontent, then register tabs through addFragment.
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements FrameSelectable, Refreshable, InstanceStorable, UnauthorizedExceptionHandler {
    public static final int LOGIN_REQUEST = 100;
    
    /**
     * Chooses the lifecycle pair for image data: false restores in onStart and releases in onStop,
     * true restores in onResume and releases in onPause.
     */
    public boolean BITMAP_LIFECYCLE_EARLY = false;

    private static final String TAG = "BaseFragmentActivity";

    public Handler handler = new Handler();

    protected static final int INDEX_INVALID_FRAGMENT = -1;
    private static final String INSTANCE_FRAGMENT_IDX = "fragmentIdx";
    /**
     * Stays -1 unless the activity is recreated; onCreate then takes the tab index that
     * onSaveInstanceState stored, and Bundle.getInt gives 0 if that key is missing.
     */
    private int instanceFragmentIndex = INDEX_INVALID_FRAGMENT;
    
    // 저장 가능한 Instance
    private Map<String, Object> instanceState = new HashMap<String, Object>();
    
    private OnActivityCallbackListener onActivityCallbackListener = null;

    protected int getInstanceFragmentIndex() {
        return this.instanceFragmentIndex;
    }

    protected TabHost mTabHost;
    protected TabManager mTabManager;

    @Override
    public void setInstance(final Object instance) {
        // The keyless overloads use TAG as the map key, so setInstance(x) and
        // setInstance("BaseFragmentActivity", x) write the same slot.
        this.instanceState.put(TAG, instance);
    }

    @Override
    public Object getInstance() {
        return this.instanceState.get(TAG);
    }

    @Override
    public void setInstance(final String key, final Object instance) {
        this.instanceState.put(key, instance);
    }

    @Override
    public Object getInstance(String key) {
        return this.instanceState.get(key);
    }
    
    /**
     * OnActivityCallbackListener을 설정한다. 기본적으로 BackButton,
     * ActivityResult, 메뉴에 의한 새로고침에 대한 콜백을 받을 수 있다.
     * 
     * @param onActivityCallbackListener
     */
    public void setOnActivityCallbackListener(OnActivityCallbackListener onActivityCallbackListener) {
        this.onActivityCallbackListener = onActivityCallbackListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is non-null only when the activity is being recreated.
        if (null != savedInstanceState) {
            instanceFragmentIndex = savedInstanceState.getInt(INSTANCE_FRAGMENT_IDX);
        }

        // Pushed here and removed in onDestroy; FragmentManager walks this same stack when it
        // counts or evicts fragments.
        BeanContainerImpl.instance().getBean(ActivityStackManager.class).push(this);

        // Volume keys adjust the notification stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routes through setContentView(View), so every overload marks the root view and builds
        // the tab manager.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.setRootViewMark(view);
        this.initFrameLayout();

    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.setRootViewMark(view);
        this.initFrameLayout();
    }

    /**
     * Expects the current layout to contain the tab host; calling it again builds a new
     * TabManager, and the old one's tab bookkeeping is dropped.
     */
    public void initFrameLayout() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // TabHost.setup() must run before any tab is added, because this host is not inside a
        // TabActivity.
        mTabHost.setup();
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        
        View titleLayout = findViewById(R.id.title_layout);
        // The title bar is optional; when present, tapping it calls TitleHelper with this
        // activity.
        if(null!=titleLayout)
        titleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TitleHelper.selectTopCurrentFragmentList(BaseFragmentActivity.this);
			}
		});

    }

    protected void onInitialize() {

    }

    protected boolean initialized = false;

    /*
     * 최초 1회 onInitialize()를 호출한 뒤 이미지 데이터를 복구한다.
     */
    @Override
    protected void onStart() {
        // The flag makes onInitialize run once per activity instance, not on every return from the
        // background.
        if (false == initialized) {
            initialized = true;
            onInitialize();
        }
        if (false == BITMAP_LIFECYCLE_EARLY) {
            restore();
        }

        // Restore happens before super.onStart, so image data is back before the framework's start
        // work runs.
        super.onStart();
    }
    
    protected abstract void restore();

    /**
     * The tag becomes the tab key, the fragment tag and the entry in the usage list; the class and
     * its args are kept so the fragment can be built the first time the tab is selected.
     */
    protected void addFragment(String tag, CharSequence idicate, Class<?> fragment, Bundle arg) {
        mTabManager.addTab(mTabHost.newTabSpec(tag).setIndicator(idicate), fragment, arg);
    }

    /**
     * TabManager calls this after every tab change, including reselecting the current tab.
     */
    public void onTabChanged(String tabId) {
        TitleHelper.initProgress();
    }

    protected void setCurrentTab(int index) {
        if (null != mTabHost) {
            mTabHost.setCurrentTab(index);
        }

        // This reads the manager's last tab, which is only updated if the host actually fired a
        // tab change for this index.
        Fragment fragment = this.getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            // Fragments that have not finished initializing are not told they were selected.
            if (true == baseFragment.isInitialized()) {
                baseFragment.onSelected(BaseFragment.SelectedType.HEADER_TAB);
            }
        }
    }
    
    /**
     * Identical to setCurrentTab except that the fragment is told it was selected through the GNB.
     */
    protected void setCurrentTabGnb(int index) {
        if (null != mTabHost) {
            mTabHost.setCurrentTab(index);
        }

        Fragment fragment = this.getCurrentFragment();
        if (fragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) fragment;
            if (true == baseFragment.isInitialized()) {
                baseFragment.onSelected(BaseFragment.SelectedType.GNB);
            }
        }
    }

    protected int getCurrentTab() {
        // Returns 0, not INDEX_INVALID_FRAGMENT, while no content view has been set.
        return null != this.mTabHost ? this.mTabHost.getCurrentTab() : 0;
    }

    public String getCurrentTabTag() {
        return null != this.mTabManager ? this.mTabManager.getLastTag() : null;
    }

    public Fragment getCurrentFragment() {
        return null != this.mTabManager ? this.mTabManager.getLastFragment() : null;
    }
    
    @Override
    protected void onResume() {
        if (true == BITMAP_LIFECYCLE_EARLY) {
            restore();
        }

        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Release follows super.onPause here, and in onStop it follows super.onStop, so each pair
        // undoes the restore from onResume or onStart.
        if (true == BITMAP_LIFECYCLE_EARLY) {
            release();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (false == BITMAP_LIFECYCLE_EARLY) {
            release();
        }
    }

    protected void release() {
        // memory관리를 위해
        // ImageFactory에 등록된 이미지데이터를 사용하지 않을 때 반환해줌.
        ImageFactory.release(hashCode());
        // Image data is released under two keys: the activity's hashCode() and the activity object
        // itself.
        ImageFactory.release(this);
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        // Reads the tab host directly, so it assumes setContentView has already run; onCreate
        // reads this value back.
        outState.putInt(INSTANCE_FRAGMENT_IDX, mTabHost.getCurrentTab());
        
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Leaves the activity stack before the framework teardown, so fragment counts and
        // evictions no longer reach this activity.
        BeanContainerImpl.instance().getBean(ActivityStackManager.class).removeTo(this);
        onActivityCallbackListener = null;
        try
        {
	        // An IllegalStateException from the framework teardown is printed rather than thrown.
	        super.onDestroy();
	    }
		catch (IllegalStateException e)
        {
			e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (null != onActivityCallbackListener) {
            // The listener runs before the default back handling, so it sees the activity before
            // it finishes or pops.
            onActivityCallbackListener.onBackPressed();
        }
        try
        {
	        super.onBackPressed();
        }
        catch (IllegalStateException e)
        {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != onActivityCallbackListener) {
            onActivityCallbackListener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSearchRequested() {
        if (LoginFacade.isLogined()) {
            // Search friend
            SearchFriendFragmentActivity.startActivity(this);
        }

        // Always returns false, so the system search UI never opens; the friend search starts only
        // for a logged-in user.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Any of these items may be absent from the inflated menu, so each is null-checked.
        MenuItem refreshMenu = menu.findItem(R.id.refresh_menu);
        MenuItem logoutMenu = menu.findItem(R.id.logout_menu);
        MenuItem searchMenu = menu.findItem(R.id.search_menu);
        MenuItem settingMenu = menu.findItem(R.id.settings_menu);

        if (refreshMenu != null) {
            refreshMenu.setVisible(isRefreshableByMenu());
        }

        boolean isLogined = LoginFacade.isLogined();

        if (logoutMenu != null) {
            // Logout, search and settings are shown only while logged in; refresh follows
            // isRefreshableByMenu.
            logoutMenu.setVisible(isLogined);
        }

        if (searchMenu != null) {
            searchMenu.setVisible(isLogined);
        }

        if (settingMenu != null) {
            settingMenu.setVisible(isLogined);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Debug builds inflate a separate menu resource instead of the regular one.
        if (true == AppConfig.isDebug()) {
            getMenuInflater().inflate(R.menu.debug_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu, menu);
        }

        MenuItem menuItem = menu.findItem(R.id.settings_menu);
        // Settings is opened through this attached Intent, which is why onMenuItemSelected only
        // logs an event for it.
        menuItem.setIntent(new Intent(this, SettingActivity.class));

        return true;
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
        case R.id.settings_menu:
            NStatHelper.sendEvent("hdm", "setting");
            break;
        case R.id.refresh_menu:
            NStatHelper.sendEvent("hdm", "refresh");
            onRefreshByMenu();
            break;
        case R.id.search_menu:
            NStatHelper.sendEvent("hdm", "search");
            SearchFriendFragmentActivity.startActivity(this);
            break;
        case R.id.logout_menu:
            NStatHelper.sendEvent("hdm", "logout");
            DialogHelper.showDialog(this, DialogHelper.DIALOG_CONFIRM_TO_LOGOUT);
            break;
        case R.id.debug_menu:
            ImageUrlBuilder.debugSetQuality(this);
            break;

        default:
            break;
        }

        // Every branch falls through to super, whose return value is passed back unchanged.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean isRefreshableByMenu() {
        return true;
    }

    @Override
    public void onRefreshByMenu() {
        if (null != onActivityCallbackListener) {
            onActivityCallbackListener.onRefreshByMenu();
        }
    }

    @Override
    public void onRefreshWhenLoginSucceeded() {
        // The listener first gets onRefreshWhenLoginSucceeded, then onRefreshByMenu as well,
        // through the call below.
        if (null != onActivityCallbackListener) {
            onActivityCallbackListener.onRefreshWhenLoginSucceeded();
        }
        onRefreshByMenu();
    }

    public void showErrorCodeDialog(long postId, StatusType status, int errorCode) {
        // For example, postId 12 with a failed status updates every list holding post 12, then
        // shows the dialog whose id is errorCode.
        Post post = new Post();
        post.postId = postId;
        post.status = status;
        post.onPostExecute();
        ListContainerSyncManager.updateListContainer(post);
        DialogHelper.showDialog(this, errorCode);
    }

    // honeycomb 미만 장비에서는 touch event 처리 중 발생하는 예외를 무시한다.
    private boolean needMotionEventWorkaround = !DeviceUtils.isHoneycombOrHigher();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stays false when the super call throws, so the event counts as not handled.
        boolean dispatched = false;

        if (true == needMotionEventWorkaround) {
            try {
                dispatched = super.dispatchTouchEvent(ev);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dispatched = super.dispatchTouchEvent(ev);
        }

        return dispatched;
    }

    /**
     * Receives back, activity-result and refresh events from the host activity; onDestroy clears
     * the registered listener.
     */
    public static interface OnActivityCallbackListener {
        public void onRefreshWhenLoginSucceeded();

        public void onRefreshByMenu();

        public void onBackPressed();

        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Set after the first onChangeToLogined in this instance, so a later login that starts while
     * already logged in skips that routine.
     */
    private boolean onChangeToLoginedOneMoreCalled = false;

    private boolean beforeIsLogined = false;

    public void doLogin() {
        // Records the login state before the login starts so loginResult can tell a fresh login
        // from a repeat.
        beforeIsLogined = LoginFacade.isLogined();
        LoginFacade.login(this, LOGIN_REQUEST, new LoginListener() {
            @Override
            public void onLogin() {
                Base.LOG.debug("doLogin()#LoginListener.onLogin()");
                loginResult();
            }
        });
    }

    protected void tryLogin() {
        beforeIsLogined = LoginFacade.isLogined();
        // A background login is forced only when no user is logged in yet.
        boolean isLoginForce = !beforeIsLogined;
        LoginFacade.loginBackground(this, new LoginBackgroundListener() {
            @Override
            public void onLogin() {
                Base.LOG.debug("tryLogin()#LoginBackgroundListener.onLogin()");
                loginResult();
            }

            @Override
            public void onFail() {
                Base.LOG.debug("tryLogin()#LoginBackgroundListener.onFail()");
            }
        }, isLoginForce);
    }

    private void loginResult() {
        // Example: logged out before, so onChangeToLogined runs. Logged in before with the flag
        // still false, so it runs once and sets the flag. Logged in before with the flag set, so
        // only onSucceededLogin runs.
        if (!beforeIsLogined || !onChangeToLoginedOneMoreCalled) {
            this.beforeIsLogined = true;
            onChangeToLoginedOneMoreCalled = true;
            this.onChangeToLogined();
        }
        onSucceededLogin();
    }

    protected void onChangeToLogined() {
        // Runs in order: badge count, push registration, camera user hash (only when one exists),
        // nickname, upload retry, then the login refresh callbacks.
        BadgeUpdateHelper.updateBadgeCount(this);

        C2DMFacade facade = new C2DMFacade(this);
        facade.login();

        String userHash = LoginFacade.getUserHash();

        if (null != userHash) {
            PickApplication.getPickApplication().updateCameraUserHash(userHash);
        }

        PickApplication.getPickApplication().updateLanUserNick();

        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.retry();

        onRefreshWhenLoginSucceeded();
    }

    protected void onSucceededLogin() {
    }

    public void doLogout() {
        // run() is called directly, so logout runs on the calling thread before the pending
        // uploads are cleared.
        new LogoutRunnable(this).run();
        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.clear();
    }

    @Override
    public void onUnauthorizedException() {
        ActivityHelper.onUnauthorizedException(this);
    }

    private static final int TAG_ACTIVITY_ROOT_VIEW = R.id.tag_activity_root_view;
    /**
     * Computed once at construction, so the tag stays the same for this instance.
     */
    private final int hashCode = hashCode();

    private void setRootViewMark(View view) {
        // Tags the root view with this activity's hash under a fixed resource key, so the view can
        // be matched to its activity.
        view.setTag(TAG_ACTIVITY_ROOT_VIEW, hashCode);
    }

    public int getValidFragmentCount() {
        return null != this.mTabManager ? this.mTabManager.getValidFragmentCount() : 0;
    }

    public boolean removeOldestIfAvailable() {
        return null != this.mTabManager ? this.mTabManager.removeOldestIfAvailable() : false;
    }

    /**
     * Maps tab tags to fragment classes, keeps one fragment per tab at most, and swaps them inside
     * the container view when the host reports a tab change.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        @Deprecated
        public static final int MAX_FRAGMENT_PER_ACTIVITY = 10;

        private final BaseFragmentActivity mActivity;
        private final TabHost mTabHost;
        private final int mContainerId;
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        /**
         * Holds tags in use order: the head is the least recently selected tab, the tail is the
         * current one.
         */
        private final LinkedList<String> mLeastRecentlyUsedTab = new LinkedList<String>();

        /**
         * The class and args let a fragment be rebuilt after eviction; fragment is null until the
         * tab is first shown or after it is destroyed.
         */
        final static class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private Fragment fragment;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * Gives the TabHost empty zero-size views, so the visible content is only the fragment
         * placed in the container.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        public TabManager(BaseFragmentActivity activity, TabHost tabHost, int containerId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            // Registers this manager as the host's only tab change listener.
            mTabHost.setOnTabChangedListener(this);
        }

        /**
         * Points at the tab currently shown; its fragment is what getCurrentFragment returns.
         */
        private TabInfo mLastTab;

        public Fragment getLastFragment() {
            return null != this.mLastTab ? this.mLastTab.fragment : null;
        }

        public String getLastTag() {
            return null != this.mLastTab ? this.mLastTab.tag : null;
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mActivity));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state. If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            // tab을 추가할 때에는 lazy(Load when the tab is selected(is needed).)하게 불러오도록 한다.
            // addTab할때는 detach만 해주고 (getLastTab이 캐싱하고 있는 garbage fragment 방어해야 하므로...)
            // 최초 선택되었을시에 replace 해주도록 한다.
            info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment restored from saved state stays in info.fragment but is detached, so
            // selecting the tab later attaches it instead of building a new one.
            if (null != info.fragment && !info.fragment.isDetached()) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commitAllowingStateLoss();
            }

            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }

        private void buildFragment(TabInfo tabInfo) {
            Base.LOG.debug(String.format("FragmentManager buildFragment(%s)", tabInfo.tag));
            // Fragment.instantiate creates the fragment from the class name and args; the
            // transaction that adds it is built by the caller.
            tabInfo.fragment = Fragment.instantiate(mActivity, tabInfo.clss.getName(), tabInfo.args);
            // The counter update may evict another tab's fragment before this new fragment is
            // committed.
            FragmentManager.buildFragmentInstance();
        }

        private void destroyFragment(TabInfo tabInfo) {
            Base.LOG.debug(String.format("FragmentManager destroyFragment(%s)", tabInfo.tag));
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            ft.remove(tabInfo.fragment);
            // Nulling the field marks the tab for a rebuild the next time it is selected.
            tabInfo.fragment = null;
            ft.commitAllowingStateLoss();
            // Keeps the app-wide counter in step with the fragment just removed.
            FragmentManager.destroyFragmentInstance();
        }

        public int getValidFragmentCount() {
            int fragmentCount = 0;
            // Only tabs still in the usage list that hold a fragment are counted; evicted tabs
            // have left the list.
            for (String tag : mLeastRecentlyUsedTab) {
                TabInfo info = mTabs.get(tag);
                if (null != info && null != info.fragment) {
                    ++fragmentCount;
                }
            }
            return fragmentCount;
        }

        /**
         * 가장 오래 전에 사용한 tab을 사용 이력에서 빼고, 들고 있는 fragment가 있으면 삭제한다.
         * 사용 이력이 1개 이하이면 아무것도 하지 않고 false 리턴
         * 
         * @return 사용 이력에서 tab을 뺐으면 true
         */
        public boolean removeOldestIfAvailable() {
            boolean removed = true;

            // With one tab or none in the history, the only candidate is the tab being shown, so
            // nothing is evicted.
            if (1 >= mLeastRecentlyUsedTab.size()) {
                // 기존에 런칭한 프래그먼트가 현재 처리중인 1개 밖에 없다면 탐색 종료
                removed = false;
            } else {
                // 가장 오래된 tab의 fragment를 삭제
                String olderId = mLeastRecentlyUsedTab.poll();
                if (null != olderId) {
                    TabInfo oldTab = mTabs.get(olderId);
                    if (null != oldTab && null != oldTab.fragment) {
                        // Returns true even if the polled tab had no fragment, because the tab was
                        // still removed from the history.
                        destroyFragment(oldTab);
                    }
                }
            }

            return removed;
        }

        @Override
        public void onTabChanged(String tabId) {
            // Remember last tab visited.
            mLeastRecentlyUsedTab.remove(tabId);
            // Remove then append keeps each tag in the list once and moves it to the tail, so the
            // current tab is never evicted first.
            mLeastRecentlyUsedTab.addLast(tabId);

            // Here we swap fragments to show this tab.
            TabInfo newTab = mTabs.get(tabId);
            // Reselecting the tab that is already shown skips the transaction but still notifies
            // the activity.
            if (mLastTab != newTab) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                if (null != mLastTab && null != mLastTab.fragment) {
                    ft.detach(mLastTab.fragment);
                }

                if (null != newTab) {
                    if (null == newTab.fragment) {
                        // A first visit, or a visit after eviction, builds the fragment and places
                        // it with replace under the tab's tag so findFragmentByTag can find it
                        // later.
                        buildFragment(newTab);
                        ft.replace(mContainerId, newTab.fragment, newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }
                }

                // Set before the commit, so getCurrentFragment points at the new tab even if the
                // commit below throws.
                mLastTab = newTab;

                try {
                    // Running pending transactions at once makes the swap visible before
                    // onTabChanged reaches the activity; any exception from either call is caught
                    // and ignored.
                    ft.commitAllowingStateLoss();
                    mActivity.getSupportFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                }
            }

            mActivity.onTabChanged(tabId);
        }
    }

    /**
     * Counts fragment builds and destroys across the app and evicts the oldest tab's fragment when
     * the count passes MAX_FRAGMENT_PER_APP.
     */
    public static class FragmentManager {
        /**
         * Static accumulator for the traversal callback, since the anonymous class cannot update a
         * local variable; it is reset to 0 after each count.
         */
        private static int tempFragmentsPerApp;

        /**
         * Share of the heap that fragment screens may use; starts at 0.5 and is lowered below
         * Honeycomb and above HDPI density.
         */
        public static float AVAILABLE_HEAP_CAPACITY = 0.5F;

        /**
         * Upper bound of 15, lowered by the static block; if that block throws, the value reached
         * so far is kept.
         */
        public static int MAX_FRAGMENT_PER_APP = 15;
        static {
            try {
                // honeycomb 미만 장비에서는 사용 가능한 heap 비율을 낮춘다.
                if (!DeviceUtils.isHoneycombOrHigher()) {
                    // Both cuts together give 0.5 - 0.2 - 0.05 = 0.25.
                    AVAILABLE_HEAP_CAPACITY -= 0.2F;
                }

                // HDPI보다 밀도가 높은 장비에서는 사용 가능한 heap 비율을 낮춘다.
                Resources resource = PickApplication.getContext().getResources();
                if (DisplayMetrics.DENSITY_HIGH < resource.getDisplayMetrics().densityDpi) {
                    AVAILABLE_HEAP_CAPACITY -= 0.05F;
                }

                // 스크린사이즈 and heap크기.
                int memScreen = DeviceUtils.getWidth() * DeviceUtils.getHeight() * 4;
                int memClass = ((ActivityManager) PickApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE))
                        .getMemoryClass() * 1024 * 1024;

                // Integer division runs first: a 64 MB class is 67,108,864 bytes, divided by
                // 1,536,000 gives 43, times 0.5 gives 21.5, cast to 21.
                int availableFragment = (int) (memClass / memScreen * AVAILABLE_HEAP_CAPACITY);

                // In that example min(15, 21) keeps 15; at 0.25 the result is min(15, 10) = 10.
                MAX_FRAGMENT_PER_APP = Math.min(MAX_FRAGMENT_PER_APP, availableFragment);
                Base.LOG.debug(String.format("FragmentManager memScreen(%d), memClass(%d), MAX_FRAGMENT_PER_APP(%d)", memScreen,
                        memClass, MAX_FRAGMENT_PER_APP));
            } catch (Exception e) {
                // nop
            }
        }

        /**
         * Approximate count of live fragments, kept up to date without a full recount on each
         * build.
         */
        private static AtomicInteger currentFragmentsPerApp = new AtomicInteger();
        static {
            tempFragmentsPerApp = 0;
        }

        protected static void buildFragmentInstance() {
            // Example with a limit of 15: the count goes 15 to 16, a recount finds 16 and evicts
            // one; if the recount finds 14, the counter is set to 14 and nothing is evicted.
            final int fragmentCount = currentFragmentsPerApp.incrementAndGet();
            Base.LOG.debug(String.format("FragmentManager buildFragmentInstance(%d)", fragmentCount));

            if (MAX_FRAGMENT_PER_APP < fragmentCount) {
                // 필요시, 들고 있는 순서대로 destroy
                final int fragmentsPerApp = getUpdateFragmentsPerApp();
                // 전체 들고 있는 fragment count갱신.
                currentFragmentsPerApp.set(fragmentsPerApp);
                // 정확히 MAX_FRAGMENT_PER_APP보다 많을 경우 destroy 수행.
                if (MAX_FRAGMENT_PER_APP < fragmentsPerApp) {
                    removeOneFragmentInstance();
                }
            }
        }

        protected static void destroyFragmentInstance() {
            // Only decrements the counter; no eviction or recount happens on destroy.
            final int fragmentCount = currentFragmentsPerApp.decrementAndGet();
            Base.LOG.debug(String.format("FragmentManager destroyFragmentInstance(%d)", fragmentCount));
        }

        private static int getUpdateFragmentsPerApp() {
            // The main frame activity is counted first; the stack walk below adds every
            // BaseFragmentActivity it visits.
            final MainFrameFragmentActivity mainFragmentActivity = MainFrameFragmentActivity.getMainFrameFragmentActivity();
            if (null != mainFragmentActivity) {
                tempFragmentsPerApp = mainFragmentActivity.getValidFragmentCount();
            }

            // The callback always returns false, so it never signals a stop and each activity's
            // count is added.
            BeanContainerImpl.instance().getBean(ActivityStackManager.class).traversalBottomUp(new ActivityStackManager.ActivityStackCallbackTraversal() {
                @Override
                public boolean traversal(Activity activity) {
                    if (null != activity && activity instanceof BaseFragmentActivity) {
                        tempFragmentsPerApp += ((BaseFragmentActivity) activity).getValidFragmentCount();
                    }
                    return false;
                }
            });

            // Copied out before the reset so the next recount starts from 0.
            final int fragmentsPerApp = tempFragmentsPerApp;
            tempFragmentsPerApp = 0;
            Base.LOG.debug(String.format("FragmentManager getUpdateFragmentsPerApp(%d)", fragmentsPerApp));

            return fragmentsPerApp;
        }

        private static void removeOneFragmentInstance() {
            Base.LOG.debug(String.format("FragmentManager removeOneFragmentInstance() MAX_FRAGMENT_PER_APP = %d", MAX_FRAGMENT_PER_APP));

            // MainFrameFragmentActivity의 활성화 프래그먼트 최우선
            final MainFrameFragmentActivity mainFragmentActivity = MainFrameFragmentActivity.getMainFrameFragmentActivity();
            // The main frame activity is asked first; the stack is walked only when it has nothing
            // it can evict.
            if (null != mainFragmentActivity && true == mainFragmentActivity.removeOldestIfAvailable()) {
                return;
            }

            // The callback returns true once an activity has evicted a tab, so at most one
            // fragment goes per call.
            BeanContainerImpl.instance().getBean(ActivityStackManager.class).traversalBottomUp(new ActivityStackManager.ActivityStackCallbackTraversal() {
                @Override
                public boolean traversal(Activity activity) {
                    // activity를 순회하며 먼저 지울 수 있는 fragment가 있다면 중단
                    return null != activity && activity instanceof BaseFragmentActivity
                            && true == ((BaseFragmentActivity) activity).removeOldestIfAvailable();
                }
            });
        }
    }
}
