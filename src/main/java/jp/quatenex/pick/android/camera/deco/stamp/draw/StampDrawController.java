/*
 * Runs a drawing screen where the user paints a stamp on a BrushView over a chosen background,
 * then either crops and saves the painted area or cancels. The constructor wires up the brush view
 * and a ScreenScaleCalculator, which is fed by calculatorHolder and reports through
 * scaledChangedListener. It also sets up a zoom button controller, the background buttons, and a
 * BrushUIController whose uiChangeListener callbacks forward to the brush view. Brush touches fold
 * the background row, refresh the OK button and move the thickness layout. Zoom gestures go to the
 * scale calculator, whose matrix comes back to the brush view. The background choice,
 * isDefaultBrush and photoImg are shared state. Finishing sets RESULT_OK with the stamp's uri and
 * center, or RESULT_CANCELED.
 */
package jp.quatenex.pick.android.camera.deco.stamp.draw;

import static jp.quatenex.common.android.image.SafeBitmap.getBitmapSafely;
import static jp.quatenex.pick.android.common.helper.AlertDialogHelper.showAlertDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.BrushTabActivity;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.common.widget.BrushView;
import jp.quatenex.pick.android.camera.common.widget.BrushView.BrushType;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.brush.BrushThicknessType;
import jp.quatenex.pick.android.camera.deco.controller.BrushUIController;
import jp.quatenex.pick.android.camera.deco.controller.BrushUIController.OnBrushUIChangeListener;
import jp.quatenex.pick.android.camera.deco.controller.DecoZoomBtnController;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.listener.ScreenScaleChangedListener;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleCalculator;
import jp.quatenex.pick.android.camera.deco.screenscale.ScreenScaleCalculator.CalculatorHolder;
import jp.quatenex.pick.android.camera.deco.widget.AvoidingDecoMotionLayout;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.nstat.NStatHelper.NStatMode;
import jp.quatenex.pick.camera.R;

/**
 * Implements NStatModeAware so every statistics event sent here is tagged BEAUTY or NONE,
 * depending on the isBeautyMode flag given to the constructor.
 */
public class StampDrawController implements NStatModeAware {
    
	/**
	 * Bundle keys written by onSaveInstanceState and read by onRestoreInstanceState; both methods
	 * must use the same three keys.
	 */
	private static final String PARAM_BRUSH_TYPE = "paramBrushType";
	private static final String PARAM_BG_TYPE = "paramBGType";
	private static final String PARAM_IS_DEFAULT_BRUSH = "paramIsDefaultBrush";

	private Activity owner;
    private BrushView brushView;
    private BrushUIController uiController;
    private TextView bgSelectText;
    private ImageButton bgBtnWhite;
    private ImageButton bgBtnGray;
    private ImageButton bgBtnBlack;
    private ImageButton bgBtnPhoto;
    private ScreenScaleCalculator scaleCalculator;
    private DecoZoomBtnController zoomBtnController;
    private AvoidingDecoMotionLayout overlayLayout;
    /**
     * Stays true until onSelectBrushEffect applies a brush from the brush tab. While it is true,
     * each background change swaps in simple white or black through setDefaultBrushOnBGChanged.
     * After a restore it defaults to true when the key is absent.
     */
    private boolean isDefaultBrush = true;
    /**
     * Passed to BrushTabActivity so the brush tab screen opens on this tab; callers update it with
     * setLastSelectedBrushTab.
     */
    public BrushTabType lastSelectedBrushTab = BrushTabType.SIMPLE;
    private boolean isBeautyMode = false;
    /**
     * Photo for the PHOTO background. It is null until setPhotoImage, which calls increase on it.
     * finishBrush and the save callback release it, and onDestory force-releases it.
     */
    private SafeBitmap photoImg;
    
