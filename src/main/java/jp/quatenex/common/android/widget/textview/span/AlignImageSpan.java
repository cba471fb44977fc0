package jp.quatenex.common.android.widget.textview.span;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan drawn centred on the text line (ALIGN_CENTER) instead of on its bottom or baseline.
 */
public class AlignImageSpan extends ImageSpan {

	public static final int ALIGN_CENTER = 256;

	public AlignImageSpan(Context context, int resourceId) {
		this(context, resourceId, ALIGN_CENTER);
	}

	public AlignImageSpan(Context context, int resourceId, int verticalAlignment) {
		super(context, resourceId, verticalAlignment == ALIGN_CENTER ? ALIGN_BOTTOM : verticalAlignment);
		this.alignCenter = (verticalAlignment == ALIGN_CENTER);
	}

	private final boolean alignCenter;

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		if (!alignCenter) {
			super.draw(canvas, text, start, end, x, top, y, bottom, paint);
			return;
		}
		Drawable drawable = getDrawable();
		canvas.save();
		int transY = top + ((bottom - top) - drawable.getBounds().height()) / 2;
		canvas.translate(x, transY);
		drawable.draw(canvas);
		canvas.restore();
	}
}
