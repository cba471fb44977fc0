/*
 * Base fragment that ties its content view, an optional refreshable list view and bitmap loading
 * and freeing to the fragment lifecycle. onCreateView inflates contentResID once and afterwards
 * reuses the same view. onStart runs onInitialize a single time and hands the activity this
 * fragment's callback listener. onResume calls onReload on every resume after the first.
 * Subclasses load bitmaps in restore() and free them in release(): at start and stop by default,
 * or at resume and pause when BITMAP_LIFECYCLE_EARLY is true. While the fragment is resumed, a
 * scroll listener switches the shared image-loading flags between fling and non-fling settings.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.widget.RefreshableListView;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.helper.cache.CacheChecker;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.Adjust;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.push.NotificationUtils;
import jp.quatenex.pick.android.util.DeviceUtils;

public abstract class BaseFragment extends Fragment {
    public static final int RESULT_ERROR = 1;

    public enum SelectedType {
        GNB,
        HEADER_TAB
    }

    /**
     * Passed to a BaseFragmentActivity on every onStart; it may be null, as CoverImageFragment
     * returns.
     */
    public abstract BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener();

    protected RefreshableListView listView;
    /**
     * Inflated by onCreateView when no contentView has been set, so setContentView must be called
     * before the view is created.
     */
    protected int contentResID = 0;
    protected View contentView = null;
    /**
     * When true, bitmaps are restored in onResume and released in onPause; when false, they are
     * restored in onStart and released in onStop.
     */
    public boolean BITMAP_LIFECYCLE_EARLY = false;
    protected abstract void restore();

    public Handler handler = new Handler();

    public RefreshableListView getListView() {
        return listView;
    }

    public View getContentView() {
        return contentView;
    }

    public void setContentView(int contentResID) {
        this.contentResID = contentResID;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * Added in onResume and removed in onPause, so it changes the flags only while this fragment
     * is resumed.
     */
    private CommonListView.OnScrollListenerEx onScrollListenerEx = new CommonListView.OnScrollListenerEx() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // While flinging, the listener stops direct bitmap loads from the download thread
                // (Honeycomb or higher only), pauses idle tasks and turns on fade-in.
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    if (true == DeviceUtils.isHoneycombOrHigher()) Adjust.DIRECT_BITMAP_LOAD_FROM_DOWNLOAD_THREAD.set(false);
                    Adjust.ENABLE_IDLE_TASK.set(false);
                    FadeInOnUniqueImageLoadListener.ENABLE_FADEIN_EFFECT.set(true);
                    break;

                // Every other state restores the three flags; they are static, so the last
                // scrolling fragment decides them for all.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                default:
                    if (true == DeviceUtils.isHoneycombOrHigher()) Adjust.DIRECT_BITMAP_LOAD_FROM_DOWNLOAD_THREAD.set(true);
                    Adjust.ENABLE_IDLE_TASK.set(true);
                    FadeInOnUniqueImageLoadListener.ENABLE_FADEIN_EFFECT.set(false);
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * The singleton container is taken when the fragment is constructed and is later used by
     * getCacheProxy.
     */
    BeanContainer container = BeanContainerImpl.instance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is detached from its old parent first; otherwise the new container would
        // refuse a child that already has a parent.
        if (contentView == null) {
            contentView = inflater.inflate(contentResID, container, false);
        } else {
            ViewGroup vg = (ViewGroup) contentView.getParent();
            if (vg != null) {
                vg.removeView(contentView);
            }
        }
        return contentView;
    }

    protected boolean initialized = false;

    public void onInitialize() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void onStart() {
        // initialized is never reset here, so onInitialize runs once per instance, even across
        // repeated stop and start.
        if (!initialized) {
            initialized = true;
            onInitialize();
        }
        Activity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) activity;
            // The listener is set again on each start, so the activity sends callbacks to the most
            // recently started fragment.
            baseFragmentActivity.setOnActivityCallbackListener(getOnActivityCallbackListener());
        }
        if (listView != null) {
            listView.callOnStart();
        }

        // By default restore runs here, after onInitialize, so subclass views found there are
        // ready.
        if (!BITMAP_LIFECYCLE_EARLY) {
            restore();
        }
        super.onStart();
    }

    public void onReload() {
    }

    protected boolean resumed = false;

    @Override
    public void onResume() {
        // The first resume only sets the flag; each later resume, for example after returning from
        // another screen, calls onReload.
        if (!resumed) resumed = true;
        else onReload();
        if (listView != null) {
            listView.callOnResume();
            listView.addOnScrollListenerEx(onScrollListenerEx);
        }
        if (true == BITMAP_LIFECYCLE_EARLY) restore();
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            // The cache check and the notification cancel run on every resume while the fragment
            // is attached.
            CacheChecker cacheChecker = new CacheChecker(activity);
            cacheChecker.executeClearOnThreadIfNeedToClear();

            NotificationUtils notificationUtils = new NotificationUtils(activity);
            notificationUtils.cancelNotification();
        }
    }

    public void onSelected(SelectedType selectedType) {
    }

    @Override
    public void onPause() {
        if (listView != null) {
            listView.callOnPause();
            listView.removeOnScrollListenerEx(onScrollListenerEx);
        }
        super.onPause();
        // The early mode releases bitmaps after the superclass pause, pairing with the restore in
        // onResume.
        if (true == BITMAP_LIFECYCLE_EARLY) release();
    }

    @Override
    public void onStop() {
        if (listView != null) {
            listView.callOnStop();
        }
        super.onStop();

        if (!BITMAP_LIFECYCLE_EARLY) {
            release();
        }
    }

    protected void release() {
        // This frees the images registered under this fragment's hashCode, the same key subclasses
        // use when they load.
        ImageFactory.release(hashCode());
    }

    public CacheProxy getCacheProxy() {
        return container.getBean(CacheProxy.class);
    }
}
