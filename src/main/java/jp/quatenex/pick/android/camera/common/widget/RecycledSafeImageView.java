/*
 * An ImageView that checks, before each draw, whether the bitmap of its BitmapDrawable has been
 * recycled. If it has, it logs the view id in hex and clears the image, then draws as usual. Null
 * and non-bitmap drawables are drawn without the check.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.quatenex.android.commons.lang.LogObject;

public class RecycledSafeImageView extends ImageView {

  private static final LogObject LOG = new LogObject("njapp");

  public RecycledSafeImageView(Context context) {
    super(context);
  }

  public RecycledSafeImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RecycledSafeImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      super.onDraw(canvas);
    }
    else if (!(drawable instanceof BitmapDrawable)) {
      super.onDraw(canvas);
    }
    else {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null && bitmap.isRecycled()) {
        LOG.warn(String.format("=== Bitmap in ImageView is Recycled at %x ===", getId()));
        // The recycled bitmap is swapped out before super.onDraw runs, so it is not drawn.
        setImageBitmap(null);
      }
      super.onDraw(canvas);
    }
  }
}
