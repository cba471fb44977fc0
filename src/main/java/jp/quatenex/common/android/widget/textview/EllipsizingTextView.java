package jp.quatenex.common.android.widget.textview;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that cuts its text to the max lines, ending it with "... " and the read-more text,
 * once it knows its width; the listener hears whether the text had to be cut.
 */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026 ";

	public static interface EllipsizeListener {
		public void ellipsizeCalculated(EllipsizingTextView textView, boolean isEllipsized);
	}

	private EllipsizeListener ellipsizeListener;
	private CharSequence readMoreText = "";
	private int maxLines = Integer.MAX_VALUE;
	private CharSequence fullText;
	private boolean needEllipsis = false;
	private boolean calculated = true;
	private SpannableString ellipsizedText;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEllipsizeListener(EllipsizeListener ellipsizeListener) {
		this.ellipsizeListener = ellipsizeListener;
	}

	public void setReadMoreText(CharSequence readMoreText) {
		this.readMoreText = (readMoreText == null) ? "" : readMoreText;
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
	}

	/** Sets the text; with needEllipsis it is cut to the max lines at the next layout. */
	public void setTextEllipse(CharSequence text, boolean needEllipsis) {
		this.fullText = (text == null) ? "" : text;
		this.needEllipsis = needEllipsis;
		this.calculated = !needEllipsis;
		this.ellipsizedText = null;
		setText(fullText);
		if (needEllipsis) {
			requestLayout();
			invalidate();
		}
	}

	public SpannableString getEllipsizedText() {
		return ellipsizedText;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		ellipsize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ellipsize();
		super.onDraw(canvas);
	}

	private void ellipsize() {
		if (calculated || !needEllipsis) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width <= 0) {
			return;
		}
		calculated = true;
		int maxLines = getMaxLines() >= 0 ? getMaxLines() : this.maxLines;
		Layout layout = createLayout(fullText, width);
		boolean isEllipsized = layout.getLineCount() > maxLines;
		if (isEllipsized) {
			CharSequence tail = ELLIPSIS + readMoreText.toString();
			int end = layout.getLineEnd(maxLines - 1);
			SpannableStringBuilder cut;
			// shorten the last line until the text with the tail fits in the max lines
			do {
				while (end > 0 && Character.isWhitespace(fullText.charAt(end - 1))) {
					end--;
				}
				cut = new SpannableStringBuilder(fullText, 0, end).append(tail);
				end--;
			} while (end > 0 && createLayout(cut, width).getLineCount() > maxLines);
			ellipsizedText = SpannableString.valueOf(cut);
			setText(ellipsizedText);
		} else {
			ellipsizedText = SpannableString.valueOf(fullText);
		}
		if (ellipsizeListener != null) {
			ellipsizeListener.ellipsizeCalculated(this, isEllipsized);
		}
	}

	private Layout createLayout(CharSequence text, int width) {
		return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), width)
				.setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
				.setIncludePad(getIncludeFontPadding())
				.build();
	}
}
