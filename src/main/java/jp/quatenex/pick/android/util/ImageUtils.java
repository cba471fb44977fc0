/*
 * Decodes, resizes and reshapes Android bitmaps, and computes the sizes and matrices that
 * ImageViews use to show them. Decoding first reads only an image's bounds with getImageSize, then
 * chooses a power-of-two sample size in getSampleSize, and finally decodes through decodeStream,
 * which may hand the result to resize or decodeFileWithLimit for an exact fit. The view helpers
 * read the bitmap or drawable currently held by an ImageView, derive a scale from view and image
 * sizes, and write it back as an image matrix or layout size. Most methods return null or a zero
 * size on missing input or caught failures instead of throwing. Bitmaps made along the way are
 * recycled once they are replaced, but the caller's input bitmap is left alone except where a
 * method is plainly meant to recycle it.
 */
package jp.quatenex.pick.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.model.domain.post.Media;

public class ImageUtils {

    /**
     * DEFAULT_SCALE_RATIO doubles as the identity scale for the reflection matrix and as the upper
     * cap for the center-inside and center-crop scales, so those helpers never enlarge an image.
     */
    public static final float DEFAULT_SCALE_RATIO = 1.0f;
    public static final float XHDPI_SCALE_RATIO = 1.3f;
    public static final float XXHDPI_SCALE_RATIO = 2.f;

    /**
     * These three limits drive the stepwise loop in createScaledBitmap: a pass is made while the
     * remaining scale is below 0.6, each such pass scales by the remaining factor plus 0.4, and at
     * most 10 passes run.
     */
    private static final float SCALE_DELTA = 0.4f;
    private static final float LIMIT_MIN_SCALE_RATIO = 0.6f;
    private static final int LIMIT_SCALE_LOOP = 10;

    public static final String TAG = "ImageUtil";
    private static final LogObject LOG = new LogObject(TAG);

    @Deprecated
    public static final Integer CONVERT_HEXADECIMAL = 255;

