/*
 * An ImageView that stacks extra drawables around its image: an optional background color, a
 * rounded-corner mask, a skin color layer, a pressable highlight and a positioned overlay. XML
 * attributes read in initialize, or the public setters, configure these layers. onLayout and
 * onSizeChanged call changeDrawableRect, which copies the view's drawing rect into viewBoundsRect
 * and viewBoundsRectF, resizes each layer and rebuilds roundPath. onDraw then paints the layers in
 * a fixed order around the image. Setting a drawable can also rescale it to the view, start a
 * short fade-in, or reset the image matrix for rounding.
 */
package jp.quatenex.common.android.widget.imageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import jp.quatenex.common.android.widget.imageview.drawable.ColorDrawableEx;
import jp.quatenex.common.android.widget.imageview.drawable.PressableShapeDrawable;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.util.ImageUtils;

public class ImageViewEx extends ImageView {

	/**
	 * Fallback corner radius in raw pixels, used when no XML dimension or a zero resource id is
	 * given.
	 */
	private final int roundCornerDefaultSize = 12;
	/*
	 * R.color.xxx Reference Number 
	 * 0 is ignored
	 * */
	public static final int COLOR_IGNORE = 0;   

	/*
	 * R.drawable.xxx Reference Number
	 * 0 is ignored
	 * */                 
	public static final int ID_RES_IGNORE = 0;  

	/**
	 * Corner sets to round; the int codes are the values read from styleable index 5 in
	 * initialize.
	 */
	public static enum RoundCornerType {
		BOTH(0 /*Round corner both top/bottom*/), 
		TOP(1 /*Round corner top*/), 
		BOTTOM(2 /*Round corner bottom*/);

		/**
		 * Maps each int code to its constant once at class load; valueOf(int) returns null for a
		 * code with no constant.
		 */
		private static final SparseArray<RoundCornerType> LOOKUP = new SparseArray<RoundCornerType>();
		static {
			for (RoundCornerType s: RoundCornerType.values()) {
				LOOKUP.append(s.type, s);
			}
		}
		int type;
		RoundCornerType(int type) {
			this.type = type;
		}

		public static RoundCornerType valueOf(int type) {
			return LOOKUP.get(type);
		}
	}

	/**
	 * Where the overlay drawable goes; the codes match styleable index 8, and lookup works as in
	 * RoundCornerType.
	 */
	public static enum OverlappedPosition {
		FILL(0), CENTER(1), LEFT_BOTTOM(2), RIGHT_TOP(3);

		private static final SparseArray<OverlappedPosition> LOOKUP = new SparseArray<OverlappedPosition>();
		static {
			for (OverlappedPosition s: OverlappedPosition.values()) {
				LOOKUP.append(s.type, s);
			}
		}
		int type;
		OverlappedPosition(int type) {
			this.type = type;
		}

		public static OverlappedPosition valueOf(int type) {
			return LOOKUP.get(type);
		}
	}

	private int roundCornerSize;
	/**
	 * Stays null unless round corners are turned on in XML or through setRoundCorner.
	 */
	private RoundCornerType roundCornerType;
	private OverlappedPosition overlappedPosition;
	private int overlappedPadding;
	/**
	 * Reused on every rounded draw so that only image pixels inside the already drawn mask
	 * survive.
	 */
	private final PorterDuffXfermode srcInPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	private boolean roundCorner;
	/**
	 * Also used as the mask color in roundDraw; COLOR_IGNORE means no background layer.
	 */
	private int backgroundColor; //for Round Corner

	/**
	 * One instance serves every fade-in, so setVisibility can cancel whichever run is in progress.
	 */
	private final CancelableAlphaAnimation animation = new CancelableAlphaAnimation();
	/**
	 * View-local bounds refreshed by changeDrawableRect; empty until the first layout, so layers
	 * sized earlier get real bounds only then.
	 */
	private final Rect viewBoundsRect = new Rect();
	private final RectF viewBoundsRectF = new RectF();
	private final Paint transparentPaint = new Paint();

	/**
	 * Tracks whether the last setVisibility call was VISIBLE; onDraw paints the layers only while
	 * it is true.
	 */
	private boolean visiable = true;

