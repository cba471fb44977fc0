/*
 * Shrinks its text one pixel at a time until it fits on a single line, falling back to one
 * ellipsized line at the minimum size. Text changes, size changes and drawable state changes
 * restart the helper with begin whenever the text is not blank, and detaching stops it with end.
 * On each pre-draw callback the listener stops the helper once the text is visible on one line.
 * While the text still wraps, it lowers the size by 1 px and returns false.
 */
package jp.quatenex.common.android.widget.textview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import jp.quatenex.pick.android.helper.view.ViewTreeObserverHelper;
import jp.quatenex.pick.android.util.StringUtils;

public class AutoFitTextView extends TextView {
	
	private static final int TEXT_MIN_SIZE = 7;
	
	private final ViewTreeObserverHelper viewTreeObserverHelper;
	
	public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Multi-line text with no ellipsis is needed so that overflow shows up as a line count
		// above 1.
		setSingleLine(false);
		setEllipsize(null);
		viewTreeObserverHelper = new ViewTreeObserverHelper(this, 2, viewTreeObserverListener);
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(false);
		setEllipsize(null);
		viewTreeObserverHelper = new ViewTreeObserverHelper(this, 2, viewTreeObserverListener);
	}

	public AutoFitTextView(Context context) {
		super(context);
		setSingleLine(false);
		setEllipsize(null);
		viewTreeObserverHelper = new ViewTreeObserverHelper(this, 2, viewTreeObserverListener);
	}
	
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if(viewTreeObserverHelper != null) {
			viewTreeObserverHelper.begin();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if(viewTreeObserverHelper != null) {
			viewTreeObserverHelper.end();
		}
		
		super.onDetachedFromWindow();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		if (text != null && StringUtils.isNotBlank(text.toString()) ) {
			// The null check matters because the superclass constructor can call onTextChanged
			// before this field is assigned. The listener field, by contrast, is already set when
			// the constructors pass it in, since field initializers run right after super().
			if(viewTreeObserverHelper != null) {
				viewTreeObserverHelper.begin();
			}
		}
		
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		CharSequence text = getText();
		if (text != null && StringUtils.isNotBlank(text.toString()) ) {
			if(viewTreeObserverHelper != null) {
				viewTreeObserverHelper.begin();
			}
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void drawableStateChanged() {
		CharSequence text = getText();
		if (text != null && StringUtils.isNotBlank(text.toString()) ) {
			if(viewTreeObserverHelper != null) {
				viewTreeObserverHelper.begin();
			}
		}
		
		super.drawableStateChanged();
	}

	private final ViewTreeObserverHelper.Listener viewTreeObserverListener = new ViewTreeObserverHelper.Listener(){
		@Override
		public boolean onPreDraw() {

			boolean result = true;

			int lineCount = getLineCount();
			int visibility = getVisibility();

			// 1. check to cancel
			if ( lineCount == 1 && visibility == View.VISIBLE ) {
				CharSequence text = getText();
				if (text != null && StringUtils.isNotBlank(text.toString()) ) {
					if(AutoFitTextView.this.viewTreeObserverHelper != null) {
						AutoFitTextView.this.viewTreeObserverHelper.end();
					}
				}
			}
			
			// 2. adjust textSize
			if (getVisibility() == View.VISIBLE && lineCount > 1) {
				
				float curTextSize = AutoFitTextView.this.getTextSize();
				// getTextSize is in pixels, so the floor is 7 px. For example, a 9 px text that
				// still wraps goes to 8, then 7, and then turns single-line with an end ellipsis
				// instead of shrinking further.
				if (curTextSize <= TEXT_MIN_SIZE) {
					AutoFitTextView.this.setSingleLine(true);
					AutoFitTextView.this.setEllipsize(TextUtils.TruncateAt.END);
						
				} else {
					AutoFitTextView.this.setTextSize(TypedValue.COMPLEX_UNIT_PX, curTextSize - 1);
					// false is returned only after a shrink, and end is not called in this branch,
					// so the helper keeps running and the next pass re-checks the line count at
					// the new size.
					result = false;
				}
			}
			
			return result;
	}};

}
