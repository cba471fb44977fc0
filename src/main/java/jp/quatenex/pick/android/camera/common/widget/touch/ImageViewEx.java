package jp.quatenex.pick.android.camera.common.widget.touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import java.util.Set;

import jp.quatenex.pick.camera.R;

/**
 * 페이드인 처리하기 위한 ImageView 입니다.
 * 페이드인 처리는 {@link #setImageBitmap(Bitmap)}을 통해서 가능합니다. 
 * R.id.tag_unique_key 태그에 String 고유키를 설정해 두면, 처음 등록되는 키인 경우에만 페이드인 됩니다.
 */
public class ImageViewEx extends ImageView implements UniqueImageContainer{
	
	// 페이드인 애니메이션
	private final CancelableAlphaAnimation animation = new CancelableAlphaAnimation();
	
	// 반투명 투명성을 위한 rect
	private final Rect transparentRect = new Rect();
	
	// 반투명 처리를 위한 paint
	private final Paint transparentPaint = new Paint();
	
	// 보이기 표시 여부
	private boolean visiable = true;
	
	// 페이드인 여부
	protected boolean fadeIn = false;
	
	// 선택 가능 여부
	protected boolean selectable = false;
	
	// 눌려졌을때 표현 drawable
	protected Drawable pressableColorDrawable = null;
	
	/**
	 * 오버레이(상위에 출력) 해야할 디스플레이 될 Drawable 
	 */
	private Drawable overlappedDrawable = null;
	
	// Drawable 위에 거풀을 씌울 Drawable
	private Drawable skinOnImageDrawable = null;
	
	private Drawable backgroundDrawable = null;
	
	/**
	 * 리소스 id 설정시, 해당 Drawable 을 제거 하는 용도의 값
	 */
	public static final int ID_RES_IGNORE = 0;
	
	/**
	 * 색상 설정시, ColorPick 이 되지 않도록 제거 하는 용도의 색상 값
	 */
	public static final int COLOR_IGNORE = 0;
		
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
	
	protected void initialize(AttributeSet attrs) {
	}
	
	private void initPaint() {
		transparentPaint.setARGB(0, 255, 255, 255);
	}
	