	protected boolean fadeIn = false;
	/**
	 * {@link true} expand the image drawable to view layout boundary size,
	 * Otherwise {@link false} just keep image drawable intrinsic size, <br>
	 * default {@link false}
	 */
	private boolean expand; 
	/**
	 * Rounded outline of viewBoundsRectF, drawn as the mask and rebuilt whenever bounds or corner
	 * settings change.
	 */
	private Path roundPath = new Path();
	private ColorDrawableEx backgroundColorDrawable = null;
	private PressableShapeDrawable pressableShapeDrawable = null;
	private ColorDrawableEx skinColorDrawable = null;

	private Drawable overlappedDrawable = null;

	/**
	 * With no attributes, initialize returns at once, so every feature starts off.
	 */
	public ImageViewEx(Context context) {
		super(context);
		initialize(null);
		initPaint();
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
		initPaint();
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
		initPaint();
	}

	/**
	 * Reads the viewex styleable by raw index: 0 selectable, 1 expand, 2 fadeIn, 3 roundCorner, 4
	 * corner size, 5 corner type, 6 background color, 7 overlay, 8 overlay position, 9 overlay
	 * padding, 10 skin color.
	 */
	protected void initialize(AttributeSet attrs) {
		if (null == attrs) {
			return;
		}

		Context context = getContext();
		TypedArray viewExTypedArray = context.obtainStyledAttributes(attrs, R.styleable.viewex);

		fadeIn = viewExTypedArray.getBoolean(2, false);
		expand = viewExTypedArray.getBoolean(1, false);
		backgroundColor = viewExTypedArray.getColor(6, COLOR_IGNORE);
		if (COLOR_IGNORE != backgroundColor) {
			//If setting the backgroundColor, fill that color before ImageDrawable.
			backgroundColorDrawable = new ColorDrawableEx(backgroundColor);
		}

		int skinColor = viewExTypedArray.getColor(10, COLOR_IGNORE);
		if (COLOR_IGNORE != skinColor) {
			skinColorDrawable = new ColorDrawableEx(skinColor);
		}

		// Runs before the corner attributes are read, so the pressable layer first gets no radii;
		// updateRoundPath below passes them on.
		boolean selectable = viewExTypedArray.getBoolean(0, false);
		setSelectable(selectable);

		overlappedDrawable = viewExTypedArray.getDrawable(7);
		if (overlappedDrawable != null) {
			// Position and padding are read only when an overlay exists; an unknown position code
			// leaves overlappedPosition null.
			int overlappedPositionType = viewExTypedArray.getInt(8, OverlappedPosition.FILL.type);
			overlappedPosition = OverlappedPosition.valueOf(overlappedPositionType);
			overlappedPadding = viewExTypedArray.getDimensionPixelSize(9, 0);
		}

		roundCorner = viewExTypedArray.getBoolean(3, false);
		if (roundCorner) {
			int roundCornerTypeOrdinal = viewExTypedArray.getInt(5, RoundCornerType.BOTH.type);
			roundCornerType = RoundCornerType.valueOf(roundCornerTypeOrdinal);
			roundCornerSize = viewExTypedArray.getDimensionPixelSize(4, roundCornerDefaultSize);
		}
		// Bounds are still empty here, so the path has no area yet; the call passes the corner
		// radii to the layers created above, and layout rebuilds the path.
		updateRoundPath();

		// Releases the TypedArray, so it must come after the last read.
		viewExTypedArray.recycle();

	}

	private void initPaint() {
		// Zero alpha, so the rectangle drawn while hidden leaves nothing visible.
		transparentPaint.setARGB(0, 255, 255, 255);
		animation.setInterpolator(new AccelerateInterpolator(0.8f));		
	}

	/**
	 * Applies the optional steps in order expand, fade-in, rounding, and a null drawable skips
	 * them all. Rounding runs last, so its identity matrix replaces any matrix set by
	 * expandDrawable.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		if (drawable == null) {
			return ;
		}

		if (expand) {
			expandDrawable(drawable);
		}

		// Each non-null drawable restarts the fade from 0.2 alpha.
		if (fadeIn) {
			startAnimation(animation);
		}

		if (roundCorner) {
			setRoundable();
		}
	}

	/**
	 * This make the image drawable expand to whole bound, <br>
	 * Otherwise the image drawable shrinks to display
	 * @param expand
	 */
	public void setExpand(boolean expand) {
		setExpand(expand, true);
	}

