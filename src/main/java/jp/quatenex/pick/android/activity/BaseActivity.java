/*
 * Base class for the app's activities. It registers each instance with the shared
 * ActivityStackManager when created and removes it when destroyed. It forwards lifecycle callbacks
 * to an optional refreshable list and releases or restores images at stop/start or pause/resume,
 * depending on a per-activity flag. It also drives the options menu and the login and logout flow,
 * and tags the content view with the activity's hash code so the view can be found again inside
 * the window's view tree.
 */
package jp.quatenex.pick.android.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.helper.UnauthorizedExceptionHandler;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.login.LoginBackgroundListener;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.login.LoginListener;
import jp.quatenex.common.android.widget.RefreshableListView;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.activity.setting.SettingActivity;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.LogoutRunnable;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.helper.activity.ActivityStackManager;
import jp.quatenex.pick.android.helper.cache.CacheChecker;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.notice.BadgeUpdateHelper;
import jp.quatenex.pick.android.imagefactory.Adjust;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.push.C2DMFacade;
import jp.quatenex.pick.android.push.NotificationUtils;
import jp.quatenex.pick.android.upload.UploadLocalProvider;
import jp.quatenex.pick.android.util.DeviceUtils;

/**
 * Subclasses must implement restore(). They can override onRefreshByMenu, isRefreshableByMenu,
 * onSucceededLogin and onChangeToLogined to react to menu refreshes and logins.
 */
public abstract class BaseActivity extends FragmentActivity implements Refreshable, InstanceStorable, UnauthorizedExceptionHandler {
	private static final String TAG = BaseActivity.class.getSimpleName();
	public static final int LOGIN_REQUEST = 100;
	
	/**
	 * When false, images are restored in onStart and released in onStop. When true, restore moves
	 * to onResume and release to onPause. Subclasses must set it before onStart runs for the
	 * choice to take effect.
	 */
	public boolean BITMAP_LIFECYCLE_EARLY = false;
	
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    public Handler handler = new Handler();
    /**
     * May stay null for screens without a list; every lifecycle forward below checks for null
     * first.
     */
    protected RefreshableListView listView;

    public RefreshableListView getListView() {
        return listView;
    }
    
    /**
     * 손쉬운 사용을 위해 사용하는 Method이다.
     * 만약 하나의 Key-Value만 사용할 경우 아래 set/getInstance 만을 사용하면 된다.
     *
     * @param value
     */
    public void setInstance(Object value) {
        // The fixed key means setInstance(value) and setInstance("BaseActivity", value) share one
        // slot, so a later put replaces the earlier value.
        instanceState.put("BaseActivity", value);
    }

    public Object getInstance() {
        return instanceState.get("BaseActivity");
    }

    public void setInstance(String name, Object value) {
        instanceState.put(name, value);
    }

    /**
     * Returns null for any name never stored. The map lives only in this object;
     * onSaveInstanceState here does not write it into the Bundle.
     */
    public Object getInstance(String name) {
        return instanceState.get(name);
    }

    /**
     * Shared singleton container; this class takes the ActivityStackManager and the CacheProxy
     * from it.
     */
    protected BeanContainer container = BeanContainerImpl.instance();
    private Map<String, Object> instanceState = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // StackManager
        container.getBean(ActivityStackManager.class).push(this);
        