    /**
     * BrushUIController drives the brush view through these callbacks. Most of them only forward
     * to brushView. Undo and clear also refresh the OK button, because they can leave the canvas
     * empty.
     */
    private OnBrushUIChangeListener uiChangeListener = new OnBrushUIChangeListener() {

		@Override
		public void setBrushViewEnabled(boolean enabled){
			brushView.setEnabled(enabled);
		}

		@Override
		public void setBrushPaintMode(){
			brushView.setBrushType(BrushType.PAINT);
			if(!backgroundLayoutFolded) { //배경색 레이어가 열려있으면 닫아줌. (붓 터치중에 레이어가 열려있으면 안된다.)
				switchBackgroundBtnLayout();
			}
		}

		@Override
		public void setBrushEraserMode(){
			brushView.setBrushType(BrushType.ERASER);
			if(!backgroundLayoutFolded) { //배경색 레이어가 열려있으면 닫아줌. (붓 터치중에 레이어가 열려있으면 안된다.)
				switchBackgroundBtnLayout();
			}
		}

		@Override
		public void undoBrushView(){ 
			brushView.undo();
			// Undo may remove the only stroke, so the OK button state is read again from
			// hasBrushData.
			refreshBrushOkBtnStatus();
		}

		@Override
		public void clearBrushView(){
			brushView.clearAll();
			refreshBrushOkBtnStatus();
		}

		@Override
		public void onStyleButtonClicked() {
			// StampDrawActivity.REQ_CODE_SELECT_BRUSH is the request code the result of the brush tab
			// screen comes back with.
			BrushTabActivity.startActivity(owner, StampDrawActivity.REQ_CODE_SELECT_BRUSH, isBeautyMode, lastSelectedBrushTab, DecoListHelper.getComputedListHeight(owner), true);
		}

		@Override
		public void onChangedDetailLayoutVisibility(boolean isShowing) {
			// The zoom overlay is hidden while the detail layout shows and comes back when it
			// closes. An open background row is folded in both cases.
			overlayLayout.setVisibility(isShowing ? View.GONE : View.VISIBLE);
			if(!backgroundLayoutFolded) {
				switchBackgroundBtnLayout();
			}
		}

		@Override
		public void setBrushViewThickness(int getPaintBrushThicknessValue) {
			brushView.setBrushThickness(getPaintBrushThicknessValue);
		}

		@Override
		public void setPaintBrushRollingImageRatio(float ratio) {
			brushView.setPaintBrushRollingImageRatio(ratio);
		}

		@Override
		public BrushEffectType getPaintBrushEffectType() {
			return brushView.getPaintBrushEffectType();
		}

		@Override
		public BrushEffectInfo getPaintBrushEffectInfo() {
			return brushView.getPaintBrushEffectInfo();
		}
		
		@Override
		public BrushEffectInfo getOriginPaintBrushEffectInfo() {
			return brushView.getOriginPaintBrushEffectInfo();
		}

		@Override
		public void setPaintBrushFillEffect(boolean isFillBtnSelected) {
			brushView.setPaintBrushFillEffect(isFillBtnSelected);
		}

		@Override
		public boolean getPaintBrushFillEffect() {
			return brushView.getPaintBrushFillEffect();
		}

		@Override
		public boolean isAvaliableUndo() {
			return brushView.isAvaliableUndo();
		}

		@Override
		public boolean hasBrushData() {
			return brushView.hasBrushData();
		}

		@Override
		public void onBrushEffectInfoChanged(BrushEffectInfo brushEffectInfo) {
			brushView.setPaintBrushEffect(brushEffectInfo);
		}

		
		
    };

    /**
     * Gives the scale calculator the brush view's own size with zero margins, so scaling covers
     * the brush view alone. Width and height are read at each call, so they follow the size set in
     * initBrushView once layout has run.
     */
    private CalculatorHolder calculatorHolder = new CalculatorHolder() {
        @Override
        public int getLeftMargin() {
            return 0;
        }
        
        @Override
        public int getTopMargin() {
            return 0;
        }
        
        @Override
        public Size getPreviewSize() {
            return new Size(brushView.getWidth(), brushView.getHeight());
        }
        
        @Override
        public float getCurrentAspectRatio() {
            return (float)brushView.getWidth() / (float)brushView.getHeight();
        }
    };