	/**
	 * This make the image drawable expand to whole bound, <br>
	 * Otherwise the image drawable shrinks to display <br>
	 * default {@link false}
	 * @param expand
	 */
	public void setExpand(boolean expand, boolean invalidate) {
		// An unchanged value returns early, so repeating the same value never re-applies the
		// scaling.
		if (this.expand == expand) {
			return ;
		}

		this.expand = expand;

		// With invalidate false only the flag changes; it takes effect on the next
		// setImageDrawable.
		if (!invalidate) {
			return;
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			return ;
		}

		expandDrawable(drawable);
		invalidate(viewBoundsRect);
	}

	/**
	 * Chooses between FIT_CENTER and a hand-built matrix from ImageUtils checks on the view size
	 * and the drawable's intrinsic size. getWidth and getHeight are 0 before layout, so the
	 * outcome depends on when the drawable is set.
	 */
	protected void expandDrawable(Drawable drawable) {
		int maxWidth = getWidth();
		int maxHeight = getHeight();

		int drawableWidth = drawable.getIntrinsicWidth();
		int drawableHeight = drawable.getIntrinsicHeight();

		boolean supportFitCenter = ImageUtils.isSupportFitCenter(maxWidth, maxHeight, drawableWidth, drawableHeight);
		if (supportFitCenter) {
			// supportFitCenter == true
			setScaleType(ScaleType.FIT_CENTER);
			Matrix matrix = getImageMatrix();
			if (null != matrix) {
				matrix.reset();
				setImageMatrix(matrix);
			}
		} else {
			setScaleType(ScaleType.MATRIX);

			Matrix matrix;
			// Reuses the current image matrix when there is one, cleared to identity, instead of
			// allocating a new one.
			Matrix tmp = getImageMatrix();
			if (tmp == null) {
				matrix = new Matrix();
			} else {
				tmp.reset();
				matrix = tmp;
			}

			boolean supportScale = ImageUtils.isSupportScale(maxWidth, maxHeight, drawableWidth, drawableHeight);
			if (supportScale) {
				// supportScale == true
				float scaleRatio = ImageUtils.getScaleRatio();
				// Mapping a rect onto itself scaled by scaleRatio with CENTER gives a plain scale:
				// a 100x50 drawable with ratio 2 maps to 200x100, and those sizes are passed on
				// for centering.
				RectF startRect = new RectF(0, 0, drawableWidth, drawableHeight);
				RectF endRect = new RectF(0, 0, drawableWidth * scaleRatio, drawableHeight * scaleRatio);
				matrix.setRectToRect(startRect, endRect, Matrix.ScaleToFit.CENTER);
				int imageWidth = (int)endRect.width();
				int imageHeight = (int)endRect.height();
				ImageUtils.setCenterPosition(maxWidth, maxHeight, imageWidth, imageHeight, matrix, 1);
			} else {
				// force expand
				ImageUtils.setCenterPosition(maxWidth, maxHeight, drawableWidth, drawableHeight, matrix, 1);
			}

			setImageMatrix(matrix);
		}
	}

	/**
	 * Affects only later setImageDrawable calls; a fade already running is not stopped.
	 */
	public void setFadeIn(boolean fadeIn) {
		if (this.fadeIn == fadeIn) {
			return ;
		}

		this.fadeIn = fadeIn;
	}

	/**
	 * A resource id of 0 falls back to 12 pixels; any other value must be a dimension resource,
	 * read as whole pixels. The path and layer radii are rebuilt from the current bounds before
	 * the redraw.
	 */
	public void setRoundCorner(boolean roundCorner, RoundCornerType roundCornerType, int cornerRadiusDimenResId) {
		this.roundCorner = roundCorner;
		this.roundCornerType = roundCornerType;

		if (cornerRadiusDimenResId == 0) {
			this.roundCornerSize = roundCornerDefaultSize;
		} else {
			Resources res = getResources();
			this.roundCornerSize = res.getDimensionPixelSize(cornerRadiusDimenResId);
		}

		updateRoundPath();
		invalidate(viewBoundsRect);
	}

