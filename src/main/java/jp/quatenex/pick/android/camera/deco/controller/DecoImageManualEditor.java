/*
 * Drives the detail-adjustment panel of the decoration screen, where the user changes brightness,
 * hue, saturation and transparency of a frame or stamp image and can flip it horizontally. The
 * panel is inflated from a ViewStub on first use. Opening it picks a ManualEditStrategy (frame or
 * stamp) from the model's current deco type, and that strategy supplies the DecoImageProperties
 * that the four SeekBars read and write. Seek-bar changes run the filter on a background
 * BHSTThread; the result is posted back to the UI thread and handed to the strategy, and any
 * request that arrives while a thread runs is kept as one pending rerun. Showing and hiding pass
 * through a visibility guard, an optional slide animation and before/after callbacks on the
 * strategy, and clicks are reported through DecoNStatHelper with area codes that depend on live
 * mode and stamp kind.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.AnimationHelper;
import jp.quatenex.pick.android.camera.common.tooltip.SmartTooltipType;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.deco.filter.HandyFilter;
import jp.quatenex.pick.android.camera.deco.filter.HandyFilterImpl;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.frame.FrameManualEditStrategy;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.listener.AnimationEndListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStampAddListener;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoLayoutHolder;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.android.camera.deco.stamp.StampObject;
import jp.quatenex.pick.android.common.attribute.BackPressable;
import jp.quatenex.pick.camera.R;

public class DecoImageManualEditor implements BackPressable, OnStampAddListener {
    private static final LogObject LOG = new LogObject("njapp");
    /**
     * Statistics area codes. The constructor picks the frame/stamp pair from live mode, and on
     * refresh the stamp code can switch to the brush code.
     */
    public static final String AREA_CODE_FRD = "cmr_frd";
    public static final String AREA_CODE_LFD = "cmr_lfd";
    public static final String AREA_CODE_STD = "cmr_std";
    public static final String AREA_CODE_LSD = "cmr_lsd";
    public static final String AREA_CODE_BSD = "cmr_bsd";

    private Activity owner;

    private DecoModel decoModel;
    private HandyFilter handyFilter = new HandyFilterImpl();
    
    private DecoLayoutHolder layoutHolder;
    private TooltipController tooltipController;

    private OnStateChangedListener stateChangedListener;
    private View manualEditBtnLayout;
    private View manualModeLayout;

    private ImageButton manualCloseBtn;
    private View manualResetBtn;
    private View manualFlipBtn;
    /**
     * Indexed by BHST ordinal, so each slot follows enum order. It is filled only in initSeekBar
     * and holds nulls until lazyInit has run.
     */
    SeekBar[] paramSeekBars = new SeekBar[BHST.values().length];
    
    /**
     * Replaced by the strategy's own object on each refresh, so seek-bar edits write directly into
     * the properties the current strategy holds.
     */
    private DecoImageProperties imageProperties = new DecoImageProperties();
    /**
     * Guards the one-time inflation. Methods that touch the panel's views check it because those
     * views are null before lazyInit.
     */
    private boolean inited = false;

    // N-Stat
    private String nStatFrameAreaCode;
    /**
     * Starts as the live or standard stamp code. updateStampNStatStampAreaCode may later swap the
     * standard code for the brush code, but it leaves the live code alone.
     */
    private String nStatStampAreaCode;
    
    // Stamp Strategy
    private FrameManualEditStrategy frameStrategy;
    private StampManualEditStrategy stampStrategy;
    /**
     * Defaults to the stamp strategy until determineStrategy or refreshData(DecoType) picks one.
     */
    private ManualEditStrategy currentStrategy;

    public DecoImageManualEditor(Activity owner, FrameController frameCtl, StampController stampCtl, final DecoModel decoModel, 
    		DecoLayoutHolder layoutHolder, OnStateChangedListener stateChangedListener, 
    		TooltipController tooltipController) {
        this.owner = owner;

        this.decoModel = decoModel;

        this.layoutHolder = layoutHolder;
        this.tooltipController = tooltipController;
        this.stateChangedListener = stateChangedListener;
        
        // In live mode both codes take their live variants, AREA_CODE_LFD and AREA_CODE_LSD.
        nStatFrameAreaCode = decoModel.isLiveMode() ? AREA_CODE_LFD : AREA_CODE_FRD;
        nStatStampAreaCode = decoModel.isLiveMode() ? AREA_CODE_LSD : AREA_CODE_STD;
        
        frameStrategy = new FrameManualEditStrategy(frameCtl, layoutHolder.getParentLayout(), decoModel);
        stampStrategy = new StampManualEditStrategy(stampCtl, layoutHolder.getParentLayout());
        
        currentStrategy = stampStrategy;
    }

	View findViewById(int resId) {
        return layoutHolder.getParentLayout().findViewById(resId);
    }

    /**
     * Looks up views only under deco_detail_menu_layout, so ids used elsewhere in the parent
     * layout are not matched here.
     */
    View findViewByIdInManualEditLayout(int resId) {
        View manualEditLayout = findViewById(R.id.deco_detail_menu_layout);

        return manualEditLayout.findViewById(resId);
    }

    public void lazyInit() {
        if (!inited) {
            // Set first, so every later call skips inflation.
            inited = true;

            ViewStub viewStub = (ViewStub) findViewById(R.id.detail_mode_layout_stub);

            viewStub.inflate();
            // After inflation a ViewStub forwards setVisibility to the inflated view, which is
            // left INVISIBLE. checkVisibleStatus treats INVISIBLE as never shown and refuses to
            // hide from it.
            viewStub.setVisibility(View.INVISIBLE);

            initView();
        }
    }

    private void initView() {
        ViewGroup manualEditLayout = (ViewGroup) findViewById(R.id.deco_detail_menu_layout);
        manualModeLayout = manualEditLayout.findViewById(R.id.detail_mode_layout_inflated_id);

        initButtons();
        initSeekBar();
    }

    public void setManualEditBtn(ViewGroup detailBtnLayout) {
        manualEditBtnLayout = detailBtnLayout;

        // A click anywhere on the button group sends the detail-button event and then opens the
        // panel.
        manualEditBtnLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickManualEditBtn();
            }
        });
    }

    private void initButtons() {
        manualCloseBtn = (ImageButton) findViewByIdInManualEditLayout(R.id.detail_close_btn);

        manualCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clickable is cleared during a flip animation, and this check drops any click
                // that still reaches the listener in that time.
                if (v.isClickable()) {
                    sendOnDetailNStatEvent("detailclosebutton");
                    closeDetailEditLayout(true);
                }
            }
        });

        manualResetBtn = findViewByIdInManualEditLayout(R.id.detail_reset_btn);
        
        manualResetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.isClickable()) {
                	sendOnDetailNStatEvent("resetbutton");
                    resetManualMode();
                }
            }
        });

        manualFlipBtn = findViewByIdInManualEditLayout(R.id.detail_flip_btn);
        
        manualFlipBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.isClickable()) {
                	sendOnDetailNStatEvent("flipbutton");
                    onClickFlipBtn();
                }
            }
        });
    }

    private void onClickManualEditBtn() {
        // The default code comes from the deco type. Live mode overrides it for FRAME and STAMP
        // only, so other types keep their own code.
        String areaCode = decoModel.getCurrentDecoType().nStatAreaCode;
        if (decoModel.isLiveMode()) {
        	if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
        		areaCode = "cmr_lif";
        	} else if (decoModel.getCurrentDecoType() == DecoType.STAMP) {
        		areaCode = "cmr_lsp";
        	}
        }
        DecoNStatHelper.sendEvent(decoModel, areaCode, "detailbutton");
        showDetailEditLayout();
    }
    
    private void sendStateChangedEvent(boolean isShowing) {
    	stateChangedListener.onChangedDetailLayoutVisibility(isShowing);
    }

    /**
     * Only FRAME and STAMP report events; for any other current type, such as FILTER, nothing is
     * sent.
     */
    private void sendOnDetailNStatEvent(String code) {
        if (decoModel.getCurrentDecoType() == DecoType.FRAME) {
        	DecoNStatHelper.sendEvent(this.decoModel, nStatFrameAreaCode, code);
        } else if (decoModel.getCurrentDecoType() == DecoType.STAMP) {
        	DecoNStatHelper.sendEvent(this.decoModel, nStatStampAreaCode, code);
        }
    }

    private void initSeekBar() {
        // A fully transparent color replaces the progress drawable, so the SeekBar draws no
        // progress track of its own.
        ColorDrawable colorDrawable = new ColorDrawable(0x00000000);
        
        for (BHST bhst : BHST.values()) {
        	paramSeekBars[bhst.ordinal()] = (SeekBar) findViewByIdInManualEditLayout(bhst.resourceId);
        	paramSeekBars[bhst.ordinal()].setProgressDrawable(colorDrawable);
        	// Transparency runs 0..255 and starts at 0. The other bars run 0..200 and start at
        	// 100, the midpoint, which the BHST offset turns into 0.
        	paramSeekBars[bhst.ordinal()].setMax(bhst == BHST.TRA ? 255 : 200); // 투명도는 0~255 해상도, 나머지는 0~200 해상도
        	paramSeekBars[bhst.ordinal()].setProgress(bhst == BHST.TRA ? 0 : 100);
        	paramSeekBars[bhst.ordinal()].setOnSeekBarChangeListener(onSeekBarChangeListener);
        	// The tag lets the shared listener recover which parameter a bar controls.
        	paramSeekBars[bhst.ordinal()].setTag(bhst);
        }
    }

    /**
     * Skipped before lazyInit, because paramSeekBars is still empty then.
     */
    private void updateSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        if (inited) {
        	for (BHST bhst : BHST.values()) {
        		paramSeekBars[bhst.ordinal()].setOnSeekBarChangeListener(listener);
        	}
        }
    }

    /**
     * Detaching the listener while paused keeps progress changes from starting filter threads.
     */
    public void onPause() {
        updateSeekBarListener(null);
    }

    public void onResume() {
        updateSeekBarListener(onSeekBarChangeListener);
    }
    
    private void onClickFlipBtn() {
        // Buttons and bars stay locked until the strategy's flip animation ends or fails, so no
        // reset, close or BHST run overlaps the flip.
        setAnimRelativeBtnClickable(false);
        setSeekBarsclickable(false);
        
        currentStrategy.onFlipAnimation(new AnimationEndListener() {			
			@Override
			public void onAnimationEnd() {
				setAnimRelativeBtnClickable(true);
		        setSeekBarsclickable(true);
				
		    	// The flip is applied to the strategy's current, already adjusted bitmap instead
		    	// of rerunning the filter. isFliped is toggled so that later BHST runs started
		    	// from the original flip it too.
		    	final SafeBitmap safeBitmap = currentStrategy.getCurrentBitmap();
		    	if (safeBitmap == null) return;
		    	final Bitmap bitmap = safeBitmap.getBitmap();
		        if (bitmap == null) return;

		        Bitmap flippedBitmap = handyFilter.doHorizontalFlip(bitmap);
		        SafeBitmap safeFlippedBitmap = new SafeBitmap(flippedBitmap, "DecoImageManualEditor.initView1");
		        currentStrategy.setBitmap(safeFlippedBitmap, imageProperties);
		        // Toggles the flag: true becomes false and false becomes true.
		        imageProperties.isFliped = false == imageProperties.isFliped;

		        manualCloseBtn.setSelected(imageProperties.isPropertiesChanged());
			}
			
			
			@Override
			public void onAnimationError() {
				setAnimRelativeBtnClickable(true);
		        setSeekBarsclickable(true);
			}
		});
    }

    private void setAnimRelativeBtnClickable(boolean flag) {
        manualFlipBtn.setClickable(flag);
        manualResetBtn.setClickable(flag);
        manualCloseBtn.setClickable(flag);
    }

    private void updateSeekBars() {
    	// Copies properties onto the bars. setProgress called from code reports fromUser as false,
    	// so the listener does not start a filter run.
    	paramSeekBars[BHST.BRI.ordinal()].setProgress(imageProperties.brightness);
    	paramSeekBars[BHST.HUE.ordinal()].setProgress(imageProperties.hue);
    	paramSeekBars[BHST.SAT.ordinal()].setProgress(imageProperties.saturation);
    	paramSeekBars[BHST.TRA.ordinal()].setProgress(imageProperties.transparency);
    }

    private void resetSeekBars() {
        // Properties are reset first so the bars then pick up the default values.
        imageProperties.resetProperties();

        paramSeekBars[BHST.BRI.ordinal()].setProgress(imageProperties.brightness);
        paramSeekBars[BHST.HUE.ordinal()].setProgress(imageProperties.hue);
        paramSeekBars[BHST.SAT.ordinal()].setProgress(imageProperties.saturation);
        paramSeekBars[BHST.TRA.ordinal()].setProgress(imageProperties.transparency);
    }

    private void setSeekBarsclickable(boolean flag) {
    	paramSeekBars[BHST.BRI.ordinal()].setClickable(flag);
    	paramSeekBars[BHST.HUE.ordinal()].setClickable(flag);
    	paramSeekBars[BHST.SAT.ordinal()].setClickable(flag);
    	paramSeekBars[BHST.TRA.ordinal()].setClickable(flag);
    }
    
    private void resetManualMode() {
        // Does nothing when no property has changed. isFliped is cleared explicitly before
        // resetSeekBars calls resetProperties.
        if (imageProperties.isPropertiesChanged()) {
            if (imageProperties.isFliped) {	
                imageProperties.isFliped = false;
            }

            resetSeekBars();
            
            manualCloseBtn.setSelected(imageProperties.isPropertiesChanged());
            // The strategy is reset only after the panel state is back at its defaults.
            currentStrategy.reset();
        }
    }

    /**
     * Reads the model's current type: FILTER and FRAME map to frameStrategy, and every other type
     * maps to stampStrategy.
     */
    private void determineStrategy() {
        // 필터, 프레임이 같이 쓰이고 있으므로 strategy도 같이 적용한다.
    	if (decoModel.getCurrentDecoType() == DecoType.FILTER || decoModel.getCurrentDecoType() == DecoType.FRAME) {
    		currentStrategy = frameStrategy;
    	} else {
    		currentStrategy = stampStrategy;
    	}
    }
    
    public void closeDetailEditLayout(boolean checkFrameChanged) {
    	this.closeManualEditMenu(checkFrameChanged, true, null);
    }
    
    /** 
     * 일반보정 메뉴를 닫는다
     */
    public void closeManualEditMenu(boolean checkFrameChanged, boolean needAnimation, AnimationEndListener endListener) {
        if (inited) {
            // The listener is detached before the strategy closes, so no seek-bar change reaches
            // applyBHST while closing.
            updateSeekBarListener(null);
            // checkFrameChanged is passed on to the strategy. The close button passes true; back
            // press and toggle pass false.
            currentStrategy.onCloseManualEditMenu(checkFrameChanged, imageProperties);
            setVisiblityDetailEditLayout(false, needAnimation, endListener);
        }
    }
    
    public void showDetailEditLayout() {
    	this.showDetailEditLayout(true, null);
    }
    
    /**
     * 일반보정 메뉴를 보여준다
     * 
     * @param needAnimation 애니메이션의 필요 유무
     * @param endListener 애니메이션이 필요할 경우의 after 콜백을 받을 listener
     * 
     * @see ManualEditStrategy#onVisibilityAnimationAfter(boolean, AnimationEndListener)
     */
    public void showDetailEditLayout(boolean needAnimation, AnimationEndListener endListener) {
        // Order matters here: the views must exist before the listener is attached, and the
        // strategy must be chosen before the show path refreshes data from it.
        lazyInit();
        updateSeekBarListener(onSeekBarChangeListener);
        determineStrategy();
        setVisiblityDetailEditLayout(true, needAnimation, endListener);
    }
    
    /** 
     * 일반보정 메뉴를 토글한다
     * 
     * @return 메뉴가 보여지면 true (메뉴를 보여주기 전까지는 보이지 않는 상태이긴 하지만, 약속에 의해 호출 전 상태로 보일 것이라 호출자가 예상한 경우)
     */
    public boolean toggleDetailEditLayout() {
    	// Any state other than VISIBLE counts as hidden, including INVISIBLE after first inflation
    	// and GONE, so such a call shows the panel. The return value is the direction chosen.
    	final boolean showLayout = manualModeLayout.getVisibility() != View.VISIBLE;
        if (!showLayout) {
        	closeDetailEditLayout(false);
        } else {
        	showDetailEditLayout();
        }
        return showLayout;
    }

    public void setDetailEditBtnVisibility(int visibility) {
        manualEditBtnLayout.setVisibility(visibility);
    }
    
    public void setDetailEditBtnClickable(boolean clickable) {
    	manualEditBtnLayout.setClickable(clickable);
    }

    /**
     * 프레임/스탬프 일반보정 버튼의 상태를 설정합니다.
     * @param isApplied 수정 적용이 되었는가 
     * @param visible 버튼 사용가능한가 
     */
    public void setDetailBtnStatus(boolean isApplied, boolean visible) {
    	this.setDetailBtnHighlight(isApplied);
    	this.setDetailEditBtnClickable(visible);
    	// A hidden button uses GONE and is also made non-clickable.
    	this.setDetailEditBtnVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * 프레임/스탬프 일반보정 버튼의 하이라이트 상태를 설정합니다.
     * @param highlight
     */
    public void setDetailBtnHighlight(boolean highlight) {
    	ViewGroup btn = (ViewGroup)manualEditBtnLayout;

    	// Expects the icon as child 0 and the label as child 1 of the button group.
    	ImageView btnImage = (ImageView)btn.getChildAt(0);
    	TextView btnText = (TextView)btn.getChildAt(1);
    	Resources r = btn.getContext().getResources();
    	
    	if(highlight){
    		btnImage.setImageResource(R.drawable.camera_selector_manual_edit_changed_btn);
    		btnText.setTextColor(r.getColor(R.color.detail_btn_highlight_color));
    	}else{
    		btnImage.setImageResource(R.drawable.camera_selector_manual_edit_btn);
    		btnText.setTextColor(r.getColor(R.color.detail_btn_normal_color));
    	}
    }

    /**
     * 일반보정 메뉴를 보여주거나 숨긴다
     * 
     * @param isShowing 메뉴를 보여줄지 여부
     * @param needAnimation 애니메이션의 필요 유무
     * @param focusAnimEndListener 애니메이션이 필요할 경우의 after 콜백을 받을 listener
     * 
     * @see ManualEditStrategy#onVisibilityAnimationBefore(boolean)
     * @see ManualEditStrategy#onVisibilityAnimationAfter(boolean, AnimationEndListener)
     */
    private void setVisiblityDetailEditLayout(boolean isShowing, boolean needAnimation, AnimationEndListener focusAnimEndListener) {
        // Proceeds only when the requested change is a real transition (see checkVisibleStatus).
        if (checkVisibleStatus(isShowing)) {
        	if (isShowing) {
        		// Showing notifies the listener before any animation starts, while the hide
        		// notification comes only after the hide has finished.
        		sendStateChangedEvent(true);
        	}
        		
        	// VisibilityAnimationBefore는 VisibilityAnimationAfter와 다르게 애니메이션을 무시한다.
        	// 즉 일단 액션 수행 전에 무조건 호출된다. 애니메이션을 탈경우 VisibilityAnimationAfter를 끝내고 호출된다.
        	currentStrategy.onVisibilityAnimationBefore(isShowing);
            
            ((View) manualModeLayout.getParent()).bringToFront();
            // The parent is raised above its siblings first. The animation starts before
            // setVisibility; its listener refreshes data on start and calls the strategy's
            // after-callback on end.
            if (needAnimation) {
                setManualEditMenuVisivilityWithAnimation(isShowing, focusAnimEndListener);
            }
            
            // Hiding always sets GONE, never INVISIBLE, so INVISIBLE occurs only before the first
            // show.
            manualModeLayout.setVisibility(isShowing ? View.VISIBLE : View.GONE);
            
            // Without animation, the animation listener's work runs here directly: refresh on show
            // or the state event on hide, then the strategy's after-callback, which receives the
            // caller's listener.
            if (!needAnimation) {
                if (isShowing) {
                    refreshData();
                } else {
                    sendStateChangedEvent(false);
                }
                currentStrategy.onVisibilityAnimationAfter(!isShowing, focusAnimEndListener);
            }
        }
    }

    /**
     * Traced: INVISIBLE with show gives true and INVISIBLE with hide gives false; VISIBLE with
     * show and GONE with hide give false; VISIBLE with hide and GONE with show give true.
     */
    private boolean checkVisibleStatus(boolean isShowing) {
        return (manualModeLayout.getVisibility() != View.INVISIBLE || isShowing)
                && (manualModeLayout.getVisibility() != (isShowing ? View.VISIBLE : View.GONE));
    }

    private void setManualEditMenuVisivilityWithAnimation(final boolean isShowing, final AnimationEndListener focusAnimEndListener) {
        Animation.AnimationListener l = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (isShowing) {
                    refreshData();
                }
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
            	currentStrategy.onVisibilityAnimationAfter(!isShowing, new AnimationEndListener() {			
        			@Override
        			public void onAnimationEnd() {
        	            onManualEditMenuAnimationEnd(false, isShowing, focusAnimEndListener);
        			}

        			@Override
        			public void onAnimationError() {
        	            onManualEditMenuAnimationEnd(true, isShowing, focusAnimEndListener);        					
        			}
        		});
            }
        };

        final Resources res = owner.getResources();

        // Slide distance in pixels, equal to the top button row height plus the panel height.
        final int delta = res.getDimensionPixelSize(R.dimen.detail_layout_top_btn_height) + res.getDimensionPixelSize(R.dimen.detail_layout_height);
        AnimationHelper.switchVerticalityAnimationWithDelta(manualModeLayout, delta, isShowing, l);
    }

    /**
     * The caller's listener runs first, with a strategy error forwarded as onAnimationError. Only
     * after that does a hide send the state event.
     */
    private void onManualEditMenuAnimationEnd(boolean isError, boolean isShowing, AnimationEndListener focusAnimEndListener) {
    	if (focusAnimEndListener != null) {
			if (isError) {
				focusAnimEndListener.onAnimationError();
			} else {
				focusAnimEndListener.onAnimationEnd();
			}
	    }
        if (!isShowing) {
    		sendStateChangedEvent(false);
        }
    }

    public boolean onBackPressed() {
        // Back press is consumed only while the panel is shown, and closing from here skips the
        // frame-changed check.
        if (isManualEditMenuVisible()) {
        	closeDetailEditLayout(false);
            return true;
        }
        
        return false;
    }
    
    public boolean isManualEditMenuVisible() {
    	// Returns false before lazyInit, so the null layout is never read.
    	return inited && (manualModeLayout.getVisibility() == View.VISIBLE);
    }
    
    /**
     * SeekBar UI와 strategy를 초기화하고 수동보정 파라미터와 Bitmap을 교체한다.
     *
     * @param decoType 어떤 전략을 사용할지 결정
     */
    public void refreshData(DecoType decoType) {
    	// The panel may be refreshed before it was ever opened, so the views are inflated first.
    	this.lazyInit();
    	
        // update LAYOUT strategy
        if (decoType == DecoType.FRAME) {
            currentStrategy = frameStrategy;
		} else if (decoType == DecoType.STAMP) {
            currentStrategy = stampStrategy;
		} else {
			// Any other type falls back to the model's current type rather than to decoType.
			this.determineStrategy();
		}

        refreshData();
    }

    private void refreshData() {
    	// 매핑된 nstat key 가변 처리 : shoot، live 및 스티커 노출인지 브러시 노출인지
    	this.updateStampNStatStampAreaCode();
    	
        // update DATA & FILTER
        imageProperties = currentStrategy.getImageProperties();
        // When the strategy returns null properties, the bars and the close-button state are left
        // as they were.
        if (imageProperties != null) {
        	updateSeekBars();
            manualCloseBtn.setSelected(imageProperties.isPropertiesChanged());

            // 필터와 수동보정 필터 사 적용을 위해서 변경된 여부에 따라 호출
            boolean isPropertiesChanged = imageProperties.needToApplyBHST();
            // Only the frame strategy reruns the filter on refresh, and only when needToApplyBHST
            // says so; a stamp keeps its current bitmap.
            if (currentStrategy == frameStrategy && isPropertiesChanged) {
                applyBHST();
            }
        }
    }
    
    /**
     * 별도의 스레드에서 실행시키지 않고 바로 수동보정를 실행한다. 필터가 적용된 프레임인 경우
     * 이때 nullable한 originalBitmap이면 null이 리턴된다.
     */
	public Bitmap runBHSTImmediately(Bitmap originalBitmap, DecoImageProperties imageProperties) {
		// Works on a 32-bit copy; a null input or a failed conversion returns null.
		Bitmap adjustedBitmap = ImageUtils.get32bitBitmap(originalBitmap, false);
		if (adjustedBitmap == null) return adjustedBitmap;
		
		// Offsets traced: a bar at 100 gives 0, at 0 gives -100 and at 200 gives +100.
		// Transparency 0 gives 255 and 255 gives 0, so the last argument falls as transparency
		// rises.
		adjustedBitmap = handyFilter.adjustBHST(adjustedBitmap, imageProperties.brightness - 100,
				imageProperties.hue - 100, imageProperties.saturation - 100, 
				255 - imageProperties.transparency);
		
		if (imageProperties.isFliped) {
        	Bitmap tempAdustedBitmap = adjustedBitmap;
            adjustedBitmap = handyFilter.doHorizontalFlip(adjustedBitmap);
    		// doHorizontalFlip may return the same object, so the intermediate bitmap is recycled
    		// only when a new one was made.
    		if (tempAdustedBitmap != adjustedBitmap) {
    			tempAdustedBitmap.recycle();
    		}
        }
		return adjustedBitmap;
	}

	/**
	 * bhstThread is the latest filter thread; threadReserved records that one rerun is owed for a
	 * change that arrived while that thread ran.
	 */
	private Thread bhstThread;
    private boolean threadReserved;
    private RunBHSTReserved runFilterIfReserved = new RunBHSTReserved(); 
    /**
     * Bound to the looper of the thread that builds this editor; the reserved rerun is posted
     * through it.
     */
    private Handler handler = new Handler();
    private void applyBHST() {
        // While a thread runs, new requests collapse into the single flag. Ten slider moves during
        // one run cause just one rerun, started after the result is posted and using the
        // properties as they are then.
        if (bhstThread != null && bhstThread.isAlive()) {
        	LOG.debug("applyBHST() reserved, return");
            threadReserved = true;
            return;
        }
        runBHSTAsync();
    }

	private void runBHSTAsync() {
        // The flag is cleared before the new thread starts, so it records only requests that
        // arrive after this point.
        threadReserved = false;
        if (bhstThread != null) {
            bhstThread.interrupt();
        }
        // The thread keeps its own references to the strategy and properties current at start, so
        // a later strategy switch does not redirect its result.
        bhstThread = new BHSTThread(currentStrategy, imageProperties);
        bhstThread.start();
    }

    /**
     * Rebuilds the adjusted bitmap from the strategy's original bitmap off the UI thread, then
     * posts it back.
     */
    private class BHSTThread extends Thread {
    	private ManualEditStrategy currentStrategy;
    	private DecoImageProperties imageProperties;
    	
    	public BHSTThread(ManualEditStrategy currentStrategy, DecoImageProperties imageProperties) {
    		this.currentStrategy = currentStrategy;
    		this.imageProperties = imageProperties;
    	}
    	
        @Override
        public void run() {
        	LOG.debug("----BHSTThread(" + this +  ") start----");

        	// 스레드 안에서는 imageProperties.isPropertiesChanged() return value를 
        	// BHSTThread 생성 시가 아닌 originalSafeBitmap.bitmap의 draw 성능을 생각해서 postBhstResult 함수 안에서 업데이트 해준다.
        	if (imageProperties == null) return;
        	
        	SafeBitmap originalSafeBitmap = currentStrategy.getOriginalBitmap();
        	if (originalSafeBitmap == null) return;
        		
            // The original is flipped before filtering so the result matches the flip state. The
            // unflipped handle is released and the flipped copy takes its place.
            if (imageProperties.isFliped) {
                SafeBitmap flippedSafeBitmap = new SafeBitmap(handyFilter.doHorizontalFlip(originalSafeBitmap.getBitmap()), "DecoImageManualEditor.BHSTThread.FlipBitmap");
                originalSafeBitmap.release();
                originalSafeBitmap = flippedSafeBitmap;
            }
            // Raises the reference count for the read; the finally block lowers it again even on
            // an early return.
            originalSafeBitmap.increase();
            Bitmap bhstBitmap;
            try {
            	Bitmap originalBitmap = originalSafeBitmap.getBitmap();
            	// A missing or recycled source ends the run without posting any result.
            	if (originalBitmap == null || originalBitmap.isRecycled()) {
            		return;
            	}
            	originalBitmap = ImageUtils.get32bitBitmap(originalBitmap, false);
            	if (originalBitmap == null) {
            		return;
            	}
            	// Uses the same offset mapping as runBHSTImmediately.
            	bhstBitmap = handyFilter.adjustBHST(originalBitmap, 
            			imageProperties.brightness - 100, imageProperties.hue - 100,
            			imageProperties.saturation - 100, 255 - imageProperties.transparency);
            } finally {
                originalSafeBitmap.release();
            }
            if (bhstBitmap == null) {
            	return;
            }
            originalSafeBitmap.release();
            postBhstResult(bhstBitmap);
            LOG.debug("----BHSTThread(" + this + ") run finished----");
        }
        
        private void postBhstResult(final Bitmap bitmap) {
            // Posting through the close button makes the result run on the UI thread.
            manualCloseBtn.post(new Runnable() {
                public void run() {
                	// A stamp result that arrives after the panel has closed is recycled instead
                	// of applied; frame results are always applied.
                	if (BHSTThread.this.currentStrategy == stampStrategy && !isManualEditMenuVisible()) {
                		bitmap.recycle();
                	} else {
	                	SafeBitmap safeBHSTBitmap = new SafeBitmap(bitmap, "DecoImageManualEditor.BHSTThread");
	                    currentStrategy.setBitmap(safeBHSTBitmap, imageProperties);
	                    manualCloseBtn.setSelected(imageProperties.isPropertiesChanged());
	                    // The pending rerun is checked only after a result has been applied, so
	                    // the next run starts from the UI thread once this one is done.
	                    handler.post(runFilterIfReserved);
                	}
                }
            });
        }
    }
    
    /**
     * Starts one more filter run if a request was reserved while the previous thread was busy.
     */
    private class RunBHSTReserved implements Runnable {

        public void run() {
            if (threadReserved) {
            	LOG.debug("RunBHSTReserved : threadReserved(true)");
            	threadReserved = false;
            	runBHSTAsync();
            }
        }
    }

    /**
     * Enum order fixes the paramSeekBars slots.
     */
    public enum BHST{
    	
    	 BRI(R.id.detail_brightness_seekbar, "brightness")
    	,HUE(R.id.detail_hue_seekbar, "hue")
    	,SAT(R.id.detail_saturation_seekbar, "saturation")
    	,TRA(R.id.detail_transparency_seekbar, "transparency");
    	
    	public int resourceId;
    	/**
    	 * Sent as the statistics event code when the user releases this bar.
    	 */
    	String nClickCode;
    	BHST(int resourceId, String nClickCode){
    		this.resourceId = resourceId;
    		this.nClickCode = nClickCode;
    	}
    }
    
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    	
    	@Override
    	public void onStopTrackingTouch(SeekBar seekBar) {
    		BHST bhst = (BHST)seekBar.getTag();
    		sendOnDetailNStatEvent(bhst.nClickCode);
    	}
    	
    	@Override
    	public void onStartTrackingTouch(SeekBar seekBar) {
    		// Nop
    	}
    	
    	@Override
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    		// Only user drags start the filter. All four values are read again, not just the bar
    		// that moved.
    		if (fromUser) {
    			imageProperties.brightness = paramSeekBars[BHST.BRI.ordinal()].getProgress();
    			imageProperties.hue = paramSeekBars[BHST.HUE.ordinal()].getProgress();
    			imageProperties.saturation = paramSeekBars[BHST.SAT.ordinal()].getProgress();
    			imageProperties.transparency = paramSeekBars[BHST.TRA.ordinal()].getProgress();
    			
    			applyBHST();
    		}
    	}
    };

    /*
     * 스탬프 추가 이벤트 받기
     * 스탬프인 경우에만, 스마트 툴팁을 띄우기 위해 리스너 구현
     */
    @Override
    public void onStampAdd(StampObject target) {
    	// Handles only STAMP-typed stamps. The tooltip check is posted to the button's queue, so
    	// it runs later on the UI thread.
    	if (DecoType.STAMP.equals(target.type))
			manualEditBtnLayout.post(new Runnable() {
				public void run() {
					tooltipController.checkGenericSmartTooltip(
							SmartTooltipType.SMART_TOOLTIP_STAMP_DETAIL,
							manualEditBtnLayout);
				}
			});
    }
    
    /**
     * 프레임의 수동보정 버튼에 대한 스마트 툴팁을 띄우기 위해 외부에서 호출한다
     */
    public void checkFrameDetailSmartTooltip() {
		// Posted the same way as the stamp tooltip, but checks the frame detail tooltip type.
		manualEditBtnLayout.post(new Runnable() {
			public void run() {
				tooltipController.checkGenericSmartTooltip(
						SmartTooltipType.SMART_TOOLTIP_FRAME_DETAIL,
						manualEditBtnLayout);
			}
		});
    }
    
    private void updateStampNStatStampAreaCode() {
    	// Applies only with the stamp strategy and outside live mode, where LSD stays fixed.
    	// Otherwise it picks the brush or standard code from the stamp kind.
    	if (currentStrategy == stampStrategy) {
    		if (!AREA_CODE_LSD.equalsIgnoreCase(nStatStampAreaCode)) {
    			boolean isBrushStamp = stampStrategy.isBrushStamp();
    			nStatStampAreaCode = isBrushStamp ? AREA_CODE_BSD : AREA_CODE_STD;
    		}
    	}
    }
    
}
