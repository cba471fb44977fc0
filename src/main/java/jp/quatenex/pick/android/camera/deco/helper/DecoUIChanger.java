/*
 * Switches the photo-decoration screen between its GNB modes (filter, frame, stamp, brush, text
 * and, in beauty start mode, the beauty types). It does this through one DecoUIStrategy per
 * DecoType, kept in an array indexed by ordinal. A switch always runs in this order: deactivate
 * the old type's bottom UI, store the new type in DecoModel, then activate the new one, inflating
 * its ViewStub on first use. The strategies share the layouts cached in initViews and the injected
 * controllers, and each one toggles them through onChangeUI. Also handles the initial stamp-button
 * animation, the GNB new marks and blinking, and saving and restoring the current type across
 * instance state.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.ExternalLibraryStrategy;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.TextInputActivity;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.widget.TouchInterceptableLayout;
import jp.quatenex.pick.android.camera.deco.beauty.BeautyController;
import jp.quatenex.pick.android.camera.deco.beauty.BeautyType;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.controller.BrushController;
import jp.quatenex.pick.android.camera.deco.controller.DecoImageManualEditor;
import jp.quatenex.pick.android.camera.deco.controller.DecoZoomBtnController;
import jp.quatenex.pick.android.camera.deco.controller.FilterController;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.model.DecoConst;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleUtil;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.resource.dao.FontHistoryDao;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDao;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.camera.R;

/**
 * DECO 화면 UI 변경 담당.
 */
public class DecoUIChanger {

	protected final static LogObject LOG = new LogObject("njapp");
	
	/**
	 * Bundle key for isGnbStampAnimationShown, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String PARAM_GNB_STAMP_ANIMATION_SHOWN = "gnbStampAnimationShown";
	
	/**
	 * Bundle key for the ordinal of the current DecoType.
	 */
	public static final String PARAM_CURRENT_DECO_TYPE = "paramCurrentDecoType";
	/**
	 * Static and replaced by each constructor call, so it always refers to the listener of the
	 * most recently built changer.
	 */
	public static SwitchAnimationListener aniListener;
	private View trashBtn;
	private View decoEditLayout;
	private View gnbLayout;
	private View decoDetailMenuLayout;
	private View decoOverlayBtnLayout;
	
	/**
	 * Set only once the delayed stamp animation has actually started. A state saved before that
	 * keeps it false, so the animation is shown again after restore.
	 */
	private boolean isGnbStampAnimationShown;
	
	/**
	 * Starts at FONT and becomes HISTORY once the font history lookup in initLastSelectedTab finds
	 * entries. It is passed to the text input screen.
	 */
	public TextTabType lastSelectedTextTab = TextTabType.FONT;
	
	private BeanContainer container = BeanContainerImpl.instance();
	
	/**
	 * Cached look of next_btn. It starts false, so a first setNextBtnImgToSave(false) changes
	 * nothing.
	 */
	private boolean isSaveBtnImg;
	
	/**
	 * Set by onRestoreInstanceState and consumed once by restoreLastGnb.
	 */
	private boolean reserveRestoreLastGnb;
	private boolean isBeautyStartMode = false;
	/**
	 * Whether FRAME's manual edit menu was open when the user left FRAME. FrameUIStrategy reopens
	 * it from this value.
	 */
	private boolean lastManualModeLayoutVisibility = false;
	/**
	 * Type to reapply in restoreLastGnb. FILTER is only the default, used until a restore sets it.
	 */
	private DecoType restoreType = DecoType.FILTER;

	//Controler
	private FilterController filterCtl;
	private DecoImageManualEditor decoImageManualEditor;
	private StampController stampCtl;
	private FrameController frameCtl;
	private BrushController brushCtl;
	private TextColorController textColorCtl;
	private BeautyController beautyCtl;
	private TouchInterceptableLayout gestureListenerView;
	private DecoModel decoModel;
	private ScreenScaleUtil scaleUtil;
	private MarginController marginController;

	private DecoZoomBtnController decoZoomBtnCtl;
	private Activity owner;
	
	/**
	 * The order matters: views are looked up before anything uses them, the tab history lookup
	 * starts, the shared animation listener is created, and the strategy array is built ahead of
	 * any GNB change.
	 */
	public DecoUIChanger(Activity owner, FilterController filterCtl, DecoImageManualEditor decoImageManualEditor, StampController stampCtl, FrameController frameCtl, BrushController brushCtl, TextColorController textColorCtl, BeautyController beautyCtl, MarginController marginController, DecoModel decoModel, ScreenScaleUtil scaleUtil, DecoZoomBtnController decoZoomBtnCtl, boolean isBeautyStartMode) {
		
		this.owner = owner;
		this.filterCtl = filterCtl;
		this.decoImageManualEditor = decoImageManualEditor;
		this.stampCtl = stampCtl;
		this.frameCtl = frameCtl;
		this.brushCtl = brushCtl;
		this.textColorCtl = textColorCtl;
		this.beautyCtl = beautyCtl;
		this.marginController = marginController;
		this.decoModel = decoModel;
		this.scaleUtil = scaleUtil;
		this.decoZoomBtnCtl = decoZoomBtnCtl;
		this.isBeautyStartMode = isBeautyStartMode;
		
		initViews();
		initLastSelectedTab();
		aniListener = new SwitchAnimationListener(owner);
		
		//여기서 미리 호출안해주면 NPE 발생한다.
		initUIStrategy();
	}
	
