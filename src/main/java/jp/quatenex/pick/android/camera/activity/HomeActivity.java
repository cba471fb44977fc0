/*
 * Shows a home menu whose image buttons open the camera, beauty mode, the album, drawing mode, the
 * stamp shop or settings, or flip to camera-as-home mode. onCreate builds the CameraParam from the
 * launching intent and collects every ImageButton in the view tree. The buttons start disabled and
 * are enabled in onResume. Each click handler disables them all before starting another screen, so
 * a second tap cannot launch twice. Album picks go through an AlbumToCropChannel whose state is
 * saved and restored with the instance state. Results are offered to ActivityResultChainHelper
 * first and otherwise to that channel.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.CameraParamConst;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.GalleryStarter;
import jp.quatenex.pick.android.camera.common.helper.newmark.StampShopNewMarkUpdater;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoService;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoSubService;
import jp.quatenex.pick.android.camera.common.service.PreloadServiceHelper;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipControllerImpl;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipHelper;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipType;
import jp.quatenex.pick.android.camera.common.widget.HomePopupDialog;
import jp.quatenex.pick.android.camera.crop.helper.ActivityResultChainHelper;
import jp.quatenex.pick.android.camera.deco.model.DecoConst;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.push.PushRegister;
import jp.quatenex.pick.android.camera.push.StartActivityDispatchService;
import jp.quatenex.pick.android.camera.shooting.model.CameraIdHolder;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.LargeBitmapHolder;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class HomeActivity extends BaseActivity {

	/**
	 * Area code sent with every NStatHelper event fired from this screen's buttons.
	 */
	public static final String AREA_CODE = "hom_mem";

	public static final String PARAM_CHANGE_HOME = "changeHomeFlag";

	/**
	 * These static fields are shared by all instances and resolved once, when the class is first
	 * loaded.
	 */
	static BeanContainer container = BeanContainerImpl.instance();
	static LibraryStrategy libraryStrategy = container.getBean(LibraryStrategy.class);
	static CameraIdHolder cameraIdHolder = CameraIdHolder.instance();

	/**
	 * Built from the intent in onCreate; click handlers copy it before changing the launch type,
	 * so this screen's own value is left as it was.
	 */
	private CameraParam cameraParam;
	ImageButton changeHomeBtn;
	LargeBitmapHolder holder;

	private boolean inited;
	private StampShopNewMarkUpdater newMarkUpdater;
	private TooltipControllerImpl tooltipController;
	/**
	 * Filled by populateImageButtons from initView; setBtnEnabled toggles every button in this
	 * list together.
	 */
	ArrayList<ImageButton> buttons = new ArrayList<ImageButton>();
	private AlbumToCropChannel cropChannel;
	
	/**
	 * Replaces owner with this screen as the menu. It records the choice in preferences unless an
	 * external app requested the capture, and it modifies the passed cameraParam in place. It then
	 * starts the new screen with the param under the "camera" extra, runs the flip animation only
	 * when asked, and finishes owner.
	 */
	public static void changeHome(Activity owner, CameraParam cameraParam, boolean executeAnimation) {
		if (!cameraParam.isCaptureRequestedFromExternalApp()) {
			BasicPreferenceAsyncImpl.instance().setUseHomeFlag(true);
		}

		cameraParam.setHomeChangedFlag(executeAnimation);
		cameraParam.setCameraLaunchType(CameraLaunchType.HOME_AS_MENU);
		Intent intent = new Intent(owner, HomeActivity.class);
		intent.putExtra("camera", cameraParam);
		owner.startActivity(intent);
		AnimationHelper.doFlipAnimationSDKIndenpendently(owner, executeAnimation);
		owner.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The library is told about the entry first, before the layout and parameters are set up.
		libraryStrategy.onEntryActivityStarted();
		CameraIdHolder.setContext(getApplicationContext());

		setContentView(R.layout.home_layout);

		// Reads the parameters that changeHome or ProxyActivity put under the "camera" extra.
		cameraParam = CameraParam.build(getIntent());

		if (AppConfig.isDebug()) {
			LOG.info("HomeProxyActivity cameraParam " + cameraParam);
		}

		tooltipController = new TooltipControllerImpl(this, getWindow().getDecorView());

		cropChannel = new AlbumToCropChannel(this, AlbumToCropChannel.StrategyType.CROP_AND_EDIT);
		
		// ui init
		initView();
		// Buttons stay disabled until onResume, so taps during creation are ignored.
		setBtnEnabled(false);

		TooltipHelper.checkHomeBtnTooltip(savedInstanceState, cameraParam, changeHomeBtn, tooltipController, getResources(), TooltipType.TOOLTIP_HOME_CHANGE_HOME);
	}

	/**
	 * The tooltip controller gets the back press first; only if it does not consume it are the
	 * camera ids reset, the library told it has terminated and the screen closed.
	 */
	public void onBackPressed() {
		if (!tooltipController.onBackPressed()) {
			cameraIdHolder.reset(CameraLaunchType.HOME_AS_MENU);
			container.getBean(LibraryStrategy.class).onCameraLibraryTerminated(true);
			super.onBackPressed();
		}
	}

	/**
	 * The guard matters because populateImageButtons appends, so a second run would add each
	 * button to the list twice.
	 */
	private void initView() {
		if (inited) {
			return;
		}

		populateImageButtons(getWindow().getDecorView().getRootView());

		changeHomeBtn = (ImageButton) findViewById(R.id.change_home_btn);
		newMarkUpdater = new StampShopNewMarkUpdater(this, newmarkUpdateListener);
		holder = new LargeBitmapHolder(getResources());
		holder.load((ImageView) this.findViewById(R.id.camera_home_bg_iv), R.drawable.camera_home_bg2);

		inited = true;
	}

	/**
	 * Depth-first walk that adds each ImageButton found and descends into every ViewGroup; other
	 * views are ignored.
	 */
	public void populateImageButtons(View v) {
	    if (v instanceof ImageButton) {
	        buttons.add((ImageButton)v);
	    } else if (v instanceof ViewGroup) {
	        ViewGroup vg = (ViewGroup)v;
	        for (int i = 0; i < vg.getChildCount(); i++) {
	            View child = vg.getChildAt(i);
	            populateImageButtons(child);
	        }
	    }
	}
	
	@Override
	public void onUserInteraction() {
		// Any touch or key on this screen hides the visible tooltips before normal handling.
		tooltipController.hideAll();
		super.onUserInteraction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// With the home preference off and no external capture request, the screen switches to the
		// camera without animation. The rest of resume is skipped, so the buttons stay disabled.
		if (!BasicPreferenceAsyncImpl.instance().getUseHomeFlag() && !cameraParam.isCaptureRequestedFromExternalApp()) {
			changeHome(false);
			return;
		}

		// Re-enables the buttons that a click handler disabled before leaving this screen.
		setBtnEnabled(true);
		newMarkUpdater.updateByOnResume();

		// The flag is read and cleared in one call, so the shop opens once per request.
		startStampShopActivtyIfNeeded();
		NstatFactory.sendLCS();

		AnimationHelper.checkHomeChangedFlag(cameraParam, changeHomeBtn, getResources(), null);
	}

	/**
	 * Shows or hides the shop's new mark; nothing happens if the layout has no view with that id.
	 */
	private StampShopNewMarkUpdater.NewmarkUpdateListener newmarkUpdateListener = new StampShopNewMarkUpdater.NewmarkUpdateListener() {

		@Override
		public void onShopNewmarkUpdated(int visibility) {
			View newmarkImage = findViewById(R.id.shop_new_mark);
			if (newmarkImage != null) {
				newmarkImage.setVisibility(visibility);
			}
		}

		@Override
		public void blinkStampMenuNewmark(boolean isBlink) {
		}
	};

	private void startStampShopActivtyIfNeeded() {
		boolean startStampShopFlag = StartActivityDispatchService.getStartStampShopFlagAndReset();

		if (startStampShopFlag) {
			startStampShop();
		}
	}

	void setBtnEnabled(boolean isEnabled) {
		for (ImageButton button : buttons) {
			button.setEnabled(isEnabled);
		}
	}

	/**
	 * Works on a copy with LAUNCHED_FROM_HOME, leaving this screen's parameters unchanged.
	 */
	public void onClickCameraBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "camera");
		setBtnEnabled(false);

		CameraParam param = new CameraParam(this.cameraParam);
		param.setCameraLaunchType(CameraLaunchType.LAUNCHED_FROM_HOME);
		CameraActivity.startActivity(this, param);
	}

	/**
	 * Opens a popup with two choices. The camera choice launches with the BEAUTY launch type. The
	 * album choice turns on beautify in the crop channel before opening the album.
	 */
	public void onClickBeautyBtn(View v) {

		NStatHelper.sendEvent(AREA_CODE, "beauty");
		HomePopupDialog.Builder builder = new HomePopupDialog.Builder(this);

		builder.setCameraButton(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NStatHelper.sendEvent(AREA_CODE, "beautycamera");
				AlertDialogHelper.dismissDialogSafely(dialog);

				setBtnEnabled(false);
				CameraParam param = new CameraParam(HomeActivity.this.cameraParam);
				param.setCameraLaunchType(CameraLaunchType.BEAUTY);
				CameraActivity.startActivity(HomeActivity.this, param);
			}
		}).setAlbumButton(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NStatHelper.sendEvent(AREA_CODE, "beautygallery");
				AlertDialogHelper.dismissDialogSafely(dialog);

				setBtnEnabled(false);

				cropChannel.setAbleToBeautify(true);
				startAlbumActivity();
			}
		})
		.create()
		.show();
	}

	/**
	 * Same album path as the beauty popup, but with beautify turned off on the shared crop
	 * channel.
	 */
	public void onClickAlbumBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "gallery");
		setBtnEnabled(false);

		cropChannel.setAbleToBeautify(false);
		startAlbumActivity();
	}

	/**
	 * Each callback re-enables the buttons: on a failed start (after an error toast), on a
	 * cancelled dialog, or when no screen change is needed. Otherwise they stay disabled until the
	 * next onResume.
	 */
	private void startAlbumActivity() {
		
		GalleryStarter.GalleryStartFailListener startFailListener = new GalleryStarter.GalleryStartFailListener() {
			@Override
			public void onFailed(final Exception e) {
				CustomToastHelper.showErrorMessage(R.string.failed_to_load_galley, e);
				setBtnEnabled(true);
			}
		};
		
		DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setBtnEnabled(true);
			}
		};
		
		GalleryStarter.OnNoNeedToChangeActivityListener onNoNeedToChangeActivityListener = new GalleryStarter.OnNoNeedToChangeActivityListener() {
			@Override
			public void onNoNeedToChangeActivity() {
				setBtnEnabled(true);
			}
		};
		
		GalleryStarter galleryStarter = new GalleryStarter(this, cropChannel, startFailListener, dialogCancelListener, onNoNeedToChangeActivityListener);
		galleryStarter.start();
	}

	/**
	 * Drawing mode starts only once PreloadDecoSubService is bound, with progress shown meanwhile.
	 * It uses REQ_IMAGE_CAPTURE, so its result returns through onActivityResult.
	 */
	public void onClickDrawBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "paint");
		setBtnEnabled(false);

		Intent intent = new Intent(this, DrawModeActivity.class);
		intent.putExtra("camera", cameraParam);

		PreloadServiceHelper.waitBoundWithProgressAndRunActivity(
				this, PreloadDecoSubService.class, intent,
				CameraParamConst.REQ_IMAGE_CAPTURE);
	}

	public void onClickShopBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "shop");
		startStampShop();
	}

	/**
	 * Shared by the shop button and the start-stamp-shop flag checked in onResume. It opens the
	 * stamp tab on the SHOP tab after PreloadDecoService is bound.
	 */
	private void startStampShop() {
		setBtnEnabled(false);

		PreloadServiceHelper.waitBoundWithProgressAndRunRunnable(this, PreloadDecoService.class, new Runnable() {
			@Override
			public void run() {
				// DecoConst.REQ_CODE_SELECT_STAMP is the request code used here for the stamp tab.
				StampTabActivity.startActivity(HomeActivity.this, DecoConst.REQ_CODE_SELECT_STAMP,
						StampTabType.SHOP, DecoListHelper.getComputedListHeight(HomeActivity.this), true, StampTabActivity.FromType.HOME, false);
			}
		});
	}

	public void onClickSettingBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "setting");
		setBtnEnabled(false);

		container.getBean(LibraryStrategy.class).onClickSettingsBtn(this, v);
	}

	public void onClickFlipHomeBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE, "gotocamera");
		// A disabled button means another action is already under way, so the flip is dropped.
		if (!changeHomeBtn.isEnabled()) {
			LOG.warn("ignore changeHomeBtn at " + this);
			return;
		}

		changeHome(true);
	}

	private void changeHome(boolean executeAnimation) {
		setBtnEnabled(false);
		
		// Passes a copy, because the called method may modify the param it receives.
		CameraActivity.changeHome(HomeActivity.this, new CameraParam(cameraParam), executeAnimation);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppConfig.isDebug()) {
			LOG.debug(String.format("== onActivityResult (%s), (%s), %d, %d, %s", this, this, requestCode, resultCode, data));
		}
		
		// Keyed by the proxy activity's hash code. When the chain helper returns false, the result
		// belongs to the crop channel.
		ActivityResultChainHelper chainHelper = new ActivityResultChainHelper(this, cameraParam.getProxyActivityHashCode(),
				cameraParam.isCaptureRequestedFromExternalApp());

		if (!chainHelper.onActivityResult(requestCode, resultCode, data)) {
			cropChannel.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Everything released here is created in onCreate, or in initView which onCreate calls.
		tooltipController.hideAll();
		newMarkUpdater.release(this);
		PushRegister.instance().release();

		holder.clear();

		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the crop channel's state, such as the beautify choice, across activity recreation.
		cropChannel.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		cropChannel.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
}