	protected void updateRoundPath() {
		if (!roundPath.isEmpty()) {
			roundPath.reset();
		}

		// Each layer gets the same radii as the mask, so background, skin and highlight share the
		// image's outline.
		if (roundCorner) {
			float[] cornerRadii = generateCornerRadii();
			roundPath.addRoundRect(viewBoundsRectF, cornerRadii, Path.Direction.CW);

			if (backgroundColorDrawable != null) {
				backgroundColorDrawable.setRoundCorner(true, cornerRadii);
			}
			if (skinColorDrawable != null) {
				skinColorDrawable.setRoundCorner(true, cornerRadii);
			}
			if (pressableShapeDrawable != null) {
				pressableShapeDrawable.setRoundCorner(true, cornerRadii);
			}
		} else {
			if (backgroundColorDrawable != null) {
				backgroundColorDrawable.setRoundCorner(false, null);
			}
			if (skinColorDrawable != null) {
				skinColorDrawable.setRoundCorner(false, null);
			}
			if (pressableShapeDrawable != null) {
				pressableShapeDrawable.setRoundCorner(false, null);
			}
		}
	}

	/**
	 * Installs a new identity matrix as the image matrix, replacing whatever matrix was set
	 * before.
	 */
	private void setRoundable() {
		Drawable drawable = getDrawable();

		if (drawable != null) {
			Matrix matrix = new Matrix();
			Rect drawableRect = drawable.getBounds();
			RectF boundRectF = new RectF(drawableRect);
			matrix.mapRect(boundRectF);
			setImageMatrix(matrix);
		}
	}

	/**
	 * Returns the eight values Path.addRoundRect expects, an x and y radius per corner in order
	 * top-left, top-right, bottom-right, bottom-left, or null when rounding is off. With size 12,
	 * TOP yields {12,12,12,12,0,0,0,0}.
	 */
	private float[] generateCornerRadii() {
		float[] ri = null;
		if (!roundCorner) {
			ri =  null;
		} else {
			switch (roundCornerType) {
			case BOTH:
				ri = new float[] {
						roundCornerSize, roundCornerSize, 
						roundCornerSize, roundCornerSize, 
						roundCornerSize, roundCornerSize,
						roundCornerSize, roundCornerSize};
				break;
			case TOP:
				ri = new float[] {
						roundCornerSize, roundCornerSize,
						roundCornerSize, roundCornerSize,
						0,0,
						0,0};
				break;
			case BOTTOM:
				ri = new float[] {
						0,0,
						0,0,
						roundCornerSize, roundCornerSize,
						roundCornerSize, roundCornerSize};
				break;
			}
		}

		return ri;
	}

	/**
	 * Creates the pressable layer on first enable and keeps it when disabled, only switching it
	 * off; clickability, click sound and haptic feedback follow the same flag.
	 */
	public void setSelectable(boolean isEnable) {
		if (true == isEnable) {
			if (null == pressableShapeDrawable) {
				pressableShapeDrawable = new PressableShapeDrawable(this);
			}
			float[] cornerRadii = generateCornerRadii();

			pressableShapeDrawable.setSelectable(true);
			pressableShapeDrawable.setBounds(viewBoundsRect);
			pressableShapeDrawable.setRoundCorner(roundCorner, cornerRadii);
		} else {
			if (null != pressableShapeDrawable) {
				pressableShapeDrawable.setSelectable(false);
				pressableShapeDrawable.setRoundCorner(false, null);				
			}
		}
		setClickable(isEnable);
		setSoundEffectsEnabled(isEnable);
		setHapticFeedbackEnabled(isEnable);
	}

