package jp.quatenex.pick.android.camera.deco.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 두개의 이미지를 투명도(opacity)를 적용해서 합성하기 위해서 만든 클래스입니다.
 * 
 */
public class ImageBlendHelper {

    public static final int OPACITY_MIN = 0;
    public static final int OPACITY_MAX = 255;
    private Paint srcPaint;
    private Canvas canvas;
    private Paint dstPaint;

    /**
     * The paints and canvas are reused on every call, so one instance must not be used by two
     * threads at once.
     */
    public ImageBlendHelper() {
        srcPaint = new Paint();
        // SRC mode copies the left bitmap's pixels as they are, alpha included, instead of
        // blending them with the empty result.
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        dstPaint = new Paint();
        canvas = new Canvas();
    }

    /**
     * 비트맵 두개를 투명도(alpha)를 적용해서 블렌딩합니다. <br>
     * 두개의 이미지는 동일한 사이즈여야 합니다.
     * 
     * @param left
     *            첫번째(밑에 깔리는) 이미지 비트맵입니다.
     * @param right
     *            두번째(투명도 적용할) 이미지 비트맵입니다.
     * @param opacity
     *            투명도(opacity) 값입니다. 0 - 255 사이입니다. <br>
     *            0 - 100% 투명을 의미하고, 255 - 0% 투명(일반적인 표시)을 의미합니다.
     * @return 새로 생성된 비트맵입니다.
     */
    public Bitmap blendBitmap(Bitmap left, Bitmap right, int opacity) {
        // The result takes its size and config from left, so any part of right outside those
        // bounds is cut off.
        Bitmap result = Bitmap.createBitmap(left.getWidth(), left.getHeight(),
                left.getConfig());

        canvas.setBitmap(result);
        canvas.drawBitmap(left, 0, 0, srcPaint);

        // The alpha fades only right. For example, 128 draws it at about half strength over left.
        dstPaint.setAlpha(opacity);
        canvas.drawBitmap(right, 0, 0, dstPaint);
        return result;
    }
}
