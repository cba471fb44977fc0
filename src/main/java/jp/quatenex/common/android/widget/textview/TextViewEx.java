/*
 * Adds two optional drawables painted over a text view's content: a pressable shape that follows
 * the view's pressed state and a flat color overlay. Both can be enabled from XML attributes at
 * construction, or later with setSelectable and setSkinOverImage. Their bounds are reset to the
 * drawing rect after each layout and size change. onDraw paints the overlay and then the pressable
 * shape on top of the text.
 */
package jp.quatenex.common.android.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.quatenex.common.android.widget.imageview.drawable.PressableShapeDrawable;
import jp.quatenex.pick.R;

/**
 * TextViewEx with background skin and selector background.<br>
 * All attributes in the TextView can be used.
 */
public class TextViewEx extends TextView {
	/**
	 * A color of 0, which is fully transparent black, means no overlay, so that value cannot be
	 * used as an overlay color.
	 */
	public static final int COLOR_IGNORE = 0;

	public static final int ID_RES_IGNORE = 0;

	
	protected boolean selectable = false;
	protected PressableShapeDrawable pressableShapeDrawable = null;
	
	private Drawable skinOnImageDrawable = null;

	public TextViewEx(Context context) {
		super(context);
		initialize(null);
	}

	public TextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	protected void initialize(AttributeSet attrs) {
		if (attrs != null) {
			Context context = getContext();
			// Attributes are read by index within the viewex styleable, and the array is recycled
			// once both values are read.
			TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.viewex);

			this.selectable = t.getBoolean(0, false);
			initSelectable(selectable);
			
			final int imageOverSkin = t.getColor(10, COLOR_IGNORE);
			if (imageOverSkin != COLOR_IGNORE) {
				this.skinOnImageDrawable = new ColorDrawable(imageOverSkin);
			}			
			
			t.recycle();
		}
	}

	private void initSelectable(boolean enabled) {
		// Enabling creates the pressable drawable once and reuses it afterward; disabling keeps
		// the drawable but marks it not selectable.
		if (true == enabled) {
			if (pressableShapeDrawable == null) {
				pressableShapeDrawable = new PressableShapeDrawable(this);
			}
			
			pressableShapeDrawable.setSelectable(true);
		} else {
			if (pressableShapeDrawable != null) {
				pressableShapeDrawable.setSelectable(false);
			}
		}
		
		// Click handling, click sounds and haptic feedback all follow the same flag.
		setClickable(enabled);
		setSoundEffectsEnabled(enabled);
		setHapticFeedbackEnabled(enabled);
	}

	public void setSelectable(boolean enabled) {
		selectable = enabled;
		initSelectable(enabled);
	}

	/**
	 * Set overlay image color.(ColorDrawable);
	 * 
	 * @param color overlay color, or {@link #COLOR_IGNORE} to remove the overlay
	 */
	public void setSkinOverImage(int color) {
		if(color == COLOR_IGNORE)
			skinOnImageDrawable = null;
		else {
			skinOnImageDrawable = new ColorDrawable(color);
			Rect rect = new Rect();
			// A new drawable has empty bounds, so it is sized here instead of waiting for the next
			// layout.
			getDrawingRect(rect);
			skinOnImageDrawable.setBounds(rect);
		}
		invalidate();
	}
	
	/**
	 * Sets the bounds of each drawable to the current drawing rect.
	 */	
	protected void changeDrawableRect() {
		Rect rect = new Rect();
		getDrawingRect(rect);
		if (pressableShapeDrawable != null) {
			pressableShapeDrawable.setBounds(rect);
		}
		if (skinOnImageDrawable != null) {
			skinOnImageDrawable.setBounds(rect);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (pressableShapeDrawable != null) {
			// Forwards the view's pressed and other states so the pressable shape can change its
			// look to match.
			pressableShapeDrawable.setState(getDrawableState());
		}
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Painted after super.onDraw, so the overlay covers the text.
		if (skinOnImageDrawable != null) {
			skinOnImageDrawable.draw(canvas);
		}
		if (pressableShapeDrawable != null) {
			pressableShapeDrawable.draw(canvas);
		}
	}
}
