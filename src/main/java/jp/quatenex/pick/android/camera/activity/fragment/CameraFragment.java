/*
 * Runs the camera shooting screen. It connects the preview surface, the shutter and top-menu
 * buttons, the flash, timer and "more" popups and the stamp shop entry to a camera controller, a
 * live controller and a deco controller, all built from the activity's shared CameraResource. The
 * lifecycle sets the order: onAttach takes the resource, param and state from the activity,
 * onCreate builds the camera model and crop channel, onCreateView inflates and wires the layout
 * once, onResume opens the camera and onPause releases it. Controllers call back through the
 * CameraControlView and CameraEventListener methods to refresh buttons, timers and errors; errors
 * are moved onto the UI thread. A single enabled flag gates every button and drives an optional
 * auto-shot.
 */
package jp.quatenex.pick.android.camera.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nhn.android.common.image.filter.LiveFilterLib;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.ExternalLibraryStrategy;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.HomeActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.attribute.AbleToShowMoreSelectionView;
import jp.quatenex.pick.android.camera.activity.attribute.CameraAccessible;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.activity.gallery.CameraLoggingFragment;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.AlphaAnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.AnimatingAwareHelper;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.CameraBgDownlaoderInitializer;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.DelayedRunner;
import jp.quatenex.pick.android.camera.common.helper.GalleryStarter;
import jp.quatenex.pick.android.camera.common.helper.GlobalProfileHelper;
import jp.quatenex.pick.android.common.helper.TouchDelegateHelper;
import jp.quatenex.pick.android.camera.common.helper.newmark.StampShopNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoService;
import jp.quatenex.pick.android.camera.common.service.PreloadServiceHelper;
import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipType;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipHelper;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.android.camera.common.util.LocationUtil;
import jp.quatenex.pick.android.camera.common.widget.GridImageView;
import jp.quatenex.pick.android.camera.common.widget.InclinometerImageView;
import jp.quatenex.pick.android.camera.common.widget.SlidableCameraButton;
import jp.quatenex.pick.android.camera.crop.helper.ActivityResultChainHelper;
import jp.quatenex.pick.android.camera.deco.controller.DecoRestorable;
import jp.quatenex.pick.android.camera.deco.model.DecoConst;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.live.controller.ControllerFactory;
import jp.quatenex.pick.android.camera.live.controller.DecoController;
import jp.quatenex.pick.android.camera.live.controller.LiveController;
import jp.quatenex.pick.android.camera.live.controller.LiveControllerImpl;
import jp.quatenex.pick.android.camera.live.model.LiveModel;
import jp.quatenex.pick.android.camera.live.model.LiveModelImpl;
import jp.quatenex.pick.android.camera.push.StartActivityDispatchService;
import jp.quatenex.pick.android.camera.shooting.controller.OnGestureListenerForCameraImpl;
import jp.quatenex.pick.android.camera.shooting.helper.RotatableAnimationHelper;
import jp.quatenex.pick.android.camera.resource.service.ResourceCleanerService;
import jp.quatenex.pick.android.camera.shooting.controller.CameraController;
import jp.quatenex.pick.android.camera.shooting.controller.CameraControllerImpl;
import jp.quatenex.pick.android.camera.shooting.controller.CameraEventListener;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;
import jp.quatenex.pick.android.camera.shooting.controller.CameraOverlayController;
import jp.quatenex.pick.android.camera.shooting.controller.CameraOverlayControllerImpl;
import jp.quatenex.pick.android.camera.shooting.controller.StatusOverlayControllerImpl;
import jp.quatenex.pick.android.camera.shooting.controller.TopBtnBuilder;
import jp.quatenex.pick.android.camera.shooting.controller.TopBtnBuilderImpl;
import jp.quatenex.pick.android.camera.shooting.helper.FlipHomeNewMarkChecker;
import jp.quatenex.pick.android.camera.shooting.helper.LineGalleryHelper;
import jp.quatenex.pick.android.camera.shooting.helper.RotatableHelper;
import jp.quatenex.pick.android.camera.shooting.helper.ShotAnimationHelper;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.CameraIdHolder;
import jp.quatenex.pick.android.camera.shooting.model.CameraModel;
import jp.quatenex.pick.android.camera.shooting.model.CameraModelImpl;
import jp.quatenex.pick.android.camera.shooting.model.CameraResource;
import jp.quatenex.pick.android.camera.shooting.model.CameraState;
import jp.quatenex.pick.android.camera.shooting.model.FlashType;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.model.TimerType;
import jp.quatenex.pick.android.camera.shooting.model.TouchShotType;
import jp.quatenex.pick.android.camera.shooting.receiver.CliqBroadcastMessageHelper;
import jp.quatenex.pick.android.camera.shooting.strategy.DeviceDependentStrategy;
import jp.quatenex.pick.android.camera.shooting.strategy.DeviceDependentStrategyFactory;
import jp.quatenex.pick.android.camera.shooting.view.AlbumPreviewView;
import jp.quatenex.pick.android.camera.shooting.view.AlbumPreviewViewImpl;
import jp.quatenex.pick.android.camera.shooting.view.CameraControlView;
import jp.quatenex.pick.android.camera.shooting.view.TopOnClickListener;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.widget.Rotatable;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.android.common.widget.RotatableTextView;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * Acts as the surface callback, the controller's view and event sink, and the shutter listener all
 * at once, so controllers built in initController receive this instance in several roles.
 */
