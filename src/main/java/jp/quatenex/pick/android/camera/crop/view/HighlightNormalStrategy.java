/*
 * Drives a rectangular crop box over an image. The crop rectangle is held in image coordinates and
 * mapped through mainMatrix to a screen rectangle; touches are hit-tested against handles on that
 * screen rectangle, and drags become moves or resizes that stay inside the image. setup must run
 * first, because it supplies the matrix, image bounds, crop rect and drawables that every other
 * method reads. With maintainAspectRatio, the four corners resize the box symmetrically about its
 * centre at its initial ratio. Without it, the four edge midpoints move one side at a time, and
 * shapes outside 16:9 to 9:16 are pulled back, with an alert shown at most once per setup.
 * computeLayout is the shared step that refreshes drawRect and limitedRect after each change, and
 * draw paints the dimmed surround, outline and handle buttons from them.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.DottedRectDrawer;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropDisplayInfo;
import jp.quatenex.pick.android.camera.crop.model.ShapeCropPathItem;
import jp.quatenex.pick.android.camera.crop.view.HighlightView.ModifyMode;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.stamp.FocusRectCalculator;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.TouchHelper;

public class HighlightNormalStrategy implements HighlightStrategy {
	/**
	 * Minimum crop side before scaling; getWidthCap multiplies it by dispScale, and also by
	 * initialAspectRatio when that is below 1.
	 */
	private static final int CROP_MIN_SIZE = 150;

	private static final float RATIO_9 = 9.0f;
	private static final float RATIO_16 = 16.0f;
	
	private static final float MAX_RATIO = 1.0f;
	/**
	 * 9/16 = 0.5625 is the narrowest short-to-long side ratio isAvailableRatio accepts in free
	 * mode; MAX_RATIO of 1 is the square.
	 */
	private static final float MIN_RATIO = RATIO_9 / RATIO_16;
	
	private ModifyMode modifyMode = ModifyMode.None;
	
	private Context context;
	private final Paint focusPaint = new Paint();
	private final Paint outlinePaint = new Paint();

	boolean maintainAspectRatio = false;
	/**
	 * Width over height of the crop rect at setup; ratio-mode growth and the minimum height both
	 * derive from it, e.g. a 300x200 crop gives 1.5.
	 */
	private float initialAspectRatio;
	private RectF imageRect; // image rect of loaded data.
	public Matrix mainMatrix;
	
	/**
	 * crop rect which is selected on current image. used when calculate
	 * original image rect.
	 */
	RectF cropRect;

	/**
	 * draw rect of screen which is computed by crop rect and matrix info.
	 */
	Rect drawRect;

	/**
	 * Read only by getWidthCap, which fits an aspectX:aspectY box into the image.
	 */
	private int aspectX, aspectY;
	private DottedRectDrawer dottedRectDrawer;
	/**
	 * Screen rect from FocusRectCalculator.getLimitedRect, rebuilt by every computeLayout call;
	 * hit tests and drawing combine it with the crop's screen rect through getBiggerRect.
	 */
	private RectF limitedRect;
	private float dispScale = 1.0f;
	
	private Drawable resizeDrawableWidth;
	private Drawable resizeDrawableRatioWidth;

	private Drawable resizeDrawableWidthTab;
	private Drawable resizeDrawableRatioWidthTab;

	private Drawable resizeDrawableHeight;
	private Drawable resizeDrawableRatioHeight;

	private Drawable resizeDrawableHeightTab;
	private Drawable resizeDrawableRatioHeightTab;
	
	/**
	 * Counts over-ratio episodes that setMode has closed since setup; the alert is shown only
	 * while it equals 1.
	 */
	private int ratioOverCount = 0;
	private Dialog ratioOverDialog;
	/**
	 * Set on the first out-of-range free-mode result so that one drag counts once; setMode clears
	 * it and bumps ratioOverCount.
	 */
	private boolean isRatioOver = false;
	
	public HighlightNormalStrategy(Context context) {
		this.context = context;
	}
	
	/**
	 * Keeps a reference to the caller's cropRect, so later moves and resizes write straight into
	 * it, while the matrix and image rect are copied. mainMatrix and cropRect must be assigned
	 * before computeLayout runs, and init reloads the handle drawables on every call.
	 */
	@Override
	public void setup(Matrix m, Rect imageRect, RectF cropRect, int aspectX, int aspectY, boolean maintainRatio, float dispScale) {
		// Resetting both fields lets the over-ratio alert appear again for this new session.
		ratioOverCount = 0;
		isRatioOver = false;
		mainMatrix = new Matrix(m);
		this.cropRect = cropRect;
		this.imageRect = new RectF(imageRect);
		this.maintainAspectRatio = maintainRatio;
		this.dispScale = dispScale;
		
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		// Taken before any drag, so ratio-mode resizes keep this ratio rather than
		// aspectX:aspectY.
		initialAspectRatio = cropRect.width() / cropRect.height();
		drawRect = computeLayout();

		// Fills everything outside the crop box in draw.
		focusPaint.setColor(0xb223282f);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(context.getResources().getColor(R.color.camera_crop_rectangle_line_color));

		dottedRectDrawer = new DottedRectDrawer();
		modifyMode = ModifyMode.None;
		init();
	}
	
	/**
	 * Loads four handle drawables and their pressed variants; drawButtons and
	 * drawNormalFreeCropButtons choose among them by mode and maintainAspectRatio.
	 */
	private void init() {
		Resources res = context.getResources();
		resizeDrawableRatioWidth = res.getDrawable(R.drawable.camera_album_btn_scale01);
		resizeDrawableRatioWidthTab = res.getDrawable(R.drawable.camera_album_btn_scale01_pressed);

		resizeDrawableRatioHeight = res.getDrawable(R.drawable.camera_album_btn_scale02);
		resizeDrawableRatioHeightTab = res.getDrawable(R.drawable.camera_album_btn_scale02_pressed);
		
		resizeDrawableWidth = res.getDrawable(R.drawable.camera_album_btn_scale04);
		resizeDrawableWidthTab = res.getDrawable(R.drawable.camera_album_btn_scale04_press);

		resizeDrawableHeight = res.getDrawable(R.drawable.camera_album_btn_scale03);
		resizeDrawableHeightTab = res.getDrawable(R.drawable.camera_album_btn_scale03_press);
	}

	/**
	 * Every call, even one repeating the current mode, closes a pending over-ratio episode by
	 * bumping ratioOverCount; the stored mode changes only when it differs.
	 */
	@Override
	public void setMode (ModifyMode mode, boolean isTouchDown) {
		if (isRatioOver) {
			ratioOverCount++;
			isRatioOver = false;	
		}
		if (mode != modifyMode) {
			modifyMode = mode;
		}
	}

	@Override
	public ModifyMode getMode() {
		return modifyMode;
	}
	
	@Override
	public RectF getCropRect() {
		return cropRect;
	}
	
	@Override
	public float getRotateDegrees() {
		return 0;
	}
	
	@Override
	public void setPathItem(ShapeCropPathItem pathItem) {
	}
	
	/**
	 * Copies into the existing matrix and crop rect, so setup must have run; drawRect and
	 * limitedRect are then rebuilt.
	 */
	@Override
	public void setDisplayInfo(ShapeCropDisplayInfo info) {
		mainMatrix.set(info.mainMatrix);
		cropRect.set(info.cropRect);
		drawRect = computeLayout();
	}
	
	/**
	 * Reports no path item, zero rotation and no flips, matching getRotateDegrees and the flip
	 * getters.
	 */
	@Override
	public ShapeCropDisplayInfo getDisplayInfo(Matrix baseMatrix, Matrix viewSuppMatrix) {
		return new ShapeCropDisplayInfo(baseMatrix, viewSuppMatrix, mainMatrix, null, cropRect, 0, false, false);
	}
	
	@Override
	public void setMainMatrix(Matrix matrix) {
		this.mainMatrix.set(matrix);
	}
	
	@Override
    public void initDrawMatrix() {
    }
	
	@Override
	public void clearCompensation() {
	}
	
	@Override
	public void initFlipFlag() {
	}
	
	@Override
	public boolean isHorizontalFlip() {
		return false;
	}
	
	@Override
	public boolean isVerticalFlip() {
		return false;
	}
	
	@Override
	public boolean isPreviewMode() {
		return false;
	}
	
	@Override
	public void startPreviewMode() {
	}
	
	@Override
	public void endPreviewMode() {
	}
	
	/**
	 * True once setup has populated all three fields.
	 */
	@Override
	public boolean isAvailable() {
		return (mainMatrix != null && cropRect != null && imageRect != null);
	}
	
	@Override
	public void invalidate() {
		drawRect = computeLayout();
	}
	
	/**
	 * Recomputes the layout rather than reading drawRect, so the result follows the current
	 * matrix; it also refreshes limitedRect, and x and y are truncated to int before testing.
	 */
	@Override
	public boolean contains(float x, float y) {
		Rect r = computeLayout();
		return r.contains((int) x, (int) y);
	}
	
	/**
	 * Ratio mode offers corner handles and free mode offers edge handles; the code returned is
	 * what handleMotion and grow expect as edge.
	 */
	@Override
	public int getHit(float x, float y) {
	    int retval;
		if (maintainAspectRatio) {
	        retval = getNormalCropHit(x, y);
	    } else {
	        retval = getNormalCropHitWithoutRatio(x, y);
	    }
	    return retval;
	}
	
	// edge hit codes: 2 left, 4 top, 8 right, 16 bottom
	private int getNormalCropHitWithoutRatio(float x, float y) {
        // computeLayout also refreshes limitedRect, which getBiggerRect reads on the next line, so
        // this order matters.
        Rect r = computeLayout();
        RectF biggerRect = FocusRectCalculator.getBiggerRect(new RectF(r), limitedRect);
        ArrayList<HitProperties> list = new ArrayList<HighlightNormalStrategy.HitProperties>();
        // Handles sit at the midpoint of each side of the enlarged rect.
        list.add(new HitProperties(new PointF(biggerRect.left, (biggerRect.top + biggerRect.bottom) / 2), 2));
        list.add(new HitProperties(new PointF((biggerRect.left + biggerRect.right) / 2, biggerRect.top), 4));
        list.add(new HitProperties(new PointF(biggerRect.right, (biggerRect.top + biggerRect.bottom) / 2), 8));
        list.add(new HitProperties(new PointF((biggerRect.left + biggerRect.right) / 2, biggerRect.bottom), 16));
        return getHitValue(x, y, list, biggerRect);
    }
	
	// corner hit codes: 128 top-left, 256 top-right, 512 bottom-left, 1024 bottom-right
	private int getNormalCropHit(float x, float y) {
        Rect r = computeLayout();
        RectF biggerRect = FocusRectCalculator.getBiggerRect(new RectF(r), limitedRect);
        ArrayList<HitProperties> list = new ArrayList<HighlightNormalStrategy.HitProperties>();
        // Handles sit at the four corners of the enlarged rect.
        list.add(new HitProperties(new PointF(biggerRect.left, biggerRect.top), 128));
        list.add(new HitProperties(new PointF(biggerRect.right, biggerRect.top), 256));
        list.add(new HitProperties(new PointF(biggerRect.left, biggerRect.bottom), 512));
        list.add(new HitProperties(new PointF(biggerRect.right, biggerRect.bottom), 1024));
        return getHitValue(x, y, list, biggerRect);
    }
	
	// returns 1 for no hit, 32 for a move inside the rect, otherwise the nearest handle's code
	private int getHitValue(float x, float y, ArrayList<HitProperties> list, RectF rectF) {
		// 1 means no hit. The first handle in reach is taken, then replaced only by one whose
		// TouchHelper.spacing is strictly smaller, so ties keep the earlier handle in list order.
		int retval = 1;
		float hitDistance = 0;
		for (HitProperties proper : list) {
			PointF point = proper.point;
            // Each handle reacts anywhere in a 100 by 100 box around it, as tested by isContain.
            if (isContain(x, y, point.x, point.y)) {
            	if (retval == 1) {
            		retval = proper.growMode;
            		hitDistance = TouchHelper.spacing(x, y, point.x, point.y);
            		continue;
            	}
                
                float newHitDistance = TouchHelper.spacing(x, y, point.x, point.y);
                if (newHitDistance < hitDistance) {
                	retval = proper.growMode;
                	hitDistance = newHitDistance;
                }
            }
        }
		
        // Only when no handle is in reach does a touch inside the rect become a move (32); a point
        // near a handle resizes even if it lies inside the box.
        if (retval == 1 && rectF.contains((int) x, (int) y)) {
            retval = 32;
        }
		
		return retval;
	}
	
	/**
	 * Pairs a handle position with the hit code getHitValue returns for it.
	 */
	private class HitProperties {
		public PointF point;
		public int growMode;

		public HitProperties(PointF point, int growMode) {
			this.point = point;
			this.growMode = growMode;
		}
	}

	/**
	 * Takes a hit code from getHit and the finger's screen delta since the last event; only code 1
	 * reports unhandled. A move converts the screen delta to crop units by the crop-to-screen size
	 * ratio, e.g. a 400-unit crop shown 200 px wide turns dx 10 into 20. Resizing is skipped while
	 * the over-ratio alert is showing, yet the call still reports handled.
	 */
	@Override
	public boolean handleMotion(int edge, float x, float y, float lastX, float lastY) {
		boolean handled = true;
        if (edge == 1) {
        	handled = false;
        } else {
    		float dx = x - lastX;
    		float dy = y - lastY;
    		Rect r = computeLayout();
        	if (edge == 32) {
                moveBy(cropRect.width() / r.width() * dx, cropRect.height() / r.height() * dy);
            } else if (ratioOverDialog == null || !ratioOverDialog.isShowing()) {
            	grow(dx, dy, r, edge);
            }
        }
        return handled;
	}

    /**
     * Shifts the crop rect by dx, dy in crop units, clamped to the image, through moveCropRect.
     */
    void moveBy(float dx, float dy) {
        Rect invalRect = moveCropRect(dx, dy);
        invalRect.inset(-50, -50);
    }

    /**
     * Clamps after offsetting: with imageRect.left 0 and a new left of -15, the first correction
     * shifts by +15. The right/bottom correction runs second, so it wins if the crop is larger
     * than the image. The returned rect is the union of the old and new screen rects.
     */
    private Rect moveCropRect(float dx, float dy) {
        Rect invalidRect = new Rect(drawRect);

        // Put the cropping rectangle inside image rectangle.
        cropRect.offset(dx, dy);
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left),
                        Math.max(0, imageRect.top - cropRect.top));

        cropRect.offset(Math.min(0, imageRect.right - cropRect.right),
                        Math.min(0, imageRect.bottom - cropRect.bottom));

        drawRect = computeLayout();
        invalidRect.union(drawRect);
        return invalidRect;
    }
    
    /**
     * Converts the screen delta to crop units as a move does, skipping the scale when the layout
     * has zero size, then signs it so that a positive value always means grow.
     */
    private void grow(float dx, float dy, Rect r, int edge) {
		float xDelta = dx;
		float yDelta = dy;
		
        if (r.width() > 0) {
        	xDelta *= cropRect.width() / r.width();
        }
        if (r.height() > 0) {
        	yDelta *= cropRect.height() / r.height();
        }
        
        if (maintainAspectRatio) {
            // Left corners (128, 512) negate x and top corners (128, 256) negate y, so dragging
            // the top-left handle up and left yields positive deltas that enlarge the box.
            xDelta *= (edge & (128 | 512)) != 0 ? -1 : 1;
            yDelta *= (edge & (128 | 256)) == 0 ? 1 : -1;
        } else {
            // Left (2) negates x and top (4) negates y, so an outward drag on any edge yields a
            // positive delta; edges 2 and 8 later use only dx, and edges 4 and 16 only dy.
            xDelta *= (edge & (2 | 16)) != 0 ? -1 : 1;
            yDelta *= (edge & (2 | 4)) == 0 ? 1 : -1;
        }

        // Builds the candidate from a copy of cropRect, so cropRect itself changes only in
        // setCropRect.
        RectF resultRect = getGrowRect(xDelta, yDelta, edge);
        setCropRect(resultRect, edge);
    }
    
    /**
     * In free mode, an out-of-range ratio is first revised toward 16:9 or 9:16 on the dragged
     * side; the revised rect is then committed whether or not the alert fires.
     */
    private void setCropRect(RectF resultRect, int edge) {
        if (!maintainAspectRatio && !isAvailableRatio(resultRect)) {
            boolean edgeFlag = reviseResultRect(resultRect, edge);
            // edgeFlag true means the dragged side already reached the image border, and then no
            // alert is raised. The first episode since setup only sets isRatioOver; once a setMode
            // call closes it (count 1), the next episode shows the alert. The setMode(None) here
            // bumps the count to 2 at once, so the alert is not shown again until setup resets it.
            if (!isRatioOver && !edgeFlag) {
            	isRatioOver = true;
            	if (ratioOverCount == 1) {
            		setMode(ModifyMode.None, false);
    	            showRatioOverDialog(resultRect.width() >= resultRect.height() ? true : false);
            	}
            }
        }
        cropRect.set(resultRect);
        drawRect = computeLayout();
    }

    /**
     * Moves only the dragged side so the box reaches 16:9 (landscape) or 9:16 (portrait) along
     * that axis, keeping the opposite side fixed. E.g. edge 8 on a 200x90 rect: the effective
     * width is 16*90/9 = 160, so right moves in by 40 and the ratio becomes 90/160 = 0.5625. Other
     * edge codes leave the rect untouched and return false.
     */
    private boolean reviseResultRect(RectF resultRect, int edge) {
        float width = resultRect.width();
        float height = resultRect.height();
        
        boolean edgeFlag = false;
        if (edge == 2) {
        	float effectiveWidth = getEffectiveCropWidth(width, height);
        	edgeFlag = resultRect.left <= imageRect.left ? true : false;
        	float left = resultRect.left - (effectiveWidth - width);
        	resultRect.set(left, resultRect.top, resultRect.right, resultRect.bottom);
        } else if (edge == 8) {
        	float effectiveWidth = getEffectiveCropWidth(width, height);
            edgeFlag = resultRect.right >= imageRect.right ? true : false;
            float right = resultRect.right + (effectiveWidth - width);
            resultRect.set(resultRect.left, resultRect.top, right, resultRect.bottom);
        } else if (edge == 4) {
        	float effectiveHeight = getEffectiveCropHeight(width, height);
            edgeFlag = resultRect.top <= imageRect.top ? true : false;
            float top = resultRect.top - (effectiveHeight - height);
            resultRect.set(resultRect.left, top, resultRect.right, resultRect.bottom);
        } else if (edge == 16) {
        	float effectiveHeight = getEffectiveCropHeight(width, height);
            edgeFlag = resultRect.bottom >= imageRect.bottom ? true : false;
            float bottom = resultRect.bottom + (effectiveHeight - height);
            resultRect.set(resultRect.left, resultRect.top, resultRect.right, bottom);
        }
        return edgeFlag;
    }
    
    /**
     * Rounded width that makes a wider-than-tall rect 16:9, else 9:16; a square takes the 9:16
     * branch.
     */
    private int getEffectiveCropWidth(float width, float height) {
    	float effectiveWidth;
        if (width > height) {
        	effectiveWidth = RATIO_16 * height / RATIO_9;
        } else {
        	effectiveWidth = RATIO_9 * height / RATIO_16;	
        }
    	return Math.round(effectiveWidth);
	}

	/**
	 * E.g. portrait 160x300: 16*160/9 = 284.4, rounded to 284, so an edge-16 drag pulls the bottom
	 * up by 16.
	 */
	private int getEffectiveCropHeight(float width, float height) {
    	float effectiveHeight;
    	if (width > height) {
    		effectiveHeight = RATIO_9 * width / RATIO_16;
    	} else {
    		effectiveHeight = RATIO_16 * width / RATIO_9;
		}
    	return Math.round(effectiveHeight);
	}

    /**
     * Sizes are truncated to whole units first. Min over max is at most 1 for positive sizes, so
     * only MIN_RATIO can reject; a 0 by 0 rect gives NaN and returns false.
     */
    private boolean isAvailableRatio(RectF growRect) {
        int width = (int) growRect.width();
        int height =  (int) growRect.height();
        float minSize = Math.min(width, height);
        float maxSize = Math.max(width, height);
        float ratio = minSize / maxSize;
        if (ratio >= MIN_RATIO && ratio <= MAX_RATIO) {
        	return true;
        }
        return false;
    }
    
    /**
     * Passes 16, 9 or 9, 16 as format arguments to the string resource, by which side is longer,
     * and keeps the dialog so handleMotion can check isShowing.
     */
    private void showRatioOverDialog(boolean isLongWidth) {
    	String msg = context.getResources().getString(R.string.crop_not_support_over_ratio);
    	int xRatio = isLongWidth ? 16 : 9;
    	int yRatio = isLongWidth ? 9 : 16;
    	msg = String.format(msg, xRatio, yRatio);
        ratioOverDialog = AlertDialogHelper.showAlertDialogWithConfirmBtn(context, msg);
    }

    /**
     * In ratio mode the larger delta wins and the other follows initialAspectRatio: with a ratio
     * of 1.5, xDelta 6 and yDelta 2 become 6 and 4. Equal non-zero deltas take the x branch.
     */
    private RectF getGrowRect(float xDelta, float yDelta, int edge) {
        if (maintainAspectRatio) {
            if (xDelta != 0 && Math.abs(xDelta) >= Math.abs(yDelta)) {
            	yDelta = xDelta / initialAspectRatio;
            } else if (yDelta != 0 && Math.abs(yDelta) > Math.abs(xDelta)) {
            	xDelta = yDelta * initialAspectRatio;
            }
        } 
        
        RectF r = new RectF(cropRect);
        float[] delta = getComputedGrowDelta(xDelta, yDelta, r);
        r.set(maintainAspectRatio ? getTransGrowRect(r, delta[0], delta[1], edge) 
        								: getTransGrowRectWithoutRatio(r, delta[0], delta[1], edge));
        return r;
    }
    

    /**
     * Caps growth so the box cannot exceed the image size. Ratio mode grows both sides, hence
     * factor 2: image width 1000, crop width 900 and delta 80 give 900+160 > 1000, so delta
     * becomes (1000-900)/2 = 50, and y follows the ratio. Shrinking (negative) deltas pass
     * unchanged.
     */
    private float[] getComputedGrowDelta(float xDelta, float yDelta, RectF rectF) {
        float[] delta = new float[] { xDelta, yDelta };
        float growFactor;
        if (maintainAspectRatio) {
	        growFactor = 2;
	    } else {
	        growFactor = 1;
	    }
        
        if (delta[0] > 0 && rectF.width() + delta[0] * growFactor > imageRect.width()) {
            float adjustment = (imageRect.width() - rectF.width()) / growFactor;
            delta[0] = adjustment;
            if (maintainAspectRatio) {
                delta[1] = delta[0] / initialAspectRatio;	
            }
        }

        if (delta[1] > 0 && rectF.height() + delta[1] * growFactor > imageRect.height()) {
            float adjustment = (imageRect.height() - rectF.height()) / growFactor;
            delta[1] = adjustment;
            if (maintainAspectRatio) {
                delta[0] = delta[1] * initialAspectRatio;
            }
        }
        return delta;
    }

    
    /**
     * Applies the signed delta to the dragged side only; under the outward-positive convention,
     * left and top subtract it.
     */
    private RectF getRevisedTransRectWithoutRatio(RectF srcRectF, float dx, float dy, int edge) {
        RectF transRectF = new RectF(srcRectF);
        float left = edge == 2 ? transRectF.left - dx : transRectF.left;
        float top = edge == 4 ? transRectF.top - dy : transRectF.top;
        float right = edge == 8 ? transRectF.right + dx : transRectF.right;
        float bottom = edge == 16 ? transRectF.bottom + dy : transRectF.bottom;
        transRectF.set(left, top, right, bottom);
        return transRectF;
	}
    
    /**
     * When the rect falls below the minimum, pushes only the dragged side outward. Height uses the
     * same minimum as width, and a dimension not being dragged is left unchanged.
     */
    private RectF getLimitedTransRectWithoutRatio(RectF transRectF, int edge) {
        RectF limitedRect = new RectF(transRectF);

        float widthCap = getWidthCap();
        float heightCap = widthCap;

        if (limitedRect.width() < widthCap) {
            float modifyWidth = widthCap - limitedRect.width();
            limitedRect.left = edge == 2 ? limitedRect.left - modifyWidth: limitedRect.left;
            limitedRect.right = edge == 8 ? limitedRect.right + modifyWidth: limitedRect.right;
        }

        if (limitedRect.height() < heightCap) {
            float modifyHeight = heightCap - limitedRect.height();
            limitedRect.top = edge == 4 ? limitedRect.top - modifyHeight: limitedRect.top;
            limitedRect.bottom = edge == 16 ? limitedRect.bottom + modifyHeight: limitedRect.bottom;

        }
        return limitedRect;
    }
    
    /**
     * Clamps a crossing side to the image border, shrinking rather than shifting the rect; else-if
     * means one side per axis is checked.
     */
    private RectF getTransGrowRectWithoutRatio(RectF srcRectF, float dx, float dy, int edge) {
        RectF transRectF = getRevisedTransRectWithoutRatio(srcRectF, dx, dy, edge);
        transRectF = getLimitedTransRectWithoutRatio(transRectF, edge);
        
        if (transRectF.left < imageRect.left) {
            transRectF.left = imageRect.left;
        } else if (transRectF.right > imageRect.right) {
        	transRectF.right = imageRect.right;
        }
        if (transRectF.top < imageRect.top) {
        	transRectF.top = imageRect.top;
        } else if (transRectF.bottom > imageRect.bottom) {
        	transRectF.bottom = imageRect.bottom;
        }
        return transRectF;
    }

    /**
     * Fits an aspectX:aspectY box in the image, then returns the smaller of that width and the
     * scaled minimum. E.g. for a 1000x500 image at 4:3, 500 < 250*3, so the fitted width is
     * (int)(166.7*4) = 666. With dispScale 2 and initialAspectRatio 0.75 the minimum is 150*2*0.75
     * = 225, so 225 is returned.
     */
    private float getWidthCap() {
    	float cropWidth = imageRect.width();
        float ratioX = imageRect.width() / aspectX;
        float ratioY = imageRect.height() / aspectY;

        if (imageRect.height() < ratioX * aspectY) {
            cropWidth = (int) (ratioY * aspectX);
        }
        return Math.min(CROP_MIN_SIZE * dispScale * Math.min(initialAspectRatio, 1.0f), cropWidth);
	}
    
    /**
     * Grows symmetrically about the centre and enforces a minimum of widthCap by widthCap /
     * initialAspectRatio, also symmetrically. It then shifts the rect, without shrinking it, back
     * inside the image, one side per axis.
     */
    private RectF getTransGrowRect(RectF srcRectF, float dx, float dy, int edge) {
    	RectF transRectF = new RectF(srcRectF);
        transRectF.inset(-dx, -dy);
        
        float widthCap = getWidthCap();
        float heightCap = widthCap / initialAspectRatio;

        if (transRectF.width() < widthCap) {
        	transRectF.inset(-(widthCap - transRectF.width()) / 2F, 0F);
        }

        if (transRectF.height() < heightCap) {
        	transRectF.inset(0F, -(heightCap - transRectF.height()) / 2F);
        }

        // Put the cropping rectangle inside the image rectangle.
        if (transRectF.left < imageRect.left) {
        	transRectF.offset(imageRect.left - transRectF.left, 0F);	
        } else if (transRectF.right > imageRect.right) {
        	transRectF.offset(-(transRectF.right - imageRect.right), 0F);
        }
        
        if (transRectF.top < imageRect.top) {
        	transRectF.offset(0F, imageRect.top - transRectF.top);	
        } else if (transRectF.bottom > imageRect.bottom) {
        	transRectF.offset(0F, -(transRectF.bottom - imageRect.bottom));
        }
        return transRectF;
    }
    
	/**
	 * Dims everything outside drawRect, then draws the outline on top. The dotted rect appears
	 * only when getBiggerRect returns the limitedRect object itself, a reference comparison.
	 */
	@Override
	public void draw(Canvas canvas, Rect viewDrawingRect) {
        canvas.save();
        // save and restore scope the clip so that the outline and buttons drawn afterwards are not
        // clipped.
        canvas.clipRect(drawRect, Region.Op.DIFFERENCE);
        canvas.drawRect(viewDrawingRect, focusPaint);
        canvas.restore();
        
        canvas.drawRect(drawRect, outlinePaint);
        RectF biggerRect = FocusRectCalculator.getBiggerRect(new RectF(drawRect), limitedRect);
        if (biggerRect == limitedRect) {
        	dottedRectDrawer.draw(canvas, biggerRect);	
        }
        
        drawButtons(canvas);
	}
	
	private void drawButtons(Canvas canvas) {
        // Handles sit on the corners of the getBiggerRect result with right and bottom extended by
        // one pixel, then truncated to int.
        RectF rectF = FocusRectCalculator.getBiggerRect(new RectF(drawRect.left, drawRect.top, drawRect.right + 1, drawRect.bottom + 1), limitedRect);
        Rect rect = new Rect();
        rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        
        int widthWidth = 0, widthHeight = 0, heightHeight = 0, heightWidth = 0;
        // Grow mode is checked first, so it shows the pressed corner set whatever
        // maintainAspectRatio is.
        if (modifyMode == ModifyMode.Grow) {
        	if (resizeDrawableRatioWidthTab != null) {
        		widthWidth = resizeDrawableRatioWidthTab.getIntrinsicWidth() / 2;
        		widthHeight = resizeDrawableRatioWidthTab.getIntrinsicHeight() / 2;
        	}
        	if (resizeDrawableRatioHeightTab != null) {
        		heightWidth = resizeDrawableRatioHeightTab.getIntrinsicWidth() / 2;
                heightHeight = resizeDrawableRatioHeightTab.getIntrinsicHeight() / 2;
        	}
        	drawButton(resizeDrawableRatioWidthTab,  canvas, rect.right, rect.bottom, widthWidth, widthHeight);
	        drawButton(resizeDrawableRatioHeightTab, canvas, rect.left, rect.bottom, heightWidth, heightHeight);
	        drawButton(resizeDrawableRatioHeightTab, canvas, rect.right, rect.top, heightWidth, heightHeight);
	        drawButton(resizeDrawableRatioWidthTab, canvas, rect.left, rect.top, widthWidth, widthHeight);
        } else if (maintainAspectRatio) {
        	if (resizeDrawableRatioWidth != null) {
        		widthWidth = resizeDrawableRatioWidth.getIntrinsicWidth() / 2;
        		widthHeight = resizeDrawableRatioWidth.getIntrinsicHeight() / 2;
        	}
        	if (resizeDrawableRatioHeight != null) {
        		heightWidth = resizeDrawableRatioHeight.getIntrinsicWidth() / 2;
                heightHeight = resizeDrawableRatioHeight.getIntrinsicHeight() / 2;
        	}
        	drawButton(resizeDrawableRatioWidth,  canvas, rect.right, rect.bottom, widthWidth, widthHeight);
	        drawButton(resizeDrawableRatioHeight, canvas, rect.left, rect.bottom, heightWidth, heightHeight);
	        drawButton(resizeDrawableRatioHeight, canvas, rect.right, rect.top, heightWidth, heightHeight);
	        drawButton(resizeDrawableRatioWidth, canvas, rect.left, rect.top, widthWidth, widthHeight);
        } else {
        	drawNormalFreeCropButtons(canvas, rect);
        }
	}
	

	/**
	 * Edge handles sit at side midpoints; the side whose Grow mode is active uses its pressed
	 * drawable, sized with the normal drawable's half-extents.
	 */
	private void drawNormalFreeCropButtons(Canvas canvas, Rect rect) {
		int widthWidth = 0, widthHeight = 0, heightHeight = 0, heightWidth = 0;
    	if (resizeDrawableWidth != null) {
    		widthWidth = resizeDrawableWidth.getIntrinsicWidth() / 2;
        	widthHeight = resizeDrawableWidth.getIntrinsicHeight() / 2;
    	}
    	if (resizeDrawableHeight != null) {
    		heightWidth = resizeDrawableHeight.getIntrinsicWidth() / 2;
        	heightHeight = resizeDrawableHeight.getIntrinsicHeight() / 2;
    	}
    	
        if (modifyMode == ModifyMode.GrowLeft) {
        	drawButton(resizeDrawableWidth, canvas, rect.right, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
        	drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.bottom, heightWidth, heightHeight);
        	drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.top, heightWidth, heightHeight);
        	drawButton(resizeDrawableWidthTab, canvas, rect.left, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
        } else if (modifyMode == ModifyMode.GrowTop) {
        	drawButton(resizeDrawableWidth, canvas, rect.right, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
	        drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.bottom, heightWidth, heightHeight);
	        drawButton(resizeDrawableHeightTab, canvas, (rect.left + rect.right) / 2, rect.top, heightWidth, heightHeight);
	        drawButton(resizeDrawableWidth, canvas, rect.left, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
        } else if (modifyMode == ModifyMode.GrowRight) {
        	drawButton(resizeDrawableWidthTab, canvas, rect.right, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
	        drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.bottom, heightWidth, heightHeight);
	        drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.top, heightWidth, heightHeight);
	        drawButton(resizeDrawableWidth, canvas, rect.left, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
        } else if (modifyMode == ModifyMode.GrowBottom) {
        	drawButton(resizeDrawableWidth, canvas, rect.right, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
	        drawButton(resizeDrawableHeightTab, canvas, (rect.left + rect.right) / 2, rect.bottom, heightWidth, heightHeight);
	        drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.top, heightWidth, heightHeight);
	        drawButton(resizeDrawableWidth, canvas, rect.left, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
        } else {
        	drawButton(resizeDrawableWidth, canvas, rect.right, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
	        drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.bottom, heightWidth, heightHeight);
	        drawButton(resizeDrawableHeight, canvas, (rect.left + rect.right) / 2, rect.top, heightWidth, heightHeight);
	        drawButton(resizeDrawableWidth, canvas, rect.left, (rect.top + rect.bottom) / 2, widthWidth, widthHeight);
        }
	}
	
	/**
	 * Centres the drawable on the point; without a drawable, a 40 by 40 outlined square is drawn
	 * there instead.
	 */
	private void drawButton(Drawable drawable, Canvas canvas, int pointX, int pointY, int halfWidth, int halfHeight) {
		if (drawable != null) {
			drawable.setBounds(pointX - halfWidth, pointY - halfHeight 
					, pointX + halfWidth, pointY + halfHeight);
			drawable.draw(canvas);
		} else {
			canvas.drawRect(new Rect(pointX - 20, pointY - 20, pointX + 20, pointY + 20), outlinePaint);
		}
	}
	
	/**
	 * Inclusive box test reaching 50 units each way from the handle centre.
	 */
	private boolean isContain(float x, float y, float pivotX, float pivotY) {
		if (pivotX - 50 <= x && pivotX + 50 >= x 
				&& pivotY - 50 <= y && pivotY + 50 >= y) {
			return true;
		}
		return false;
	}
	
    /**
     * Maps cropRect through mainMatrix to screen coordinates and rounds each side. As a side
     * effect it rebuilds limitedRect around the result's centre and size, and every path that
     * changes cropRect or the matrix relies on this refresh.
     */
    private Rect computeLayout() {
        RectF r = new RectF(cropRect.left, cropRect.top,
                cropRect.right, cropRect.bottom);
        mainMatrix.mapRect(r);
        Rect resultRect = new Rect(Math.round(r.left), Math.round(r.top),
                Math.round(r.right), Math.round(r.bottom));
        limitedRect = FocusRectCalculator.getLimitedRect(context, new PointF(resultRect.centerX(), resultRect.centerY())
        		, new Size(resultRect.width(), resultRect.height()), new PointF(1, 1), null);
        return resultRect;
    }
}