	/**
	 * Disabling keeps any existing press drawable, but it stops drawing the highlight once
	 * selectable is false.
	 */
	private void initSelectable(boolean isEnable) {
		if (true == isEnable) {
			pressableColorDrawable = new PressableColorDrawable();
		}
		setClickable(isEnable);
		setSoundEffectsEnabled(isEnable);
		setHapticFeedbackEnabled(isEnable);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// interface UniqueImageContainer implements
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * 고유키 동작여부를 확인한다.
	 * null 인경우에는 처리하지 않아도 됩니다.
	 * @return 고유키셋의 존재여부
	 */
	@Override
	public boolean hasUniqueKeySet() {
		return uniqueKeySet != null;
	}

	/**
	 * 고유키 셋을 등록한다.
	 * 고유키 셋을 등록해두면 키를 동일한 키가 존재하는지 유무를 판단할 수 있습니다.
	 * @param uniqueKeySet
	 */
	@Override
	public void setUniqueKeySet(Set<String> uniqueKeySet) {
		this.uniqueKeySet = uniqueKeySet;
	}
	
	/**
	 * 고유키를 등록합니다.
	 * @param uniqueKey
	 * @return 새로 등록된 경우 true, 고유키 셋이 없거나 이미 존재하는 경우 false
	 */
	@Override
	public boolean setUniqueKey(String uniqueKey) {
		// Without a key set this always returns false, so no image fades in.
		return uniqueKeySet == null ? false : uniqueKeySet.add(uniqueKey);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Override Methods
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * 이미지를 설정합니다.
	 * 고유키가 처음 등록되고 페이드인이 설정된 경우 페이드인 애니메이션을 시작합니다.
	 * */
	@Override
	public void setImageBitmap(Bitmap bm) {
		boolean runFade = false;
		final Object tagObject = getTag(R.id.tag_unique_key);
		// Fade runs only when the tag is a String, a key set exists, the key is new to that set
		// and fadeIn is true; a repeated key shows the image without fading.
		if (null != tagObject && tagObject instanceof String) {
			final String uniqueKey = (String) tagObject;
			if (setUniqueKey(uniqueKey)) {
				if (fadeIn) {
					runFade = true;
				}
			}
		}
		// The bitmap is set before the animation starts, so the fade applies to the new image.
		super.setImageBitmap(bm);
		if (runFade) {
			startAnimation(animation);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.VISIBLE) {
			visiable = true;
			// Hiding cancels the fade animation and showing again re-enables it, keeping a running
			// fade from affecting a hidden view.
			animation.setCancel(false);
		} else {
			visiable = false;
			animation.setCancel(true);
		}
		super.setVisibility(visibility);
	}
	
	/**
	 * 선택 가능 여부를 설정합니다.
	 * true 인 경우 눌러질때 시각적인 효과, 사운드 효과 등이 동작합니다.
	 * @param isEnable		true : 선택 가능, false : 선택 불가능
	 */
	public void setSelectable(boolean isEnable) {
		selectable = isEnable;
		initSelectable(isEnable);
	}
	
	/**
	 * 오버레이로 표션하기 위한 drawable 을 설정합니다.
	 * 
	 * 설정 이후 그리기를 위해 invalidate() 를 호출해 줍니다.
	 * @param drawableId R.drawable.xxx 와 같이 입력할 것 0일경우 overlappedDrawable 를 제거함
	 */
	public void setOverlappedSrc(int drawableId) {
		if (ID_RES_IGNORE == drawableId) {
			overlappedDrawable = null;
		} else {
			overlappedDrawable = getResources().getDrawable(drawableId);
			Rect bounds = new Rect();
			getDrawingRect(bounds);
			setOverlappedDrawableBounds(bounds);
			invalidate();
		}
	}
	
	public void setOverlappedPosition(OverlappedPosition overlappedPosition) {
		this.overlappedPosition = overlappedPosition;
	}
	
	private void setOverlappedDrawableBounds(Rect bounds) {
		Rect properBounds = bounds;
		if (overlappedDrawable instanceof BitmapDrawable) {
			BitmapDrawable bmpDrawable = (BitmapDrawable) overlappedDrawable;
			Bitmap bitmap = bmpDrawable.getBitmap();
			
			int left, top, right, bottom;
			// A null overlappedPosition is treated as FILL for bitmap overlays.
			switch (null == overlappedPosition ? OverlappedPosition.FILL : overlappedPosition) {
				case FILL: {
					properBounds = bounds;
					break;
				}
				case CENTER: {
					// CENTER keeps the bitmap's own size: a 40x20 bitmap in a 100x100 rect gets
					// bounds (30,40)-(70,60).
					left = bounds.centerX() - bitmap.getWidth()/2;
					top = bounds.centerY() - bitmap.getHeight()/2;
					properBounds = new Rect(left, top,
							left + bitmap.getWidth(),
							top + bitmap.getHeight());
					break;
				}
				case LEFT_BOTTOM: {
					// LEFT_BOTTOM insets by overlappedPadding from the left and bottom edges; the
					// padding is never assigned here, so it stays 0.
					left = overlappedPadding;
					top = bounds.bottom - (bitmap.getHeight() + overlappedPadding);
					properBounds = new Rect(left, top,
							left + bitmap.getWidth(),
							top + bitmap.getHeight());
					break;
				}
			}
		}
		// For non-bitmap drawables, and for a FILL or missing position, the overlay fills the
		// whole drawing rect.
		overlappedDrawable.setBounds(properBounds);
	}
	
	/**
	 * 스킨이 존재할 경우 이미지 위로 스킨이 입혀지도록 합니다.
	 *  리소스 id 가 아니라, color 코드로 받음
	 */
	public void setSkinOverImage(int color) {
		
		// The color 0 (fully transparent) means no skin, since ID_RES_IGNORE and COLOR_IGNORE are
		// both 0.
		if (color == ID_RES_IGNORE) {
			skinOnImageDrawable = null;
		} else {
			skinOnImageDrawable = new ColorDrawable(color);
		
			Rect bounds = new Rect();
			getDrawingRect(bounds);
			skinOnImageDrawable.setBounds(bounds);
		}
		invalidate();
	}
	
	public void setBackgroundSrc(int drawableIdx) {
		
		if (drawableIdx == ID_RES_IGNORE) {
			backgroundDrawable = null;
		}else {
			backgroundDrawable = getResources().getDrawable(drawableIdx);
			Rect bounds = new Rect();
			getDrawingRect(bounds);
			backgroundDrawable.setBounds(bounds);
			invalidateDrawable(backgroundDrawable);
		}
	}
	
	
	/**
	 * All extra layers are sized to the view's drawing rect; this runs on layout and size change
	 * so the layers follow the view's bounds.
	 */
	private void changeDrawableRect() {
		final Rect bounds = new Rect();
		getDrawingRect(bounds);
		if (null != overlappedDrawable) {
			setOverlappedDrawableBounds(bounds);
		}
		if (null != pressableColorDrawable) {
			pressableColorDrawable.setBounds(bounds);
		}
		if (null != skinOnImageDrawable) {
			skinOnImageDrawable.setBounds(bounds);
		}
		if (null != backgroundDrawable) {
			backgroundDrawable.setBounds(bounds);
		}
		// transparentRect is refreshed here only, so it stays empty until the first layout or size
		// change.
		getDrawingRect(transparentRect);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (null != pressableColorDrawable) {
			pressableColorDrawable.setState(getDrawableState());
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		changeDrawableRect();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		changeDrawableRect();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!visiable) {
			// While hidden, only a fully transparent rect is drawn, so the image and all layers
			// vanish even if the view itself still draws.
			canvas.drawRect(transparentRect, transparentPaint);
		} else {
			// Layer order is fixed: background, image, skin tint, press highlight, overlay;
			// reordering changes which layer covers which.
			if (backgroundDrawable != null) {
				backgroundDrawable.draw(canvas);
			}
			super.onDraw(canvas);
			if (null != skinOnImageDrawable) {
				skinOnImageDrawable.draw(canvas);
			}
			if (null != pressableColorDrawable) {
				pressableColorDrawable.draw(canvas);
			}
			if (null != overlappedDrawable) {
				overlappedDrawable.draw(canvas);
			}
		}
	}
	
	private final class PressableColorDrawable extends ColorDrawable {
		
		private static final int COLOR_NORMAL = 0;
		private static final int COLOR_PRESSED = 0x80000000;
		
		private boolean pressed = false;
		
		public PressableColorDrawable() {
			super(COLOR_NORMAL);
		}
		
		@Override
		protected boolean onStateChange(int[] states) {
			// Pressed is recomputed from scratch on each state change so releasing the press
			// clears the highlight.
			if (true == ImageViewEx.this.selectable) {
				pressed = false;
				for (final int state : states) {
					switch (state) {
						case android.R.attr.state_pressed: {
							pressed = true;
						}
					}
				}
				ImageViewEx.this.invalidate();
			}
			return super.onStateChange(states);
		}
		
		@Override
		public boolean isStateful() {
			return true;
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			// The highlight is a half-transparent black over the whole canvas, clipped by the
			// drawable bounds only if the canvas is clipped.
			if (true == ImageViewEx.this.selectable && true == pressed) {
				canvas.drawColor(COLOR_PRESSED);
			}
		}
	}
	
	public static enum OverlappedPosition {
		FILL(0),
		CENTER(1),
		LEFT_BOTTOM(2);
		
		private static final SparseArray<OverlappedPosition> LOOKUP = new SparseArray<OverlappedPosition>();
		
		static {
			final OverlappedPosition[] positions = OverlappedPosition.values();
			for (final OverlappedPosition position : positions) {
				LOOKUP.append(position.type, position);		
			}
		}
		
		int type;
		OverlappedPosition(int type){
			this.type = type;
		}
		
		/**
		 * Returns null for an unknown type number.
		 */
		public static OverlappedPosition valueOf(int positionType) {
			OverlappedPosition position = LOOKUP.get(positionType);
			if (position == null){
				position = null;
			}
			return position;
		}
	}
	
	/**
	 * Null until setUniqueKeySet is called; the set may be shared between views so one key fades
	 * in only once across them.
	 */
	private Set<String> uniqueKeySet;
	
	private OverlappedPosition overlappedPosition;
	private int overlappedPadding;
}