    /**
     * The zoom button controller is told only when isScaleChanged is set. The matrix itself is
     * applied to the brush view on every call, so moves without a scale change still update the
     * view. onResetScale does nothing here.
     */
    private ScreenScaleChangedListener scaledChangedListener = new ScreenScaleChangedListener() {
        @Override
        public void onResetScale() {
            
        }
        
		@Override
		public void onCurrentScaleMatrixChanged(Matrix matrix, float scaledRatio, boolean isScaleChanged, boolean notifyWhenChanged) {
            if(isScaleChanged) {
                zoomBtnController.onScaleChanged(scaledRatio, notifyWhenChanged);
            }

            brushView.setImageMatrix(matrix);
            brushView.zoomImmediately(matrix);
        }
    };

	/**
	 * Tapping this layout opens or folds the row of background buttons.
	 */
	private View backgroundBtnLayout;

	private BackgroundType selectedBackgroundType = BackgroundType.WHITE;

	/**
	 * True while only the selected background button is visible. switchBackgroundBtnLayout is the
	 * only place that flips it. Paint, eraser, detail-layout changes and every brush touch fold
	 * the row when it is open.
	 */
	private boolean backgroundLayoutFolded = true;
    
    /**
     * Each constant holds the view id of its button, so switchBackgroundBtnLayout and refreshBGBtn
     * can show the selected button by id. The constant is saved under PARAM_BG_TYPE.
     */
    public static enum BackgroundType {
        WHITE(R.id.stamp_draw_bg_white),
        GRAY(R.id.stamp_draw_bg_gray),
        BLACK(R.id.stamp_draw_bg_black),
        PHOTO(R.id.stamp_draw_bg_photo);
        
        int resId;
		BackgroundType(int resId) {
			this.resId = resId;
		}
		
		public int getResourceId() {
			return resId;
		}
    }
    
    /**
     * The order matters. The brush view must exist before the scale calculator, which takes it
     * directly and reads its size through calculatorHolder. setBackgroundType runs last because it
     * needs the background buttons and, through setDefaultBrushOnBGChanged, the uiController built
     * in init.
     */
    public StampDrawController(Activity owner, TooltipController tooltipController, int photoWidth, int photoHeight, boolean isBeautyMode){
        this.owner = owner;
        this.isBeautyMode = isBeautyMode;
        initBrushView(photoWidth, photoHeight);
        scaleCalculator = new ScreenScaleCalculator(calculatorHolder, scaledChangedListener, brushView);
        zoomBtnController = new DecoZoomBtnController(owner, scaleCalculator, null, false);
        overlayLayout = (AvoidingDecoMotionLayout)owner.findViewById(R.id.deco_zoom_overlay_layout_inflated_id);
        initBackgroundLayout();
        init(tooltipController);
        setBackgroundType(BackgroundType.WHITE);
    }

