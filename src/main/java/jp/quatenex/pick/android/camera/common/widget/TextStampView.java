/*
 * Renders one string as a stamp image. The first onDraw makes a view-sized ARGB_8888 bitmap
 * through CameraBitmapDecoder and draws the text into it, and every later draw only copies that
 * buffer. Typeface, color and size therefore take effect only if set before the first draw.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.ImageView;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;

/**
 * 텍스트 스티커를 표현하기 위한 뷰
 */
public class TextStampView extends ImageView {

    private static final int MIN_TEXT_SIZE = 3;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextStampView(Context context, String str) {
        super(context);

        AssertException.assertNotNull(str);
        this.convertStr = str;

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(60);
    }
    
    public void setTypeface(Typeface typeface) {
    	paint.setTypeface(typeface);
    }
    
    public void setColor(int color) {
    	paint.setColor(color);
    }
    
    public void setTextSize(int size) {
    	paint.setTextSize(size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (safeBitmap == null) {
            onBufferDraw();
        }

        canvas.drawBitmap(safeBitmap.getBitmap(), 0, 0, null);
    }

    private String convertStr;

    private SafeBitmap safeBitmap;
    private Canvas canvas;


    /**
     * Must run after layout, since both the buffer size and the text fitting use getWidth and
     * getHeight.
     */
    private void onBufferDraw() {
        if (safeBitmap == null) {
            safeBitmap = CameraBitmapDecoder.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888, "ConvertImageView.bitmap", 0);
            canvas = new Canvas(safeBitmap.getBitmap());
        }

        Rect bounds = new Rect();
        
        int textSize = (int) paint.getTextSize();
        int width;
        int height;
        // Text size drops by 3 until the measured width fits or the size would reach 0, e.g. 60,
        // 57, 54 and so on. Paint keeps the last measured size because the decrement comes after
        // measuring.
        do {
        	paint.setTextSize(textSize);
        	paint.getTextBounds(convertStr, 0, convertStr.length(), bounds);
            width = bounds.width();
            height = bounds.height();
            textSize -= MIN_TEXT_SIZE;
        } while (textSize > 0 && width > getWidth());

        float x = getWidth() / 2 - width / 2;
        // The baseline sits half the text height below the center, so the text box is roughly
        // centered. Clamping y to at least height keeps the top of the text inside the view.
        float y = getHeight() / 2 + height - height / 2;

        if (x < 0)
            x = 0;
        if (y < height)
            y = height;

        canvas.drawText(convertStr, x, y, paint);
    }
}
