/*
 * Runs the main camera screen, a StoppableViewPager whose page 0 is the camera fragment and whose
 * page 1 is a line-gallery fragment when both library and memory strategy allow it. onCreate fills
 * the shared CameraResource from the intent's CameraParam before super.onCreate, then builds the
 * pager. Key, back and activity-result events go to the camera fragment once it registers through
 * setAbstractCameraFragment. The needToRefresh flag makes the first onResume skip refreshAll.
 * onNewIntent and onActivityResult can then decide whether the next resume refreshes. When
 * launched as home-as-camera with the use-home preference set, onResume hands control back to
 * HomeActivity.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.support.v4.view.StoppableViewPager;
import android.view.KeyEvent;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.gallery.android.camera.AbstractCameraFragment;
import jp.quatenex.gallery.android.camera.FragmentActivityEventListener;
import jp.quatenex.gallery.android.fragment.LineGalleryManagerFragment;
import jp.quatenex.gallery.android.interfaces.LineGalleryContainer;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.adapter.CameraAdapter;
import jp.quatenex.pick.android.camera.activity.attribute.CameraAccessible;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.BaseActivityHelper;
import jp.quatenex.pick.android.camera.common.helper.GlobalProfileHelper;
import jp.quatenex.pick.android.camera.common.helper.NStatExecHelper;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoServiceHelper;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipControllerFactory;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.pick.android.camera.activity.param.CameraParamConst;
import jp.quatenex.pick.android.camera.common.util.StoragePathUtil;
import jp.quatenex.pick.android.camera.push.PushRegister;
import jp.quatenex.pick.android.camera.shooting.controller.ScreenOnController;
import jp.quatenex.pick.android.camera.shooting.controller.TrashImageController;
import jp.quatenex.pick.android.camera.shooting.controller.TrashImageControllerImpl;
import jp.quatenex.pick.android.camera.shooting.model.CameraResource;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;
import jp.quatenex.pick.camera.R;

public class CameraActivity extends BaseFragmentActivity implements CameraAccessible, IFragmentSwipableContainer, LineGalleryContainer, TrashImageController.OnImageDeletedListener {
    /**
     * The first onCreate in a process skips GlobalProfileHelper.tick; the flag is cleared at the
     * end of every onCreate.
     */
    public static boolean firstCreated = true;

    /**
     * Both are resolved once, when the class loads, from the shared BeanContainer.
     */
    static BeanContainer container = BeanContainerImpl.instance();
    static LibraryStrategy libraryStrategy = container.getBean(LibraryStrategy.class);
    public static final LogObject LOG = new LogObject("njapp");
    static final String KEY_CURRENT_PAGE = "currentPage";

    CameraParam cameraParam;
    BaseActivityHelper baseActivityHelper = new BaseActivityHelper(this, true);
    CameraResource cameraResource = new CameraResource();
    TrashImageController trashImageController = new TrashImageControllerImpl(this, this);
    ScreenOnController screenOnController = new ScreenOnController(this);
    private AbstractCameraFragment cameraFragment = null;
    private StoppableViewPager viewPager = null;
    private CameraAdapter adapter = null;
    /**
     * 0 is the camera page. setCurrentPage keeps CameraResource's camera-visible flag in step with
     * it.
     */
    private int currentPage = 0;
    /**
     * True from a non-home onResume until onPause; while false, key events are dropped.
     */
    private boolean isForeground = false;
    /**
     * The same object as cameraFragment, and null until it registers; every use checks for null
     * first.
     */
    private FragmentActivityEventListener onActivityCallbackListener = null;
    private LineGalleryManagerFragment galleryManager;
    private TooltipController tooltipController;
    PreloadDecoServiceHelper preloadDecoServiceHelper = new PreloadDecoServiceHelper(this);
    /**
     * False after onCreate, so the first onResume does no refresh. Each later onResume refreshes
     * unless onNewIntent or onActivityResult cleared it.
     */
    boolean needToRefresh = false;

    /** Entry Point except : Camera Widget */
    public static void startActivity(final Activity activity, CameraParam cameraParam) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("camera", cameraParam);
        // Request code CameraParamConst.REQ_IMAGE_CAPTURE identifies this launch in the caller's
        // onActivityResult.
        activity.startActivityForResult(intent, CameraParamConst.REQ_IMAGE_CAPTURE);
    }

    /**
     * Clearing the use-home flag first keeps the new CameraActivity's needToChangeHome false, so
     * it does not bounce straight back. An external capture request already makes it false. The
     * calling activity is finished after the flip animation starts.
     */
    public static void changeHome(Activity from, CameraParam parcel, boolean inTransition) {
        if (parcel.isCaptureRequestedFromExternalApp() == false) {
            BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
        }
        parcel.setHomeChangedFlag(inTransition);
        parcel.setCameraLaunchType(CameraLaunchType.HOME_AS_CAMERA);
        Intent intent = new Intent(from, CameraActivity.class);
        intent.putExtra("camera", parcel);
        from.startActivity(intent);
        AnimationHelper.doFlipAnimationSDKIndenpendently(from, inTransition);
        from.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (firstCreated == false) {
            GlobalProfileHelper.tick();
        }
        // in order of calling
        cameraParam= CameraParam.build(getIntent());
        cameraResource.setCameraParam(cameraParam);
        libraryStrategy.onEntryActivityStarted();
        // The shot clears the gallery's image caches, so the gallery's helpers are set up here
        // as the gallery's own screens do.
        if (GalleryApplication.getAppContext() == null) {
            GalleryApplication.init(getApplicationContext());
        }
        // The shots are saved under the storage found here once.
        StoragePathUtil.initCheckStoragePath(getApplicationContext());
        // Orientation is read from the system configuration and requested before super.onCreate
        // and setContentView, so the layout is inflated in that orientation.
        OrientationType.updateTypeByConfiguation(Resources.getSystem().getConfiguration());
        OrientationType orientationType = OrientationType.getType();
        // The gallery page exists only when both the library strategy and the memory strategy
        // enable it; initPager reads this value.
        boolean enable = (libraryStrategy.isLineGalleryEnabled() && MemoryStrategy.strategy.isCameraGalleryEnabled());

        cameraResource.setLineGalleryEnabled(enable);
        cameraResource.setTrashImageController(trashImageController);
        orientationType.setRequestedOrientation(this);

        super.onCreate(savedInstanceState);

        baseActivityHelper.onCreate();
        NStatExecHelper.sendEvent(this, NStatExecHelper.ExecType.CAMERA);

        needToRefresh = false;

        setContentView(R.layout.camera_main);
        
        // Needs the decor view, so it runs after setContentView.
        tooltipController = TooltipControllerFactory.getNewTooltipController(CameraActivity.this, getWindow().getDecorView());
        cameraResource.setTooltipController(tooltipController);

        // Runs after setContentView, since it looks up R.id.view_pager.
        initPager();
        GlobalProfileHelper.tock("CameraActivity.onCreate");

        preloadDecoServiceHelper.bindDelayed();

        initVersionUpdateIfNotLoaded();

        firstCreated = false;
    }

    /**
     * Builds and runs the new-mark loading task only when the helper reports nothing loaded;
     * otherwise it does nothing.
     */
    private void initVersionUpdateIfNotLoaded() {
        final BeanContainer container = BeanContainerImpl.instance();
        final VersionUpdateHelper versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);

        boolean needCacheReload = versionNewMarkHelper.isLoaded() == false;
        if (needCacheReload) {
            versionNewMarkHelper.buildTask().execute();
        }
    }

    @Override
    protected void onResume() {
        baseActivityHelper.onResume();
        super.onResume();

        // In this branch nothing is refreshed and isForeground stays false, so key events are
        // ignored while the hand-off runs.
        if (needToChangeHome()) {
            // Passes a new CameraParam built from the current one rather than the instance this
            // activity holds.
            HomeActivity.changeHome(this, new CameraParam(cameraParam), false);

        } else {
            if (needToRefresh) {
                LOG.info("=== refreshAll ===");
                refreshAll();
                resetIfGalleryVisible();
            }
            // Set after the check, so only resumes after the first can refresh.
            needToRefresh = true;

            screenOnController.keepScreenOnAwhile();
            isForeground = true;

            GlobalProfileHelper.tock("CameraActivity.onResume");
            NstatFactory.sendLCS();
        }
    }

    private boolean needToChangeHome() {
        // True only for a home-as-camera launch, with the use-home preference on and no external
        // capture request.
        return CameraLaunchType.HOME_AS_CAMERA.equals(cameraParam.getCameraLaunchType())
                && BasicPreferenceAsyncImpl.instance().getUseHomeFlag() && !cameraParam.isCaptureRequestedFromExternalApp();
    }

    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        cameraResource.setCameraVisible(currentPage == 0);
    }

    private int getCurrentPage() {
        return currentPage;
    }

    /**
     * Resets the gallery manager only while page 0, the camera page, is the current page.
     */
    void resetIfGalleryVisible() {
        if (galleryManager != null && getCurrentPage() == 0) {
            if (AppConfig.isDebug()) {
                LOG.info("=== fragmentGallery reset ");
            }
            galleryManager.reset();
        }
    }

    @Override
    public void onBackPressed() {
        // On the camera page the fragment may consume back first. The default back runs when no
        // fragment is registered or it declines.
        if (getCurrentPage() == 0) {
            if (!isActivityCallbackInitialized() || !onActivityCallbackListener.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            if (galleryManager != null) {
                // When the gallery has no inner screen to close, back returns to the camera page;
                // with no gallery manager, back does nothing here.
                if (!galleryManager.finishFragment()) {
                    showCamera();
                }
            }
        }
    }

    private void initPager() {
        viewPager = (StoppableViewPager) findViewById(R.id.view_pager);
        cameraResource.setViewPager(viewPager);
        adapter = new CameraAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        viewPager.setContainer(this);

        viewPager.setOnPageChangeListener(new StoppableViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Updates the page first so that CameraResource's camera-visible flag is current when
            // the fragment and gallery hear of the change.
            public void onPageSelected(int position) {
                setCurrentPage(position);
                if (cameraFragment != null) {
                    cameraFragment.onPageChanged(position);
                }
                if (galleryManager != null && position == 0) {
                    galleryManager.onHidden();
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        // The gallery fragment is created only when enabled, and notifyDataSetChanged makes the
        // adapter show the added page.
        if (cameraResource.isLineGalleryEnabled()) {
            HandyProfiler profiler = new HandyProfiler(LOG);
            galleryManager = adapter.createLineGalleryManagerFragment(viewPager, getSupportFragmentManager());
            adapter.notifyDataSetChanged();
            if (AppConfig.isDebug()) {
                profiler.tockWithInfo("== make  gallery fragment ==");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LOG.info("=== onNewIntent " + this + ", intent : " + intent);

        super.onNewIntent(intent);

        // When a deletion was started, the next onResume skips refreshAll and onImageDeleted
        // refreshes instead; otherwise the resume refreshes.
        boolean deleted = trashImageController.runDeleteAsyncIfRequested(intent);
        needToRefresh = !deleted;

        // Marks the live view for reset and returns the pager to the camera page.
        cameraResource.setLiveResetReserved(true);
        showCamera();
    }

    /**
     * Saves the page so onRestoreInstanceState can put it back through setCurrentPage, which
     * defaults to 0.
     */
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            baseActivityHelper.onSaveInstanceState(outState);
            outState.putInt(KEY_CURRENT_PAGE, getCurrentPage());
        }
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            baseActivityHelper.onRestoreInstanceState(savedInstanceState);
            setCurrentPage(savedInstanceState.getInt(KEY_CURRENT_PAGE, 0));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // CameraResource is reset and marked resettable before the helper and the framework pause.
        cameraResource.reset();
        cameraResource.setAbleToReset(true);

        baseActivityHelper.onPause();

        super.onPause();

        // Drops keep-screen-on, and isForeground goes false so later key events are ignored.
        screenOnController.clearScreenOn();

        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        cameraResource.release();

        baseActivityHelper.onDestroy();

        preloadDecoServiceHelper.unbind();

        PushRegister.instance().release();

        super.onDestroy();
    }

    /**
     * Any touch or key restarts the keep-screen-on window and hides all tooltips.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        screenOnController.onUserInteraction();

        tooltipController.hideAll();
    }

    private boolean isForegroundAndInitialized() {
        return (isForeground && isActivityCallbackInitialized());
    }

    /**
     * Returns false without the framework's default handling while in the background or before the
     * fragment registers. A true result from the fragment consumes the key.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isForegroundAndInitialized()) {
            return false;
        }
        if (onActivityCallbackListener.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isForegroundAndInitialized()) {
            return false;
        }
        if (onActivityCallbackListener.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each part is refreshed only if it exists, so this is safe to call before the fragment
     * registers or without a gallery.
     */
    public void refreshAll() {
        if (cameraFragment != null) {
            cameraFragment.refresh();
        }
        if (galleryManager != null) {
            galleryManager.refresh();
        }
    }

    @Override
    public CameraResource getCameraResource() {
        return cameraResource;
    }

    @Override
    public void onPictureAdded(Uri uri) {
        if (galleryManager != null) {
            resetIfGalleryVisible();

            if (uri == null) {
                galleryManager.refresh();
            } else {
                galleryManager.refreshWithOnePicture(uri, getCurrentPage());
            }
        }
    }

    @Override
    public void setAbstractCameraFragment(AbstractCameraFragment cameraFragment) {
        // One object becomes both the fragment reference and the event listener, which turns on
        // key, back and result forwarding.
        this.cameraFragment = cameraFragment;
        onActivityCallbackListener = cameraFragment;
    }

    private boolean isActivityCallbackInitialized() {
        return onActivityCallbackListener != null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isActivityCallbackInitialized()) {
            onActivityCallbackListener.onActivityResult(requestCode, resultCode, data);
        }
        if (galleryManager != null) {
            // Replaces the flag with the gallery's verdict. The activity result arrives before
            // onResume, so it decides the refresh on the resume that follows.
            needToRefresh = galleryManager.checkActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void gotoPageByHint(String hint, int position) {
        // Ignored while paging is disabled, so the gallery cannot be driven while the camera has
        // locked the pager.
        if (galleryManager != null && viewPager.isPagingEnabled()) {
            galleryManager.gotoPageByHint(hint, position);
        }
    }

    @Override
    public void setPageable(boolean pageable) {
        if (AppConfig.isDebug()) {
            LOG.info("=> setPageable " + pageable);
        }
        viewPager.setPagingEnabled(pageable);
    }

    @Override
    public void registerFragment(int hintId, IFragmentSwipable fragment) {
    }

    @Override
    public IFragmentSwipable getCurrentFragment() {
        // Null on the camera page; any other page's adapter item is taken to be swipable.
        return getCurrentPage() == 0 ? null : (IFragmentSwipable) adapter.getItem(getCurrentPage());
    }

    @Override
    public Object getContent(int hintId) {
        return "";
    }

    @Override
    public void toggleMode() {
    }

    @Override
    public Fragment getCameraFragment() {
        return cameraFragment;
    }

    @Override
    public LineGalleryManagerFragment getLineGalleryManager() {
        return galleryManager;
    }

    @Override
    public void showCamera() {
        // Flags the move as button-driven before the animated scroll; onPageSelected then updates
        // the page state.
        cameraResource.setPagingByButton(true);
        viewPager.setCurrentItem(0, true);
    }

    @Override
    public void showGallery() {
        // Does nothing while paging is disabled.
        if (viewPager.isPagingEnabled()) {
        	cameraResource.setPagingByButton(true);
            viewPager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onImageDeleted() {
        // Refreshes both the camera fragment and the gallery after an image is deleted.
        refreshAll();
    }
}