	/**
	 * Set Overlapped Images
	 * @param drawableId The resource id of the {@link Drawable}
	 * @param overlappedPosition The position relative to this view {@link OverlappedPosition}
	 */
	public void setOverlapped(int drawableId, OverlappedPosition overlappedPosition) {
		// A zero id or a null position removes the overlay.
		if (drawableId == 0 || overlappedPosition == null) {
			overlappedDrawable = null;
			this.overlappedPosition = null;
			return ;
		}

		overlappedDrawable = getResources().getDrawable(drawableId);
		this.overlappedPosition = overlappedPosition;
		setOverlappedDrawableBounds(viewBoundsRect);

		invalidate(viewBoundsRect);
	}

	/**
	 * Only a BitmapDrawable is placed by its bitmap's pixel size; any other drawable is stretched
	 * over the whole rect.
	 */
	private void setOverlappedDrawableBounds(Rect drawingRect) {
		Rect overlappedDrawableRect;

		if (overlappedDrawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)overlappedDrawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();

			switch (overlappedPosition) {
			case FILL: 
				overlappedDrawableRect = drawingRect;
				break;
			case CENTER:
				// With bounds 0,0,200,100 and a 40x20 bitmap, CENTER gives left 80 and top 40, so
				// the rect is 80,40,120,60.
				int centerLeft = (drawingRect.centerX() - bitmap.getWidth() / 2);
				int centerTop = (drawingRect.centerY() - bitmap.getHeight() / 2);
				overlappedDrawableRect = new Rect(centerLeft, centerTop, 
						centerLeft + bitmap.getWidth(), centerTop + bitmap.getHeight());
				break;
			case LEFT_BOTTOM:
				// LEFT_BOTTOM and RIGHT_TOP inset by overlappedPadding from their edges; padding
				// 8, bottom 100 and a bitmap 20 pixels high give a top of 72.
				int leftBottomLeft = overlappedPadding;
				int leftBottomTop = drawingRect.bottom - (bitmap.getHeight() + overlappedPadding);
				overlappedDrawableRect = new Rect(leftBottomLeft, leftBottomTop, 
						leftBottomLeft + bitmap.getWidth(), leftBottomTop + bitmap.getHeight());
				break;
			case RIGHT_TOP:
				int rightTopLeft = drawingRect.right - (bitmap.getWidth() + overlappedPadding);
				int rightTopTop = overlappedPadding;
				overlappedDrawableRect = new Rect(rightTopLeft, rightTopTop, 
						rightTopLeft + bitmap.getWidth(), rightTopTop + bitmap.getHeight());
				break;
			default:
				overlappedDrawableRect = drawingRect;
				break;
			}

			overlappedDrawable.setBounds(overlappedDrawableRect);
		} else {
			overlappedDrawable.setBounds(drawingRect);
		}
	}

	/**
	 * 0 is the ignore marker, so it removes the background layer rather than setting transparent
	 * black. Otherwise a new layer with the current bounds and radii is built unless
	 * ColorDrawableEx.equals matches the color, and backgroundColor is stored for use as the mask
	 * color.
	 */
	public void setBackgroundColorDrawable(int color) {
		if (COLOR_IGNORE == color) {
			backgroundColorDrawable = null;
		}
		else if(null == backgroundColorDrawable || !backgroundColorDrawable.equals(color)) {
			backgroundColor = color;
			float[] cornerRadii = generateCornerRadii();
			backgroundColorDrawable = new ColorDrawableEx(color);
			backgroundColorDrawable.setBounds(viewBoundsRect);
			backgroundColorDrawable.setRoundCorner(roundCorner, cornerRadii);
			invalidate(viewBoundsRect);
		}		
	}

	/**
	 * Works like setBackgroundColorDrawable, but keeps no color field, and clearing also redraws.
	 */
	public void setSkinColorDrawable(int color) {
		if (COLOR_IGNORE == color) {
			skinColorDrawable = null;
			invalidate(viewBoundsRect);
		}
		else if(null == skinColorDrawable || !skinColorDrawable.equals(color)) {
			float[] cornerRadii = generateCornerRadii();
			skinColorDrawable = new ColorDrawableEx(color);
			skinColorDrawable.setBounds(viewBoundsRect);
			skinColorDrawable.setRoundCorner(roundCorner, cornerRadii);
			invalidate(viewBoundsRect);
		}		
	}

	/**
	 * Runs on layout and size changes: copies the drawing rect, which includes the scroll offset,
	 * into both bounds fields, resizes each layer, and rebuilds the path last because it needs the
	 * new viewBoundsRectF.
	 */
	private void changeDrawableRect() {
		getDrawingRect(viewBoundsRect);
		viewBoundsRectF.set(viewBoundsRect);

		if (backgroundColorDrawable != null) {
			backgroundColorDrawable.setBounds(viewBoundsRect);
		}
		if (pressableShapeDrawable != null) {
			pressableShapeDrawable.setBounds(viewBoundsRect);
		}

		// The position check matters because a null position would make the switch in
		// setOverlappedDrawableBounds throw.
		if (overlappedDrawable != null && overlappedPosition != null) {
			setOverlappedDrawableBounds(viewBoundsRect);
		}

		if (skinColorDrawable != null) {
			skinColorDrawable.setBounds(viewBoundsRect);
		}

		updateRoundPath();
	}

	@Override
	public void setVisibility(int visibility) {
		// Any other value, INVISIBLE or GONE, cancels the fade so it reports as ended; showing the
		// view again clears the flag for the next fade.
		if (visibility == View.VISIBLE) {
			visiable = true;
			animation.setCancel(false);
		}
		else {
			visiable = false;
			animation.setCancel(true);
		}
		super.setVisibility(visibility);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Forwards pressed and focus states so the highlight layer can change its look.
		if (null != pressableShapeDrawable)
			pressableShapeDrawable.setState(getDrawableState());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		changeDrawableRect();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		changeDrawableRect();
	}

	/**
	 * Paints the layers bottom to top: background, image (masked when rounded), skin, pressed
	 * highlight, overlay. While hidden, only a zero-alpha rect is drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!visiable) {
			canvas.drawRect(viewBoundsRect, transparentPaint);
		}
		else {
			if (backgroundColorDrawable != null) {
				backgroundColorDrawable.draw(canvas);
			}

			if (roundCorner) {
				roundDraw(canvas);
			}
			else {
				super.onDraw(canvas);
			}

			if (skinColorDrawable != null) {
				skinColorDrawable.draw(canvas);
			}

			if (pressableShapeDrawable != null) {
				pressableShapeDrawable.draw(canvas);				
			}

			if (overlappedDrawable != null) {
				overlappedDrawable.draw(canvas);
			}
		}
	}

	/**
	 * Masks the image to roundPath inside an offscreen layer. The mask is drawn with the bitmap's
	 * own paint, then that paint switches to SRC_IN so super.onDraw keeps image pixels only where
	 * the mask was drawn. Non-bitmap drawables are drawn without rounding. WrongCall is suppressed
	 * because super.onDraw is called from outside onDraw.
	 */
	@SuppressLint("WrongCall")
	protected void roundDraw(Canvas canvas) {
		Drawable maiDrawable = getDrawable();
		if (maiDrawable instanceof BitmapDrawable) {
			final Paint paint = ((BitmapDrawable) maiDrawable).getPaint();
			// Anti-aliasing smooths the mask's curved edges; it stays on for later draws of this
			// drawable.
			if (!paint.isAntiAlias()) {
				paint.setAntiAlias(true);
			}
			// The separate layer keeps SRC_IN from blending with pixels already on the canvas,
			// such as the background layer.
			final int saveCount = canvas.saveLayer(viewBoundsRectF, null, Canvas.ALL_SAVE_FLAG);

			canvas.drawColor(Color.TRANSPARENT);

			paint.setColor(COLOR_IGNORE != backgroundColor ? backgroundColor : Color.BLACK);
			// Draws the rounded mask; with no background color an opaque mask is used so SRC_IN
			// keeps the image visible.
			canvas.drawPath(roundPath, paint);
			final Xfermode oldMode = paint.getXfermode();
			paint.setXfermode(srcInPorterDuffXfermode);			

			super.onDraw(canvas);

			// Restoring the mode lets later draws of this drawable blend normally, and restoring
			// the count composites the masked layer onto the canvas.
			paint.setXfermode(oldMode);
			canvas.restoreToCount(saveCount);
		}
		else {
			super.onDraw(canvas);
		}
	}
}