    /**
     * Only a BitmapDrawable yields a bitmap; any other drawable, a missing drawable or a null view
     * gives null. The returned bitmap is the one the drawable is still showing, so recycling it
     * affects the view.
     */
    public static Bitmap getBitmapFromImageView(ImageView iv) {

        Bitmap bm = null;

        try {
            if (iv != null) {

                Drawable drawable = iv.getDrawable();
                if (drawable != null) {

                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) drawable;
                        if (bd != null) {
                            bm = bd.getBitmap();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * The bitmap is masked to a rounded rectangle: an opaque white rounded rect is painted on a
     * transparent ARGB_8888 canvas, then SRC_IN keeps each source pixel only where that mask has
     * alpha. With pixels = 20 on a 200x100 bitmap, every corner is cut with a 20-pixel radius and
     * the size stays 200x100. A null bitmap gives null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bm, int pixels) {

        Bitmap output = null;
        if (null != bm) {
            output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bm, rect, rect, paint);
        }
        return output;
    }

    /**
     * @param file
     * @param intrinsicWidth
     * @param intrinsicHeight
     * @param maxSize 최대 크기, "0"을 입력하면 단말의 해상도와 같도록 한다.
     * @return
     */
    public static Bitmap decodeFile(File file, int intrinsicWidth, int intrinsicHeight, int maxSize) {

        Bitmap resultBitmap = null;

        // Non-files, including directories, skip decoding and yield null; any exception while
        // opening or decoding is printed and also yields null, and the stream is always closed in
        // the finally block.
        if (file != null && true == file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                resultBitmap = decodeStream(fis, intrinsicWidth, intrinsicHeight, maxSize);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return resultBitmap;
    }

    /**
     * Returns the width and height that decodeStream will produce for the same arguments, since
     * both use getSampleSize and BitmapFactory divides each side by the sample. For 4000x3000 with
     * maxSize 1000 the sample is 4, giving 1000x750.
     */
    public static int[] getPredictDecodedSize(int intrinsicWidth, int intrinsicHeight, int maxSize) {
        int[] predictSize = new int[2];
        int sampleSize = getSampleSize(intrinsicWidth, intrinsicHeight, maxSize);
        predictSize[0] = intrinsicWidth / sampleSize;
        predictSize[1] = intrinsicHeight / sampleSize;
        return predictSize;
    }

    /**
     * Sampling only starts once a side is at least twice maxSize, because the integer division
     * must exceed 1; the sample is then 2 raised to the rounded log2 of (longest side / maxSize).
     * For 2500x1000 at maxSize 1000, 2500/1000 = 2 passes the test and log2(2.5) rounds to 1,
     * giving 2; for 1999 wide the quotient is 1 and the sample stays 1.
     */
    private static int getSampleSize(int intrinsicWidth, int intrinsicHeight, int maxSize) {

        int sampleSize = 1;

        // A zero or negative maxSize stands for the device's longer screen side, which is how the
        // -1 passed by the one- and two-argument overloads takes effect.
        if (maxSize <= 0) {
            maxSize = Math.max(DeviceUtils.getWidth(), DeviceUtils.getHeight(false));
        }

        // Unknown sizes, such as the zeros that getImageSize reports for an unreadable image, keep
        // the sample at 1 so the image is decoded at full size.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            if (1 < intrinsicWidth / maxSize
                    || 1 < intrinsicHeight / maxSize) {

                sampleSize = (int) Math.pow(
                                    2 ,
                                    (int) Math.round
                                    (
                                        Math.log((double) maxSize / Math.max(intrinsicWidth, intrinsicHeight))
                                            / Math.log(0.5)
                                    )
                                );

            }
        }

        return sampleSize;
    }

    /**
     * The intrinsic size must be the real size of the encoded image for the sample to be right;
     * the stream is read once and is neither reset nor closed here, so the caller owns it.
     */
    public static Bitmap decodeStream(InputStream is, int intrinsicWidth, int intrinsicHeight,
            int maxSize) {

        Bitmap resultBitmap = null;

        if (is != null) {

            int sample = getSampleSize(intrinsicWidth, intrinsicHeight, maxSize);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // A 16 KB scratch buffer is handed to the decoder for its own reads; inPurgeable asks
            // the platform for a bitmap whose pixel memory may be reclaimed.
            options.inTempStorage = new byte[16 * 1024];
            options.inPurgeable = true;

            try {

                resultBitmap = BitmapFactory.decodeStream(is, null, options);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }
        return resultBitmap;
    }

    /**
     * With condAnd true both values must exceed their bounds, otherwise one is enough; resize uses
     * the AND form to require strictly positive width and height.
     */
    private static boolean isGreaterThan(int value, int compareWith,
            int value2, int compareWith2, boolean condAnd) {
        return condAnd
            ? (value > compareWith) && (value2 > compareWith2)
            : (value > compareWith) || (value2 > compareWith2);
    }

    /**
     * Reads the bounds with one stream and decodes with a second, since decoding bounds consumes
     * the first stream. An unreadable file gives size 0x0, which leaves the sample at 1.
     */
    public static Bitmap decodeFile(File file, int maxSize) {
        int[] size = getImageSize(file);
        return decodeFile(file, size[0], size[1], maxSize);
    }

    /**
     * The whole stream is buffered into memory by CopyInputStream, so the size probe and the
     * decode each get their own stream positioned at byte 0. The caller's stream is closed here as
     * well, so it cannot be used after this call.
     */
    public static Bitmap decodeStream(InputStream is, int maxSize) {
        CopyInputStream cis = new CopyInputStream(is);
        InputStream sizeIs = cis.getCopy();
        InputStream decodeIs = cis.getCopy();
        Bitmap bitmap = null;

        try {
            int[] size = getImageSize(sizeIs);
            bitmap = decodeStream(decodeIs, size[0], size[1], maxSize);
        } finally {
            if (decodeIs != null) {
                try {
                    decodeIs.close();
                } catch (IOException e) {
                }
            }
            if (sizeIs != null) {
                try {
                    sizeIs.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Sampling only divides by powers of two, so the decoded bitmap can still be larger than the
     * limit; this pass scales it down to fit exactly. For example 2500x1000 with a limit of 1000
     * samples by 2 to 1250x500, and resize then brings it to 1000x400.
     */
    public static Bitmap decodeFileWithLimit(final String path, final int maxSizeDecodeBitmap) {

        File pathFile = new File(path);

        Bitmap decodeBitmap = ImageUtils.decodeFile(pathFile, maxSizeDecodeBitmap);

        if (null == decodeBitmap) {
            return null;

        } else {

            final int bitmapWidth = decodeBitmap.getWidth();
            final int bitmapHeight = decodeBitmap.getHeight();

            if (maxSizeDecodeBitmap < bitmapWidth || maxSizeDecodeBitmap < bitmapHeight) {

                Bitmap resizeBitmap = ImageUtils.resize(decodeBitmap, maxSizeDecodeBitmap);

                if (resizeBitmap != null) {

                    // resize can return the same object when nothing changes, and recycling it
                    // then would destroy the result; only a distinct intermediate is recycled.
                    if (resizeBitmap != decodeBitmap) {
                        decodeBitmap.recycle();
                    }

                    decodeBitmap = resizeBitmap;
                }
            }
        }

        return decodeBitmap;
    }

    /**
     * Passing -1 makes getSampleSize fall back to the device's longer screen side.
     */
    public static Bitmap decodeFile(File file) {
        return decodeFile(file, -1);
    }

    public static Bitmap decodeStream(InputStream is) {

        return decodeStream(is, -1);

    }

    /**
     * 파일을 디코딩한 뒤 주어진 width 에 맞춰 비율을 유지하며 리사이즈 한다.
     * 
     * @param path
     * @param width
     * @param height
     * @return
     */
    public static Bitmap resize(final String path, int width, int height) {

        // The requested width and height, and their larger value, are what the sampling step
        // receives; the final bitmap is then scaled to exactly the requested width, keeping the
        // decoded aspect ratio.
        File file = new File(path);
        final int max = (width > height) ? width : height;
        Bitmap bitmap = decodeFile(file, width, height, max);

        if (bitmap == null) {
            return null;
        } else if (bitmap.getWidth() == width) {
            return bitmap;
        }

        // The height follows the decoded aspect ratio, not the requested height: decoding 800x600
        // and asking for width 400 gives 600 * 400 / 800 = 300. Integer arithmetic truncates, so
        // 333 * 400 / 800 becomes 166.
        int h = bitmap.getHeight() * width / bitmap.getWidth();
        final Bitmap resizedBitmap = resize(bitmap, width, h, true);

        // The decoded bitmap is only an intermediate here, so it is recycled once a different
        // scaled copy exists.
        if (bitmap != resizedBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return resizedBitmap;
    }

    public static Bitmap resize(Bitmap bm, int width, int height) {
        return resize(bm, width, height, true);
    }

    /**
     * Fits the bitmap inside a maxSize square while keeping its aspect ratio; a maxSize of zero or
     * below keeps the original size, which createScaledBitmap then returns as a copy.
     */
    public static Bitmap resize(Bitmap bm, int maxSize) {
        int[] size = getSuitableImageSize(bm.getWidth(), bm.getHeight(), maxSize);
        return resize(bm, size[0], size[1], true);
    }

    /**
     * @param bm 원본 비트맵
     * @param width resize target width
     * @param height resize target height
     * @param availableDownScale down scale가 가능한지 여부
     * @return bm을 파라메터로 전달된 width와 height로 변경한 비트맵, 만일 availableDownScale == false이면
     *         width와 height가 원본 bitmap보다 더 작을 경우 down scale을 허용하지 않기 위해 bm을 그대로 리턴한다.
     */
    public static Bitmap resize(Bitmap bm, int width, int height, boolean availableDownScale) {
        // Null input, or a zero or negative target or source dimension, gives null. With
        // availableDownScale false, a target that is no bigger in either dimension returns bm
        // itself, so callers compare the result with bm before recycling. An OutOfMemoryError is
        // caught and leaves the result as bm, unscaled.
        Bitmap resizedBitmap = bm;

        if (null == bm) {
            resizedBitmap = null;
        } else if (!isGreaterThan(width, 0, height, 0, true)) {
            resizedBitmap = null;
        } else {
            final int bitmapWidth = bm.getWidth();
            final int bitmapHeight = bm.getHeight();

            if (!isGreaterThan(bitmapWidth, 0, bitmapHeight, 0, true)) {
                resizedBitmap = null;
            } else {

                try {
                    if (true == availableDownScale) {
                        resizedBitmap
                                = Bitmap
                                .createScaledBitmap(bm, width, height, true);
                    } else {

                        // One larger dimension is enough to scale, and then both dimensions take
                        // the new values, even the one that shrinks.
                        if (width > bitmapWidth || height > bitmapHeight) {
                            resizedBitmap
                                    = Bitmap
                                    .createScaledBitmap(bm, width, height, true);
                        } else {
                            resizedBitmap = bm;
                        }
                    }
                } catch (OutOfMemoryError oom) {
                    oom.printStackTrace();
                }
            }
        }

        return resizedBitmap;
    }

    /**
     * bitamp의 크기를 변경한다.
     * 
     * @param bitmap
     * @param maxSize image max size.
     * @return
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, float maxSize) {

        // At or below maxSize on its longest side the same bitmap is returned. Otherwise the
        // target is the bitmap scaled by maxSize over its longest side, and large reductions are
        // split into several passes. For example 500x250 with maxSize 300 goes straight to 300x150
        // in one pass, because 300/500 = 0.6 is not below the limit.
        Bitmap resultBitamp = null;

        if (bitmap == null) {
            resultBitamp = null;

        } else {

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            final int bitmapMaxSize = Math.max(width, height);

            if (maxSize >= bitmapMaxSize) {
                resultBitamp = bitmap;
            } else {

                final float ratio = bitmapMaxSize / maxSize;
                final int newWidth = (int) (width / ratio);
                final int newHeight = (int) (height / ratio);
                Bitmap scaledBitmap = bitmap;
                Bitmap tempScaledBitmap = null;
                boolean needScale = true;
                float scaleWidth = 0;
                float scaleHeight = 0;
                int scaleCount = 0;
                while (needScale == true && scaleCount < LIMIT_SCALE_LOOP) {

                    final float oldWidth = scaledBitmap.getWidth();
                    final float oldHeight = scaledBitmap.getHeight();

                    scaleWidth = ((float) newWidth) / oldWidth;
                    scaleHeight = ((float) newHeight) / oldHeight;

                    // Scaling is split whenever either axis would shrink below 0.6 in one step,
                    // because a single strongly reduced filtered draw loses more detail.
                    if (scaleWidth < LIMIT_MIN_SCALE_RATIO
                            || scaleHeight < LIMIT_MIN_SCALE_RATIO) {
                        needScale = true;
                    } else {
                        needScale = false;
                    }

                    // The count caps the passes at 10. If the cap is reached while another pass is
                    // still needed, the result is the last intermediate size rather than newWidth
                    // by newHeight.
                    scaleCount++;

                    // An intermediate pass scales by the remaining factor plus 0.4. A 200x100
                    // bitmap aimed at 100x50 goes through widths of about 180, 172, 168, 167 and
                    // 166 before the remaining factor reaches 0.6 and the last pass lands on
                    // 100x50.
                    if (true == needScale) {
                        scaleWidth += SCALE_DELTA;
                        scaleHeight += SCALE_DELTA;
                        tempScaledBitmap
                                = Bitmap.createBitmap
                                (
                                    (int)(oldWidth * scaleWidth),
                                    (int)(oldHeight * scaleHeight),
                                    Bitmap.Config.ARGB_8888
                                );
                    } else {
                        tempScaledBitmap
                                = Bitmap.createBitmap(
                                        newWidth,
                                        newHeight,
                                        Bitmap.Config.ARGB_8888);

                    }

                    // The scale is applied through the canvas matrix from the origin, so the drawn
                    // bitmap fills the new bitmap from its top-left corner.
                    final Matrix matrix = new Matrix();
                    matrix.setScale(scaleWidth, scaleHeight, 0, 0);

                    Canvas canvas = new Canvas(tempScaledBitmap);
                    canvas.setMatrix(matrix);
                    canvas.drawBitmap(scaledBitmap, 0, 0, new Paint(
                            Paint.FILTER_BITMAP_FLAG));

                    // Intermediate bitmaps made by earlier passes are recycled once they have been
                    // drawn, but the caller's original bitmap is never recycled here.
                    if (bitmap.equals(scaledBitmap) == false) {
                        scaledBitmap.recycle();
                    }

                    scaledBitmap = tempScaledBitmap;

                }

                resultBitamp = scaledBitmap;
            }
        }

        return resultBitamp;
    }

    /**
     * max size 에 맞는 이미지 사이즈를 반환한다.
     * 
     * @param width
     * @param height
     * @param maxSize
     * @return int[width,height]
     */
    public static int[] getSuitableImageSize(int width, int height, int maxSize) {
        // Keeps the aspect ratio by dividing both sides by (longest side / maxSize). For 4000x3000
        // with maxSize 1000 the ratio is 4, giving 1000x750; sizes already inside maxSize, or a
        // maxSize of zero or below, come back unchanged.
        int[] size = new int[] {
                width, height
        };
        if (maxSize > 0) {
            if (width > maxSize || height > maxSize) {
                final int tempMaxSize = Math.max(width, height);
                if (tempMaxSize <= maxSize) {
                    size[0] = width;
                    size[1] = height;
                } else {
                    final float ratio = tempMaxSize / (float)maxSize;
                    size[0] = (int) (width / ratio);
                    size[1] = (int) (height / ratio);
                }
            }
        }
        return size;
    }

    /**
     * Only the header is read, so no pixel memory is allocated. A missing file, a directory or a
     * failed read gives {0, 0}.
     */
    public static int[] getImageSize(File file) {
        int[] size = {
                0, 0
        };
        if (file != null && file.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = getImageSize(fis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return size;
    }

    public static int[] getImageSize(InputStream is) {
        int[] size = {
                0, 0
        };
        if (is != null) {

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds the decoder returns no bitmap and only fills outWidth
                // and outHeight; an image it cannot parse leaves them non-positive, so the zero
                // default stays.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);

                final int width = options.outWidth;
                final int height = options.outHeight;

                if (width > 0 || height > 0) {
                    size[0] = width;
                    size[1] = height;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return size;
    }

    /**
     * The bounds are converted to the size the resource will have once the platform scales it for
     * the screen. A 100x50 image from a 160-dpi folder on a device targeting 320 dpi gives r = 2
     * and so 200x100. A resource id of zero or below gives {0, 0}.
     */
    public static int[] getImageSize(Resources res, int resID) {
        int[] size = {
                0, 0
        };
        if (resID > 0) {

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inScaled = true;

                BitmapFactory.decodeResource(res, resID, options);

                Double r;
                r = (double) options.inTargetDensity / options.inDensity;
                final Double width = options.outWidth * r;
                final Double height = options.outHeight * r;

                if (width > 0 || height > 0) {
                    size[0] = width.intValue();
                    size[1] = height.intValue();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return size;
    }

    /**
     * 16진수의 승산값을 변환하기 위해 계산한다.
     * 
     * @param hexadecimal
     * @return
     */
    @Deprecated
    public static int getColorIntFromHexString(final String hexadecimal) {

        // A string that is not exactly six characters gives opaque white, and a non-hex string
        // makes valueOf throw.
        int color = 0xffffffff;

        if (hexadecimal.length() == 6) {

            final String red = hexadecimal.substring(0, 2);
            final String green = hexadecimal.substring(2, 4);
            final String blue = hexadecimal.substring(4);

            // For a channel value x from 0 to 255, x ^ 255 equals 255 - x, so each term becomes x
            // - 255. Summing the shifted terms and subtracting 1 gives the RGB value minus
            // 0x1000000, which in two's complement sets the alpha byte to FF. For "FF0000": 0 +
            // (-255 << 8) + (-255) - 1 = -65536 = 0xFFFF0000, opaque red.
            final int ir = ((Integer.valueOf(red, 16) ^ CONVERT_HEXADECIMAL) * -1);
            final int ig = ((Integer.valueOf(green, 16) ^ CONVERT_HEXADECIMAL) * -1);
            final int ib = ((Integer.valueOf(blue, 16) ^ CONVERT_HEXADECIMAL) * -1);

            color = (ir << 16) + (ig << 8) + ib - 1;
        }

        return color;

    }

    public static int getColorIntFromHexStringWithAlpha(String alpha, final String hexadecimal) {

        int color = 0xffffffff;

        if (hexadecimal.length() == 6) {

            final String red = hexadecimal.substring(0, 2);
            final String green = hexadecimal.substring(2, 4);
            final String blue = hexadecimal.substring(4);

            // Each channel, and the optional alpha, is stored as one below its parsed hex value,
            // clamped at 0: "ff8000" becomes 254, 127, 0. A null alpha keeps the colour fully
            // opaque.
            int ir = (Integer.valueOf(red, 16) - 1);
            int ig = (Integer.valueOf(green, 16) - 1);
            int ib = (Integer.valueOf(blue, 16) - 1);

            if (ir < 0) {
                ir = 0;
            }

            if (ig < 0) {
                ig = 0;
            }

            if (ib < 0) {
                ib = 0;
            }

            color = Color.argb(255, ir, ig, ib);
            if (null != alpha) {
                int alphac = (Integer.valueOf(alpha, 16) - 1);

                if (alphac < 0) {
                    alphac = 0;
                }

                color = Color.argb(alphac, ir, ig, ib);
            }
        }

        return color;

    }

    /**
     * The view keeps its reference to the recycled bitmap, so it must be given a new image before
     * it is drawn again.
     */
    public static void doRecycle(ImageView iv) {

        Bitmap bitmap = ImageUtils.getBitmapFromImageView(iv);
        if (bitmap != null) {
            if (false == bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static InputStream getInputStreamFromImageView(ImageView iv) {
        InputStream is = null;

        if (iv == null) {
            is = null;
        } else {
            Bitmap bitmap = ImageUtils.getBitmapFromImageView(iv);
            is = convertBitmapToInputStream(bitmap);
        }

        return is;
    }

    /**
     * The bitmap is encoded as PNG into a memory buffer and offered as a stream starting at byte
     * 0; PNG is lossless, so the quality argument of 0 does not reduce quality. A null bitmap
     * gives null.
     */
    public static InputStream convertBitmapToInputStream(Bitmap bitmap) {
        InputStream is = null;

        if (bitmap != null) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] byteArray = stream.toByteArray();
            if (byteArray != null) {
                is = new ByteArrayInputStream(byteArray);
            }
        }

        return is;
    }

    /**
     * ImageView 에 CenterInside 사이즈로 세팅한다.
     * 
     * @param iv
     * @param width
     * @param height
     */
    public static void setCenterInsideScaleType(ImageView iv, int width, int height) {

        if (iv != null) {
            // The view is switched to MATRIX so the matrix built below decides placement; the
            // width and height arguments are the size the image is meant to have, and they may
            // differ from the bitmap actually shown.
            iv.setScaleType(ScaleType.MATRIX);

            Matrix matrix = new Matrix(iv.getImageMatrix());
            final int vwidth = iv.getWidth();
            final int vheight = iv.getHeight();
            final int dwidth = width;
            final int dheight = height;

            Bitmap bitmap = ImageUtils.getBitmapFromImageView(iv);

            if (bitmap != null) {
                final int twidth = bitmap.getWidth();
                final int theight = bitmap.getHeight();
                // 두개의 비교 중에 작은 값으로 계산해야한다. 그래야 비율을 유지,
                // 크롭없이 한다.
                float scale = Math.min(vwidth / ((float) dwidth), vheight
                        / ((float) dheight));

                if (scale > DEFAULT_SCALE_RATIO) {
                    scale = DEFAULT_SCALE_RATIO;
                }

                // The matrix maps the shown bitmap to width * scale by height * scale, then
                // centres it. With a 500x500 view, width 1000, height 500 and a 250x125 bitmap:
                // scale = min(0.5, 1) = 0.5, both axis scales are 2, the image shows at 500x250,
                // and it is moved down by 125.
                float widthScale = width / ((float) twidth) * scale;
                float heightScale = height / ((float) theight) * scale;

                matrix.setScale(widthScale, heightScale);
                matrix.postTranslate((vwidth - twidth * widthScale) * 0.5f,
                                        (vheight - theight * heightScale) * 0.5f);
                iv.setImageMatrix(matrix);

            }
        }
    }

    /**
     * ImageView 의 bitmap 을 아래쪽에 반사 그림자가 붙은 bitmap 으로 교체한다.
     * 
     * @param source bitmap을 세팅해주는 ImageView
     * @param shadowGap 그림자 갭
     * @param shadowHeight 그림자 높이
     */
    public static void setShadowReflectionImageView(ImageView source, int shadowGap,
            int shadowHeight) {

        // The view's previous bitmap is only replaced, not recycled; nothing happens if the view
        // holds no bitmap drawable.
        Bitmap bitmap = ImageUtils.getBitmapFromImageView(source);
        if (bitmap != null) {
            Bitmap shadowBitmap = ImageUtils.getShadowReflectionBitmap(bitmap, shadowGap, shadowHeight);
            if (shadowBitmap != null) {
                source.setImageBitmap(shadowBitmap);
            }
        }
    }

    /**
     * 원본 이미지 아래에 반사 그림자를 붙인 Bitmap 을 생성한다.
     * 
     * @param bitmap
     * @param shadowGap 원본 이미지와 그림자 사이의 간격
     * @param shadowHeight shadow 로 표시될 이미지 크기
     * @return shadow bitmap
     */
    public static Bitmap getShadowReflectionBitmap(Bitmap bitmap, int shadowGap, int shadowHeight) {

        // The bottom shadowHeight rows are flipped vertically and placed shadowGap pixels below
        // the image, so the result is height + shadowGap + shadowHeight tall. For 100x200 with gap
        // 4 and shadow 50 the result is 100x254. shadowHeight must be at least 1 and at most the
        // bitmap height, or createBitmap throws.
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();

        Bitmap inverseImage = null;
        Bitmap shadowImage = null;

        try {
            Matrix matrix = new Matrix();
            matrix.setScale(DEFAULT_SCALE_RATIO, -DEFAULT_SCALE_RATIO);

            inverseImage = Bitmap.createBitmap(
                                        bitmap,
                                        0,
                                        bitmapHeight - shadowHeight,
                                        bitmapWidth,
                                        shadowHeight,
                                        matrix,
                                        false
                                    );
            shadowImage = Bitmap.createBitmap
            (
                bitmapWidth,
                bitmapHeight + shadowGap + inverseImage.getHeight(),
                Config.ARGB_8888
            );

            final int shadowImageHeight = shadowImage.getHeight();
            // The gradient runs only over the reflection area, from alpha 0x80 at its top to 0 at
            // the bottom; DST_IN keeps the pixels already drawn there and multiplies their alpha
            // by it, so the reflection starts half-transparent and fades out.
            LinearGradient shader
             = new LinearGradient(
                        0,
                        bitmapHeight + shadowGap,
                        0,
                        shadowImageHeight,
                        0x80ffffff,
                        0x00ffffff,
                        TileMode.CLAMP
                    );

            // 투명도를 그라데이션으로 지정
            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // 이미지를 합치기
            Canvas canvas = new Canvas(shadowImage);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(inverseImage, 0, shadowGap + bitmapHeight, null);
            canvas.drawRect(0,
                            bitmapHeight + shadowGap,
                            bitmapWidth,
                            shadowImageHeight,
                            paint
                        );

        } finally {

            // The flipped strip has already been drawn into the result, so it is recycled even if
            // building the result failed; the caller's bitmap is left untouched.
            if (inverseImage != null) {
                inverseImage.recycle();
                inverseImage = null;
            }
        }

        return shadowImage;
    }

    /**
     * A maxSize of -1 samples against the device's longer screen side.
     */
    public static Bitmap decodeDrawable(Context context, int drawabledId, int defaultWidth,
            int defaultHeight) {
        return decodeDrawable(context, drawabledId, defaultWidth, defaultHeight, -1);
    }

    public static Bitmap decodeDrawable(Context context, int drawabledId, int defaultWidth,
            int defaultHeight, int maxSize) {

        Bitmap bitmap = null;

        if (context != null && drawabledId > 0) {

            InputStream is = null;

            try {

                TypedValue value = new TypedValue();
                is = context.getResources().openRawResource(drawabledId, value);
                if (is != null) {
                    // Known positive sizes skip the size probe and decode the stream once;
                    // otherwise decodeStream(is, maxSize) buffers the whole resource to measure it
                    // first. That path closes the stream itself, so the close in the finally block
                    // only repeats it.
                    if (defaultWidth > 0 && defaultHeight > 0) {
                        bitmap = decodeStream(is, defaultWidth, defaultHeight, maxSize);
                    } else {
                        bitmap = decodeStream(is, maxSize);
                    }
                }
            } catch (Exception ex) {
                LOG.warn("Got exception", ex);

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        LOG.warn("Got exception", ex);
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * The layout parameters supply the planned view size, so for FITX_ALIGNTOP a WRAP_CONTENT
     * height makes the view height follow the scaled image.
     */
    public static void setScaleTypeEx(ScaleTypeEx scaleType, ImageView imageView) {

        if (imageView != null) {
            LayoutParams layoutParams = imageView.getLayoutParams();
            if (layoutParams != null) {
                setScaleTypeEx(scaleType, imageView, layoutParams.width, layoutParams.height);
            }
        }
    }

    /**
     * @param scaleType image view 의 대상 scale type
     * @param imageView 대상 image view
     * @param predictedIvWidth image view 의 예측 width, 만일 대상 image view 의 width 를 변경시킬 경우 사용된다.
     * @param predictedIvHeight image view 의 예측 height, 만일 대상 image view 의 height 를 변경시킬 경우 사용된다.
     * 
     */
    public static void setScaleTypeEx(ScaleTypeEx scaleType, ImageView imageView, 
            int predictedIvWidth, int predictedIvHeight) {
        // The drawable's intrinsic size is the size being scaled; a view without a drawable is
        // left unchanged.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                setScaleTypeEx(
                    scaleType, 
                    drawable.getIntrinsicWidth(), 
                    drawable.getIntrinsicHeight(), 
                    imageView, 
                    predictedIvWidth, 
                    predictedIvHeight
                );
            }
        }
    }

    /**
     * @param scaleType image view 의 대상 scale type
     * @param bitmap imageView에 달려있는 image 의 대상 bitmap
     * @param imageView 대상 image view
     * @param predictedIvWidth image view 의 예측 width, 만일 대상 image view 의 width 를 변경시킬 경우 사용된다.
     * @param predictedIvHeight image view 의 예측 height, 만일 대상 image view 의 height 를 변경시킬 경우 사용된다.
     */
    public static void setScaleTypeEx(ScaleTypeEx scaleType, Bitmap bitmap, ImageView imageView, 
            int predictedIvWidth, int predictedIvHeight) {
        if (imageView != null && bitmap != null) {
            setScaleTypeEx(
                scaleType, 
                (float)bitmap.getWidth(), 
                (float)bitmap.getHeight(), 
                imageView, 
                predictedIvWidth, 
                predictedIvHeight
            );
        }
    }

    /**
     * @param scaleType image view 의 대상 scale type
     * @param drawableWidth 대상 drawable 의 width
     * @param drawableHeight 대상 drawable 의 height
     * @param imageView 대상 image view
     * @param predictedIvWidth image view 의 예측 width, 만일 대상 image view 의 width 를 변경시킬 경우 사용된다.
     * @param predictedIvHeight image view 의 예측 height, 만일 대상 image view 의 height 를 변경시킬 경우 사용된다.
     */
    private static void setScaleTypeEx(
            ScaleTypeEx scaleType,
            float drawableWidth,
            float drawableHeight,
            ImageView imageView,
            int predictedIvWidth,
            int predictedIvHeight) {
        // The matrix values are read first so that any entries the chosen type does not set, such
        // as skew, stay as they were. Scale types other than FITX_ALIGNTOP write those values back
        // unchanged and only switch the view to MATRIX.
        final Matrix matrix = imageView.getImageMatrix();
        final float[] mValues = new float[9];
        matrix.getValues(mValues);
        switch (scaleType) {

            case FITX_ALIGNTOP: {

                // One uniform scale maps the drawable width onto the planned view width, and both
                // axes use it so the aspect ratio is kept; zero translation pins the image to the
                // top-left corner.
                final float fitWidthScale = predictedIvWidth / drawableWidth;
                // scale x, y 값 세팅
                mValues[Matrix.MSCALE_X] = fitWidthScale;
                mValues[Matrix.MSCALE_Y] = fitWidthScale;

                // x, y pos 값 세팅
                mValues[Matrix.MTRANS_X] = 0;
                mValues[Matrix.MTRANS_Y] = 0;

                final LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = predictedIvWidth;
                // For WRAP_CONTENT the height follows the scaled drawable, so 600x400 at width
                // 300 gives scale 0.5 and height 200.
                if (LayoutParams.WRAP_CONTENT == predictedIvHeight) {
                    layoutParams.height = (int) (drawableHeight * fitWidthScale);
                } else {
                    layoutParams.height = predictedIvHeight;
                }
                imageView.setLayoutParams(layoutParams);
                break;

            }
            default:

            break;

        }

        // The matrix is written back and set on the view before the scale type changes to MATRIX,
        // so the view uses these values from its next layout.
        matrix.setValues(mValues);
        imageView.setImageMatrix(matrix);

        imageView.setScaleType(ScaleType.MATRIX);
    }

    /**
     * getIdentifier returns 0 when no drawable has that name in the app's package, and a null
     * context or name also gives 0.
     */
    public static int getDrawableResourceId(Context context, String ident) {

        int resourceId = 0;
        if (null != context && null != ident) {
            resourceId = context.getResources().getIdentifier(
                    ident, "drawable",
                    context.getPackageName());

        }

        return resourceId;
    }

    /**
     * <code>CENTER_INSIDE</code> 의 결과 이미지 크기를 반환한다.
     * 
     * @param imageWidth
     * @param imageHeight
     * @param viewWidth
     * @param viewHeight
     * @return
     */
    public static int[] getCenterInsideSize(int imageWidth, int imageHeight, int viewWidth,
            int viewHeight) {
        // 두개의 비교 중에 작은 값으로 계산해야한다. 그래야 비율을 유지, 크롭없이 한다.
        float scale = Math.min(viewWidth / ((float) imageWidth), viewHeight
                / ((float) imageHeight));
        // The scale is capped at 1 so small images keep their size. An image of 1000x500 in a
        // 500x500 view gives min(0.5, 1) = 0.5 and so 500x250.
        if (scale > DEFAULT_SCALE_RATIO) {
            scale = DEFAULT_SCALE_RATIO;
        }

        return new int[] {
                (int) (imageWidth * scale), (int) (imageHeight * scale)
        };
    }

    /**
     * <code>CENTER_CROP</code> 의 결과 이미지 크기를 반환한다.
     * 
     * @param imageWidth
     * @param imageHeight
     * @param viewWidth
     * @param viewHeight
     * @return
     */
    public static int[] getCenterCropSize(int imageWidth, int imageHeight, int viewWidth,
            int viewHeight) {
        // The larger ratio makes the image cover the view on both axes, with the overflow left to
        // be cropped. An image of 400x200 in a 100x100 view gives max(0.25, 0.5) = 0.5 and so
        // 200x100; images already covering the view are not enlarged because of the cap at 1.
        float scale = Math.max(viewWidth / ((float) imageWidth), viewHeight
                / ((float) imageHeight));

        if (scale > DEFAULT_SCALE_RATIO) {
            scale = DEFAULT_SCALE_RATIO;
        }
        return new int[] {
                (int) (imageWidth * scale), (int) (imageHeight * scale)
        };
    }

    /**
     * PNG is lossless, so the quality argument of 0 does not lower quality; byteToBitmap reverses
     * this and returns null for bytes that do not decode.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 0, baos);
        return baos.toByteArray();
    }

    public static Bitmap byteToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * bitmap 의 pixel 데이터를 byte 배열로 빠르게 복사한다.
     * 
     * @param bitmap
     * @return
     */
    public static byte[] fastBitmapToByte(Bitmap bitmap) {

        // The buffer holds the raw rows exactly as stored, row padding included, with no header.
        // fastByteToBitmap can only rebuild the image when given the same width, height and config
        // as the source.
        final int size = bitmap.getHeight() * bitmap.getRowBytes();
        ByteBuffer buffer = ByteBuffer.allocate(size);

        bitmap.copyPixelsToBuffer(buffer);

        return buffer.array();

    }

    /**
     * fastBitmapToByte 로 만든 byte 배열을 bitmap 으로 되돌린다.
     * 
     * @param bytes
     * @return
     */
    public static Bitmap fastByteToBitmap(byte[] bytes, int width, int height, Config config) {
        // The byte array must hold at least height * rowBytes bytes for the given config, or the
        // pixel copy fails.
        Bitmap result = Bitmap.createBitmap(width, height, config);

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        result.copyPixelsFromBuffer(buffer);

        return result;
    }

    /**
     * The decoded bitmap repeats on both axes when the drawable is used as a background; a
     * resource that does not decode gives null.
     */
    public static BitmapDrawable getTile(Context context, int resource) {
        Bitmap patternBitmap = BitmapFactory.decodeResource(
                                                context.getResources(), 
                                                resource
                                            );
        BitmapDrawable drawable = null;

        if (patternBitmap != null) {
            drawable = new BitmapDrawable(patternBitmap);
            drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
        }

        return drawable;
    }

    public static ImageRectInfo getPostListImageViewDrawRect
    (
        final ImageView imageView,
        final Media media
    ) {

        // The rectangle is in screen coordinates, built from the view's on-screen position.
        final int[] loc = new int[2];
        imageView.getLocationOnScreen(loc);

        final int imageViewWidth = imageView.getWidth();
        final int imageViewHeight = imageView.getHeight();

        int top = loc[1];

        float rectRatio = 1f;

        Drawable drawable = imageView.getDrawable();

        Rect drawRect = null;

        if (drawable != null) {
            // 디바이스 density 에 따른 scale ratio 를 media size 에 적용한다.
            final float scaleRatio = ImageUtils.getScaleRatio();
            // The media size is first enlarged by the density ratio from getScaleRatio, then
            // fitted to the view with ImageUrlBuilder.getScreenFitSize, whose first two entries
            // are taken as the drawn width and height.
            final int mediaWidth = (int) (media.width * scaleRatio);
            final int mediaHeight = (int) (media.height * scaleRatio);

            final int[] screenFitSize = ImageUrlBuilder.getScreenFitSize(
                    mediaWidth, 
                    mediaHeight,
                    imageViewWidth, 
                    imageViewHeight
                    );

            final int intrinsicWidth = drawable.getIntrinsicWidth();

            // The returned scale relates the drawn width to the drawable's own pixel width, so a
            // 600-pixel fit over a 300-pixel-wide drawable gives 2.
            rectRatio = screenFitSize[0] / ((float) intrinsicWidth);

            // screenFitSize 기준으로 가로 중앙에 놓인 실제 그려지는 영역을 구한다.
            final float xOffset = (imageViewWidth - screenFitSize[0]) * .5f;
            final int left = (int) (xOffset + .5f);
            final int right = left + screenFitSize[0];
            final int bottom = top + screenFitSize[1];

            drawRect = new Rect(loc[0] + left, top, loc[0] + right, bottom);

        } else {
            // Without a drawable the whole view area is reported, with the scale left at 1.
            drawRect
                    = new Rect
                    (
                            loc[0],
                            top,
                            loc[0] + imageViewWidth,
                            top + imageViewHeight
                    );
        }

        return new ImageRectInfo(drawRect, rectRatio);
    }

    /**
     * Holds the on-screen rectangle an image occupies and the scale from its drawable to that
     * rectangle, as produced by getPostListImageViewDrawRect.
     */
    public static final class ImageRectInfo {
        public final Rect rect;
        public final float scale;

        public ImageRectInfo(final Rect rect, final float scale) {

            this.rect = rect;
            this.scale = scale;

        }
    }

    /**
     * drawable 리소스의 이미지를 반복해서 그리는 {@link BitmapShader} 를 반환한다.
     * 
     * @param context
     * @param id
     * @return
     */
    public static BitmapShader getRepeatedBitmapShader(Context context, int id, 
                                                       int[] outBitmapSize) {

        Bitmap bitmap = null;

        try {
            Resources res = context.getResources();
            // A resource that is not a BitmapDrawable makes the cast throw; that exception is
            // swallowed, so the method returns null.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) res.getDrawable(id);
            bitmap = bitmapDrawable.getBitmap();

        } catch (Exception e) {
            // no implementation.
        }

        return bitmap == null ? null : getRepeatedBitmapShader(context, bitmap, outBitmapSize);

    }

    /**
     * bitmap 을 반복해서 그리는 {@link BitmapShader} 를 반환한다.
     * 
     * @param context
     * @param bitmap
     * @return
     */
    public static BitmapShader getRepeatedBitmapShader(Context context, Bitmap bitmap, 
                                                       int[] outBitmapSize) {

        BitmapShader shader = null;
        try {

            // The bitmap size is reported only through a two-element array; other arrays and null
            // are ignored, and the shader still gets built.
            if (null != outBitmapSize && outBitmapSize.length == 2) {
                outBitmapSize[0] = bitmap.getWidth();
                outBitmapSize[1] = bitmap.getHeight();
            }
            shader = new BitmapShader(bitmap, TileMode.REPEAT, TileMode.REPEAT);
        } catch (Exception e) {
            // no implementation.
        }

        return shader;
    }

    /**
     * 디바이스 density 별 scale ratio 를 구한다.
     * 
     * @return
     */
    public static float getScaleRatio() {
        // The extra-high check comes first, so an extra-high device gets 1.3, anything denser gets
        // 2, and all others keep 1.
        return DeviceUtils.isDensityXHigh()
                ? XHDPI_SCALE_RATIO
                : DeviceUtils.isDensityXXHighOrHigher() ? XXHDPI_SCALE_RATIO : DEFAULT_SCALE_RATIO;
    }

    /**
     * <code>drawable.width * scale ratio <= view.width</code> 이고
     * <code>drawable.height * scale ratio <= view.height</code> 이면 false,
     * 그렇지 않으면 true 를 반환한다.
     * 
     * @param ivWidth
     * @param ivHeight
     * @param drawableWidth
     * @param drawableHeight
     * @return
     */
    public static boolean isSupportFitCenter(int ivWidth, int ivHeight, int drawableWidth, 
                                             int drawableHeight) {
        // False only when the view holds the drawable both at its raw size and after the density
        // scale. With ratio 2, a 300x300 view and a 100x100 drawable give 200x200, which fits, so
        // false; a 200x200 drawable becomes 400x400 and gives true.
        boolean fitCenter = true;

        if (ivWidth >= drawableWidth && ivHeight >= drawableHeight) {

            float scaleRatio = getScaleRatio();

            int w = (int) (drawableWidth * scaleRatio);
            if (ivWidth >= w) {
                int h = (int) (drawableHeight * scaleRatio);
                if (ivHeight >= h) {
                    fitCenter = false;
                }
            }
        }

        return fitCenter;
    }

    /**
     * fitCenter가 지원 가능한지 알아내기 위해 확인한다.
     * 
     * @param imageView
     * @param drawable
     * @return
     * @See {@link #isSupportFitCenter(int, int, int, int)}
     */
    @Deprecated
    public static boolean isSupportFitCenter(ImageView imageView, Drawable drawable) {

        // Reads the view's current laid-out size, so before layout both sides are 0 and any
        // drawable with a positive size makes the answer true.
        boolean fitCenter = false;

        if (imageView != null && drawable != null) {

            final int ivWidth = imageView.getWidth();
            final int ivHeight = imageView.getHeight();
            final int drawableWidth = drawable.getIntrinsicWidth();
            final int drawableHeight = drawable.getIntrinsicHeight();

            fitCenter = isSupportFitCenter(ivWidth, ivHeight, drawableWidth, drawableHeight);

        }

        return fitCenter;
    }

    /**
     * view 가 drawable 보다 크고,
     * <code>drawable.width * scale ratio <= view.width</code> 이고
     * <code>drawable.height * scale ratio <= view.height</code> 이면 true
     * 
     * @param ivWidth
     * @param ivHeight
     * @param drawableWidth
     * @param drawableHeight
     * @return
     */
    public static boolean
         isSupportScale(int ivWidth, int ivHeight, int drawableWidth, int drawableHeight) {

        boolean scaleSupport = false;

        // The raw size must be strictly smaller than the view, unlike isSupportFitCenter which
        // accepts equal sizes. With ratio 1.3, a 300x300 view and a 200x200 drawable give 260x260,
        // so true; a 300x300 drawable gives false because it is not strictly smaller.
        if (ivWidth > drawableWidth && ivHeight > drawableHeight) {

            float scaleRatio = getScaleRatio();

            int w = (int) (drawableWidth * scaleRatio);
            if (ivWidth >= w) {
                int h = (int) (drawableHeight * scaleRatio);
                if (ivHeight >= h) {
                    scaleSupport = true;
                }
            }
        }

        return scaleSupport;
    }

    /**
     * scale이 지원 가능한지 알아내기 위해 확인한다.
     * 
     * @param view
     * @param drawable
     * @return
     * @See {@link #isSupportScale(int, int, int, int)}
     */
    @Deprecated
    public static boolean isSupportScale(View view, Drawable drawable) {

        boolean scaleSupport = false;

        if (view != null && drawable != null) {

            final int ivWidth = view.getWidth();
            final int ivHeight = view.getHeight();
            final int drawableWidth = drawable.getIntrinsicWidth();
            final int drawableHeight = drawable.getIntrinsicHeight();

            scaleSupport = isSupportScale(ivWidth, ivHeight, drawableWidth, drawableHeight);

        }

        return scaleSupport;
    }

    /**
     * 이미지가 센터로 오기 위해 이동 될 x, y를 계산하여 <code>outMatrix</code>에 세팅해 준다.
     * 
     * @param viewWidth
     * @param viewHeight
     * @param drawableWidth
     * @param drawableHeight
     * @param outMatrix
     * @param fitCenterScaleRatio
     */
    public static void setCenterPosition(int viewWidth, int viewHeight, int drawableWidth,
            int drawableHeight, Matrix outMatrix, float fitCenterScaleRatio) {

        // The offsets centre the scaled drawable and are rounded half up for positive values. A
        // 500-wide view with a 200-wide drawable at ratio 2 gives (500 - 400) / 2 = 50; an image
        // bigger than the view gives a negative offset that moves it left or up.
        final float xOffset = (viewWidth - drawableWidth * fitCenterScaleRatio) * .5f;
        final float yOffset = (viewHeight - drawableHeight * fitCenterScaleRatio) * .5f;

        final int x = (int) (xOffset + .5f);
        final int y = (int) (yOffset + .5f);

        // postTranslate applies the move after any scale already in outMatrix, so the scale must
        // be set before calling this.
        outMatrix.postTranslate(x, y);
    }

    @Deprecated
    public static void setCenterPosition(ImageView imageView, Drawable drawable,
            Matrix outMatrix, float fitCenterScaleRatio) {

        if (imageView != null && drawable != null && outMatrix != null) {

            // Uses the view's current laid-out size, which is 0 before layout.
            final int viewWidth = imageView.getWidth();
            final int viewHeight = imageView.getHeight();
            final int drawableWidth = drawable.getIntrinsicWidth();
            final int drawableHeight = drawable.getIntrinsicHeight();

            setCenterPosition(viewWidth, viewHeight, drawableWidth, drawableHeight, 
                              outMatrix, fitCenterScaleRatio);

        }
    }

    /**
     * ImageView 에 적용하는 확장 scale 방식.
     */
    public static enum ScaleTypeEx {
        /** width 에 맞춰 비율대로 scale 하고, 이미지를 좌측 상단에 배치한다. */
        FITX_ALIGNTOP,
        
    }
    
    /**
     * Reads the whole source stream into memory at construction and closes it, so getCopy can
     * supply any number of independent streams over the same bytes. A read error is printed and
     * keeps only the bytes read so far.
     */
    static class CopyInputStream {
        
        private BufferedInputStream bis = null;
        private ByteArrayOutputStream os = new ByteArrayOutputStream();

        public CopyInputStream(InputStream is) {
            bis = new BufferedInputStream(is);
            copy();
        }

        private int copy() {
            int size = 0;
            byte[] buf = new byte[256];
            try {
                int len = 0;
                size = 0;

                // Only len bytes are written each time, so a partial final read is not padded.
                while (-1 != (len = bis.read(buf))) {
                    size += buf.length;
                    os.write(buf, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return size;
        }

        /**
         * @return 시작부분으로 위치가 있는 {@link InputStream}을 반환한다.
         */
        public InputStream getCopy() {
            // Each call copies the buffered bytes into a new stream positioned at the start, so
            // reading or closing one copy does not affect another.
            return new ByteArrayInputStream(os.toByteArray());
        }
    }

}