public class CameraFragment extends CameraLoggingFragment
		implements SurfaceHolder.Callback, CameraEventListener, CameraControlView,
				SlidableCameraButton.OnClickCameraButtonListener,
				ViewFindableById, DecoRestorable, AbleToShowMoreSelectionView, TopOnClickListener, NStatModeAware {

	public static final String AREA_CODE = "cmr_tap";

	/**
	 * The layer id looked up inside the stamp shop button's LayerDrawable to find the frame
	 * animation to start and stop.
	 */
	private static final int STAMP_SHOP_ANIMATION_LAYER_ID = android.R.id.background;

	/**
	 * Written as true in onSaveInstanceState. onCreate reads it back to tell a recreation after an
	 * internal destroy apart from a fresh launch.
	 */
	private static final String PARAM_IS_RESTORED = "paramIsResotored";

	private static final String PARAM_SHOT_TYPE = "shotType";

	public static final int REQ_SHOW_WELCOME = 10001;

	/**
	 * The container, camera id holder and library strategy are static, so every instance of this
	 * fragment in the process shares them.
	 */
	static BeanContainer container = BeanContainerImpl.instance();

	static CameraIdHolder cameraIdHolder = CameraIdHolder.instance();

	static LibraryStrategy libraryStrategy = container.getBean(LibraryStrategy.class);

	/**
	 * Static, so one call to setAutoShotEnabled affects all instances. setBtnEnabled reads it to
	 * fire another shot once buttons come back after a click.
	 */
	static boolean autoShotEnabled = false;

	CameraPreference cameraPreference = CameraPreferenceAsyncImpl.instance();

	SavePreference savePreference = SavePreferenceAsyncImpl.instance();

	BasicPreference basicPreference = BasicPreferenceAsyncImpl.instance();

	OrientationType orientationType = OrientationType.getType();

	/**
	 * True for a fresh launch. onCreate sets it false when restoring from a bundle marked
	 * PARAM_IS_RESTORED. surfaceCreated runs the resource cleaner only while it is true, then
	 * clears it, so the cleaner runs at most once per instance.
	 */
	boolean needToRunResourceCleaner = true;

	/**
	 * Set at the end of onCreateView. Key events, onBackPressed, refresh, onPageChanged and
	 * setPageable do nothing until it is true, because the controllers they use do not exist
	 * before then.
	 */
	private boolean inited = false;

	/**
	 * Holds only the popups created lazily: more, flash and timer, each added when first used. The
	 * album preview layout is never added, so toggling it just hides every popup in this list.
	 */
	ArrayList<View> mangedSelectionList = new ArrayList<View>();

	View flashSelectionView;

	View timerSelectionView;

	View moreSelectionView;

	SlidableCameraButton cameraBtn;

	RotatableImageButton beautyCameraBtn;

	/**
	 * Three slots filled from the second, third and fourth top buttons in initView. They are
	 * passed to TopBtnBuilderImpl, enabled and disabled together, and rotated on orientation
	 * changes.
	 */
	RotatableImageButton[] topMenuBtns = new RotatableImageButton[3];

	RotatableImageButton ratioBtn;

	RotatableTextView timerTextView;

	/**
	 * Starts empty so onOrientationChanged can add it before the flash popup exists.
	 * initLazilyFlashSelectionView replaces it with the four inflated buttons.
	 */
	RotatableImageButton[] flashImageButtons = new RotatableImageButton[0];

	/**
	 * Starts empty like the flash array. initLazilyTimerSelectionView replaces it with one button
	 * for each TimerType value.
	 */
	RotatableImageButton[] timerImageButtons = new RotatableImageButton[0];

	RotatableImageButton albumBtn;

	RotatableImageButton moreBtn;

	RotatableImageButton stampShopBtn;

	RotatableImageButton changeHomeBtn;

	RotatableImageButton closeBtn;

	View albumSelectionView;

	private StampShopNewMarkUpdater newMarkUpdater;

	/**
	 * Receives updates from StampShopNewMarkUpdater. Both callbacks look views up again each time
	 * and return quietly if the view or the activity is gone.
	 */
	private StampShopNewMarkUpdater.NewmarkUpdateListener newmarkUpdateListener = new StampShopNewMarkUpdater.NewmarkUpdateListener() {
		@Override
		public void onShopNewmarkUpdated(int visiblity) {
			View newmarkImage = findViewById(R.id.stamp_shop_new_mark);
			if (newmarkImage != null) {
				newmarkImage.setVisibility(visiblity);
			}
		}

		@Override
		public void blinkStampMenuNewmark(boolean newMarkExistFlag) {
			// The updater may call back after the fragment has detached, and loadAnimation needs a
			// live activity.
			if (isFragmentAttached() == false) {
				return;
			}
			View btn = findViewById(R.id.deco_grid_btn);
			if (btn == null) {
				return;
			}
			// With no new mark, the blink animation is removed. Otherwise any running animation is
			// cleared first so the blink starts from its first frame.
			if (newMarkExistFlag == false) {
				btn.setAnimation(null);
			} else {
				btn.clearAnimation();
				Animation blinkAni = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_deco_btn);
				btn.startAnimation(blinkAni);
			}
		}
	};

	/**
	 * Set in onResume and when returning to page 0, cleared in onPause.
	 * checkCameraAndHomeSmartTooltip runs its checks only while it is true and then clears it, so
	 * smart tooltips are checked once per resume or return.
	 */
	boolean needToShowSmartTooltipFlag = false;

	FlipHomeNewMarkChecker flipHomeNewMarkChecker = new FlipHomeNewMarkChecker(this);

	CameraLayoutComposer composer;

	InclinometerImageView inclinometerView;

	ShotAnimationHelper shotAnimationHelper;

	CameraBgDownlaoderInitializer downloaderInitializer = new CameraBgDownlaoderInitializer();

	private AnimationDrawable animDrawable;

	StatusOverlayControllerImpl statusOverlayController;

	AlbumPreviewView albumPreiviewView;

	/**
	 * While false, back presses are consumed and the close button does nothing. onResume and
	 * handleException set it back to true.
	 */
	private boolean closable = true;

	CameraState cameraState;

	DecoController decoController;

	/**
	 * Keeps the inflated root so a later onCreateView call reuses it instead of inflating and
	 * wiring everything again.
	 */
	View cachedRootView;

	private static final int MSG_STAMP_SHOP_ANIMATION = 1;

	private static final int MSG_STAMP_SHOP_START_ANIMATION_DELAY = 3000;

	private static final int MSG_ARG_START_ANIMATION = 0;

	private static final int MSG_ARG_STOP_ANIMATION = 1;

	/**
	 * Drives the stamp shop button animation on the main thread. A start message (arg1 start) runs
	 * the frames and schedules a stop message. The stop message halts the frames and swaps in the
	 * still image.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_STAMP_SHOP_ANIMATION :
					handleShopAnimation(msg);
					break;
			}
		}

		private void handleShopAnimation(Message msg) {
			// Looked up again on every message because the stop branch replaces the button's
			// drawable with the still image.
			AnimationDrawable animationDrawable = getAnimationDrawableFromLayerImageView(stampShopBtn);

			if (animationDrawable != null) {
				if (msg.arg1 == MSG_ARG_START_ANIMATION) {
					animationDrawable.start();
					// Schedules the stop after one full pass of the frames, so the animation plays
					// once per start.
					stopStampShopAnimation();
				} else {
					animationDrawable.stop();
					stampShopBtn.setImageResource(R.drawable.camera_layer_stamp_shop_button_still);
				}
			}
		}

	};

	/**
	 * Set when onActivityResult asks for the album preview before initView has created the view.
	 * showAlbumPrivewIfReserved consumes it once the view exists.
	 */
	private boolean showAlbumPreviewReserved = false;

	/**
	 * The last value applied by setBtnEnabled. Repeated calls with the same value return at once,
	 * so side effects like tooltip checks and auto-shot run only when the value changes.
	 */
	boolean enabled = true;

	/**
	 * Remembered so updateModelDependentUI can reapply the touch-shot button state after it
	 * rebuilds the top button builder.
	 */
	TouchShotType lastTouchShotType = TouchShotType.OFF;

	View rootView;

	private SurfaceView surfaceView;

	CameraResource cameraResource;

	private CameraAccessible cameraAccessible;

	protected CameraController cameraController;

	CliqBroadcastMessageHelper messageHelper;

	LiveModel liveModel;

	private ReadableCamera cameraModel;

	CameraParam cameraParam;

	private LiveController liveController;

	private LiveFilterLib.ReadyPutCallback readyPutCallback;

	private AlbumToCropChannel cropChannel;

	private LocationUtil locationUtil;

	private SurfaceHolder surfaceHolder;

	TooltipController tooltipController;

	/**
	 * The last orientation received. Popups inflated later apply it to their buttons so they match
	 * the rest of the screen.
	 */
	int orientation = 0;

	/**
	 * Set only by processShotClickAction when the model is ready to shoot. Together with
	 * autoShotEnabled it makes setBtnEnabled fire another shot when buttons turn back on.
	 */
	private boolean shotClicked = false;

	public CameraFragment() {
		if (AppConfig.isDebug()) {
			LOG.info(String.format("== CameraFragment(%s) created", this));
		}
	}

	/**
	 * Needs cameraState, which onAttach fills in, so it must run in onCreate after attach. The
	 * model is stored in two fields because it is both the readable camera and the callback for
	 * the live filter library.
	 */
	private void init() {
		CameraModelImpl cameraModelImpl = new CameraModelImpl(getActivity(), cameraState);
		cameraModel = cameraModelImpl;
		readyPutCallback = cameraModelImpl;
		messageHelper = new CliqBroadcastMessageHelper(getActivity(), this, cameraModel);
	}

	private Intent getIntent() {
		return getActivity().getIntent();
	}

	private boolean isBeautyMode() {
		return getCameraLaunchType().isBeautyMode();
	}

	@Override
	public void onAttach(Activity activity) {
		// Fails at once for a host activity that cannot supply the camera resource. Everything
		// below depends on that resource.
		AssertException.assertTrue(activity instanceof CameraAccessible);
		cameraAccessible = ((CameraAccessible) activity);
		// The resource, param and state are copied here, before super.onAttach, so onCreate and
		// later steps can use them.
		cameraAccessible.setAbstractCameraFragment(this);

		cameraResource = cameraAccessible.getCameraResource();
		cameraParam = cameraResource.getCameraParam();
		cameraState = cameraResource.getCameraState();

		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is written until onCreateView has built the live controller, so a bundle saved
		// earlier does not carry the restored marker.
		if ((liveController != null) && (outState != null)) {
			outState.putBoolean(PARAM_IS_RESTORED, true);
			// Saved alongside the marker so onViewStateRestored can put the shutter back into the
			// same single or continuous mode.
			outState.putSerializable(PARAM_SHOT_TYPE, cameraBtn.getShotType());
			liveController.onSaveState(outState);
			super.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (liveController != null) {
				liveController.onRestoreState(savedInstanceState);
			}
			if (cameraBtn != null) {
				// If the bundle holds no shot type, null is passed to the button.
				cameraBtn.setShotType((ShotType) savedInstanceState.getSerializable(PARAM_SHOT_TYPE));
			}
		}
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// The crop channel strategy depends on the library mode. The beauty flag is set after
		// either branch, so both strategies learn whether beautify is allowed.
		if (libraryStrategy.isExternalLibraryMode() == true) {
			AlbumToCropChannel.StrategyType stragetgyType = AlbumToCropChannel.StrategyType.CROP_AND_SEPERATED_LINECAMERA_EDIT;
			cropChannel = new AlbumToCropChannel(getActivity(), stragetgyType, null, cameraResource);
		} else {
			cropChannel = new AlbumToCropChannel(getActivity(), AlbumToCropChannel.StrategyType.CAMERA, null,
					cameraResource);
		}

		boolean ableToBeaultify = isBeautyMode();
		cropChannel.setAbleToBeautify(ableToBeaultify);

		// A location tracker is created only when saving GPS info is switched on. onResume and
		// onPause start and stop it only if it exists.
		if (savePreference.isTakenPhotoGPSInfoSaving()) {
			locationUtil = new LocationUtil();
		}
		// Registers the cleaner only once per container, so later fragments reuse the first
		// instance that surfaceCreated runs.
		container.registerBeanIfNotRegistered(ResourceCleanerService.class, new ResourceCleanerService());

		boolean isDestroyedByInternally = false;
		if (savedInstanceState != null) {

			isDestroyedByInternally = savedInstanceState.getBoolean(PARAM_IS_RESTORED, false);

		}
		// For example, a bundle with PARAM_IS_RESTORED true gives false here, so the cleaner is
		// skipped after the internal recreation.
		needToRunResourceCleaner = (isDestroyedByInternally == false);
		GlobalProfileHelper.tock("CameraFragment.onCreate");
	}

	private CameraLaunchType getCameraLaunchType() {
		return cameraParam.getCameraLaunchType();
	}

	boolean isInited() {
		return inited;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		LOG.debug("=== CameraFragment.onCreateView ");
		// Reusing the cached root: it is detached from its old parent before being returned so the
		// new container can add it. Init steps are skipped because its views and controllers are
		// already wired.
		if (cachedRootView != null) {
			ViewGroup parent = (ViewGroup) cachedRootView.getParent();
			parent.removeView(cachedRootView);
			return cachedRootView;
		}
		rootView = inflater.inflate(orientationType.getLayoutResId(), viewGroup, false);

		// The helper and composer are built before initView because initView calls
		// shotAnimationHelper.init() and passes the composer to AlbumPreviewViewImpl.
		shotAnimationHelper = new ShotAnimationHelper(this);
		composer = new CameraLayoutComposer(getActivity(), this);
		initView();
		// Controllers come after initView because they take cameraBtn, albumPreiviewView and
		// newMarkUpdater, which initView sets. updateUI and restoreStateByLocaleChanged come after
		// because they call those controllers.
		initController();
		updateUI();

		restoreStateByLocaleChanged();

		surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		surfaceHolder = surfaceView.getHolder();
		// The callback is added last, so surfaceCreated, which calls cameraController, can only
		// arrive once the controller exists.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		container.getBean(LibraryStrategy.class).onCameraFragmentReady(getActivity(), albumPreiviewView, this);
		cachedRootView = rootView;
		inited = true;
		GlobalProfileHelper.tock("CameraFragment.onCreateView");
		TooltipHelper.checkHomeBtnTooltip(savedInstanceState, cameraParam, changeHomeBtn, tooltipController,
				getResources(),
				TooltipType.TOOLTIP_CAMERA_CHANGE_HOME);
		return rootView;
	}

	/**
	 * Builds the controller graph in dependency order: the live model, then deco, then live, then
	 * the status overlay, then the camera controller that takes all of them. The overlay is
	 * created early but initialised only once the camera controller exists, because its init takes
	 * that controller.
	 */
	private void initController() {
		liveModel = new LiveModelImpl();

		// These classes keep the application context statically. The application context is used
		// so the activity is not held.
		LiveControllerImpl.setContext(getActivity().getApplicationContext());
		CameraIdHolder.setContext(getActivity().getApplicationContext());
		RotatableAnimationHelper.setContext(getActivity().getApplicationContext());
		OnGestureListenerForCameraImpl.setContext(getActivity().getApplicationContext());
		CameraOverlayController overlayController = new CameraOverlayControllerImpl();
		this.decoController = ControllerFactory.getNewDecoController(getActivity(), this, newMarkUpdater, liveModel,
				composer, readyPutCallback, this);
		liveController = ControllerFactory.getNewLiveController(this, this, composer, decoController, cameraResource,
				getActivity(), liveModel, this);
		statusOverlayController = new StatusOverlayControllerImpl(this, cameraModel, liveModel,
				liveController, this);

		this.tooltipController = cameraResource.getTooltipController();
		// In beauty mode the slidable shutter is hidden, so only the normal mode registers it with
		// the tooltip controller.
		if (isBeautyMode() == false) {
			tooltipController.setCameraButton(cameraBtn);
		}
		tooltipController.setViewPager(cameraResource.getViewPager());
		// The home smart tooltip's click goes through onClickHomeBtn, so the same double-tap guard
		// and event apply.
		tooltipController.setOnClickHomeSmartTooltipListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickHomeBtn(v);
			}
		});
		cameraController = new CameraControllerImpl((CameraModel) cameraModel, this, albumPreiviewView, this,
				getActivity(), composer, cropChannel, orientationType, this,
				cameraAccessible, this, overlayController, decoController, cameraIdHolder,
				cameraResource.getTrashImageController(),
				tooltipController, getCameraLaunchType(), statusOverlayController, this);
		overlayController.init(this, getActivity(), cameraController, statusOverlayController, this);
		statusOverlayController.setOverlayControlView(overlayController);
		// The camera controller and status overlay follow live mode and live detail changes
		// through these listeners.
		liveModel.setOnLiveModeChangedListener(cameraController);
		liveModel.setOnLiveDetailChangedListener(statusOverlayController);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// isInited() is checked first, so keys that arrive before onCreateView skip the
		// controller, which is still null, and report as unhandled.
		return isInited() && cameraController.processOnKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return isInited() && cameraController.processOnKeyUp(keyCode, event);
	}

	@Override
	public View findViewById(int id) {
		// Searches only this fragment's root, so it must not be called before onCreateView assigns
		// rootView.
		return rootView.findViewById(id);
	}

	private void initView() {
		albumSelectionView = this.findViewById(R.id.album_preview_layout);

		cameraBtn = (SlidableCameraButton) this.findViewById(R.id.slidable_camera_btn);
		beautyCameraBtn = (RotatableImageButton) this.findViewById(R.id.beauty_camera_button);
		// In beauty mode the plain image shutter replaces the slidable one. getShotType also
		// forces single shot in that mode.
		if (isBeautyMode()) {
			cameraBtn.setVisibility(View.GONE);
			beautyCameraBtn.setVisibility(View.VISIBLE);
		}

		topMenuBtns[0] = (RotatableImageButton) findViewById(R.id.top_2nd_btn);
		topMenuBtns[1] = (RotatableImageButton) findViewById(R.id.top_3rd_btn);
		topMenuBtns[2] = (RotatableImageButton) findViewById(R.id.top_4th_btn);

		ratioBtn = (RotatableImageButton) this.findViewById(R.id.ratio_btn);
		changeHomeBtn = (RotatableImageButton) findViewById(R.id.home_btn);
		closeBtn = (RotatableImageButton) findViewById(R.id.close_btn);

		// Launched from home, the home switch button is hidden and the close button is shown. An
		// external library launch also shows the close button.
		changeHomeBtn.setVisibility(getCameraLaunchType().isLaunchedFromHome() ? View.GONE : View.VISIBLE);

		if (getCameraLaunchType().isLaunchedFromHome() || ExternalLibraryStrategy.isEnabled()) {
			findViewById(R.id.close_btn_layout).setVisibility(View.VISIBLE);
		}
		adjustLiveButtonLayout();
		albumBtn = (RotatableImageButton) this.findViewById(R.id.album_btn);
		TouchDelegateHelper.extendClickRect(albumBtn);

		stampShopBtn = (RotatableImageButton) this.findViewById(R.id.stamp_shop_btn);
		TouchDelegateHelper.extendClickRect(stampShopBtn);
		newMarkUpdater = new StampShopNewMarkUpdater(getActivity(), this.newmarkUpdateListener);

		if (ExternalLibraryStrategy.isEnabled()) {
			findViewById(R.id.stamp_shop_btn_layout).setVisibility(View.GONE);
		}

		moreBtn = (RotatableImageButton) this.findViewById(R.id.more_btn);
		TouchDelegateHelper.extendClickRect(moreBtn);

		// A capture requested by another app keeps the shutter's default shot type instead of the
		// saved preference. onResume and onPause apply the same rule.
		if (isCaptureRequestedFromExternalApp() == false) {
			cameraBtn.setShotType(cameraPreference.getShotType());
		}

		timerTextView = (RotatableTextView) this.findViewById(R.id.camera_timer_tv);
		albumPreiviewView = new AlbumPreviewViewImpl(this, composer, this);
		// Runs right after albumPreiviewView is created, so a preview requested earlier by
		// onActivityResult is shown now.
		showAlbumPrivewIfReserved();
		CustomToastHelper.hide();
		shotAnimationHelper.init();

		initOnClickListener();

		inclinometerView = (InclinometerImageView) this.findViewById(R.id.inclinometer_frame);
	}

	private void adjustLiveButtonLayout() {
		// When launched from home, the live button is aligned to the right edge of its parent.
		if (getCameraLaunchType().isLaunchedFromHome()) {
			View liveBtnLayout = findViewById(R.id.live_btn_layout);
			RelativeLayout parent = (RelativeLayout) liveBtnLayout.getParent();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) liveBtnLayout.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = getResources().getDimensionPixelSize(R.dimen.live_btn_right_margin_if_not_home);
			parent.updateViewLayout(liveBtnLayout, params);

			View liveBtn = findViewById(R.id.live_btn);
			FrameLayout.LayoutParams liveBtnParams = (FrameLayout.LayoutParams) liveBtn.getLayoutParams();
			liveBtnParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		}
	}

	private void initOnClickListener() {
		initTopButtonOnClickListener();
		initBottomButtonOnClickListener();
		initPopupListItemOnClickListener();
	}

	private void initPopupListItemOnClickListener() {

	}

	/**
	 * The loading progress view shares the album listener, so tapping it while loading behaves
	 * like the album button.
	 */
	private void initBottomButtonOnClickListener() {
		/*
		 * 최근 사진 리스트 열기/닫기 and 앨범 열기 and 리노딩 view
		 */
		OnClickListener onClickAlbumListListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickAlbumListBtn(v);

			}
		};
		albumBtn.setOnClickListener(onClickAlbumListListener);
		findViewById(R.id.loading_progress).setOnClickListener(onClickAlbumListListener);

		//스티커 상점 바로가기
		stampShopBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickStampShopBtn(v);
			}
		});
		//카메라 버튼
		cameraBtn.setOnClickCameraButtonListener(this);
		//카메라 버튼
		beautyCameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEvent("shutterbutton");
				onClickShot();
			}
		});

		changeHomeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickHomeBtn(v);
			}
		});
	}

	private void initTopButtonOnClickListener() {
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCloseBtn(v);
			}
		});

		ratioBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRatioBtn(v);
			}
		});

		initTopVariableButtonOnClickListener();
	}

	private void initTopVariableButtonOnClickListener() {

		moreBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until updateTopBtnBuilder has run, because toggleMoreSelectionView uses
				// the builder.
				if (isFragmentAndTopBtnReady()) {
					onClickMoreBtn(v);
				}
			}
		});

	}

	private void onClickHomeBtn(View v) {
		// The button is made unclickable below, so a second tap before the home switch completes
		// is logged and dropped. handleFatalCameraException enables it again.
		if (changeHomeBtn.isClickable() == false) {
			LOG.warn("ignore changeHomeBtn at " + this);
			return;
		}
		sendEvent("gotohome");
		changeHomeBtn.setClickable(false);
		changeHomeBtn.setEnabled(false);
		tooltipController.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_HOME);
		flipHomeNewMarkChecker.clearNewMark();
		// Passes a new CameraParam built from the current one, so this fragment's own param is not
		// changed by the home switch.
		HomeActivity.changeHome(getActivity(), new CameraParam(cameraParam), true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location updates stop in onPause and start again here.
		if (locationUtil != null) {
			locationUtil.startLocationUpdates();
		}
		needToShowSmartTooltipFlag = true;
		// A pending request from StartActivityDispatchService opens the stamp shop on resume. The
		// flag is read and reset in one call, so it fires once.
		startStampShopActivtyIfNeeded();
		// The camera opens with the id last used for this launch type. onBackPressed resets that
		// id, and onPause releases the camera.
		cameraController.open(surfaceHolder, cameraIdHolder.getLastCameraId(getCameraLaunchType()));
		messageHelper.register();
		shotAnimationHelper.reset();
		CameraImageCacheHelper.clearMemoryCache(false);
		setCloseable(true);
		// The shot type is read again here because onPause may have saved a new one. Beauty mode
		// is not excluded on this read, though onPause skips saving in beauty mode.
		if (isCaptureRequestedFromExternalApp() == false) {
			cameraBtn.setShotType(cameraPreference.getShotType());
		}
		cameraController.onResume();

		liveController.resetIfReserved();

		// Deferred work: the background downloader, overlay content, new marks and the
		// recent-photo preference are handled after resume finishes. The preview is hidden when
		// recent photos are turned off.
		DelayedRunner.runDelayed(new Runnable() {
			@Override
			public void run() {
				downloaderInitializer.run();
				statusOverlayController.refreshContent();
				newMarkUpdater.updateByOnResume();
				flipHomeNewMarkChecker.checkNewMark(getCameraLaunchType());
				if (basicPreference.getShowRecentPhoto() == false) {
					albumPreiviewView.hide();
				}
			}
		});
		// Live mode blocks the shared resource reset. It is allowed otherwise.
		cameraResource.setAbleToReset(liveModel.isLiveMode() ? false : true);
		AnimationHelper.checkHomeChangedFlag(cameraParam, changeHomeBtn, getResources(), cameraModel);
		GlobalProfileHelper.tock("CameraFragment.onResume");
	}

	private void startStampShopActivtyIfNeeded() {
		boolean startStampShopFlag = StartActivityDispatchService.getStartStampShopFlagAndReset();
		if (startStampShopFlag) {
			startStampShop();
		}
	}

	/**
	 * Reached from the button, or from onResume through the dispatch flag. Live mode is turned off
	 * and popups are hidden first. The stamp activity starts only after the preload service binds,
	 * and its result returns through onActivityResult and processStamp.
	 */
	private void startStampShop() {
		if(isFragmentAttached() == false){
			//no need to start stamp shop
			return ;
		}
		sendEvent("shop");
		liveController.deactivateLiveMode(false);
		hideAllSelectionView();
		PreloadServiceHelper.waitBoundWithProgressAndRunRunnable(getActivity(), PreloadDecoService.class, new Runnable() {
			@Override
			public void run() {
				// Reset is blocked before the stamp screen opens, so the shared camera resource
				// survives the round trip.
				cameraResource.setAbleToReset(false);
				StampTabActivity.startActivity(getActivity(), DecoConst.REQ_CODE_SELECT_STAMP,
						StampTabType.SHOP, DecoListHelper.getComputedListHeight(getActivity()), true,
						getCameraLaunchType().isBeautyMode());
			}
		});
	}

	private boolean isCaptureRequestedFromExternalApp() {
		return cameraParam.isCaptureRequestedFromExternalApp();
	}

	@Override
	public void onPause() {
		if (locationUtil != null) {
			locationUtil.stopLocationUpdates();
		}

		// Cleared so smart tooltips are not checked while paused. onResume sets it again.
		needToShowSmartTooltipFlag = false;
		downloaderInitializer.clear();

		// save shotType
		if ((isBeautyMode() == false) && (isCaptureRequestedFromExternalApp() == false)) {
			cameraPreference.setShotType(cameraBtn.getShotType());
		}

		messageHelper.unregister();

		// The controller's pause hook runs before release, then the inclinometer's sensor listener
		// and the image memory cache are shut down before super.
		cameraController.onPause();

		cameraController.release();
		CustomToastHelper.hide();
		inclinometerView.enableOrientationEventListener(false);
		CameraImageCacheHelper.clearMemoryCache(false);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// cameraController exists only after onCreateView, so a fragment destroyed before its view
		// was built skips the controller's destroy.
		if (isInited()) {
			cameraController.onDestroy();
		}
		tooltipController.hideAll();
		newMarkUpdater.release(getActivity());
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (AppConfig.isDebug()) {
			LOG.info("=== surfaceCreated " + this);
		}
		// Opening and previewing depend on this flag. surfaceDestroyed clears it.
		cameraController.setSurfaceReady(true);
		if (needToRunResourceCleaner) {
			container.getBean(ResourceCleanerService.class).run();
			needToRunResourceCleaner = false;
		}
	}

	/**
	 * Releases the camera and tells the user. The home button is enabled again because
	 * onClickHomeBtn may have disabled it before the failure.
	 */
	private void handleFatalCameraException(Exception e) {
		if (AppConfig.isDebug()) {
			LOG.error(e);
		}
		cameraController.release();
		CustomToastHelper.show(R.string.cannot_connect_camera);
		changeHomeBtn.setEnabled(true);
	}

	private void handleException(int resId, Exception e) {
		if (AppConfig.isDebug()) {
			LOG.error(e);
		}
		CustomToastHelper.showErrorMessage(resId, e);
		// The buttons are turned back on only if the model says it can shoot, and closing is
		// allowed again.
		setBtnEnabled(cameraModel.isReadyToShot());
		setCloseable(true);
	}

	/**
	 * Returns true to consume the key. The checks run in order: a running animation, an open
	 * tooltip, the live controller, then an open popup each consume it, and so does a pending
	 * non-closable state. Only when none applies are the cache and camera id reset, the library
	 * strategy told, and false returned so the host handles back.
	 */
	@Override
	public boolean onBackPressed() {
		if (isFragmentAttached() == false) {
			return false;
		}
		if (isInited() == false) {
			return false;
		}
		sendEvent("backbutton");
		LOG.debug("== onBackPressed " + this);

		if (AnimatingAwareHelper.isAnimating() == true) {
			return true;
		}

		if (tooltipController.onBackPressed() == true) {
			return true;
		}

		if (liveController.onBackPressed() == true) {
			return true;
		}

		if (hideSelectionViewIfVisible() == true) {
			return true;
		}

		if (closable == false) {
			return true;
		}
		CameraImageCacheHelper.clearMemoryCache(false);
		cameraIdHolder.reset(getCameraLaunchType());
		LibraryStrategy bean = container.getBean(LibraryStrategy.class);
		// The strategy is told whether the main activity is shown, which is the case whenever the
		// camera was not launched from home.
		boolean mainActivityShown = getCameraLaunchType().isLaunchedFromHome() == false;
		bean.onCameraLibraryTerminated(mainActivityShown);

		return false;
	}

	private void sendEvent(String itemCode) {
		// Every analytics event from this screen uses AREA_CODE and the launch type's NStat mode.
		NStatHelper.sendEvent(getNStatMode(), AREA_CODE, itemCode);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (AppConfig.isDebug()) {
			LOG.debug(String.format("surfaceChanged (%s, %d, %d, %d)", holder, format, width, height));
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (AppConfig.isDebug()) {
			LOG.info("=== surfaceDestroyed " + this);
		}
		cameraController.setSurfaceReady(false);
	}

	/**
	 * onClickStartAlbumBtn disables the buttons before calling this. Each listener path (failure,
	 * cancelled dialog, no activity change) turns them back on according to the model's ready
	 * state.
	 */
	private void startAlbumActivity() {
		GalleryStarter.GalleryStartFailListener startFailListener = new GalleryStarter.GalleryStartFailListener() {
			@Override
			public void onFailed(Exception e) {
				handleException(R.string.failed_to_load_galley, e);
			}
		};

		OnCancelListener dialogCancelListener = new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setBtnEnabled(cameraModel.isReadyToShot());
			}
		};

		GalleryStarter.OnNoNeedToChangeActivityListener onNoNeedToChangeActivityListener = new GalleryStarter.OnNoNeedToChangeActivityListener() {
			@Override
			public void onNoNeedToChangeActivity() {
				setBtnEnabled(cameraModel.isReadyToShot());
			}
		};
		GalleryStarter galleryStarter = new GalleryStarter(getActivity(), cropChannel, startFailListener,
				dialogCancelListener, onNoNeedToChangeActivityListener);
		galleryStarter.setTooltipController(tooltipController);
		galleryStarter.start();
	}

	@Override
	public void hideAllSelectionView() {
		hideAllSelectionViewExceptAlbumList();
		albumPreiviewView.hide();
	}

	/**
	 * The more button is the only managed button whose selected state is cleared when popups
	 * close.
	 */
	private void unselectManagedBtns() {
		moreBtn.setSelected(false);
	}

	@Override
	public void hideAllSelectionViewExceptAlbumList() {
		// Only the popups in mangedSelectionList are hidden here, so the album preview stays as it
		// is.
		for (View view : mangedSelectionList) {
			AlphaAnimationHelper.show(view, false, false);
		}
		liveController.hideLiveSelectionView();
		unselectManagedBtns();
	}

	/**
	 * Shows v if it was hidden and hides it if it was shown; every other managed popup is hidden
	 * and the live popup is closed. Returns v's new visibility. For example, passing the flash
	 * popup while it is hidden shows it and returns true. Passing albumSelectionView, which is not
	 * in the list, hides every managed popup, leaves the album preview alone and returns false.
	 */
	boolean toggleSelectionView(View v) {
		boolean visible = false;
		boolean isAlbumSelectionView = (v == albumSelectionView);
		for (View view : mangedSelectionList) {
			if (v == view) {
				visible = (view.getVisibility() == View.VISIBLE) ? false : true;
				AlphaAnimationHelper.show(view, visible, true);
			} else {
				AlphaAnimationHelper.show(view, false, false);
			}
		}
		if (isAlbumSelectionView == false) {
			albumPreiviewView.hide();
		}
		liveController.hideLiveSelectionView();
		unselectManagedBtns();
		return visible;
	}

	/**
	 * Closes at most one thing per call. The first visible managed popup is hidden and true is
	 * returned. Otherwise the album preview's own result decides, so back closes popups one at a
	 * time.
	 */
	private boolean hideSelectionViewIfVisible() {
		boolean hidden = true;
		for (View view : mangedSelectionList) {
			if (view.getVisibility() == View.VISIBLE) {
				AlphaAnimationHelper.show(view, false, true);
				unselectManagedBtns();
				return hidden;
			}
		}
		hidden = albumPreiviewView.hideIfVisible();
		return hidden;
	}

	/**
	 * The loading frames are set as the loading layout's background. stopLoadingAnimation clears
	 * that background and stops the drawable.
	 */
	private void startAnimation() {
		View loadingView = findViewById(R.id.loading_layout);
		loadingView.setBackgroundResource(R.drawable.camera_animation_loading);
		animDrawable = (AnimationDrawable) loadingView.getBackground();
		if (animDrawable.isRunning() == false) {
			animDrawable.start();
		}
	}

	/**
	 * Returns null unless the button shows a LayerDrawable whose layer with
	 * STAMP_SHOP_ANIMATION_LAYER_ID is an AnimationDrawable, so callers skip animation for any
	 * other drawable.
	 */
	private static AnimationDrawable getAnimationDrawableFromLayerImageView(ImageView iv) {
		Drawable drawable = iv.getDrawable();
		if (drawable == null) {
			return null;
		}
		if ((drawable instanceof LayerDrawable) == false) {
			return null;
		}
		Drawable layerContent = ((LayerDrawable) drawable).findDrawableByLayerId(STAMP_SHOP_ANIMATION_LAYER_ID);
		if ((layerContent instanceof AnimationDrawable) == false) {
			return null;
		}
		return ((AnimationDrawable) layerContent);
	}

	/**
	 * The button's tag marks that the animation has been requested, so it is scheduled at most
	 * once for each button. A drawable that is already running is only given its stop.
	 */
	private void startStampShopAnimationIfNecessary(int delayMs) {
		Object tag = stampShopBtn.getTag();

		if (tag != null) {
			return;
		}
		stampShopBtn.setTag(true);
		AnimationDrawable animationDrawable = getAnimationDrawableFromLayerImageView(stampShopBtn);
		if (animationDrawable != null) {
			if (animationDrawable.isRunning() == true) {
				stopStampShopAnimation();
			} else {
				Message msg = handler.obtainMessage(MSG_STAMP_SHOP_ANIMATION, MSG_ARG_START_ANIMATION, 0);
				handler.sendMessageDelayed(msg, delayMs);
			}
		}
	}

	private void stopStampShopAnimation() {
		AnimationDrawable animationDrawable = getAnimationDrawableFromLayerImageView(stampShopBtn);
		if (animationDrawable == null) {
			return;
		}
		// For example, three frames of 100 ms each add up to 300 ms, so the stop message and the
		// swap to the still image arrive after one full pass.
		int totalTime = 0;
		for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
			totalTime += animationDrawable.getDuration(i);
		}
		Message msg = handler.obtainMessage(MSG_STAMP_SHOP_ANIMATION, MSG_ARG_STOP_ANIMATION, 0);
		handler.sendMessageDelayed(msg, totalTime);
	}

	@Override
	public void stopLoadingAnimation() {
		LOG.info("stopLoadingAnimation");
		// Each end of loading tries to start the stamp shop animation, 3000 ms later. The tag
		// guard allows only the first request.
		startStampShopAnimationIfNecessary(MSG_STAMP_SHOP_START_ANIMATION_DELAY);

		if (animDrawable == null) {
			return;
		}

		// The background is cleared before stopping, so the loading frames vanish at once, not on
		// their last shown frame.
		if (animDrawable.isRunning() == true) {
			findViewById(R.id.loading_layout).setBackgroundResource(0);
			animDrawable.stop();
		}
	}

	@Override
	public boolean isFragmentAttached() {
		if (getActivity() == null) {
			LOG.warn("isFragmentAttached return false");
			return false;
		}
		return true;
	}

	public boolean isFragmentAndTopBtnReady() {
		// topBtnBuilder is assigned only in updateTopBtnBuilder, so this stays false until
		// updateModelDependentUI has run once.
		return isFragmentAttached() == true && topBtnBuilder != null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.isDebug()) {
			LOG.debug(String.format("== onActivityResult (%s), (%s), %d, %d, %s", this, getActivity(),
					requestCode, resultCode, data));
		}

		if (isFragmentAttached() == false) {
			return;
		}

		// The welcome screen's OK result only shows the album preview. Other results go through a
		// chain: stamp codes, then the result chain helper, then the crop channel as the last
		// handler.
		if (requestCode == REQ_SHOW_WELCOME && resultCode == Activity.RESULT_OK) {
			showAlbumPreviewSafely();
			return;
		}

		if (processStamp(requestCode, resultCode, data)) {
			return;
		}

		ActivityResultChainHelper chainHelper = new ActivityResultChainHelper(getActivity(),
				cameraParam.getProxyActivityHashCode(), cameraParam.isCaptureRequestedFromExternalApp());
		if (chainHelper.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		cropChannel.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true when the code was routed to the camera controller. For
	 * DecoConst.REQ_CODE_SELECT_STAMP, 1002 and 1004 that needs non-null data;
	 * DecoConst.REQ_CODE_STAMP_DRAW is routed even without data.
	 */
	private boolean processStamp(int requestCode, int resultCode, Intent data) {
		if (requestCode == DecoConst.REQ_CODE_SELECT_STAMP && data != null) {
			cameraController.onActivityResult(requestCode, resultCode, data);
		} else if ((requestCode == 1002
				|| requestCode == 1004) && data != null) {
			cameraController.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == DecoConst.REQ_CODE_STAMP_DRAW) {
			cameraController.onActivityResult(requestCode, resultCode, data);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * onActivityResult can come before initView has created the preview. The request is then kept
	 * and showAlbumPrivewIfReserved carries it out.
	 */
	private void showAlbumPreviewSafely() {
		if (null == albumPreiviewView) {
			showAlbumPreviewReserved = true;
		} else {
			albumPreiviewView.show();
		}
	}

	private void showAlbumPrivewIfReserved() {
		if (showAlbumPreviewReserved == true) {
			showAlbumPreviewReserved = false;
			albumPreiviewView.show();
		}
	}

	/**
	 * Filled by updateFlashBtn from the model's supported flash types. Its order decides which
	 * popup button shows which type.
	 */
	private ArrayList<FlashType> orderedSupportedFlashList;

	public void updateFlashBtn() {
		if (isFragmentAndTopBtnReady() == false) {
			return;
		}
		// Without flash support the flash button is left as the builder made it, and the list is
		// not set.
		if (cameraModel.isFlashSupported() == false) {
			return;
		}
		RotatableImageButton flashBtn = topBtnBuilder.getFlashBtn();
		orderedSupportedFlashList = cameraModel.getOrderedSupportedFlashTypes();
		updateFlashListUI();

		// The chosen type is sent to the controller and shown on the button, so the hardware and
		// the UI agree after a camera change.
		FlashType lastSelected = getVaildLastSelectedFlashType();
		if (lastSelected != null) {
			cameraController.setFlashMode(lastSelected);
			flashBtn.setImageResource(lastSelected.btnDrawable);
			flashBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps the saved type if the camera supports it. Otherwise falls back to AUTO, then OFF, then
	 * the first supported type. For example, a saved type missing from a list that contains OFF
	 * but not AUTO gives OFF.
	 */
	private FlashType getVaildLastSelectedFlashType() {
		FlashType lastSelected = cameraPreference.getFlashType();
		if (orderedSupportedFlashList.contains(lastSelected) == false) {
			if (orderedSupportedFlashList.contains(FlashType.AUTO) == true) {
				lastSelected = FlashType.AUTO;
			} else if (orderedSupportedFlashList.contains(FlashType.OFF) == true) {
				lastSelected = FlashType.OFF;
			} else {
				lastSelected = orderedSupportedFlashList.get(0);
			}
		}
		return lastSelected;
	}

	private void updateFlashListUI() {
		initLazilyFlashSelectionView();
		// The first N popup buttons are shown and the rest are gone, where N is the number of
		// supported types. With three types and four buttons, buttons 0 to 2 show and button 3 is
		// hidden.
		RotatableImageButton[] availabeButtons = new RotatableImageButton[orderedSupportedFlashList.size()];
		int i = 0;
		for (RotatableImageButton flashTypeBtn : flashImageButtons) {
			if (i < availabeButtons.length) {
				flashTypeBtn.setVisibility(View.VISIBLE);
				availabeButtons[i] = flashTypeBtn;
			} else {
				flashTypeBtn.setVisibility(View.GONE);
			}
			i++;
		}

		// The first button gets the top background, middle buttons the middle one and the last the
		// bottom one. With a single type, index 0 is both first and last, so the bottom background
		// set last wins.
		availabeButtons[0].setBackgroundResource(R.drawable.camera_take_option_layer_mid01);
		for (i = 1; i < availabeButtons.length - 1; i++) {
			availabeButtons[i].setBackgroundResource(R.drawable.camera_take_option_layer_mid02);
		}
		availabeButtons[availabeButtons.length - 1].setBackgroundResource(R.drawable.camera_take_option_layer_mid03);

		i = 0;
		for (FlashType flashType : orderedSupportedFlashList) {
			ImageButton flashTypeBtn = availabeButtons[i];
			flashTypeBtn.setImageResource(flashType.listDrawable);
			// The tag carries the FlashType that onClickFlashListBtn reads back when the button is
			// tapped.
			flashTypeBtn.setTag(flashType);
			i++;
		}

	}

	private void updateSwitchCameraBtn() {
		// With one camera or none, the switch button stays as the builder left it. Otherwise it is
		// shown, and marked selected when the model says switching is not possible.
		if (CameraModelImpl.getNumberOfCameras() <= 1) {
			return;
		}
		if (cameraModel.canSwitchCamera() == false) {
			topBtnBuilder.getSwitchBtn().setSelected(true);
		}
		topBtnBuilder.getSwitchBtn().setVisibility(View.VISIBLE);
	}

	@Override
	public void setBtnEnabled(boolean enabled) {
		// Ignored when unchanged. Since the field starts true, a first call with true has no
		// effect.
		if (this.enabled == enabled) {
			return;
		}
		this.enabled = enabled;
		cameraBtn.setEnabled(enabled);
		beautyCameraBtn.setEnabled(enabled);

		moreBtn.setEnabled(enabled);

		for (RotatableImageButton btn : topMenuBtns) {
			btn.setEnabled(enabled);
		}
		ratioBtn.setEnabled(enabled);
		// Once the home-changed flag is set, the home button's state is left alone.
		if (cameraParam.isHomeChangedFlag() == false) {
			changeHomeBtn.setEnabled(enabled);
		}
		liveController.setEnabled(enabled);
		if (enabled) {
			checkCameraAndHomeSmartTooltip();
		}

		// Auto-shot repeats the shot when buttons come back after a click, for example when a
		// capture finishes and the model becomes ready again.
		if ((enabled == true) && autoShotEnabled && shotClicked) {
			onClickShot();
		}
	}

	/**
	 * Runs only on the camera page (page 0) and only while the flag is set. It clears the flag, so
	 * each resume or return to the page checks once. The home tooltip is skipped when launched
	 * from home, where the home button is hidden.
	 */
	private void checkCameraAndHomeSmartTooltip() {
		if (isCameraPage() == false) {
			return;
		}
		if (needToShowSmartTooltipFlag == false) {
			return;
		}
		tooltipController.checkCameraSmartTooltip();
		if (getCameraLaunchType().isLaunchedFromHome() == false) {
			tooltipController.checkHomeBtnSmartTooltip(changeHomeBtn);
		}
		needToShowSmartTooltipFlag = false;
	}

	public static void setAutoShotEnabled(boolean autoShotEnabled) {
		CameraFragment.autoShotEnabled = autoShotEnabled;
	}

	@Override
	public void setCloseable(boolean closable) {
		this.closable = closable;
	}

	@Override
	public void onException(final int resId, final Exception e) {
		if (isFragmentAttached()) {
			// Controllers may report from other threads. The error is moved onto the UI thread,
			// and it is dropped if the fragment has detached.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					handleException(resId, e);
				}
			});
		}
	}

	@Override
	public void startLoadingAnimation() {
		startAnimation();
		// Buttons stay off while loading. updateUI or updateModelDependentUI turn them back on
		// from the model's ready state.
		setBtnEnabled(false);
	}

	@Override
	public void updateUI() {
		setBtnEnabled(cameraModel.isReadyToShot());
		// ratioBtn is looked up again here before its image is set from the model's aspect ratio.
		ratioBtn = (RotatableImageButton) this.findViewById(R.id.ratio_btn);

		AspectRatioType aspectRatio = cameraModel.getAspectRatioType();
		ratioBtn.setImageResource(aspectRatio.btnDrawable);
		composer.setAspectRatioType(aspectRatio);
		// The true flag is passed when the model's current touch, grid and inclinometer values are
		// reapplied during refresh. Button clicks pass false.
		cameraController.setTouchShotType(cameraModel.getTouchShotType(), true);
		cameraController.setGridMode(cameraModel.isGridMode(), true);
		cameraController.setInclinometerMode(cameraModel.isInclinometerMode(), true);
		// The deco controller is initialised again on every UI update with the current deco
		// rectangle, which depends on the aspect ratio set just above.
		decoController.init(liveController, liveController, cameraModel, composer.getDecoRect());
	}

	@Override
	public void updateMirrorModeBtn() {
		topBtnBuilder.updateMirrorBtn();
	}

	@Override
	public void onFatalCameraException(final Exception e) {
		if (isFragmentAttached()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					handleFatalCameraException(e);
				}
			});
		}
	}

	@Override
	public ShotType getShotType() {
		// Beauty mode has no slidable shutter, so it always shoots single.
		return isBeautyMode() ? ShotType.SingleShot : cameraBtn.getShotType();
	}

	@Override
	public ShotAnimationHelper getShotAnimationHelper() {
		return shotAnimationHelper;
	}

	TopBtnBuilder topBtnBuilder;

	@Override
	public void updateTouchShotModeUI(TouchShotType touchShotType) {
		// Stored even when the builder is not ready, so updateModelDependentUI can apply it later.
		lastTouchShotType = touchShotType;
		if (isFragmentAndTopBtnReady()) {
			topBtnBuilder.updateTouchShotBtn(touchShotType);
			AlphaAnimationHelper.show(findViewById(R.id.touch_frame), touchShotType.isTouchShotMode(),
					touchShotType.isTouchShotMode() == false);
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		this.orientation = orientation;
		// The flash and timer arrays are still empty until their popups are first opened. Those
		// lazy inits then apply the stored orientation themselves.
		Rotatable[] rotatables = new Rotatable[] {
				cameraBtn,
				beautyCameraBtn,
				ratioBtn,
				changeHomeBtn,
				closeBtn,
				albumBtn,
				stampShopBtn,
				moreBtn,
				timerTextView,
				shotAnimationHelper,
				inclinometerView,
				tooltipController
		};
		liveController.onOrientationChanged(orientation);
		ArrayList<Rotatable> rotatableList = new ArrayList<Rotatable>();
		rotatableList.addAll(Arrays.asList(rotatables));
		rotatableList.addAll(Arrays.asList(topMenuBtns));
		rotatableList.addAll(Arrays.asList(timerImageButtons));
		rotatableList.addAll(Arrays.asList(flashImageButtons));
		RotatableHelper.setOrientation(rotatableList, orientation, true);
		if (topBtnBuilder != null) {
			topBtnBuilder.setOrientation(orientation, true);
		}
	}

	public void onClickCloseBtn(View v) {
		// Ignored while a capture or other step has made the screen non-closable.
		if (isFragmentAttached() && closable) {
			sendEvent("xbutton");
			CameraImageCacheHelper.clearMemoryCache(false);
			getActivity().finish();
		}
	}

	@Override
	public void onClickShot() {
		processShotClickAction();
		TimerType cameraTimerType = cameraModel.getTimerType();
		TouchShotType touchShotType = cameraModel.getTouchShotType();
		// With the camera timer off and touch-shot set to two seconds, the shot waits for the
		// touch type's timer. In every other case it shoots at once.
		if (cameraTimerType == TimerType.SEC_OFF && touchShotType == TouchShotType.TWO_SEC_ON) {
			cameraController.takePictureWating(touchShotType.timerType);
		} else {
			cameraController.takePicture();
		}
	}

	@Override
	public void onClickWatingShot(TimerType timerType) {
		processShotClickAction();
		TimerType cameraTimerType = cameraModel.getTimerType();

		// With the camera's own timer set, the immediate path is used and the passed timer is
		// ignored. Only when the camera timer is off does the passed timer apply.
		if (cameraTimerType != TimerType.SEC_OFF) {
			cameraController.takePicture();
		} else {
			cameraController.takePictureWating(timerType);
		}
	}

	private void processShotClickAction() {
		if (isFragmentAttached() == false) {
			return;
		}
		// Nothing is recorded or stopped while the camera cannot shoot. Otherwise the click is
		// remembered for auto-shot, live mode is turned off and background downloading is cleared.
		if (cameraModel.isReadyToShot() == true) {
			shotClicked = true;
			liveController.deactivateLiveMode(false);
			downloaderInitializer.clear();
		}
	}

	@Override
	public void onClickSingleShot() {
		sendEvent("shutterbutton");
		// Updates the time stored for the continuous-shot smart tooltip whenever a single shot is
		// taken.
		TooltipPreferenceBoImpl.instance().updateTimeToShowSmartTooltip(
				SmartTooltipType.SMART_TOOLTIP_CAMERA_CONTINUOUS.tooltipId);
		onClickShot();
	}

	@Override
	public void onClickContinuousShot() {
		sendEvent("continuousshutterbutton");
		onClickShot();
	}

	@Override
	public void onClickSwitchCameraBtn() {
		if (isFragmentAttached() == false) {
			return;
		}

		sendEvent("togglecamerabutton");
		// When the model says switching is not possible, a warning toast is shown instead of
		// switching.
		if (cameraModel.canSwitchCamera() == false) {
			CustomToastHelper.show(R.string.self_camera_warn);
		} else {
			cameraController.switchCamera(surfaceHolder);
		}
	}

	@Override
	public void onClickFlashBtn() {
		if (isFragmentAndTopBtnReady() == false) {
			return;
		}
		sendEvent("flashbutton");

		if (cameraModel.isReadyToShot() == false) {
			return;
		}
		// Nothing to choose from. The list is filled in updateFlashBtn.
		if (orderedSupportedFlashList.isEmpty()) {
			return;
		}
		if (AnimatingAwareHelper.isAnimating()) {
			return;
		}

		initLazilyFlashSelectionView();
		composer.adjustSelectionViewMargin(flashSelectionView, topBtnBuilder.getFlashBtn(), true);
		boolean visible = toggleSelectionView(flashSelectionView);
		// The focused stamp's z-order is set as the opposite of whether the popup ended up
		// visible.
		decoController.setFocusedStampZOderForBHST(!visible);
	}

	public void onClickRatioBtn(View v) {
		if (isFragmentAttached() == false) {
			return;
		}
		cameraController.switchAspectRatio();
	}

	private void updateTouchTooltip(TouchShotType touchShotType) {
		if (touchShotType.isTooltipAvailable() == false) {
			return;
		}

		if (isFragmentAndTopBtnReady() == false) {
			return;
		}
		// Only touch-shot types that have a tooltip show one, placed at the builder's touch-button
		// position.
		tooltipController.checkTooltip(touchShotType.tooltipType,
				topBtnBuilder.getTouchBtnTooltipPosition());
	}

	@Override
	public void onClickTimerBtn() {
		if (isFragmentAndTopBtnReady() == false) {
			return;
		}
		if (cameraModel.isReadyToShot() == false) {
			return;
		}
		if (AnimatingAwareHelper.isAnimating()) {
			return;
		}
		initLazilyTimerSelectionView();
		composer.adjustSelectionViewMargin(timerSelectionView, getTimerBtn(), true);
		sendEvent("timerbutton");
		boolean visible = toggleSelectionView(timerSelectionView);
		decoController.setFocusedStampZOderForBHST(!visible);
	}

	public void onClickTimerListBtn(View v) {
		if (isFragmentAttached() == false) {
			return;
		}
		if (!cameraModel.isReadyToShot()) {
			return;
		}
		// The tag is the TimerType set in initLazilyTimerSelectionView.
		TimerType timerType = (TimerType) v.getTag();
		sendEvent(timerType.nstatItemCode);
		AlphaAnimationHelper.show(timerSelectionView, false, true);
		cameraController.setTimerType(timerType);
	}

	public void onClickFlashListBtn(View v) {
		if (isFragmentAndTopBtnReady() == false) {
			return;
		}
		if (!cameraModel.isReadyToShot()) {
			return;
		}
		FlashType type = (FlashType) v.getTag();
		ImageButton flashBtn = topBtnBuilder.getFlashBtn();
		// A missing tag or flash button is reported as a switch failure through the same path as
		// controller errors.
		if ((type == null) || (flashBtn == null)) {
			onException(R.string.failed_to_switch_flash, null);
			return;
		}

		flashBtn.setImageResource(type.btnDrawable);
		AlphaAnimationHelper.show(flashSelectionView, false, true);
		sendEvent(type.nstatItemCode);
		cameraController.setFlashMode(type);
		tooltipController.checkTooltip(type.tooltipType, flashBtn);

	}

	public void onClickAlbumListBtn(View v) {
		if (isFragmentAttached() == false) {
			return;
		}
		if (AnimatingAwareHelper.isAnimating()) {
			return;
		}
		liveController.deactivateLiveMode(false);
		sendEvent("cameraroll");
		toggleSelectionView(albumSelectionView);
		// With recent photos on, the tap toggles the inline preview. Otherwise it opens the album
		// activity at once.
		if (basicPreference.getShowRecentPhoto()) {
			albumPreiviewView.toggle();
		} else {
			onClickStartAlbumBtn(v);
		}

	}

	@Override
	public void onClickStartAlbumBtn(View v) {
		if (isFragmentAttached() == false) {
			return;
		}
		liveController.deactivateLiveMode(false);
		sendEvent("camerarollalbum");
		// Buttons are off while the album opens. startAlbumActivity's listeners turn them back on.
		setBtnEnabled(false);
		startAlbumActivity();
	}

	public void onClickStampShopBtn(View v) {
		startStampShop();
	}

	@Override
	public void showMoreSelectionView() {
		initLazilyMoreSelectionView();
		// Only opens: an already visible popup is left as it is instead of being toggled closed.
		if (moreSelectionView.getVisibility() == View.VISIBLE) {
			return;
		}
		toggleMoreSelectionView();
	}

	public void onClickMoreBtn(View v) {
		initLazilyMoreSelectionView();
		toggleMoreSelectionView();
	}

	void toggleMoreSelectionView() {
		if (isFragmentAndTopBtnReady() == false) {
			return;
		}
		if (AnimatingAwareHelper.isAnimating()) {
			return;
		}
		liveController.deactivateLiveMode(false);
		toggleSelectionView(moreSelectionView);
		// The button's selected state is set after toggling from the popup's visibility at that
		// moment. toggleSelectionView has just cleared it through unselectManagedBtns.
		moreBtn.setSelected((moreSelectionView.getVisibility() == View.VISIBLE) ? false : true);
		topBtnBuilder.updateBtns();
	}

	@Override
	public void onClickMuteBtn() {
		// Flips the model's current mute state through the controller. updateMuteBtn refreshes the
		// button when called back.
		cameraController.setMuteMode(cameraModel.isMuteMode() == false);
	}

	public void onClickSettingsBtn(View v) {
		if (isFragmentAttached() == false) {
			return;
		}
		sendEvent("settingbutton");
		setBtnEnabled(false);
		// Buttons and the album preview are disabled before the library strategy handles settings.
		// Turning them back on is left to later updates.
		albumPreiviewView.setEnabled(false);
		hideAllSelectionView();

		LibraryStrategy bean = container.getBean(LibraryStrategy.class);
		bean.onClickSettingsBtn(getActivity(), v);
	}

	@Override
	public boolean refresh() {
		if (isInited() == false) {
			return false;
		}
		cameraController.updatePreview();
		return true;
	}

	@Override
	public void refreshWithOnePicture(Uri uri, int pos) {

	}

	private int currentPage = 0;

	/**
	 * Page 0 is the camera page. Smart tooltips are checked only there.
	 */
	private boolean isCameraPage() {
		return currentPage == 0;
	}

	static final int PAGING_DELAY = 1000;

	@Override
	public void onPageChanged(int currentPage) {
		if (isInited() == false) {
			return;
		}
		this.currentPage = currentPage;

		// A page change caused by a button uses up the one-time button flag. A swipe clears the
		// slide-gallery tooltip instead, since the user already found the gesture.
		if (cameraResource.isPagingByButton() == true) {
			cameraResource.setPagingByButton(false);
		} else {
			tooltipController.clearNeedToShowSmartTooltipFlag(SmartTooltipType.SMART_TOOLTIP_SLIDE_GALLERY);
		}

		if (currentPage == 0) {
			needToShowSmartTooltipFlag = true;
			// Back on the camera page, tooltips are checked after PAGING_DELAY ms. Devices whose
			// strategy releases the surface on paging skip this delayed check.
			if (deviceDependentStrategy.needToReleaseSurfaceView() == false) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkCameraAndHomeSmartTooltip();
					}
				}, PAGING_DELAY);
			}
		}
		if (AppConfig.isDebug()) {
			LOG.debug("onPageChanged " + currentPage);
		}
		LineGalleryHelper.onPageChanged(cameraController, surfaceView, currentPage, surfaceHolder,
				cameraIdHolder.getLastCameraId(getCameraLaunchType()));
		// After the helper updates the preview and surface for the new page, live mode learns
		// whether the camera page is showing, and any running shot timer is cancelled.
		liveController.onPageChanged((currentPage == 0) ? true : false);
		cameraController.cancelTimer();
	}

	private DeviceDependentStrategy deviceDependentStrategy = DeviceDependentStrategyFactory.getStrategy();

	@Override
	public void setPageable(boolean pageable) {
		if (isInited() == false) {
			return;
		}
		// Paging is always blocked in live mode, whatever value is passed.
		cameraAccessible.setPageable(liveModel.isLiveMode() ? false : pageable);
	}

	@Override
	public void updateGridModeUI() {
		boolean isGridMode = cameraModel.isGridMode();
		GridImageView gridFrameView = (GridImageView) this.findViewById(R.id.grid_frame);
		AlphaAnimationHelper.show(gridFrameView, isGridMode, isGridMode == false);
	}

	@Override
	public void updateInclinometerModeUI() {
		boolean isInclinometerMode = cameraModel.isInclinometerMode();
		// The sensor listener follows the mode, so it runs only while the inclinometer is shown.
		inclinometerView.enableOrientationEventListener(isInclinometerMode);
		AlphaAnimationHelper.show(inclinometerView, isInclinometerMode, isInclinometerMode == false);
	}

	@Override
	public void hideTimerUI() {
		timerTextView.setText("");
		timerTextView.setVisibility(View.GONE);

	}

	@Override
	public void showTimerUIByRemainedTime(int remainedTime) {
		if (isFragmentAttached() == false) {
			return;
		}
		Animation ani = AnimationUtils.loadAnimation(getActivity(), R.anim.camera_count_down);
		ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				timerTextView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				timerTextView.setVisibility(View.GONE);
			}
		});

		// The view is made visible both here and in onAnimationStart. onAnimationEnd hides it, so
		// each call flashes one countdown number.
		timerTextView.startAnimation(ani);
		timerTextView.setVisibility(View.VISIBLE);
		timerTextView.setText(Integer.toString(remainedTime));
	}

	@Override
	public void updateTimerBtn() {
		if (isFragmentAndTopBtnReady() == false) {
			return;
		}
		ImageButton timerBtn = getTimerBtn();
		timerBtn.setVisibility(View.VISIBLE);
		timerBtn.setImageResource(cameraModel.getTimerType().btnDrawable);
	}

	@Override
	public Bundle saveStateByLocaleChanged() {
		Bundle bundle = new Bundle();
		onSaveInstanceState(bundle);
		return bundle;
	}

	@Override
	public void restoreStateByLocaleChanged() {
		Bundle bundle = getIntent().getBundleExtra("paramBundleInPreview");
		// Skipped when the activity was launched from history. After use the extra is set to null,
		// so a bundle restores at most once.
		if (bundle != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			liveController.onRestoreState(bundle);
			getIntent().putExtra("paramBundleInPreview", (Bundle) null);
		}
	}

	private void updateTopBtnBuilder() {
		initLazilyMoreSelectionView();
		// A new builder is made on every model-dependent update, over the same more popup, top
		// buttons and more button.
		topBtnBuilder = new TopBtnBuilderImpl(moreSelectionView, topMenuBtns, cameraModel, this, moreBtn);
		topBtnBuilder.refresh();
	}

	@Override
	public void updateModelDependentUI() {
		// The builder is rebuilt first because the switch, flash, timer, touch and mirror updates
		// that follow all use it. Buttons are enabled last from the model's ready state.
		updateTopBtnBuilder();
		updateSwitchCameraBtn();
		updateFlashBtn();
		updateTimerBtn();
		updateTouchShotModeUI(lastTouchShotType);
		updateMirrorModeBtn();
		setBtnEnabled(cameraModel.isReadyToShot());
	}

	@Override
	public void onClickTouchBtn() {
		TouchShotType touchShotType = cameraModel.getTouchShotType();
		// In live stamp mode the cycle restarts from OFF, so the next type is OFF's successor and
		// not the current type's.
		if (liveModel.isLiveStampMode() == true) {
			touchShotType = TouchShotType.OFF;
		}
		this.liveController.deactivateLiveModeIfLiveMode();
		touchShotType = touchShotType.getNextShot();
		sendEvent(touchShotType.nStatItemCode);
		cameraController.setTouchShotType(touchShotType, false);
		updateTouchTooltip(touchShotType);
	}

	@Override
	public void onClickMirrorBtn() {
		cameraController.switchMirrorMode(topBtnBuilder.getMirrorBtnTooltipPosition());
	}

	@Override
	public void onClickInclinometerModeBtn() {
		cameraController.setInclinometerMode(cameraModel.isInclinometerMode() == false, false);
	}

	@Override
	public void onClickGridBtn() {
		cameraController.setGridMode(cameraModel.isGridMode() == false, false);
	}

	ImageButton getTimerBtn() {
		return topBtnBuilder.getTimerBtn();
	}

	/**
	 * The more popup is already in the layout, so it is only looked up, registered as managed and
	 * placed under the more button with the dimension offset.
	 */
	private void initLazilyMoreSelectionView() {
		if (moreSelectionView != null) {
			return;
		}
		HandyProfiler profiler = new HandyProfiler(LOG);
		moreSelectionView = this.findViewById(R.id.more_popup_layout);
		mangedSelectionList.add(moreSelectionView);
		int moreLayoutPopupOffset = getResources().getDimensionPixelSize(R.dimen.camera_more_layout_popup_offset);
		composer.adjustSelectionView(moreSelectionView, moreBtn, true, moreLayoutPopupOffset);
		if (AppConfig.isDebug()) {
			profiler.tockWithInfo("=== lazyInitMoreSelectionView ===");
		}
	}

	private void initLazilyFlashSelectionView() {
		if (flashSelectionView != null) {
			return;
		}
		HandyProfiler profiler = new HandyProfiler(LOG);
		ViewStub stub = (ViewStub) findViewById(R.id.flash_popup_stub);
		// A ViewStub can inflate only once. The null check on flashSelectionView above keeps this
		// from being reached a second time.
		View inflated = stub.inflate();
		flashSelectionView = inflated.findViewById(R.id.flash_select_layout);
		decoController.setTimerSelectionView(flashSelectionView);
		mangedSelectionList.add(flashSelectionView);
		OnClickListener onClickFlashListListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickFlashListBtn(v);
			}
		};
		{
			int[] flashBtnResIds = new int[] {
					R.id.flash_top_btn,
					R.id.flash_middle1_btn,
					R.id.flash_middle2_btn,
					R.id.flash_bottom_btn
			};

			flashImageButtons = new RotatableImageButton[flashBtnResIds.length];

			// Four fixed buttons. updateFlashListUI shows as many as there are supported types and
			// hides the rest.
			for (int i = 0; i < flashBtnResIds.length; i++) {
				flashImageButtons[i] = (RotatableImageButton) flashSelectionView.findViewById(flashBtnResIds[i]);
				flashImageButtons[i].setOnClickListener(onClickFlashListListener);
			}
		}
		RotatableHelper.setOrientation(flashImageButtons, orientation, false);
		if (AppConfig.isDebug()) {
			profiler.tockWithInfo("=== initLazilyFlashSelectionView ===");
		}
	}

	private void initLazilyTimerSelectionView() {
		if (timerSelectionView != null) {
			return;
		}

		HandyProfiler profiler = new HandyProfiler(LOG);
		ViewStub stub = (ViewStub) findViewById(R.id.timer_popup_stub);
		View inflated = stub.inflate();
		timerSelectionView = inflated.findViewById(R.id.timer_select_layout);
		decoController.setTimerSelectionView(timerSelectionView);

		mangedSelectionList.add(timerSelectionView);

		OnClickListener onClickTimerListListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTimerListBtn(v);
			}
		};

		// One button for each TimerType value, found by the type's own resource id and tagged with
		// that type for onClickTimerListBtn.
		timerImageButtons = new RotatableImageButton[TimerType.values().length];
		int i = 0;
		for (TimerType timerType : TimerType.values()) {
			timerImageButtons[i] = (RotatableImageButton) timerSelectionView.findViewById(timerType.btnResId);
			timerImageButtons[i].setImageResource(timerType.listDrawable);
			timerImageButtons[i].setTag(timerType);
			timerImageButtons[i].setVisibility(View.VISIBLE);
			timerImageButtons[i].setOnClickListener(onClickTimerListListener);
			i++;
		}
		// Uses the orientation last stored by onOrientationChanged, since this popup may be
		// created after the last rotation event.
		RotatableHelper.setOrientation(timerImageButtons, orientation, false);
		if (AppConfig.isDebug()) {
			profiler.tockWithInfo("=== initLazilyTimerSelectionView ===");
		}
	}

	@Override
	public NStatHelper.NStatMode getNStatMode() {
		return getCameraLaunchType().getNStateMode();
	}

	@Override
	public void updateMuteBtn() {
		// Ignored until the top button builder exists.
		if (isFragmentAndTopBtnReady()) {
			topBtnBuilder.updateBtns();
		}
	}
}
