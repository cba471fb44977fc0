/*
 * Decodes image files into Bitmaps sized to fit device memory and texture limits, reshapes them
 * (scale, rotate by EXIF, round corners) and computes target sizes for layout and for image-URL
 * parameters. Sizing goes through sample-size helpers: a bounds-only read in getImageSize supplies
 * width and height, a helper turns them into a power-of-two or stepped inSampleSize, and
 * decodeFileWithSampleSize or decodeFile does the real decode. Memory and density limits, dip
 * conversion and thumbnail sizing read the static context, so setContext must run before them.
 * Screen-based sizes read DisplayMetrics that DisplayMetricsKeeper captures once and reuses.
 */
package jp.quatenex.gallery.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import jp.quatenex.cafe.android.lang.NaverCafeStringUtils;
import jp.quatenex.common.android.image.ImageLogger;

public class ImageUtil
{
    
    /**
     * Default longest side for decodeFile when the caller passes no positive maxSize, and the
     * fixed height written into URLs by makeMigUrlByScreenSize.
     */
    public static final int IMAGE_MAX_SIZE = 640;
    /**
     * Largest side length, in pixels, a decoded bitmap may keep; getImageMaxSizeOnTexture picks
     * the larger one on devices MemorySaveUtils.isXXHDPI reports true for.
     */
    public static final int MAX_SIZE_BELOW_XXHDPI_DEVICES = 2048;
    public static final int MAX_SIZE_ABOVE_XXHDPI_DEVICES = 4096;
    /**
     * Pixel-count budgets for getMaxPixelsByMem, chosen by heap size, density and the memory-save
     * flag; the large-heap budgets are 4,194,304 and 8,388,608 pixels.
     */
    public final static int MAX_PIXELS_ON_LARGE_HEAP_DEVICES = 2048*2048;
    public final static int MAX_PIXELS_ON_LARGE_HEAP_XXHDPI_DEVICES = 2048*2048*2;
    public final static int MAX_PIXELS_ON_HIGH_MEM_DEVICES = 1280*1280*2; // no MemorySaveUtils.isNeedMemorySave() && small heap
    public final static int MAX_PIXELS_ON_LOW_MEM_DEVICES = 1280*960; // MemorySaveUtils.isNeedMemorySave() && small heap
    public static final String TAG = "ImageUtil";
    
    /**
     * Set by setContext; dipsToPixels and computeThumbnailSize dereference it directly and the
     * memory and density queries pass it on, so setContext must be called before any of them.
     */
    private static Context context;

    /**
     * Caps a decoded bitmap's longer side: 4096 on xxhdpi devices, otherwise 2048.
     */
    private static final int getImageMaxSizeOnTexture() {
        return (MemorySaveUtils.isXXHDPI(context))? MAX_SIZE_ABOVE_XXHDPI_DEVICES: MAX_SIZE_BELOW_XXHDPI_DEVICES;
    }
    
    /**
     * Picks the pixel budget for decodeFileByMemSize: a large heap gives 8,388,608 on xxhdpi or
     * 4,194,304 otherwise; a small heap gives 1,228,800 when memory saving is needed, else
     * 3,276,800.
     */
    public static int getMaxPixelsByMem() {
        return (MemorySaveUtils.isLargeHeap(context))?
                (MemorySaveUtils.isXXHDPI(context)? MAX_PIXELS_ON_LARGE_HEAP_XXHDPI_DEVICES: MAX_PIXELS_ON_LARGE_HEAP_DEVICES):
                    (MemorySaveUtils.isNeedMemorySave()? MAX_PIXELS_ON_LOW_MEM_DEVICES: MAX_PIXELS_ON_HIGH_MEM_DEVICES);
    }
    
    /**
     * Reads the bounds first, then decodes once with the smallest power-of-two sample that keeps
     * the pixel count under maxPixels and the longer side under the texture cap.
     */
    public static Bitmap decodeFileWithMaxPixels(File file, int maxPixels) {
        return decodeFileWithSampleSize(file, getReasonableSampleSize(file, maxPixels));
    }
    
