/*
 * Shrinks a TextView's text size so its text fits on one line within the available width. The
 * owning view forwards onTextChanged, onSizeChanged and onMeasure, and each of these calls
 * refitText with a width. refitText measures with a copy of the view's paint and, if the text is
 * too wide at the maximum size, binary-searches a smaller size that never goes below the minimum.
 * The maximum is the view's text size at the first fit unless setMaxTextSize was called.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class AutoFitTextHelper {
    private TextView textView;
    private float maxTextSize;
    private float minTextSize;
    private float precision;
    private Paint paint;
    /**
     * The search stops once the interval between high and low is narrower than this many pixels.
     */
    private static final float PRECISION = 0.5f;
    /**
     * Also a pixel size, because the result is applied with COMPLEX_UNIT_PX.
     */
    private static final int DEFAULT_MIN_TEXT_SIZE = 8;

    /**
     * When non-zero, replaces whatever width the callbacks pass in.
     */
    private int maxWidth;

    public AutoFitTextHelper(TextView textView) {
        this.textView = textView;
        init();
    }

    private void init() {
        minTextSize = DEFAULT_MIN_TEXT_SIZE;
        precision = PRECISION;
        paint = new Paint();
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        // Marks the maximum as set, so the first refit does not overwrite it with the view's
        // current size.
        inited = true;
    }

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    private void initMaxTextSizeIfNotInited() {
        if (!inited) {
            // Captured once, before this helper applies any size, so later refits do not start
            // from a size that is already shrunk.
            maxTextSize = textView.getTextSize();
            inited = true;
        }
    }

    private void refitText(String text, int width) {
        if (maxWidth != 0) {
            width = maxWidth;
        }
        // A width of zero or less, as before layout, skips fitting.
        if (width > 0) {
            initMaxTextSizeIfNotInited();
            Context context = textView.getContext();
            Resources resources = Resources.getSystem();
            int targetWidth = width - textView.getPaddingLeft() - textView.getPaddingRight();
            float newTextSize = maxTextSize;

            float high = maxTextSize;
            float low = 0;

            if (context != null) {
                resources = context.getResources();
            }

            // Copies the view's typeface and flags into a private Paint, so measuring does not
            // change the view's own paint.
            paint.set(textView.getPaint());

            paint.setTextSize(newTextSize);

            // Text that already fits at the maximum keeps that size, even if it was shrunk
            // earlier.
            if (paint.measureText(text) > targetWidth) {
                newTextSize = getTextSize(resources, text, targetWidth, low, high);
                if (newTextSize < minTextSize) {
                    newTextSize = minTextSize;
                }
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }
    }

    // binary search for the largest text size whose width fits into targetWidth
    private float getTextSize(Resources resources, String text, float targetWidth, float low, float high) {
        float mid = (low + high) / 2;

        // applyDimension with COMPLEX_UNIT_PX returns mid unchanged, so all sizes here are in
        // pixels.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, resources.getDisplayMetrics()));
        float textWidth = paint.measureText(text);

        // low is always 0 or a size measured to fit, so returning it keeps the fit; for example,
        // with high 40 and precision 0.5 the interval halves 40, 20, …, 0.3125, which takes eight
        // measurements.
        if (high - low < precision) {
            return low;
        }
        else if (textWidth > targetWidth) {
            return getTextSize(resources, text, targetWidth, low, mid);
        }
        else if (textWidth < targetWidth) {
            return getTextSize(resources, text, targetWidth, mid, high);
        }
        else {
            return mid;
        }

    }

    public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        refitText(text.toString(), textView.getWidth());
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height-only changes do not affect the width available for the text, so they are ignored.
        if (w != oldw) {
            refitText(textView.getText().toString(), w);
        }
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec size whatever its mode, so an UNSPECIFIED spec of size 0 skips fitting.
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        refitText(textView.getText().toString(), parentWidth);
    }

    public void setAutoFitMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    private boolean inited;
}