	/**
	 * Caches the layouts that onChangeUI and the strategies show, hide and raise. The view lookups
	 * are made against the owner's content, so the activity must already have its layout set.
	 */
	private void initViews() {
		gestureListenerView = (TouchInterceptableLayout) owner.findViewById(R.id.deco_main_layout);		
		trashBtn = owner.findViewById(R.id.deco_trash_btn);
		decoEditLayout = owner.findViewById(R.id.deco_edit_layout);
		//뷰티모드인 경우에는 자르기 버튼을 안보이게
		decoEditLayout.findViewById(R.id.deco_edit_crop_btn).setVisibility((isBeautyStartMode)? View.GONE : View.VISIBLE );
		
		gnbLayout = owner.findViewById(R.id.menubar_layout);
		decoDetailMenuLayout = owner.findViewById(R.id.deco_detail_menu_layout);
		decoOverlayBtnLayout = owner.findViewById(R.id.deco_overlay_btn_layout);
	}
	
	private boolean stampBtnInited;
	/**
	 * Runs its body only once per instance, whichever comes first: a direct call or the call from
	 * onRestoreInstanceState. There are three outcomes: the plain sticker icon if the animation
	 * was already shown, the animated drawable started after 2000 ms if the initial stamp button
	 * is enabled, and otherwise the button is left unchanged.
	 */
	public void initInitialStampBtn() {
		if (!stampBtnInited) {
			stampBtnInited = true;
			
			ImageButton stampSelectBtn = (ImageButton) owner.findViewById(DecoType.STAMP.btnId);
			
			if (isGnbStampAnimationShown) {
				//애니메이션을 이미 보여준 경우에는 기존 스티커 이미지를 사용한다.
				stampSelectBtn.setImageResource(R.drawable.camera_gnb_icon_08_02_6);
			} else {
				if (isInitialStampBtnEnabled()) {
					stampSelectBtn.setImageResource(R.drawable.camera_animation_stamp_shop_button2);
					final AnimationDrawable anim = (AnimationDrawable) stampSelectBtn.getDrawable();
					if (anim != null) {
						// The delay means a state saved within the first 2000 ms still records the
						// animation as not shown.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								anim.start();
								isGnbStampAnimationShown = true;
							}
						}, 2000);
					}
				}
			}
		}
	}
	
	/**
	 * 처음에 카메라 들어와서 사진 찍었을때 gnb - 스티커 애니메이션 표시할지 여부.
	 * 외부 라이브러리를 사용하는 경우에는 애니메이션을 표시하면 안됨.
	 */
	private static boolean isInitialStampBtnEnabled() {
		// The preference is not read when the external library strategy is enabled, so it has no
		// effect in that case.
		boolean initialStampBtnEnabled = false;
		
		if (ExternalLibraryStrategy.isEnabled()) {
			initialStampBtnEnabled = false;
		} else {
			BasicPreference basicPreference = BasicPreferenceAsyncImpl.instance();
			initialStampBtnEnabled = basicPreference.getInitialStampBtnEnabled();
		}
		
		return initialStampBtnEnabled;
	}
	
	/**
	 * true - RightBtn 의 이미지를 SaveBtn 형태로 바꾼다.
	 * false - RightBtn 의 이미지를 DoneBtn 형태로 바꾼다. 
	 * @param isSaveBtnImg true - SaveBtn 형태. false - DoneBtn 형태.
	 */
	public void setNextBtnImgToSave(boolean isSaveBtnImg) {
		// Compares against the cached flag, so repeated calls with the same value skip the view
		// lookup and the drawable reload.
		if (this.isSaveBtnImg != isSaveBtnImg) {
			this.isSaveBtnImg = isSaveBtnImg;
			
			int btnResId = isSaveBtnImg ? R.drawable.camera_selector_deco_gnb_save_src : R.drawable.camera_selector_deco_gnb_done_src;
			
	         Button button = (Button) owner.findViewById(R.id.next_btn);
	         Drawable drawable = owner.getResources().getDrawable(btnResId);
	         button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	         button.setText(isSaveBtnImg ? R.string.btn_save : R.string.btn_done);
		}
	}
	
	/**
	 * Switches the brush and text tabs to HISTORY only when matching history rows exist. With
	 * empty histories the defaults stay as they are, and the success and failure callbacks do
	 * nothing.
	 */
	private void initLastSelectedTab() {
		//최근 사용한 탭 정보를 얻어온다.
		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
			@Override
			protected void onSucceeded() {
			}
			
			@Override
			protected boolean executeDbWork() {
				DBContainer cameraDB = container.getBean(DBContainer.class);
				HistoryDao historyDBUtil = cameraDB.historyDao;

				// Either brush history or my-stamp brush history is enough to open the brush panel
				// on its history tab.
				if (!historyDBUtil.getBrushList().isEmpty() || !historyDBUtil.getMyStampBrushList().isEmpty()) {
					brushCtl.setLastSelectedBrushTab(BrushTabType.HISTORY);
				}

				FontHistoryDao fontHistoryDao = cameraDB.fontHistoryDao;
				if (!fontHistoryDao.getList().isEmpty()) {
					lastSelectedTextTab = TextTabType.HISTORY;
				}
				
				return true;
			}
			
			@Override
			protected void onFailed() {
			}
		};
		
		dbTask.execute();
	}
	
	/**
	 * Entry point for a GNB button tap. The GNB is made visible even when the call returns early
	 * because a stamp manual-mode animation is still running.
	 */
	public void changeUIByGnb(final DecoType type) {
		initUIStrategy();//상태 전환시 마다 생성되는 부분을 명시적으로 생성한다.
		
		gnbLayout.setVisibility(View.VISIBLE);
		// While this animation runs the tap is dropped entirely, and no type change is recorded.
		if (stampCtl.isManualModeAnimating()) {
			return;
		}
		
		DecoType currentType = decoModel.getCurrentDecoType();

		// Tapping the current type again only re-runs its activation, with no slide animation and
		// no deactivation first.
		if (currentType == type) {
			activateBottomUI(type, false);
		} else {
			boolean isManualEditMenuVisible = decoImageManualEditor.isManualEditMenuVisible();
			// Must run before the manual menu is closed below, because it records whether the menu
			// was open while leaving FRAME.
			saveFrameManualVisibility(isManualEditMenuVisible, currentType);
			
			//manual mode
			if (isManualEditMenuVisible) {
				// When the manual menu is open, the switch waits for its close animation to end.
				// If the animation reports an error, the switch never happens.
				decoImageManualEditor.closeManualEditMenu(true, false,
						new AnimationEndListener() {

							@Override
							public void onAnimationError() {
							}

							@Override
							public void onAnimationEnd() {
								changeDetailUIByGnb(type, gestureListenerView);
							}
						});
			} else {
				changeDetailUIByGnb(type, gestureListenerView);
			}
		}
	}
	
	/*
	 * === UI CHANGING STRATEGY PATTERN ===
	 * - DecoModel 의 CurrentDecoType 변경 시 각 상태별로 달라지는 UI를 변경해주어야 함
	 * - 상태변화 시 onDeactive => onActive 순으로 변경
	 */
	private DecoUIStrategy[] uiStrategyArray;

	/**
	 * Built once and reused. Slots whose type gets no strategy stay null: beauty types outside
	 * beauty start mode, and any type not listed here. Callers such as onClickDecoSelectBtn and
	 * setGnbNewMarkEnable check for that null.
	 */
	private void initUIStrategy() {
		if (uiStrategyArray == null) {
			uiStrategyArray = new DecoUIStrategy[DecoType.values().length];
			uiStrategyArray[DecoType.FILTER.ordinal()] = new FilterUIStrategy();
			uiStrategyArray[DecoType.FRAME.ordinal()] = new FrameUIStrategy();
			uiStrategyArray[DecoType.STAMP.ordinal()] = new StampUIStrategy();
			uiStrategyArray[DecoType.BRUSH.ordinal()] = new BrushUIStrategy();
			uiStrategyArray[DecoType.TEXT.ordinal()] = new TextUIStrategy();
			
			// Each BeautyType maps to its own DecoType slot. Two beauty types that shared a
			// DecoType would leave only the last strategy created.
			if (isBeautyStartMode) {
				for (BeautyType beautyType : BeautyType.values()) {
					uiStrategyArray[beautyType.decoType.ordinal()] = new BeautyUIStrategy(beautyType.decoType);
				}
			}
		}
	}
	
	/**
	 * Returns null for types that have no strategy, see initUIStrategy.
	 */
	private DecoUIStrategy getUIStrategy(DecoType decoType) {
		return uiStrategyArray[decoType.ordinal()];
	}
	
	/**
	 * Converts the new-mark type to its DecoType first, then looks up the strategy as usual.
	 */
	private DecoUIStrategy getUIStrategyByNewMarkType(NewMarkType markType) {
		return getUIStrategy(DecoType.getDecoTypeFromNewMarkType(markType));
	}
	
	/**
	 * Returns true only when this call inflated the stub. For example, a type with viewStubId 0,
	 * or one whose viewId is already in the hierarchy, returns false and inflates nothing.
	 */
	public static boolean inflateBottomUI(Activity owner, DecoType decoType) {
		boolean needBottomUIInflate = false;
		
		if (decoType.viewStubId != 0) {
			View object = owner.findViewById(decoType.viewId);
			if (object == null) {
				ViewStub viewStub = (ViewStub) owner.findViewById(decoType.viewStubId);
				viewStub.inflate();
				needBottomUIInflate = true;
			}
		}
		
		return needBottomUIInflate;
	}
	
	private void activateBottomUI(DecoType decoType, boolean showAnimation) {
		// Must come before onActivateUI, because strategies look up views that exist only after
		// their stub is inflated.
		inflateBottomUI(owner, decoType);
		
		getUIStrategy(decoType).onActivateUI();
		setBottomUIVisibility(decoType, showAnimation);			
		owner.findViewById(decoType.btnId).setSelected(true);
		if (decoType == DecoType.STAMP || decoType == DecoType.TEXT){
			gestureListenerView.activate();	// 화면 tap Listener등록
		} else{	
			gestureListenerView.deactivate();	// 화면 tap Listener해제
		}
		
	}


	/**
	 * A disabled bottom view is left untouched, so it is neither shown nor animated. When
	 * animated, aniListener's onAnimationEnd runs the delete-button and frame follow-ups.
	 */
	private void setBottomUIVisibility(DecoType decoType, boolean showAnimation) {
		View bottomUI = owner.findViewById(decoType.viewId);
		if (bottomUI.isEnabled()) {
			if (showAnimation) {
				AnimationHelper.switchVerticalityAnimation(bottomUI, true, aniListener);
			}
			bottomUI.setVisibility(View.VISIBLE);

			bottomUI.bringToFront();
			bottomUI.invalidate();
		}
	}

	/**
	 * NONE has no bottom view or button, so it is skipped. This covers the first switch, before
	 * any type is active.
	 */
	private void deactivateBottomUI(DecoType decoType) {
		if (decoType != DecoType.NONE) {
			//gone 처리하지 않으면 겹쳐서 동시에 보인다.
			owner.findViewById(decoType.viewId).setVisibility(View.GONE);
			owner.findViewById(decoType.btnId).setSelected(false);
			getUIStrategy(decoType).onDeactivateUI();
		}
	}
	
	private void saveFrameManualVisibility(boolean isManualEditMenuVisible,
			DecoType type) {
		if (type == DecoType.FRAME) {
			lastManualModeLayoutVisibility = isManualEditMenuVisible;
		}
	}
	
	private void changeDetailUIByGnb(final DecoType type, TouchInterceptableLayout gestureListenerView) {
		//Focus 되어 있는 Stamp release
		stampCtl.setFocusStamp(null);
		// Deactivation uses the type still stored in the model, so it must run before
		// setCurrentDecoType.
		deactivateBottomUI(decoModel.getCurrentDecoType());
		decoModel.setCurrentDecoType(type);
		decoZoomBtnCtl.hideZommDisplayViewWithOutAnimation();
		activateBottomUI(type, true);
	}


	public void setGnbBtnEnabled(boolean enable) {
		setGnbBtnEnabled(gnbLayout, enable);
	}

	/**
	 * Walks DecoType in declaration order. The first type with btnId 0 returns from the method at
	 * once, so no later types and no next_btn step are reached after it.
	 */
	public static void setGnbBtnEnabled(View gnbLayout, boolean enable) {
		for (DecoType type : DecoType.values()) {
			if (type.btnId == 0) {
				return;
			}
			gnbLayout.findViewById(type.btnId).setEnabled(enable);
		}
		gnbLayout.findViewById(R.id.next_btn).setEnabled(enable);
	}
	
	public void bringToFrontStamp() {
	}
	
	public void bringToBackStamp() {
	}
	
	/**
	 * The view stays unclickable only while the strategy's click handler runs. It is made
	 * clickable again on both the null-strategy path and the normal path.
	 */
	public void onClickDecoSelectBtn(View v) {
		//처리 중 중복 클릭 방지
		v.setClickable(false);
		DecoUIStrategy strategy = getUIStrategy(decoModel.getCurrentDecoType());
		if (strategy == null) {
			v.setClickable(true);
			return;
		}
		strategy.onClickSelectDecoBtn();
		v.setClickable(true);
	}
	
	/**
	 * Opens text input directly, whatever the current type is.
	 */
	public void setTextDecoMode() {
		getUIStrategy(DecoType.TEXT).onClickSelectDecoBtn();
	}
	
	/**
	 * Belongs to the outer instance, so the delete-button position is computed once per changer,
	 * not once per listener.
	 */
	private boolean initDelBtnPosition;
	/**
	 * Used for the vertical slide played when a bottom UI is shown with animation. Only the end
	 * callback does any work.
	 */
	public class SwitchAnimationListener implements Animation.AnimationListener {

		private Activity owner;
		
		public SwitchAnimationListener(Activity owner) {
			this.owner = owner;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
			//스티커 삭제 버튼 위치는 최초 한번만 계산한다.
			if (!initDelBtnPosition) {
				View photoView = owner.findViewById(R.id.picture_image);
				View stampDeleteBtn = owner.findViewById(R.id.stamp_delete_btn);
				View bottomLayout = owner.findViewById(R.id.deco_stamp_bottom_btn_layout_inflated_id);
				if (stampDeleteBtn != null && bottomLayout != null) {
					// The centre of the stamp delete button in the coordinates used here: the x is
					// its left plus half its width, and the y adds the photo height to the bottom
					// layout's top. For example, left 300, width 80, photo height 1000, top 20 and
					// height 80 give (340, 1060).
					stampCtl.setDelBtnPosition(stampDeleteBtn.getLeft() + stampDeleteBtn.getWidth() / 2,
										photoView.getHeight() + bottomLayout.getTop() + stampDeleteBtn.getHeight() / 2);
					initDelBtnPosition = true;
				}
			}
			
			// Only runs when FRAME is the type current at the moment the animation ends.
			if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
				//애니메이션이 종료된 후 ui 가 정상적이도록 초기화한다.
				frameCtl.onActivateAnimationEnd();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	}

	/**
	 * The brush style button blinks while the BRUSH GNB new mark is visible.
	 */
	public void checkBrushStyleBtnBlinkable() {
		setBtnBlinkEnable(R.id.brush_style_btn, getGnbNewMarkEnabled(owner, DecoType.BRUSH));
	}

	private void setDecoBtnBlinkEnable(boolean enable) {
		setBtnBlinkEnable(R.id.deco_grid_btn, enable);
	}

	/**
	 * A missing view is ignored. Enabling clears any running animation and then starts a newly
	 * loaded blink animation.
	 */
	private void setBtnBlinkEnable(int btnId, boolean enable) {
		View btn = owner.findViewById(btnId);
		if (btn != null) {
			if (!enable) {
				btn.setAnimation(null);
			} else {
				btn.clearAnimation();
				
				Animation ani = AnimationUtils.loadAnimation(owner, R.anim.blink_deco_btn);
				btn.startAnimation(ani);
			}
		}
	}
	
	/**
	 * 각 각 상태별로 NewMark 이미지에 대한 처리도 해야함
	 */
	public static void setGnbNewMarkEnable(Activity owner, final NewMarkType markType, final boolean show) {
		 // Assumes owner is an ImageDecoActivity and reaches the changer through it. Both the mark
		 // and the blink are updated from the same flag.
		 ImageDecoActivity activity = (ImageDecoActivity) owner;
		 DecoUIChanger decoUIChanger = activity.getDecoUIChanger();
		 DecoUIStrategy strategy = decoUIChanger.getUIStrategyByNewMarkType(markType);
		 if (strategy != null) {	// BeautyStartMode 때문에 생긴 문제
			 strategy.setNewmark(show);
			 strategy.blinkSelectDecoBtn(show);
		 }
	}
	
	/**
	 * The new mark is looked up inside the GNB button's parent, so every GNB button and its
	 * newmark view must share one parent.
	 */
	private static View getGnbNewMarkView(Activity owner, DecoType gnbType) {
		View gnbDecoBtn = owner.findViewById(gnbType.btnId);
		ViewGroup parent = (ViewGroup) gnbDecoBtn.getParent();
		View newMark = parent.findViewById(R.id.newmark);
		return newMark;
	}
	
	/**
	 * The new mark counts as on only when VISIBLE. GONE and INVISIBLE both count as off.
	 */
	private static boolean getGnbNewMarkEnabled(Activity owner, DecoType gnbType) {
		return getGnbNewMarkView(owner, gnbType).getVisibility() == View.VISIBLE;
	}
	
	//Setter & Getter
	public TextTabType getLastSelectedTextTab() {
		return lastSelectedTextTab;
	}

	/**
	 * Shared layout toggle for the non-beauty strategies. isManual sets stamp mode,
	 * enableManualLayout turns on the filter's manual mode and hides the detail menu, and
	 * enablePossibleAlert controls download error toasts.
	 */
	private void onChangeUI(boolean isManual, boolean enableManualLayout, boolean enablePossibleAlert) {
		boolean isPrevManual = stampCtl.isStampMode();
		stampCtl.setStampMode(isManual);
		filterCtl.activateManualMode(enableManualLayout);
		
		// With the manual layout on, the trash button and edit layout are left for the calling
		// strategy to set.
		if (!enableManualLayout) {
			trashBtn.setVisibility(isManual ? View.GONE : View.VISIBLE);
			decoEditLayout.setVisibility(isManual ? View.GONE : View.VISIBLE);
		}
		
		decoDetailMenuLayout.setVisibility(enableManualLayout ? View.GONE : View.VISIBLE);
		
		if (!isManual) {
			decoOverlayBtnLayout.bringToFront();
		} else {
			decoDetailMenuLayout.bringToFront();
		}

		// Releases the combined bitmap only on a change from stamp mode to non-stamp mode. For
		// example, STAMP to FILTER goes from true to false and releases it, while STAMP to TEXT
		// does not.
		if (isPrevManual && !isManual) {
			scaleUtil.releaseCombinedBitmap();
		}
		
		// The listener comes from the shared bean container, so this flag affects every user of
		// that bean.
		OnDownloadExceptionListenerImpl impl = container.getBean(OnDownloadExceptionListenerImpl.class);
		impl.enableErrorToast(enablePossibleAlert);
	}
	
	/**
	 * Each button has a separate margin view, and both are hidden or shown together so no gap is
	 * left behind.
	 */
	private void onChangeStampPhotoBtn(boolean visibility) {
		owner.findViewById(R.id.stamp_photo_btn).setVisibility(visibility ? View.VISIBLE : View.GONE);
		owner.findViewById(R.id.stamp_photo_btn_margin).setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hides or shows the text color and font buttons together with their margin views.
	 */
	private void onChangeTextFontAndColorBtn(boolean visibility) {
		owner.findViewById(R.id.text_color_btn).setVisibility(visibility ? View.VISIBLE : View.GONE);
		owner.findViewById(R.id.text_color_btn_margin).setVisibility(visibility ? View.VISIBLE : View.GONE);
		owner.findViewById(R.id.text_font_btn).setVisibility(visibility ? View.VISIBLE : View.GONE);
		owner.findViewById(R.id.text_font_btn_margin).setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hides or shows the stamp draw button together with its margin view.
	 */
	private void onChangeStampDrawBtn(boolean visibility) {
		owner.findViewById(R.id.stamp_draw_btn).setVisibility(visibility ? View.VISIBLE : View.GONE);
		owner.findViewById(R.id.stamp_draw_btn_margin).setVisibility(visibility ? View.VISIBLE : View.GONE);
	}
	
	// State Save & Restore
	public void onSaveInstanceState(Bundle outState) {
		// Stores the type as its ordinal, so restoring depends on DecoType having the same order.
		outState.putInt(PARAM_CURRENT_DECO_TYPE, decoModel.getCurrentDecoType().ordinal());
		outState.putBoolean(PARAM_GNB_STAMP_ANIMATION_SHOWN, isGnbStampAnimationShown);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// A missing key gives ordinal 0. The stored type is only applied later, by restoreLastGnb.
		DecoType value = DecoType.values()[savedInstanceState.getInt(PARAM_CURRENT_DECO_TYPE, 0)];
		restoreType = value;
		reserveRestoreLastGnb = true;
		
		isGnbStampAnimationShown = savedInstanceState.getBoolean(PARAM_GNB_STAMP_ANIMATION_SHOWN);
		// Only has an effect when initInitialStampBtn has not already run on this instance.
		initInitialStampBtn();
	}

	//복원을 위한 작업.
	public void restoreLastGnb(TouchInterceptableLayout gestureLayout) {
		// Does nothing unless a restore was reserved, and clears the reservation so the restored
		// type is applied only once.
		if (reserveRestoreLastGnb) {
			initUIStrategy();//상태 전환시 마다 생성되는 부분을 명시적으로 생성한다.
			deactivateBottomUI(decoModel.getCurrentDecoType());
			decoModel.setCurrentDecoType(restoreType);
			activateBottomUI(restoreType, false);
			
			reserveRestoreLastGnb = false;
			
			// Stamp activation already registers the tap listener through activateBottomUI, so
			// this call repeats it on the layout passed in.
			if (restoreType == DecoType.STAMP){
				gestureLayout.activate();	// 화면 tap Listener등록
			}
			// Brush activation sets stamp mode on through onChangeUI, and a restored brush turns
			// it back off here.
			if (restoreType == DecoType.BRUSH) {
				stampCtl.setStampMode(false);
			}
			if (restoreType == DecoType.TEXT && textColorCtl.isColorPickerShowing()) {
				//컬러피커 레이아웃을 최상위로 올린다.
				new Handler().post(new Runnable() {					
					@Override
					public void run() {
						textColorCtl.bringToFrontLayout();
					}
				});
			}
		}
	}
	
	//UI 에 반응하는 STATE 별 STRATEGY 구현 클래스 합집합.
	public interface DecoUIStrategy {
		/**
		 * Called by onClickDecoSelectBtn for whichever type is current.
		 */
		void onClickSelectDecoBtn();	//onCLICK Detail 버튼

		void onActivateUI();
		void onDeactivateUI();
		void blinkSelectDecoBtn(boolean enable); //디테일 버튼의 경우에만 적용
		void setNewmark(boolean enable);
	}
	
	/**
	 * Filter mode: stamp mode off, the manual layout on, and error toasts off.
	 */
	private class FilterUIStrategy implements DecoUIStrategy {
		
		@Override
		public void onClickSelectDecoBtn() {
		}
		
		@Override
		public void onActivateUI() {
			filterCtl.lazyInitListView();
			filterCtl.onActivated();
			filterCtl.makeThumbnailIfNecessary();
			
			onChangeUI(false, true, false);
			
			decoZoomBtnCtl.hideDecoZoomLayout();
			// The trash button is shown only outside beauty start mode and only for a photo that
			// came from the camera.
			trashBtn.setVisibility((isBeautyStartMode || decoModel.getPhotoInputType() != ImageDecoActivity.PhotoInputType.CAMERA) ? (View.GONE) : (View.VISIBLE));
			
			// The original-image toggle is shown only in beauty start mode, and only while the
			// filter's last manual layout is not visible.
			beautyCtl.setOriginalImageToggleBtnVisibility(isBeautyStartMode && !filterCtl.isLastManualModeLayoutVisible());
			if (isBeautyStartMode) {
				beautyCtl.bringToFrontOriginalImageLayout();
			}
			filterCtl.updateDetailBtnLayoutPosition();
			filterCtl.updateOpacityLayout(true);
			
			// Crop mode stays on when switching back to filter, and the stamp, brush and text
			// strategies call setCropMode(false, ...) instead.
			if (decoModel.isCropMode()) {
				filterCtl.setCropMode(true, false);
			}
		}

		@Override
		public void onDeactivateUI() {
			filterCtl.onDeactivated();
			filterCtl.updateOpacityLayout(false);
		}

		@Override
		public void blinkSelectDecoBtn(boolean enable) {
		}

		@Override
		public void setNewmark(boolean enable) {
			getGnbNewMarkView(owner, DecoType.FILTER).setVisibility((enable) ? (View.VISIBLE) : (View.GONE));
		}
		
	}
	
	/**
	 * Frame mode: stamp mode off and the manual layout off, but download error toasts stay
	 * enabled.
	 */
	private class FrameUIStrategy implements DecoUIStrategy {
		
		@Override
		public void onClickSelectDecoBtn() {
		}
		
		@Override
		public void onActivateUI() {
			frameCtl.lazyInit();
			
			LOG.debug(" currentDecoType " + decoModel.getCurrentDecoType());
			// The thumbnail must exist before it is handed to the frame controller on the next
			// line.
			filterCtl.makeThumbnailIfNecessary();
			//프레임 뜨기전에 현재 사용자가 선택한 Thumbnail 을 업데이트해 준다.
			frameCtl.updateThumbnail(filterCtl.getSelectedThumbnail());
			// Runs after the thumbnail update, so the frame opens with the user's current
			// selection.
			frameCtl.activateByGNB();
			onChangeUI(false, false, true);
			decoZoomBtnCtl.hideDecoZoomLayout();
			filterCtl.hideTrashBtn();
			beautyCtl.setOriginalImageToggleBtnVisibility(false);
			
			// Crop mode wins over the saved manual menu state. The manual edit layout is reopened
			// only outside crop mode.
			if (decoModel.isCropMode()) {
				filterCtl.setCropMode(true, false);
			} else if (lastManualModeLayoutVisibility) {
				decoImageManualEditor.showDetailEditLayout(false, null);
				trashBtn.setVisibility(View.GONE);
		        decoEditLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDeactivateUI() {
			frameCtl.deactivatedByGNB();
		}

		@Override
		public void blinkSelectDecoBtn(boolean enable) {
		}

		@Override
		public void setNewmark(boolean enable) {
			getGnbNewMarkView(owner, DecoType.FRAME).setVisibility((enable) ? (View.VISIBLE) : (View.GONE));
		}
		
	}
	
	/**
	 * Stamp mode: shares deco_grid_btn with text and brush, so it sets that button's icon and
	 * label on each activation.
	 */
	private class StampUIStrategy implements DecoUIStrategy {
		
		@Override
		public void onClickSelectDecoBtn() {
			// GNB buttons are disabled while the stamp picker screen is launched.
			setGnbBtnEnabled(false);
			
			DecoNStatHelper.sendEvent(decoModel, DecoType.STAMP.nStatAreaCode,  "stickerbutton");
			StampTabActivity.startActivity(owner, DecoConst.REQ_CODE_SELECT_STAMP, decoModel.getLastSelectedStampTab(),
					DecoListHelper.getComputedListHeight(owner), false, decoModel.isBeautyMode());
			
			//스티커 버튼 최초 클릭 후. 이후 부터는 최초 스티커 버튼 표시 되면 안됨.
			BasicPreference basicPreference = BasicPreferenceAsyncImpl.instance();
			// After the first tap the preference is cleared, so isInitialStampBtnEnabled is false
			// from then on unless the animation flag is still set.
			basicPreference.setInitialStampBtnEnabled(false);
		}
		
		@Override
		public void onActivateUI() {
			stampCtl.lazyInit();
			
			//최초 스티커 버튼이 활성화되어 있거나 gnb - 스티커 애니메이션을 이미 보여준 경우에는 최초 스티커 버튼을 사용한다.
			int btnResId = (isInitialStampBtnEnabled() || isGnbStampAnimationShown) ? R.drawable.camera_selector_initial_stamp_list_btn : R.drawable.camera_selector_stamp_list_btn ;
			Button button = (Button) owner.findViewById(R.id.deco_grid_btn);
		    Drawable drawable = owner.getResources().getDrawable(btnResId);
		    button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		    button.setText(R.string.btn_stamp);
		    
			// Stamp mode on with no manual layout. The photo and draw buttons are shown and the
			// text buttons are hidden.
			onChangeUI(true, false, false);
			onChangeStampPhotoBtn(true);
			onChangeTextFontAndColorBtn(false);
			onChangeStampDrawBtn(true);
			
			// The deco button blinks while the STAMP new mark is visible.
			blinkSelectDecoBtn(getGnbNewMarkEnabled(owner, DecoType.STAMP));
			decoZoomBtnCtl.showDecoZoomLayout();		
			
			filterCtl.hideTrashBtn();
			
			beautyCtl.setOriginalImageToggleBtnVisibility(false);
			
			if (decoModel.isCropMode()) {
				filterCtl.setCropMode(false, false);
			}
		}

		@Override
		public void onDeactivateUI() {
		}

		@Override
		public void blinkSelectDecoBtn(boolean enable) {
			// deco_grid_btn is shared, so only the active type may change its blinking.
			if (decoModel.getCurrentDecoType() == DecoType.STAMP) {
				setDecoBtnBlinkEnable(enable);
			}
		}

			
		@Override
		public void setNewmark(boolean enable) {
			getGnbNewMarkView(owner, DecoType.STAMP).setVisibility((enable) ? (View.VISIBLE) : (View.GONE));
		}
		
	}
	
	/**
	 * Brush mode: ends any stamp focus before the brush view takes input.
	 */
	private class BrushUIStrategy implements DecoUIStrategy {
		
		@Override
		public void onClickSelectDecoBtn() {
			DecoNStatHelper.sendEvent(decoModel, DecoType.BRUSH.nStatAreaCode, "brushbutton");
		}
		
		@Override
		public void onActivateUI() {
			brushCtl.lazyInit();
			brushCtl.showBrushView();
			stampCtl.setFocusStamp(null);
			// Refreshes the brush style button's blinking from the BRUSH new mark.
			checkBrushStyleBtnBlinkable();
			onChangeUI(true, false, false);
			
			blinkSelectDecoBtn(getGnbNewMarkEnabled(owner, DecoType.BRUSH));
			// The zoom controls are only offered outside brush detail mode, and are raised above
			// the brush view.
			if (!brushCtl.isDetailMode()) {
				decoZoomBtnCtl.showDecoZoomLayout();
				decoZoomBtnCtl.bringToFront();
			} else {
				decoZoomBtnCtl.hideDecoZoomLayout();
			}
			
			filterCtl.hideTrashBtn();
			beautyCtl.setOriginalImageToggleBtnVisibility(false);
			
			if (decoModel.isCropMode()) {
				filterCtl.setCropMode(false, false);
			}
		}

		@Override
		public void onDeactivateUI() {
			// Only hides the brush tool layout. The brush view itself is not hidden here.
			brushCtl.setToolLayoutVisibility(false);
		}

		@Override
		public void blinkSelectDecoBtn(boolean enable) {
			if (decoModel.getCurrentDecoType() == DecoType.BRUSH) {
				setDecoBtnBlinkEnable(enable);
			}
		}

		@Override
		public void setNewmark(boolean enable) {
			getGnbNewMarkView(owner, DecoType.BRUSH).setVisibility((enable) ? (View.VISIBLE) : (View.GONE));
		}
		
	}
	
	/**
	 * Text mode: opens text input on a select-button tap and shows the font and color buttons
	 * while active.
	 */
	private class TextUIStrategy implements DecoUIStrategy {
		
		@Override
		public void onClickSelectDecoBtn() {
			DecoNStatHelper.sendEvent(decoModel, DecoType.TEXT.nStatAreaCode, "textbutton");
			// The scale is reset and the stamp focus cleared before the input screen opens.
			scaleUtil.reset();
			setGnbBtnEnabled(false);
			stampCtl.setFocusStamp(null);
			
			// The Rect puts the left and top margins on both sides. For example, margins 10 and 20
			// give Rect(10, 20, 10, 20).
			int leftMargin = marginController.getLeftMargin(); 
			int topMargin = marginController.getTopMargin(); 
			
			TextInputActivity.startActivityForResult(owner, ImageDecoActivity.REQ_CODE_WRITE_TEXT,
					lastSelectedTextTab, DecoListHelper.getComputedListHeight(owner),
					decoModel.getOriginalImgPixelSize(),
					new Rect(leftMargin, topMargin, leftMargin, topMargin), decoModel.isBeautyMode());
		}
		
		@Override
		public void onActivateUI() {		
			// Text items are handled through the stamp controller, so it is initialised together
			// with the color controller.
			stampCtl.lazyInit();
			textColorCtl.lazyInit();
			
			Button button = (Button) owner.findViewById(R.id.deco_grid_btn);
		    Drawable drawable = owner.getResources().getDrawable(R.drawable.camera_selector_text_list_btn);
		    button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		    button.setText(R.string.btn_text);
		    
			onChangeUI(true, false, false);
			onChangeTextFontAndColorBtn(true);
			onChangeStampPhotoBtn(false);
			onChangeStampDrawBtn(false);
			
			blinkSelectDecoBtn(getGnbNewMarkEnabled(owner, DecoType.TEXT));
			
			// The zoom layout stays hidden while the color picker is open.
			if (textColorCtl.isColorPickerShowing()) {
				decoZoomBtnCtl.hideDecoZoomLayout();
			} else {
				decoZoomBtnCtl.showDecoZoomLayout();
			}
			
			filterCtl.hideTrashBtn();
			beautyCtl.setOriginalImageToggleBtnVisibility(false);
			
			if (decoModel.isCropMode()) {
				filterCtl.setCropMode(false, false);
			}
		}

		@Override
		public void onDeactivateUI() {
			// Only the font and color buttons are hidden here. Stamp mode and the rest of the
			// layout are left for the next type's activation.
			onChangeTextFontAndColorBtn(false);
		}

		@Override
		public void blinkSelectDecoBtn(boolean enable) {
			// deco_grid_btn is shared, so only the active type may change its blinking.
			if (decoModel.getCurrentDecoType() == DecoType.TEXT) {
				setDecoBtnBlinkEnable(enable);
			}
		}

		@Override
		public void setNewmark(boolean enable) {
			getGnbNewMarkView(owner, DecoType.TEXT).setVisibility((enable) ? (View.VISIBLE) : (View.GONE));
		}
	}
	
	/**
	 * Created only in beauty start mode, one instance per beauty DecoType. It keeps both the
	 * DecoType, for the new mark, and the BeautyType, for the controller.
	 */
	private class BeautyUIStrategy implements DecoUIStrategy {
		private final BeautyType beautyType;
		private final DecoType decoType;
		
		public BeautyUIStrategy(DecoType decoType) {
			this.decoType = decoType;
			// Resolves the BeautyType from the DecoType given to the constructor.
			this.beautyType = BeautyType.getBeautyType(decoType);
		}
		
		@Override
		public void onActivateUI() {
			// Sets the layouts directly instead of calling onChangeUI, so the combined bitmap is
			// never released on this path.
			stampCtl.setStampMode(true);
			filterCtl.activateManualMode(false);
			
	    	// The trash button is shown only for SKIN, in beauty start mode, with a photo from the
	    	// camera.
	    	trashBtn.setVisibility((isBeautyStartMode && beautyType == BeautyType.SKIN && decoModel.getPhotoInputType() == ImageDecoActivity.PhotoInputType.CAMERA) ? View.VISIBLE : View.GONE);
	        decoEditLayout.setVisibility(View.VISIBLE);
			
			decoDetailMenuLayout.setVisibility(View.VISIBLE);
			decoDetailMenuLayout.bringToFront();
			decoOverlayBtnLayout.bringToFront();
			
			OnDownloadExceptionListenerImpl impl = container.getBean(OnDownloadExceptionListenerImpl.class);
			impl.enableErrorToast(false);
			
			// The zoom layout is shown but its zoom button is hidden, and onDeactivateUI shows the
			// zoom button again.
			decoZoomBtnCtl.showDecoZoomLayout();
			decoZoomBtnCtl.hideZoomBtn();

			beautyCtl.bringToFrontOriginalImageLayout();
			beautyCtl.setOriginalImageToggleBtnVisibility(true);
			beautyCtl.onActivated(beautyType);
		}
		
		@Override
		public void onClickSelectDecoBtn() {
		}

		@Override
		public void onDeactivateUI() {
			// Restores the zoom button hidden in onActivateUI before the beauty controller is told
			// to deactivate.
			decoZoomBtnCtl.showZoomBtn();
			beautyCtl.onDeactivated(beautyType);
		}

		@Override
		public void blinkSelectDecoBtn(boolean enable) {
		}

		@Override
		public void setNewmark(boolean enable) {
			getGnbNewMarkView(owner, decoType).setVisibility((enable) ? (View.VISIBLE) : (View.GONE));
		}
	}

	public static void enableDecoButtonText(Button button, boolean enable) {
		// Only the text colour changes with the flag, choosing one of two fixed colour ints. The
		// button's enabled state is left untouched.
		button.setTextColor(enable ? 0xCCFFFFFF : 0x44FFFFFF);
	}
}