    /**
     * Same as decodeFileWithMaxPixels(File, int) but with the budget from getMaxPixelsByMem;
     * returns null when the decode fails.
     */
    public static Bitmap decodeFileByMemSize(File file) {
        Bitmap bitmap = null;
        int sampleSize = getReasonableSampleSize(file, getMaxPixelsByMem());
        if (sampleSize > 0) {
            bitmap = decodeFileWithSampleSize(file, sampleSize);
        }
        return bitmap;
    }
    
    /**
     * Never returns less than 1: when the bounds read yields no size, or only one side is
     * positive, the inner helper leaves 0 and it is replaced by 1, so the file is then decoded at
     * full size.
     */
    public static int getReasonableSampleSize(File imageFile, int MaxPixels) {
        int SampleSize = 0;
        int [] wh = getImageSize(imageFile);
        int w = wh[0];
        int h = wh[1];
        if (w > 0 || h > 0) {
            SampleSize = getReasonableSampleSize(w, h, MaxPixels);
        }
        if (SampleSize == 0) {
            SampleSize = 1;
        }
        return SampleSize;
    }
    
    /**
     * Rounds the area ratio up to a power of two, then keeps doubling until the longer side fits
     * the texture cap. Example with the 2048 cap: 4000x3000 against 4,194,304 pixels gives
     * 12,000,000/4,194,304 ≈ 2.86, log2 ≈ 1.52, ceiling 2, sample 4; 4000/4 = 1000 fits, so 4 is
     * returned. Returns 0 if either side is not positive.
     */
    public static int getReasonableSampleSize(int w, int h, int MaxPixels) {
        int SampleSize = 0;
        if (w > 0 && h > 0) {
            // Math.max with 0 keeps the exponent from going negative, so an image already under
            // the budget gets sample 1 instead of a fraction that the int cast would turn into 0.
            SampleSize = (int)Math.pow(2, (int)Math.max(0, Math.ceil(Math.log((double)(w * h) / MaxPixels) / Math.log(2))));
            int wh = Math.max(w, h);
            while (wh / SampleSize > getImageMaxSizeOnTexture()) {
                SampleSize *= 2;
            }
        }
        return SampleSize;
    }
    
    public static void setContext(Context context) {
        ImageUtil.context = context;
    }

    /**
     * Converts dips to pixels with the display density, adding 0.5 so the int cast rounds to
     * nearest: 10 dips at density 2.625 give 26.25 + 0.5, truncated to 26.
     */
    public static int dipsToPixels(float dips) {
       float scale = context.getResources().getDisplayMetrics().density;
       return (int) (dips * scale + 0.5f);
    }
    
    /**
     * Scales the view's bitmap to the view's measured size, then rounds its corners with radius
     * pixels, so the radius is in view pixels rather than source pixels.
     */
    public static void processRoundedCornerBitmap(final ImageView iv, final int pixels){
        if(iv == null){
            return;
        }
        int width = iv.getMeasuredWidth();
        int height = iv.getMeasuredHeight();
        // Both sizes are 0 before the first layout pass; the work is posted to the view's message
        // queue so it runs after layout, and the size is checked again there because the view may
        // still be unmeasured.
        if((width == 0) && (height == 0)){
            iv.post(new Runnable(){
               @Override
               public void run(){
                   int width = iv.getMeasuredWidth();
                   int height = iv.getMeasuredHeight();
                    if(width <= 0 || height <= 0){
                        return;
                    }
                   // resize sets the scaled bitmap on the view, so the next line reads back that
                   // scaled bitmap, not the original; swapping the two steps would round the
                   // unscaled image.
                   resize(iv, width, height);
                   Bitmap bm = getBitmapFromImageView(iv);
                   if(bm == null){
                       return;
                   }
                   bm = getRoundedCornerBitmap(bm, pixels);
                   if(bm != null){
                       iv.setImageBitmap(bm);
                   }
               }
            });
            return;
        }
        resize(iv, width, height);
        Bitmap bm = getBitmapFromImageView(iv);
        if(bm == null){
            return;
        }
        bm = getRoundedCornerBitmap(bm, pixels);
        if(bm != null){
            iv.setImageBitmap(bm);
        }
    }
    