    /**
     * Sets up the OK and cancel buttons, then the UI controller. The brush starts with an identity
     * matrix and the simple black brush with its matching style icon. The thickness view is hidden
     * at first.
     */
    private void init(TooltipController tooltipController){
        initGnbButtons();
        uiController = new BrushUIController(owner, uiChangeListener, tooltipController, isBeautyMode);
        setBrushViewImageMatrix();
        setOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_BLACK);
        setStyleBtnImageResource(R.drawable.simple_01_12);
        uiController.showPaintThicknessView(false);
    }

	/**
	 * Sizes the view to the given photo width and height before layout. Touches go to
	 * processTouchEvent. Each finished stroke turns on the controller's mutable buttons and
	 * rechecks OK. Zoom gestures send their matrix to the scale calculator, which answers through
	 * scaledChangedListener.
	 */
	private void initBrushView(int photoWidth, int photoHeight){
        brushView = (BrushView)owner.findViewById(R.id.photo_stamp_brush_view);
        brushView.getLayoutParams().width = photoWidth;
        brushView.getLayoutParams().height = photoHeight;
        brushView.requestLayout();
        
        brushView.setOnBrushTouchListener(new BrushView.OnBrushTouchListener() {

			@Override
			public void onTouch(MotionEvent event) {
				processTouchEvent(event);
			}
			
			@Override
			public void endStroke() {
				uiController.setMutableBtnStatus(true);
				refreshBrushOkBtnStatus();
			}

			@Override
			public void zoom(Matrix matrix, boolean isMaxZoom) {
				scaleCalculator.setZoomMatrix(matrix, isMaxZoom);
			}
        });
    }

    /**
     * Both buttons send a cmr_drm statistics event before acting. Cancel goes through the same
     * confirm path as back. The initial OK state comes from hasBrushData, so OK starts disabled on
     * an empty canvas.
     */
    private void initGnbButtons() {
    	
    	owner.findViewById(R.id.deco_brush_bottom_btn_layout).setVisibility(View.VISIBLE);
    	
		owner.findViewById(R.id.photo_stamp_draw_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "ok");
				saveAndFinish();
			}
		});
		owner.findViewById(R.id.photo_stamp_draw_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "cancel");
                onBrushCancel();
            }
        });
        
        refreshBrushOkBtnStatus();
    }

	private void setBrushViewImageMatrix() {
		Matrix matrix = new Matrix();
        brushView.setImageMatrix(matrix);
	}

	/**
	 * Called for each brush touch event. The overlay receives the touch point with its coordinates
	 * truncated to whole pixels.
	 */
	public void processTouchEvent(MotionEvent e){
	    if(!backgroundLayoutFolded){ //배경색 레이어가 열려있으면 닫아줌. (붓 터치중에 레이어가 열려있으면 안된다.)
            switchBackgroundBtnLayout();
        }
	    
        refreshBrushOkBtnStatus();
        uiController.moveThicknessLayout(e);
        overlayLayout.onDecoMotionScroll(new Point((int) e.getX(), (int) e.getY()));
    }
    
    /**
     * A null bitmap, a null drawing rect or an empty drawing rect counts as nothing drawn, and the
     * screen closes at once without asking. Otherwise a dialog asks first. Only the positive
     * button closes the screen; any other choice just logs cancelno and keeps the drawing.
     */
    public void onBrushCancel(){
        SafeBitmap bitmap=brushView.getSafeBitmap();
        Rect rect = brushView.getEffectiveDrawingRect();
        if(bitmap == null || rect == null || rect.isEmpty()) {
        	finishBrush();
        	return;
        }
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "cancelyes");
                        finishBrush();
                    }else{
                        NStatHelper.sendEvent(getNStatMode(), "cmr_drm", "cancelno");
                    }
                }
            };
            String message = owner.getString(R.string.common_cancel_message);
            showAlertDialog(owner, message, R.string.alert_canceling_cancel, R.string.alert_common_cancel_message_positive, listener, null);
    }

    /**
     * Resets the strokes and the paint type, then disables the mutable buttons and the view so no
     * further stroke lands. It releases the photo only if it still holds a bitmap, then ends with
     * RESULT_CANCELED.
     */
    private void finishBrush() {
        brushView.reset();
        uiController.setMutableBtnStatus(false);
        brushView.setBrushType(BrushType.PAINT);
        if(getBitmapSafely(photoImg) != null){
            photoImg.release();
        }
        brushView.setEnabled(false);
        owner.setResult(Activity.RESULT_CANCELED);
        owner.finish();
    }
    
    public void setLastSelectedBrushTab(BrushTabType tabType) {
    	this.lastSelectedBrushTab = tabType;
    }
    
    private void setOriginPaintBrushEffect(BrushEffectInfo object) {
    	brushView.setOriginPaintBrushEffect(object);
    	uiController.setBrushEffect(object);
    }

	public void setStyleBtnImageResource(int resId) {
		uiController.setStyleBtnImageResource(resId);
	}

	/**
	 * Receives a brush picked on the brush tab and clears isDefaultBrush, so later background
	 * changes keep this brush. The fill button is enabled only for types that are not rolling
	 * effects. DASHED_LINE selects DASH thickness; every other type selects NORMAL.
	 */
	public void onSelectBrushEffect(BrushEffectInfo object) {
		isDefaultBrush = false;
		brushView.setBrushType(BrushType.PAINT);
		setOriginPaintBrushEffect(object);
		BrushEffectType type = object.type;
		uiController.setFillBtnStatus(!type.isRollingEffectType());
		uiController.setThicknessType(type == BrushEffectType.DASHED_LINE ?BrushThicknessType.DASH : BrushThicknessType.NORMAL);
	}

	/**
	 * OK is enabled with white text only when the brush view has data. Otherwise it is disabled
	 * and uses the disabled color from resources.
	 */
	private void refreshBrushOkBtnStatus(){
        boolean bitmapNotNull = brushView.hasBrushData();
        Button okBtn = ((Button)owner.findViewById(R.id.photo_stamp_draw_ok));
        okBtn.setTextColor( bitmapNotNull ? 0xffffffff : owner.getResources().getColor(R.color.ok_btn_disabled_color));
        okBtn.setEnabled(bitmapNotNull);
    }

   
	/**
	 * The UI controller gets the back press first. Only when it returns false does the cancel
	 * flow, with its confirm dialog, run.
	 */
	public void onBackPressed() {
        if(!uiController.onBackPressed()) {
            onBrushCancel();
        }
    }

    /**
     * Releases the brush bitmap. The photo is force-released only if it still holds a bitmap.
     */
    public void onDestory() {
        brushView.releaseBitmap();
        if(getBitmapSafely(photoImg) != null){
            photoImg.forceToRelease();
        }
    }

	/**
	 * The brush type, background and whether a brush was picked are saved beside the view and
	 * controller state; restore reads them back with the same keys.
	 */
	public void onSaveInstanceState(Bundle outState) {
		brushView.onSaveInstanceState(outState);
		outState.putSerializable(PARAM_BRUSH_TYPE, brushView.getBrushType());
		outState.putSerializable(PARAM_BG_TYPE, selectedBackgroundType);
		outState.putBoolean(PARAM_IS_DEFAULT_BRUSH, isDefaultBrush);
		uiController.onSaveInstanceState(outState);
	}
	/**
	 * Brush view data is restored first so that the OK refresh sees the restored strokes. The
	 * brush type is passed on to the UI controller at the end.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		brushView.onRestoreInstanceState(savedInstanceState, false);
		BrushType brushType = (BrushType)savedInstanceState.getSerializable(PARAM_BRUSH_TYPE);
		brushView.setBrushType(brushType);
		refreshBrushOkBtnStatus();
		selectedBackgroundType = (BackgroundType)savedInstanceState.getSerializable(PARAM_BG_TYPE);
		isDefaultBrush = savedInstanceState.getBoolean(PARAM_IS_DEFAULT_BRUSH, true);
		// A photo background is only restored when the photo is already loaded; otherwise the view
		// gets plain gray and selectedBackgroundType stays PHOTO, so a later setPhotoImage applies
		// it.
		if(selectedBackgroundType == BackgroundType.PHOTO) {
			if(getBitmapSafely(photoImg) != null) {
				setBackgroundType(selectedBackgroundType);
				refreshBGBtn();
			} else {
				brushView.setBackgroundColor(Color.GRAY);
			}
		} else {
			setBackgroundType(selectedBackgroundType);
			refreshBGBtn();
		}
		uiController.onRestoreInstanceState(savedInstanceState, brushType);
	}
    /**
     * Returns silently when there is no bitmap or the drawing rect is null or empty; the OK button
     * is normally disabled in that case. Otherwise it crops the drawing rect into a new bitmap
     * named "mystamp_" plus a timestamp, caches it, and saves it with progress. When the save
     * completes it returns the bitmap's uri and center to the caller.
     */
    private void saveAndFinish() {
        SafeBitmap brushBitmapTmp = brushView.getSafeBitmap();
    	Bitmap limitChrBitmap = getBitmapSafely(brushBitmapTmp);
        if(limitChrBitmap == null)	return ;
    	
        Rect rect = brushView.getEffectiveDrawingRect();
    	if(rect == null || rect.isEmpty()) {
    		return;
    	}
    	
        Date today = new Date();
        // Locale.ENGLISH keeps the timestamp digits and format fixed whatever the device locale
        // is.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);

        // Example: with rect.left 900, width 300 and a bitmap 1000 wide, the offset is 200, so
        // rectWidth becomes 100 and the crop spans x 900 to 1000. The height is clipped the same
        // way against rect.top.
        int rectWidth = rect.width();
        int rectHeight = rect.height();
        
        // keep the crop area inside the bitmap bounds
        if(rect.left + rect.width() > limitChrBitmap.getWidth()) {
        	int offset = (rect.left + rect.width()) - limitChrBitmap.getWidth();
        	rectWidth -= offset; 
        }
        
        if(rect.top + rect.height() > limitChrBitmap.getHeight()) {
        	int offset = (rect.top + rect.height()) - limitChrBitmap.getHeight();
        	rectHeight -= offset; 
        }
        
        final SafeBitmap stampDrawBitmap = CameraBitmapDecoder.createBitmap(brushBitmapTmp, rect.left, rect.top, rectWidth, rectHeight, null, true, "mystamp_" + date.format(today));
        // Uses the unclipped rect size with integer halves. For example, left 10 and width 31 give
        // x = 10 + 15 = 25.
        final PointF center = new PointF(rect.left + rect.width() /2, rect.top + rect.height()/2);
        
        MyStampHelper.addSafeBitmapToMemoryCache(stampDrawBitmap);
        MyStampHelper.saveWithProgress(owner, stampDrawBitmap, HistoryType.MYSTAMP_BRUSH, 1f, true,
                new MyStampHelper.OnMyStampSaveCompletedListener() {
                    @Override
                    public void onSaveCompleted(boolean succeeded) {
                        // succeeded is not checked; RESULT_OK with the uri and center is set
                        // either way.
                        uiController.setMutableBtnStatus(false);

                        Intent data = new Intent();
                        data.putExtra("resultPhotoUri", stampDrawBitmap.uri);
                        data.putExtra("resultStampCenter", center);

                        owner.setResult(Activity.RESULT_OK, data);
                        owner.finish();
                        // The photo is released 500 ms after finish is called, through a Handler
                        // on the calling thread's looper, and only if it still holds a bitmap.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getBitmapSafely(photoImg) != null) {
                                    photoImg.release();
                                }
                            }
                        }, 500);
                    }
                });
		// Runs as soon as saveWithProgress returns, not inside the completion callback. The
		// callback only reads stampDrawBitmap.uri.
		stampDrawBitmap.release();
    }

	/**
	 * Releases any previous photo before keeping the new one and calling increase on it. If PHOTO
	 * was already selected, for example after a restore with no photo loaded, the background is
	 * applied on the UI thread through runOnUiThread, whatever thread calls this.
	 */
	public void setPhotoImage(SafeBitmap img) {
		if(getBitmapSafely(photoImg) != null){
            photoImg.release();
        }
        
        this.photoImg = img;
	    this.photoImg.increase();
	    if(selectedBackgroundType == BackgroundType.PHOTO) {
    	    owner.runOnUiThread(new Runnable() {
    	        @Override
    	        public void run() {
    	            setBackgroundType(BackgroundType.PHOTO);
    	            refreshBGBtn();
    	        }
    	    });
	    }
	}

	/**
	 * Opening highlights the label and shows all colors. The photo button is shown only when
	 * photoImg is non-null. Folding hides all four buttons, then shows the selected one again by
	 * its resource id.
	 */
	private void switchBackgroundBtnLayout() {
	    if(backgroundLayoutFolded){
            bgSelectText.setTextColor(Color.parseColor("#FFE091"));
            bgBtnWhite.setVisibility(View.VISIBLE);
            bgBtnGray.setVisibility(View.VISIBLE);
            bgBtnBlack.setVisibility(View.VISIBLE);
            bgBtnPhoto.setVisibility(photoImg != null ? View.VISIBLE : View.GONE);
        }else {
            bgSelectText.setTextColor(Color.parseColor("#FFFFFF"));
            bgBtnWhite.setVisibility(View.GONE);
            bgBtnGray.setVisibility(View.GONE);
            bgBtnBlack.setVisibility(View.GONE);
            bgBtnPhoto.setVisibility(View.GONE);
            int resId = selectedBackgroundType.getResourceId();
            owner.findViewById(resId).setVisibility(View.VISIBLE);
        }
        backgroundLayoutFolded = !backgroundLayoutFolded;
    }
	
	/**
	 * Shows only the selected background's button, like folding does, but leaves the label color
	 * and backgroundLayoutFolded unchanged. It is used after a restore and after a late photo
	 * load.
	 */
	private void refreshBGBtn() {
		bgBtnWhite.setVisibility(View.GONE);
        bgBtnGray.setVisibility(View.GONE);
        bgBtnBlack.setVisibility(View.GONE);
        bgBtnPhoto.setVisibility(View.GONE);
        int resId = selectedBackgroundType.getResourceId();
        owner.findViewById(resId).setVisibility(View.VISIBLE);
	}

    private void initBackgroundLayout() {
        backgroundBtnLayout = owner.findViewById(R.id.stamp_draw_background_btn_layout);
        bgSelectText = (TextView) owner.findViewById(R.id.stamp_draw_bg_text);
        bgBtnWhite = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_white);
        bgBtnGray = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_gray);
        bgBtnBlack = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_black);
        bgBtnPhoto = (ImageButton) owner.findViewById(R.id.stamp_draw_bg_photo);

        backgroundBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBackgroundBtnLayout();
            }
        });
        // While the row is folded, a tap on the one visible button only opens the row. While it is
        // open, the tap applies that background and the row stays open.
        bgBtnWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                onSelectBackgroundBtn(BackgroundType.WHITE);
            }
        });

        bgBtnGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                onSelectBackgroundBtn(BackgroundType.GRAY);
            }
        });

        bgBtnBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                onSelectBackgroundBtn(BackgroundType.BLACK);
            }
        });

        bgBtnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                onSelectBackgroundBtn(BackgroundType.PHOTO);
            }
        });
    }

    private void onSelectBackgroundBtn(BackgroundType bgType) {
        if(backgroundLayoutFolded){
            switchBackgroundBtnLayout();
        }else{
            setBackgroundType(bgType);
        }
    }

    /**
     * Stores the type first, then clears the selection on all four buttons before selecting one.
     * Color types drop any image bitmap. PHOTO with no loaded bitmap shows an out-of-memory toast
     * and returns early. In that case selectedBackgroundType stays PHOTO, no button is selected,
     * and the default brush is not updated.
     */
    private void setBackgroundType(BackgroundType bgType) {

        selectedBackgroundType = bgType;
        bgBtnWhite.setSelected(false);
        bgBtnGray.setSelected(false);
        bgBtnBlack.setSelected(false);
        bgBtnPhoto.setSelected(false);

        switch (bgType) {
            case WHITE:
                brushView.setImageBitmap(null);
                brushView.setBackgroundColor(Color.WHITE);
                bgBtnWhite.setSelected(true);
                break;

            case GRAY:
                brushView.setImageBitmap(null);
                brushView.setBackgroundColor(Color.GRAY);
                bgBtnGray.setSelected(true);
                break;

            case BLACK:
                brushView.setImageBitmap(null);
                brushView.setBackgroundColor(Color.BLACK);
                bgBtnBlack.setSelected(true);
                break;

            case PHOTO:
                if(photoImg != null && getBitmapSafely(photoImg) != null){
                    brushView.setBackgroundColor(Color.parseColor("#4c23282f"));
                    brushView.setImageBitmap(photoImg.getBitmap());
                    bgBtnPhoto.setSelected(true);
                }
                else {
                    CustomToastHelper.show(owner.getString(R.string.exception_out_of_memory));
                    return ;
                }
                break;
            default:
                break;
        }
        setDefaultBrushOnBGChanged();
    }

    /**
     * Only matters while isDefaultBrush is true. BLACK gets SIMPLE_WHITE with icon simple_01_01,
     * so strokes stay visible. WHITE, GRAY and PHOTO get SIMPLE_BLACK with icon simple_01_12.
     */
    private void setDefaultBrushOnBGChanged() {
		if(isDefaultBrush) {
			if(selectedBackgroundType == StampDrawController.BackgroundType.BLACK){ 
				setOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_WHITE);
				setStyleBtnImageResource(R.drawable.simple_01_01);
			} else {
				setOriginPaintBrushEffect(BrushEffectInfo.SIMPLE_BLACK);
				setStyleBtnImageResource(R.drawable.simple_01_12);
			}
		}
	}

	/**
	 * Every cmr_drm event in this controller is sent with this mode.
	 */
	@Override
	public NStatMode getNStatMode() {
		return isBeautyMode ? NStatMode.BEAUTY : NStatMode.NONE;
	}

}