        // While this activity is in front, the hardware volume keys change the notification stream
        // rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION); 	    
    }
    
    @Override
	protected void onStart() {
		if(this.listView != null)
			this.listView.callOnStart();
			
		// Restores in onStart only in the late mode; the early mode restores in onResume instead.
		if(this.BITMAP_LIFECYCLE_EARLY == false)
			restore();
			
		super.onStart();
	}
    
	@Override
	protected void onResume() {        
		if(this.listView != null) {
			this.listView.callOnResume();
			// The scroll listener is added on every resume and removed again in onPause, so it is
			// attached only while the activity is in the foreground.
			this.listView.addOnScrollListenerEx(this.onScrollListenerEx);
		}
		
		if(true == this.BITMAP_LIFECYCLE_EARLY) {		
			restore();
		}

		super.onResume();
		
		// 캐시 삭제를 해야 하는지 감시하는 List를 갱신한다. (매 Resume 마다 검사)
		new CacheChecker(this).executeClearOnThreadIfNeedToClear();
		
        // Notification이 남아 있다면 지운다. 
        NotificationUtils notifyUtils = new NotificationUtils(this);
        // Any notification the app has posted is dismissed as soon as one of its activities
        // resumes.
        notifyUtils.cancelNotification();
	}

	@Override
	protected void onPause() {
		if(this.listView != null) {
			this.listView.callOnPause();
			this.listView.removeOnScrollListenerEx(this.onScrollListenerEx);
		}
		
		super.onPause();
		
		if(true == this.BITMAP_LIFECYCLE_EARLY) {
			// Release runs after super.onPause, so the framework's own pause work finishes before
			// images are freed.
			release();
		}
	}
	
	@Override
	protected void onStop() {
		if(this.listView != null) {
			this.listView.callOnStop();
		}
		
		super.onStop();
		
		if(this.BITMAP_LIFECYCLE_EARLY == false)
			release();
	}

    /**
     * Frees what ImageFactory holds for this activity twice: once keyed by its hash code, the same
     * value stamped on the root view, and once keyed by the activity object itself.
     */
    protected void release() {
        ImageFactory.release(hashCode());
        ImageFactory.release(this);
    }
    
    /**
     * Reloads whatever release() freed. It is called from onStart or onResume according to
     * BITMAP_LIFECYCLE_EARLY.
     */
    protected abstract void restore();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 19917 버그 우회를 위해 더미 값을 저장하여 onSaveInstanceState가 반드시 처리되게끔 한다.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // StackManager
        container.getBean(ActivityStackManager.class).removeTo(this);
        
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // IllegalStateException 예외는 잠재운다.
        try {
            // If the fragment manager throws here, the trace is printed and the back press has no
            // effect; the activity stays open.
            super.onBackPressed();
        }catch(IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * The flags set here are global, so a fling in one activity's list affects image loading
     * everywhere. During a fling, direct bitmap loading from the download thread (Honeycomb and
     * later only) and idle tasks are turned off, and fade-in is turned on. Any other state, idle
     * or touch scrolling, reverses all three.
     */
    private CommonListView.OnScrollListenerEx onScrollListenerEx = new CommonListView.OnScrollListenerEx() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    if(true == DeviceUtils.isHoneycombOrHigher()) {
                        Adjust.DIRECT_BITMAP_LOAD_FROM_DOWNLOAD_THREAD.set(false);
                    }
                    Adjust.ENABLE_IDLE_TASK.set(false);
                    FadeInOnUniqueImageLoadListener.ENABLE_FADEIN_EFFECT.set(true);
                    break;
                default:
                    if(true == DeviceUtils.isHoneycombOrHigher()) {
                        Adjust.DIRECT_BITMAP_LOAD_FROM_DOWNLOAD_THREAD.set(true);
                    }
                    Adjust.ENABLE_IDLE_TASK.set(true);
                    FadeInOnUniqueImageLoadListener.ENABLE_FADEIN_EFFECT.set(false);
                    break;
            }
        }
    };

    /**
     * Opens friend search only for a logged-in user. It always returns false, so the framework's
     * own search UI is never launched.
     */
    public boolean onSearchRequested() {
        if(true == LoginFacade.isLogined()) {
            Intent intent = new Intent(this, SearchFriendFragmentActivity.class);
            startActivity(intent);
        }

        return false;
    }

    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        // The inflated menu resource may lack some of these items, hence the null checks on each
        // one.
        MenuItem refreshMenu = menu.findItem(R.id.refresh_menu);
        MenuItem logoutMenu = menu.findItem(R.id.logout_menu);
        MenuItem searchMenu = menu.findItem(R.id.search_menu);
        MenuItem settingMenu = menu.findItem(R.id.settings_menu);

        if(refreshMenu != null) {
            refreshMenu.setVisible(isRefreshableByMenu());
        }

        // Logout, search and settings are shown only to a logged-in user; refresh follows
        // isRefreshableByMenu().
        boolean isLogined = LoginFacade.isLogined();
        if(logoutMenu != null) {
            logoutMenu.setVisible(isLogined);
        }
        if(searchMenu != null) {
            searchMenu.setVisible(isLogined);
        }
        if(settingMenu != null) {
            settingMenu.setVisible(isLogined);
        }

        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu){
        // Debug builds inflate debug_menu instead of menu.
        if(true == AppConfig.isDebug()) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.debug_menu, menu);
        } else {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu, menu);
        }

        // Both menu resources must contain settings_menu, because the result is used without a
        // null check. Attaching the intent lets the framework start SettingActivity when that item
        // is chosen.
        MenuItem menuItem = menu.findItem(R.id.settings_menu);
        Intent intent = new Intent(this, SettingActivity.class);
        menuItem.setIntent(intent);

        return true;
    }

    /**
     * Each case only records an analytics event and performs its own action. Control always
     * reaches super, which is what launches the intent attached to the settings item.
     */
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
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Defaults to showing the refresh item; subclasses return false to hide it.
     */
    @Override
    public boolean isRefreshableByMenu() {
        return true;
    }

    /**
     * No-op by default. It is reached both from the refresh menu item and, through
     * onRefreshWhenLoginSucceeded, after a login.
     */
    @Override
    public void onRefreshByMenu() {
    }

    public void onRefreshWhenLoginSucceeded() {
        onRefreshByMenu();
    }

    protected void throwErrorCode(Post postModel, ErrorCode errorCode) {
        Intent intent = new Intent();

        if(postModel != null)
            intent.putExtra("postModel", postModel);

        if(errorCode != null)
            intent.putExtra("errorCode", errorCode);

        // Result code Base.RESULT_POST_ERROR carries the post and error code back to the caller. A
        // null argument simply leaves its extra out.
        setResult(Base.RESULT_POST_ERROR, intent);
        finish();
    }

    /**
     * Builds a Post holding only the id and status, finishes it with onPostExecute, and pushes it
     * to ListContainerSyncManager so lists showing that post pick up the new status. The activity
     * then closes with RESULT_CANCELED.
     */
    protected void ignoreErrorCode(long postId, StatusType status) {
        Post updateModel = new Post();
        updateModel.postId = postId;
        updateModel.status = status;
        updateModel.onPostExecute();

        ListContainerSyncManager.updateListContainer(updateModel);

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The listView parameter shadows the field. adapterItemList must not be null, while adapter
     * and listView may be.
     */
    protected void showErrorCodeView(long postId, StatusType status, RefreshableListView listView,
                                     BaseAdapter adapter, List<?> adapterItemList,
                                     ExceptionViewHelper.ViewType errorType,
                                     View.OnClickListener[] onClickListeners
    ) {
        Post updateModel = new Post();
        updateModel.postId = postId;
        updateModel.status = status;
        updateModel.onPostExecute();

        ListContainerSyncManager.updateListContainer(updateModel);

        // The items are cleared before notifyDataSetChanged, so the adapter reports an empty list
        // when the error view appears.
        adapterItemList.clear();
        if(adapter != null)
            adapter.notifyDataSetChanged();
        if(listView != null)
            listView.notifyShowListCompleted();

        ExceptionViewHelper.showView(listView, errorType, null, onClickListeners);
    }
    
	/**
	 * Before Honeycomb, any exception thrown during touch dispatch is printed and the event is
	 * reported as unhandled (false). On later versions, exceptions propagate.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		
		if(true == needMotionEventWorkaround) { 
			try {
				result = super.dispatchTouchEvent(ev);
			} catch (Exception e) { // 예외를 잠재워야만 하는 경우임.
				e.printStackTrace();
			}
		} else {
			result = super.dispatchTouchEvent(ev);
		}

		return result;
	}
	/**
	 * Computed once when the instance is constructed, so the check is fixed for the activity's
	 * lifetime.
	 */
	private boolean needMotionEventWorkaround = !DeviceUtils.isHoneycombOrHigher();
	
    /**
     * Starts false and is never reset. After the first login result, only a login that begins
     * while logged out calls onChangeToLogined again.
     */
    private boolean onChangeToLoginedOneMoreCalled = false;
    private boolean beforeIsLogined = false;
    /**
     * Records the login state before starting the interactive login with request code
     * LOGIN_REQUEST, so loginResult can tell a real change from a repeat.
     */
    public void doLogin() {
        beforeIsLogined = LoginFacade.isLogined();
        
    	LoginFacade.login(this, LOGIN_REQUEST, new LoginListener() {
            public void onLogin() {
                Base.LOG.debug("doLogin()#LoginListener.onLogin()");
                loginResult();
            }
        });
    }

    /**
     * Tries to log in without user interaction; a failure is only logged and triggers nothing
     * else.
     */
    protected void tryLogin() {
        beforeIsLogined = LoginFacade.isLogined();
        LoginFacade.loginBackground(this, new LoginBackgroundListener() {
            public void onLogin() {
                Base.LOG.debug("tryLogin()#LoginBackgroundListener.onLogin()");
                loginResult();
            }

            public void onFail() {
                Base.LOG.debug("tryLogin()#LoginBackgroundListener.onFail()");
            }
        }, true);
    }

    /**
     * Example: already logged in at the first tryLogin gives before=true and flag=false, so the
     * setup runs once. A second tryLogin while still logged in gives true and true, so it is
     * skipped. onSucceededLogin runs in every case.
     */
    private void loginResult() {
        if(beforeIsLogined == false || onChangeToLoginedOneMoreCalled == false) {
            beforeIsLogined = true;
            onChangeToLoginedOneMoreCalled = true;
            onChangeToLogined();
        }

        onSucceededLogin();
    }

    /**
     * Updates the badge, registers for push, passes the user hash to the camera unit only when it
     * is non-null, updates the nickname and retries pending uploads. The refresh runs last, after
     * all of this setup.
     */
    protected void onChangeToLogined() {

        BadgeUpdateHelper.updateBadgeCount(BaseActivity.this);

        // C2DM 등록
        C2DMFacade facade = new C2DMFacade(this);
        facade.login();

        //CameraUnit logincall
        String userHash = LoginFacade.getUserHash();
        if (userHash != null) {
            PickApplication.getPickApplication().updateCameraUserHash(userHash);
        }

        PickApplication.getPickApplication().updateLanUserNick();

        // 전송되지 않은 업로드를 재시도한다.
        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.retry();

        onRefreshWhenLoginSucceeded();
    }

    protected void onSucceededLogin() {
    }

    public void doLogout() {
        // run() is called directly, so the logout work happens on the calling thread before
        // pending uploads are cleared.
        new LogoutRunnable(this).run();

        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        ulp.clear();
    }

    public void onUnauthorizedException() {
        ActivityHelper.onUnauthorizedException(this);
    }
    
    /**
     * Fetched from the shared container on each call rather than held in a field.
     */
    public CacheProxy getCacheProxy() {
    	return this.container.getBean(CacheProxy.class);
    }
    
    /*
     * Activity의 Hashcode를 tag값에 컨버팅하여 삽입하고 화면 최상위 계층에서 고유한 값으로써만
     * 사용되어 질 수 있도록 한다
     */

	public void setContentView(int layoutResID) {
		// Inflating with a null parent means the root's layout_ attributes from XML are not
		// applied. Routing through setContentView(View) ensures the root gets tagged.
		View v = LayoutInflater.from(this).inflate(layoutResID, null);
		setContentView(v);		
	}
    
	/**
	 * Captured at construction; the traversal compares root view tags against this value.
	 */
	private final int hashCode = hashCode();
	
	/**
	 * Set by the first successful lookup and never reset, so later setContentView calls do not
	 * refresh it.
	 */
	private View rootView = null;

	public void setContentView(View view) {
		super.setContentView(view);
		setRootViewMark(view);
	}

	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setRootViewMark(view);
	}

	private void setRootViewMark(View v) {
		// The tag is keyed by a resource id, so it does not clash with a view's plain setTag
		// value.
		v.setTag(R.id.tag_activity_root_view, hashCode);
	}
	
	/**
	 * Decorated View를 제외한 activity에서 setContentView()로 보여진 root view를 반환한다. 이 작업을 위해 화면에 표시되는 뷰를 일일이 순회하는 취약한 코드가
	 * 섞여서 사용 주의할 것. <br/><br/>
	 * 
	 * 이 activity의 viewgroup 로컬 상태값을 변경하는 작업이 없다고 하더라도, 액티비티가 생성되면서
	 * 그려지는 시점에는 적어도 한 번쯤은 호출하기를 권장함.
	 * @return
	 */
	public View findRootViewMark() {
		// 한 번 찾은 rootView는 caching한다.
		if(rootView == null) {
			// If the traversal finds no tagged view, rootView stays null and the next call
			// searches again.
			View decorView = getWindow().getDecorView();
			
			View decorViewRootView = decorView.getRootView();
			if(decorViewRootView != null) { // Root가 없을 수 있따
				rootView = findRootViewMarkTraversal(decorViewRootView);
			}
		}
		
		return rootView;
	}

	/**
	 * A depth-first, pre-order search that visits children in index order and returns the first
	 * view whose tag equals this activity's hash code.
	 */
	private View findRootViewMarkTraversal(View parent) {
		View rootView = parent;
		
		Integer tagObject = (Integer)parent.getTag(R.id.tag_activity_root_view);
		// The int field is autoboxed, so equals compares the numeric values.
		if(tagObject != null && tagObject.equals(hashCode)) {
			return rootView; // 정답을 찾았음.
		}
		
		// viewgroup의 경우 .. 탐색
		if(parent instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)parent;
			
			for(int i = 0, len = vg.getChildCount(); i < len; i++) {
				View v = vg.getChildAt(i);
				
				View foundRootViewMark = findRootViewMarkTraversal(v);
				if(foundRootViewMark != null) {
					return foundRootViewMark; // 정답을 찾았음.
				}
			}
		} 
		
		// Reached for a leaf without the tag, or for a group in which no descendant matched.
		return null; // 여기까지 왔다면 정답이 아님...
	}
}