    /**
     * Rounds the view's current bitmap at its own resolution, so the visible radius depends on how
     * much the view scales it.
     */
    public static void processRoundedCornerBitmapWithoutResizing(ImageView iv, int pixels){
        if(iv == null){
            return;
        }
        
        Bitmap bm = getBitmapFromImageView(iv);
        if(bm == null){
            return;
        }
        bm = getRoundedCornerBitmap(bm, pixels);
        if(bm != null){
            iv.setImageBitmap(bm);
        }
    }
    
    /**
     * Returns null for a null view, no drawable, or a drawable that is not a BitmapDrawable; the
     * failed cast is swallowed by the catch.
     */
    public static Bitmap getBitmapFromImageView(ImageView iv){
        Bitmap bm = null;
        if(iv == null){
            return bm;
        }
        if(iv == null){
            return bm;
        }
        try{
            Drawable d = iv.getDrawable();
            if(d != null){
                BitmapDrawable bd = (BitmapDrawable)d;
                if(bd != null){
                    bm = ((BitmapDrawable)d).getBitmap();
                }
            }
        }catch(Exception e){}
        return bm;
    }
    
    /**
     * Builds a new same-size ARGB_8888 bitmap: an opaque white rounded rectangle is drawn as a
     * mask, then the source is drawn with SRC_IN so its pixels survive only inside the mask and
     * the corners stay transparent. The source bitmap is left as it is and still belongs to the
     * caller.
     */
    public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final int pixels) {
        if(bitmap == null){
            return null;
        }
        Bitmap roundedBitmap = null;
        try{
            roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }catch(OutOfMemoryError oomError){
            System.gc();
            try{
                roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }catch(OutOfMemoryError oomError0){
                return null;
            }
        }
        Canvas canvas = new Canvas(roundedBitmap);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so pixels outside the rounded rectangle have
        // zero alpha for SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return roundedBitmap;
    }
    
    /**
     * Uses the given w and h, usually from getImageSize, instead of reading bounds again; with
     * both not positive nothing is decoded and null is returned.
     */
    public static Bitmap decodeFile(File imgFile, int w, int h, int maxSize){
        if(maxSize <= 0){
            maxSize = IMAGE_MAX_SIZE;
        }
        FileInputStream is = null;
        Bitmap bitmap = null;
        int sampleSize = 1;
        if(((w > 0) || (h > 0))){
            if((w > maxSize || h > maxSize)){
                // Computes 2 to the power of round(log2(max side / maxSize)), a sample near the
                // ratio. Example: 3000x2000 with maxSize 640 gives 3000/640 ≈ 4.69, log2 ≈ 2.23,
                // rounded to 2, sample 4, so the decoded result is 750x500.
                sampleSize = (int)Math.pow(2, (int)Math.round(Math.log(maxSize / (double)Math.max(w, h)) / Math.log(0.5)));
            }
            // The megapixel tier sets a floor on the sample and the larger of the two wins;
            // 3000x2000 is 6,000,000 pixels, tier MEGAPIXELS_5 with floor 4, so the sample stays
            // 4.
            Pixels pixels = Pixels.byApproximation(w, h);
            if(sampleSize < pixels.getScaleSampleSize()){
                sampleSize = pixels.getScaleSampleSize();
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try{
                is = new FileInputStream(imgFile);
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(is != null){
                    try{
                        is.close();
                    }catch(IOException e){}
                }
            }
        }
        return bitmap;
    }
    
    /**
     * Decodes with decodeFile(file, maxSize), then rotates by the EXIF angle; if rotation throws,
     * the unrotated decoded bitmap is returned, and a null decode stays null because rotate
     * returns null for it.
     */
    public static Bitmap decodeFileRotated(File file, int maxSize){
        Bitmap bitmap = null;
        try{
            bitmap = decodeFile(file, maxSize);
            int rotation = getRotationDegrees(file.getAbsolutePath());
            
            if(rotation > 0){
                bitmap = rotate(bitmap, rotation);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; mirrored, normal and missing
     * orientations, and a file whose EXIF cannot be read, all give 0.
     */
    public static int getRotationDegrees(String filepath) {
    	int rotation = 0;
        try {
			ExifInterface ei = new ExifInterface(filepath);
        	int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			
				switch(orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		        	rotation = 90;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_180:
		        	rotation = 180;
		            break;
		        case ExifInterface.ORIENTATION_ROTATE_270:
		        	rotation = 270;
		            break;
		        default:
		        	rotation = 0;
						break;
		        }
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        return rotation;
    }
    
    /**
     * Reads bounds with getImageSize and passes them on, so an unreadable file gives sizes 0 and a
     * null result.
     */
    public static Bitmap decodeFile(File file, int maxSize){
        int size[] = getImageSize(file);
        return decodeFile(file, size[0], size[1], maxSize);
    }
    
    public static Bitmap decodeFile(File file){
        return decodeFile(file, IMAGE_MAX_SIZE);
    }
    
    /**
     * Returns the input unchanged when either target size is not positive or scaling runs out of
     * memory; otherwise returns a new filtered copy at exactly width x height, without keeping the
     * aspect ratio.
     */
    public static Bitmap resize(Bitmap bm, final int width, final int height){
        if(width > 0 && height > 0){
            try{
                bm = Bitmap.createScaledBitmap(bm, width, height, true);
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }
        return bm;
    }
    
    /**
     * Replaces the view's bitmap with a copy scaled to width x height; does nothing if the view
     * has no BitmapDrawable.
     */
    public static void resize(ImageView iv, int width, int height){
        if(iv == null){
            return;
        }
        Bitmap bm = getBitmapFromImageView(iv);
        if(bm == null){
            return;
        }
        bm = resize(bm, width, height);
        if(bm != null){
            iv.setImageBitmap(bm);
        }
    }
    
    /**
     * Shrinks so the shorter side equals size, keeping the ratio; never enlarges. Example:
     * 1200x800 with size 400 gives f = 0.5 and 600x400.
     */
    public static int[] getFitMinImageSize(final int width, final int height, final int size){
        int[] widthHeight = new int[]{width, height};
        if(size > 0){
            int w = width;
            int h = height;
            int minwh = Math.min(width, height);
            if(minwh > size){
                double f = size / (double)(minwh);
                w = (int) Math.round(f * width);
                h = (int) Math.round(f * height);
                widthHeight[0] = w;
                widthHeight[1] = h;
            }
        }
        return widthHeight;
    }
    
    /**
     * Shrinks so the longer side equals maxWidthHeight; 1200x800 with 600 gives 600x400. A limit
     * of 0 or less leaves the input as is.
     */
    public static int[] getSuitableImageSize(final int width, final int height, final int maxWidthHeight){
        int[] widthHeight = new int[]{width, height};
        if(maxWidthHeight > 0){
            int w = width;
            int h = height;
            int maxwh = Math.max(width, height);
            if(maxwh > maxWidthHeight){
                double f = maxWidthHeight / (double)(maxwh);
                w = (int) Math.round(f * width);
                h = (int) Math.round(f * height);
                widthHeight[0] = w;
                widthHeight[1] = h;
            }
        }
        return widthHeight;
    }
    
    /**
     * Caps only the width; the height is divided by the same ratio and truncated. Example:
     * 1000x750 with maxWidth 640 gives ratio 1.5625 and 640x480.
     */
    public static int[] getSuitableImageWidthSize(final int width, final int height, final int maxWidth){
        int[] widthHeight = new int[]{width, height};
        double w = width;
        double h = height;
        
        double maxw = maxWidth;
    
        if(maxWidth > 0 && w > maxw ){
        	double ratio = w / maxw;
        	h = h / ratio;
        	widthHeight[0] = (int) maxw;
        	widthHeight[1] = (int) h;
        }
        
        return widthHeight;
    }
    
    /**
     * Height counterpart of getSuitableImageWidthSize: 750x1000 with maxHeight 640 gives 480x640.
     */
    public static int[] getSuitableImageHeightSize(final int width, final int height, final int maxHeight){
        int[] widthHeight = new int[]{width, height};
        double w = width;
        double h = height;
      
        double maxh = maxHeight;
      
        if(maxHeight > 0 && h > maxh ){
          double ratio = h / maxh;
          w = w / ratio;
          widthHeight[0] = (int) w;
          widthHeight[1] = (int) maxh;
        }
      
        return widthHeight;
    }
    
    /**
     * Reads only the header with inJustDecodeBounds, so no pixel memory is allocated. Returns {0,
     * 0} for a null path, a non-file or a read failure, and keeps 0 unless the decoder reports a
     * positive side.
     */
    public static int[] getImageSize(File imageFile){
        int atr = 0;
        int btm = 0;
        int[] widthHeight = new int[]{atr, btm};
        if(imageFile != null && imageFile.isFile()){
            FileInputStream fi = null;
            int width = -1;
            int height = -1;
            try{
                fi = new FileInputStream(imageFile);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fi, null, options);
                width = options.outWidth;
                height = options.outHeight;
                if(width > 0 || height > 0){
                    widthHeight[0] = width;
                    widthHeight[1] = height;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(fi != null){
                    try{
                        fi.close();
                    }catch(IOException e){}
                }
            }
        }
        return widthHeight;
    }
    
    /**
     * Rotates with a matrix; createBitmap places the transformed image in a new bitmap, so for 90
     * or 270 degrees the width and height are swapped. The source is not recycled.
     */
    public static Bitmap rotate(final Bitmap sourceBitmap, final int degree){
        if(sourceBitmap == null){
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }
    
    /**
     * Rewrites the first &twidth= and &theight= values to the memory-based size. Example:
     * "...&twidth=300&theight=200" becomes "...&twidth=1280&theight=1280". A parameter that is
     * absent or lacks a leading & is left alone, and the string is skipped when the string check
     * reports it empty.
     */
    public static String makeMigUrlByMemSize(String migUrl){
        if(!NaverCafeStringUtils.isEmpty(migUrl)){
            int wh = getImageMaxWidthHeightByMemSize();
            migUrl = migUrl.replaceFirst("&twidth=[0-9]+", "&twidth=" + wh).replaceFirst("&theight=[0-9]+", "&theight=" + wh);
        }
        return migUrl;
    }
    
    /**
     * A fixed 1280 on every device, whatever the memory size.
     */
    public static int getImageMaxWidthHeightByMemSize(){
        return 1280;
    }
    
    /**
     * Sets twidth to the screen width less 9.9 dip on each side and theight to IMAGE_MAX_SIZE
     * (640).
     */
    public static String makeMigUrlByScreenSize(Activity activity, String migUrl){
        if(!NaverCafeStringUtils.isEmpty(migUrl)){
            int wh = getImageMaxWidthByScreenSize(activity, 9.9f);
            migUrl = migUrl.replaceFirst("&twidth=[0-9]+", "&twidth=" + wh).replaceFirst("&theight=[0-9]+", "&theight=" + ImageUtil.IMAGE_MAX_SIZE);
        }
        return migUrl;
    }
    
    /**
     * Screen width minus the margin on both sides, with the dip margin truncated to whole pixels.
     * Example: 1080 pixels wide at density 3, a margin of 9.9 dip is 29.7, truncated to 29, so
     * 1080 - 58 = 1022.
     */
    public static int getImageMaxWidthByScreenSize(Activity activity, float marginDip){
        DisplayMetrics displayMetrics = DisplayMetricsKeeper.getDisplayMetrics(activity);
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDip, displayMetrics);
        int maxWidth = displayMetrics.widthPixels - (margin * 2);
        return maxWidth;
    }
    
    /**
     * Same as the width version but with heightPixels; both read the metrics cached by
     * DisplayMetricsKeeper.
     */
    public static int getImageMaxHeightByScreenSize(Activity activity, float marginDip){
        DisplayMetrics displayMetrics = DisplayMetricsKeeper.getDisplayMetrics(activity);
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDip, displayMetrics);
        int maxHeight = displayMetrics.heightPixels- (margin * 2);
        return maxHeight;
    }
    
    /**
     * Megapixel tiers, each with a nominal resolution and a minimum inSampleSize that decodeFile
     * applies to images of that size.
     */
    public enum Pixels {
        
        PIXELS_TINY         (1024, 768, 1),
        MEGAPIXELS_2        (1600, 1200, 2),
        MEGAPIXELS_3        (2048, 1536, 2),
        MEGAPIXELS_4        (2272, 1712, 2),
        MEGAPIXELS_5        (2592, 1944, 4),
        MEGAPIXELS_8        (3264, 2448, 4),
        MEGAPIXELS_10       (3648, 2736, 4),
        MEGAPIXELS_12       (4096, 3072, 4),
        MEGAPIXELS_20       (5120, 3840, 8),
        MEGAPIXELS_50       (8208, 6156, 16);
        
        /**
         * Nominal resolution of the tier; used only by the getters, not by the tier lookup.
         */
        private final long width, height;
        
        /**
         * Lower bounds of each tier's pixel-count range; each tier runs from its bound up to the
         * next one, so MEGAPIXELS_20 covers 15,000,000 to 44,999,999.
         */
        private static final long APPROX_2M = 1500000;
        private static final long APPROX_3M = 2500000;
        private static final long APPROX_4M = 3500000;
        private static final long APPROX_5M = 4500000;
        private static final long APPROX_8M = 7500000;
        private static final long APPROX_10M = 9500000;
        private static final long APPROX_12M = 11500000;
        private static final long APPROX_20M = 15000000;
        private static final long APPROX_50M = 45000000;
        
        private final int scaleSampleSize;
    
        private Pixels(long width, long height, int scaleSampleSize) {
            this.width = width;
            this.height = height;
            this.scaleSampleSize = scaleSampleSize;
        }
        
        /**
         * Multiplies as longs, so sizes whose product exceeds the int range still map to a tier.
         */
        public static Pixels byApproximation(final long w, final long h) {
            return byApproximation(w * h);
        }
        
        /**
         * Checks the ranges from small to large; anything below 1,500,000 pixels, including 0 or
         * negative counts, falls through to PIXELS_TINY with sample 1. Example: 4000x3000 =
         * 12,000,000 lands in MEGAPIXELS_12, floor 4.
         */
        public static Pixels byApproximation(long pixels) {
            if (pixels >= APPROX_2M && pixels < APPROX_3M) { return MEGAPIXELS_2; }
            if (pixels >= APPROX_3M && pixels < APPROX_4M) { return MEGAPIXELS_3; }
            if (pixels >= APPROX_4M && pixels < APPROX_5M) { return MEGAPIXELS_4; }
            if (pixels >= APPROX_5M && pixels < APPROX_8M) { return MEGAPIXELS_5; }
            if (pixels >= APPROX_8M && pixels < APPROX_10M) { return MEGAPIXELS_8; }
            if (pixels >= APPROX_10M && pixels < APPROX_12M) { return MEGAPIXELS_10; }
            if (pixels >= APPROX_12M && pixels < APPROX_20M) { return MEGAPIXELS_12; }
            if (pixels >= APPROX_20M && pixels < APPROX_50M) { return MEGAPIXELS_20; }
            if (pixels >= APPROX_50M) { return MEGAPIXELS_50; }
            return PIXELS_TINY;
        }
        
        public long getPixels() { return width * height; }
    
        public long getWidth() { return width; }
        
        public long getHeight() { return height; }
    
        public int getScaleSampleSize() {
            return scaleSampleSize;
        }
    }
    
    
    
    
    
    
    /**
     * Decodes with the stepped sample from computeSampleSize, where -1 for either limit means that
     * limit is not applied.
     */
    public static Bitmap decodeFileWithMaxPixels(File file, int minSideLength, int maxNumOfPixels) {
        return decodeFileWithSampleSize(file, computeSampleSize(file, minSideLength, maxNumOfPixels));
    }
    
    
    /**
     * Decodes at the given sample with ARGB_8888 and no dithering; any Exception while opening or
     * decoding gives null, while an OutOfMemoryError is an Error and reaches the caller.
     */
    public static Bitmap decodeFileWithSampleSize(File file, int sampleSize) {
        FileInputStream is = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try{
            is = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(is != null){
                try{
                    is.close();
                }catch(IOException e){}
            }
        }
        return bitmap;
    }

    
    /**
     * Rounds the initial estimate up to a power of two while it is 8 or less (3 to 4, 5 to 8) and
     * up to a multiple of 8 above that (9 to 16, 17 to 24). An estimate of 0, from an unreadable
     * file, never enters the loop and gives 1.
     */
    public static int computeSampleSize(File file, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(file, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
    
    /**
     * Same rounding as the File version, taking the size from options filled by a bounds-only
     * decode; makeBitmap calls it between its two decode passes.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * lowerBound is the smallest sample that brings the area under maxNumOfPixels; upperBound is
     * the largest that keeps both sides at least minSideLength, and -1 disables either limit.
     * Example: 4000x3000 with 1,000,000 pixels gives ceil(sqrt(12)) = 4; with minSideLength 500
     * the upper bound min(8, 6) = 6 is returned and computeSampleSize turns it into 8.
     */
    private static int computeInitialSampleSize(File uri, int minSideLength, int maxNumOfPixels) {
        int[] widthHeight = getImageSize(uri);
        double w = widthHeight[0];
        double h = widthHeight[1];
        int lowerBound;
        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
            lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        }

        int upperBound;
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            upperBound = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        }

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With both limits set and overlapping, the upper bound is returned, so the minimum side
        // length decides over the pixel budget.
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
    
    /**
     * Same bounds as the File version, but from outWidth and outHeight already filled by a
     * bounds-only decode.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound;
        if (maxNumOfPixels == -1) {
            lowerBound = 1;
        } else {
            lowerBound = (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        }

        int upperBound;
        if (minSideLength == -1) {
            upperBound = 128;
        } else {
            upperBound = (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        }

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
    
    /**
     * Scales the longer side down to size and the other by integer division, keeping the ratio; a
     * square goes through the height branch. Example: 1200x800 with size 600 gives 600 x
     * (600*800/1200) = 600x400. The same object is returned when no side exceeds size.
     */
    public static final Bitmap resizeBitmap(Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        boolean changed = false;
        int toWidth = size;
        int toHeight = size;

        if (width > height) {
            if (width > size) {
                changed = true;
                toHeight = size * height / width;
            }
        } else {
            if (height > size) {
                changed = true;
                toWidth = size * width / height;
            }
        }

        return changed ? Bitmap.createScaledBitmap(bitmap, toWidth, toHeight, true) : bitmap;

    }
    
    /**
     * Returns the EXIF-embedded thumbnail bytes only when both of its sides are at least
     * targetSize; a missing thumbnail, a smaller one or a read error, which is logged, gives null.
     */
    public static byte[] createThumbnailFromEXIF(String filePath, int targetSize) {
        if (filePath == null) {
            return null;
        }

        byte[] thumbnailData = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            thumbnailData = exif.getThumbnail();
            if (thumbnailData == null) {
                 return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length, options);

            int thumbnailWidth = options.outWidth;
            int thumbnailHeight = options.outHeight;

            if (thumbnailWidth >= targetSize && thumbnailHeight >= targetSize) {
                  return thumbnailData;
            } else {
                return null;
            }
        } catch (IOException ex) {
            ImageLogger.error(ex.getMessage());
        }

        return null;
    }
    
    /**
     * Two-pass decode from a descriptor, opened from uri through cr when fd is null: a bounds pass
     * fills options, computeSampleSize picks the sample, then the pixel pass decodes. The finally
     * block closes fd in every case, including a descriptor the caller passed in, so it cannot be
     * reused afterwards. Only OutOfMemoryError is caught.
     */
    public static Bitmap makeBitmap(
            int minSideLength, int maxNumOfPixels, Uri uri, ContentResolver cr, ParcelFileDescriptor fd, BitmapFactory.Options options) {
        try {
            if (fd == null) {
                fd = makeInputStream(uri, cr);
            }
            if(fd == null) {
                return null;
            }
            if (options == null) options = new BitmapFactory.Options();

            FileDescriptor fda = fd.getFileDescriptor();
            // Reset so a sample left in a caller-supplied options object does not carry into the
            // bounds pass.
            options.inSampleSize = 1;

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fda, null, options);
            // mCancel is set when requestCancelDecode was called on these options; -1 sizes mean
            // the bounds pass failed.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) return null;

            // Note: do NOT call computeSampleSize() when outWidth and outHeight are invalid. 
            options.inSampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
            options.inJustDecodeBounds = false;

            // The pixel pass reuses the same options object, now with the computed sample and
            // inJustDecodeBounds off.
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFileDescriptor(fda, null, options);

        } catch (OutOfMemoryError ev) {
            ImageLogger.error("Got oom exception");
            return null;
        } finally {
            closeSilently(fd);
        }
    }
    
    /**
     * Returns null if the resolver cannot open uri, and makeBitmap then returns null.
     */
    private static ParcelFileDescriptor makeInputStream(Uri uri, ContentResolver cr) {
        ParcelFileDescriptor fd = null;
        try {
            fd = cr.openFileDescriptor(uri, "r");
        } catch (IOException ex) {
        }

        return fd;
    }
    
    /**
     * Ignores any Throwable from close so the finally block in makeBitmap cannot replace its
     * result.
     */
    private static void closeSilently(ParcelFileDescriptor c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Throwable t) {
            // do nothing
        }
    }
    
    
    /**
     * 
     * get thumbnail size for image
     * @return thumbnail size in pixels
     */
    public static int computeThumbnailSize() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Takes a third of the shorter screen side as the target, then steps through dip sizes 160
        // to 600 in 40s and returns the first whose pixel size exceeds it; on a heap that is not
        // large it returns the step below instead.
        int min = Math.min(dm.heightPixels, dm.widthPixels);

        int divisor = min / 3;

        int temp = divisor;

        // Example at density 2 on a 1440-pixel-wide screen: target 480, 160 dip = 320 < 480, the
        // steps give 400, 480, then 560 at 280 dip, so 560 on a large heap or 480 otherwise. When
        // 160 dip already reaches the target, or no step exceeds it, 160 dip is returned.
        if (dipsToPixels(160) < temp) {
            for (int i = 160; i < 640; i += 40) {
                if (dipsToPixels(i) > temp) {
                    return (MemorySaveUtils.isLargeHeap(context)) ? dipsToPixels(i) : dipsToPixels(i - 40);
                }
            }
        }

        return dipsToPixels(160);
    }
    
    /**
     * Caches the metrics from the first activity passed in and returns them for every later call,
     * whatever activity is passed; synchronized so concurrent first calls fill a single object.
     */
    public static class DisplayMetricsKeeper {
        private static DisplayMetrics displayMetrics;
    
        public static synchronized DisplayMetrics getDisplayMetrics(Activity activity) {
            if (displayMetrics == null) {
                displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
            
            return displayMetrics;
        }
    }
}
