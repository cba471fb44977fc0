/*
 * Each constant places a sticker bitmap at one of eight anchor points inside a width by height
 * area and draws it unscaled at that point with the given Paint. Offsets use float math, so odd
 * sizes give half-pixel positions instead of being rounded.
 */
package jp.quatenex.pick.android.camera.resource.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public enum FrameStickerPositionType {
    LT {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            float left = 0;
            float top = 0;
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    },
    LC {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            float left = 0;
            // Centers the sticker vertically; height 1000 and a 200-pixel sticker give top 400,
            // while height 999 gives 399.5.
            float top = height / 2.0F - originalSticker.getHeight() / 2.0F;
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    },
    LB {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            float left = 0;
            // Puts the sticker's bottom edge on the area's bottom edge; a sticker taller than the
            // area gets a negative top and extends above it.
            float top = (float) height - (float) originalSticker.getHeight();
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    },
    RT {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            // Puts the sticker's right edge on the area's right edge; width 1080 and a 120-pixel
            // sticker give left 960.
            float left = (float) width - (float) originalSticker.getWidth();
            float top = 0;
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    },
    RC {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            float left = (float) width - (float) originalSticker.getWidth();
            float top = height / 2.0F - originalSticker.getHeight() / 2.0F;
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    },
    RB {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            float left = (float) width - (float) originalSticker.getWidth();
            float top = (float) height - (float) originalSticker.getHeight();
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    },
    TC {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            // Centers horizontally the same way the vertical centering works, halving both sizes
            // before subtracting.
            float left = width / 2.0F - originalSticker.getWidth() / 2.0F;
            float top = 0;
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    },
    BC {
        @Override
        public void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint) {
            float left = width / 2.0F - originalSticker.getWidth() / 2.0F;
            float top = (float) height - (float) originalSticker.getHeight();
            canvas.drawBitmap(originalSticker, left, top, paint);
        }
    };

    /**
     * width and height describe the area the sticker is placed in, not the sticker; the sticker's
     * own size comes from the bitmap.
     */
    public abstract void drawSticker(int width, int height, Canvas canvas, Bitmap originalSticker, Paint paint);
}
