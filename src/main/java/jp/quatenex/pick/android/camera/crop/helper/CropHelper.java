/*
 * Loads a picture from a Uri on a progress task, decodes it at a size chosen either to fit the
 * screen area or to stay within a share of the heap, turns it upright from its EXIF orientation,
 * and hands it to a listener or shows an error toast and finishes the activity. The load records
 * the raw and displayed sizes in shared fields, so checkBitmapSize and getOriginBitmapSize give
 * meaningful results only after a load has finished. For cropping, a rectangle in displayed-bitmap
 * coordinates is turned back into raw image pixels, undoing the EXIF rotation, and only that
 * region is decoded with BitmapRegionDecoder. The sample size comes from a heap budget, and parts
 * outside the image are padded before the result is rotated.
 */
package jp.quatenex.pick.android.camera.crop.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.ExifHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.BitmapHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;

public class CropHelper {
    private static final LogObject LOG = new LogObject("CropHelper");

    /**
     * Compared against the start of uri.getPath() when a load fails with FileNotFoundException, to
     * choose the web-uri message instead of the generic one.
     */
    private static final String HTTP  = "/http:/";
    private static final String HTTPS = "/https:/";

    /**
     * Smallest width or height, in pixels, that checkBitmapSize accepts without showing the limit
     * dialog.
     */
    public static final int IMAGE_MIN_SIZE = 200;
    public static final int IMAGE_MAX_SIZE = 1280;
    public static final int HIGH_OUTPUT_SIZE = 1280;
    public static final int MEDIUM_OUTPUT_SIZE = 640;

    /**
     * Supplies the content resolver, the window manager used for screen size and the resources,
     * and is finished on every load failure.
     */
    private Activity owner = null;

    private static final String IMAGE_MIME_TYPE_PNG = "image/png";
    private static final String IMAGE_MIME_TYPE_JPEG = "image/jpeg";

    /**
     * Raw image bounds from the bounds-only decode, before sampling and EXIF rotation; overwritten
     * on each load.
     */
    private Size originBitmapSize = new Size();
    /**
     * Size of the loaded bitmap after sampling and rotation, so for 90 or 270 degree images its
     * sides are swapped relative to originBitmapSize.
     */
    private Size displayBitmapSize = new Size();
    /**
     * Pixels subtracted from the longer screen side when fitting an image to the screen.
     */
    private int bottomLayoutHeight = 0;

    /**
     * Called only when the load threw nothing and produced a bitmap; isRegion is true for JPEG and
     * PNG sources.
     */
    public interface OnBitmapLoadListener {
        public void onLoadCompleted(Bitmap bitmap, ExifLocation exifLocation, boolean isRegion);
    }

    /**
     * Pairs the decoded bitmap with whether its mime type is JPEG or PNG, the formats this class
     * treats as region-decodable.
     */
    class RegionDecodableBitmap {
        public Bitmap bitmap = null;
        public boolean isRegionDecodableFormat = false;

        RegionDecodableBitmap (Bitmap _bitmap, boolean _flag) {
            bitmap = _bitmap;
            isRegionDecodableFormat = _flag;
        }
    }

    /**
     * Result of a region decode: the bitmap, the sample size used, the raw image dimensions and
     * the EXIF degrees applied, which getRotatedRegionCropBitmap needs to size its output.
     */
    public class RegionDecodedBitmap {
        public Bitmap bitmap = null;
        public int sampleSize = 1;
        public int originWidth = 0;
        public int originHeight = 0;
        public float orientation = 0f;

        public RegionDecodedBitmap(Bitmap _bitmap, int _sampleSize, int _originWidth, int _originHeight, float _orientation) {
            bitmap = _bitmap;
            sampleSize = _sampleSize;
            originWidth = _originWidth;
            originHeight = _originHeight;
            orientation = _orientation;
        }
    }

    public CropHelper(Activity owner) {
        this.owner = owner;
    }

    public CropHelper(Activity owner, int bottomLayouHeight) {
        this(owner);
        this.bottomLayoutHeight = bottomLayouHeight;
    }

    /**
     * Set the RegionDecodableBitmap and the ExifLocation
     * from both the given Uri and the file referenced by the Uri path respectively
     * 
     * @param listener callback
     */
    public void loadBitmap(final Uri uri, final OnBitmapLoadListener listener, final boolean isFitToScreen) {

        if (uri == null) {
            // Does not seem to happen, but just in case it does for some reasons.
            showErrorToastAndFinishActivity(R.string.photo_load_error);
            return;
        }

        // The resolver is taken on the calling thread and captured by the command below.
        final ContentResolver contentResolver = owner.getContentResolver();
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {

            // Results are kept in fields of the command so onResult can pass them to
            // onEndBitmapLoading; they stay null if the step that sets them throws.
            RegionDecodableBitmap regionDecodableBitmap = null;
            ExifLocation location = null;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                regionDecodableBitmap = getBitmap(contentResolver, uri, isFitToScreen);
                // The location is read from the uri path as a file path, unlike
                // getImageOrientation, which resolves non-file uris through the media store first.
                location = ExifHelper.getExifLocationFromFile(uri.getPath());

                return true;
            }

            @Override
            public void onResult(boolean isSuccess, Exception exception) {
                // isSuccess is not passed on; the outcome is decided from the exception and from
                // whether a bitmap was produced.
                onEndBitmapLoading(uri, listener, exception, regionDecodableBitmap, location);
            }
        });
        // Not cancelable, so the progress UI stays until the result is delivered.
        task.setCancelable(false);
        task.execute();
    }

    /**
     * Checks run in order: missing file, then out of memory, then any other exception or a null
     * bitmap, for example when getBitmap returned null because the stream could not be decoded.
     * Only with no exception and a bitmap is the callback invoked.
     */
    private void onEndBitmapLoading(final Uri uri, final OnBitmapLoadListener callback, Exception exception, RegionDecodableBitmap regionDecodableBitmap, ExifLocation location) {
        int errorMsgResId = R.string.photo_load_error;

        Bitmap bitmap = null;
        boolean isRegion = false;
        if (regionDecodableBitmap != null) {
            bitmap = regionDecodableBitmap.bitmap;
            isRegion = regionDecodableBitmap.isRegionDecodableFormat;
        }

        if (exception instanceof FileNotFoundException) {
            // error handling #1:
            // if file cannot be found, show an error toast (a dedicated one for web uris)
            // and finish the activity.
            LOG.error("File " + uri + " not found", exception);

            String path = uri.getPath();
            // A web-looking path changes only the message; the activity is finished either way.
            if (path.startsWith(HTTP) || path.startsWith(HTTPS)) {
                errorMsgResId  = R.string.crop_not_support_web_uri;
            }

            showErrorToastAndFinishActivity(errorMsgResId);

        } else if (exception instanceof OutOfMemoryException) {
            // error handling #2:
            // if there seems to be a low memory issue, release the bitmap
            // and show an out-of-memory error.
            LOG.error("OOM:" + exception);
            // The bitmap is non-null here only if getBitmap returned and the later EXIF location
            // read threw, so the decoded image is freed before leaving.
            BitmapHelper.releaseBitmapSafely(bitmap);

            showErrorToastAndFinishActivity(R.string.exception_out_of_memory);

        } else if (exception instanceof Exception || bitmap == null) {
            // error handling #3:
            // for any other failure, release the bitmap and show a generic load error.
            LOG.error("error while geting bitmap from " + uri, exception);
            BitmapHelper.releaseBitmapSafely(bitmap);

            showErrorToastAndFinishActivity(R.string.photo_load_error);
        } else {
            callback.onLoadCompleted(bitmap, location, isRegion);
        }
    }

    /**
     * Every failure path ends here, so a failed load always finishes the owning activity.
     */
    private void showErrorToastAndFinishActivity(int errorMsgResId) {
        CustomToastHelper.show(errorMsgResId);
        owner.finish();
    }

    /**
     * Decodes in two stages: a coarse inSampleSize of the chosen side divided by maxSize, then an
     * exact scale. BitmapFactory rounds the sample down to a power of two and treats values below
     * 1 as 1. Example: 4000x3000, maxSize 1000, maxByMin true gives size 3000 and sample 3. The
     * decoder uses 2, giving 2000x1500, then ratio 1000/1500 gives about 1333x1000. Returns null
     * if the stream cannot be decoded.
     */
    public Bitmap scaleGracefully(InputStream is, int width, int height, int maxSize, boolean maxByMin) throws Exception {

        Bitmap bitmap = null;

        int size = maxSize;
        if (maxByMin) {
            size = Math.min(height, width);
        } else {
            size = Math.max(height, width);
        }

        int inSampleSize = size / maxSize;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        Bitmap inboundBitmap = null;
        inboundBitmap = BitmapFactory.decodeStream(is, null, options);
        // The caller's stream is closed here, so callers must not reuse it.
        is.close();
        if (inboundBitmap != null) {
            if (ImageLogger.canDebug()) {
                ImageLogger.debug("step2@scaleGracefully bitmap " + ImageUtils.getBitmapToString(inboundBitmap));
            }

            // The ratio uses the decoded dimensions, so it makes up for whatever sample the
            // decoder actually applied.
            float ratio = maxSize / (float) (maxByMin ? Math.min(inboundBitmap.getWidth(), inboundBitmap.getHeight()) : Math.max(inboundBitmap.getWidth(), inboundBitmap.getHeight()));

            // Capping at 1 keeps an image that is already smaller than the target at its decoded
            // size instead of enlarging it.
            ratio = Math.min(1.0f, ratio);

            bitmap = ImageUtils.scaleGracefully(inboundBitmap, ratio, true);
        }
        return bitmap;
    }

    /**
     * Makes a bounds-only pass to learn raw size and mime type, then either fits JPEG or PNG
     * images to the screen or samples by heap budget. It then rotates by EXIF orientation and
     * records both sizes. Returns null when the pixel decode fails.
     */
    private RegionDecodableBitmap getBitmap(ContentResolver contentResolver, Uri uri, boolean isFitToScreen) throws Exception {

        InputStream inputStream = contentResolver.openInputStream(uri);
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int adaptiveSampleSize = 1;
        // A bounds-only decode consumes the stream without producing pixels, so it is closed here
        // and reopened for the real decode.
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        int orginalBitmapWidth = options.outWidth;
        int orginalBitmapHeight = options.outHeight;

        originBitmapSize.set(orginalBitmapWidth, orginalBitmapHeight);

        String mimeType = options.outMimeType;
        boolean isRegion = IMAGE_MIME_TYPE_JPEG.equalsIgnoreCase(mimeType) || IMAGE_MIME_TYPE_PNG.equalsIgnoreCase(mimeType);
        // Formats other than JPEG and PNG always take the heap-budget path, even when fitting to
        // the screen was requested.
        boolean needScale = isFitToScreen && isRegion;

        // check image orientation
        float orientation = getImageOrientation(uri);

        // decode scaled to fit the available screen area
        if (needScale) {

            // Example: a 1080x1920 display with a 300 pixel bottom layout gives 1080 by 1620, so
            // the target is 1080.
            Display display = owner.getWindowManager().getDefaultDisplay();
            int availableScreenWidth  = Math.min(display.getWidth(), display.getHeight());
            int availableScreenHeight = Math.max(display.getWidth(), display.getHeight()) - bottomLayoutHeight;
            int measuredSize = Math.min(availableScreenWidth, availableScreenHeight);

            Size originSize = getImageSizeWithOrientation(orginalBitmapWidth, orginalBitmapHeight, orientation);
            // Portrait images, judged after EXIF rotation, are fitted by their shorter side and
            // landscape ones by their longer side. Example: portrait 3000x4000 with target 1080
            // decodes at sample 2 to 1500x2000, then scales to 1080x1440.
            boolean maxByMin = (originSize.width < originSize.height);

            inputStream = contentResolver.openInputStream(uri);
            bitmap = scaleGracefully(inputStream, orginalBitmapWidth, orginalBitmapHeight, measuredSize, maxByMin);
        } else {
            // get bitmap
            options = new BitmapFactory.Options();
            // Example with a 64 MiB heap: 48 MiB divided by 16 allows 3145728 pixels, so a
            // 4000x3000 image gets sample 2 and decodes at 2000x1500.
            adaptiveSampleSize = getAdaptiveSampleSize(orginalBitmapWidth * orginalBitmapHeight);
            options.inSampleSize = adaptiveSampleSize;
            inputStream = contentResolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        }

        if (bitmap == null) {
            return null;
        }

        // In the fit-to-screen branch options still holds the bounds pass, so this logs the raw
        // size there; in the other branch it belongs to the sampled decode.
        LOG.info("outWidth = " + options.outWidth + ", outHeight = " + options.outHeight + ", orientation = " + orientation + ", mimeType = " + mimeType);
        LOG.info("bitmapWidth = " + bitmap.getWidth() + ", bitmapHeight = " + bitmap.getHeight());

        // rotate bitmap according to the image orientation
        bitmap = getOrientationBitmap(bitmap, orientation);
        displayBitmapSize.set(bitmap.getWidth(), bitmap.getHeight());
        return new RegionDecodableBitmap(bitmap, isRegion);
    }

    /**
     * Swaps sides when orientation modulo 180 is 90, which among the values getImageOrientation
     * returns means 90 and 270. Example: 4000x3000 at 90 gives 3000x4000.
     */
    private Size getImageSizeWithOrientation(int originWidth, int originHeight, float orientation) {
        int width = originWidth;
        int height = originHeight;
        if (orientation % 180f == 90f) {
            width = originHeight;
            height = originWidth;
        }
        return new Size(width, height);
    }

    /**
     * The source is recycled only when rotation returned a different bitmap, so after a non-zero
     * orientation the caller must use only the returned bitmap.
     */
    private Bitmap getOrientationBitmap(Bitmap srcBitmap, float orientation) {

        Bitmap bitmap = srcBitmap;
        if (orientation != 0f) {
            bitmap = Util.rotateImage(srcBitmap, orientation);
            if (bitmap != srcBitmap && !srcBitmap.isRecycled()) {
                srcBitmap.recycle();
            }
        }
        return bitmap;
    }

    public int getCropableSampleSize(int originImgArea, int cropArea, int usedImgArea) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        return getCropableSampleSize(maxMemory, originImgArea, cropArea, usedImgArea);
    }

    /**
     * Budgets 4 bytes per pixel. The bitmap already in use is subtracted from the heap, and while
     * what remains after the crop is below 1638400 bytes, the crop's memory is quartered and the
     * sample doubled. Example: 64 MiB heap, used 1080x1440, crop 3000x3000 leaves 24888064 bytes,
     * sample 1. Divided by 8 that allows 3111008 pixels, so a 4000x3000 original gets factor 2,
     * giving 2.
     */
    public static int getCropableSampleSize(long maxMemory, int originImgArea, int cropArea, int usedImgArea) {
        // Any non-positive heap, original area or crop area skips the budget and decodes at full
        // resolution.
        if (maxMemory <= 0 || originImgArea <= 0 || cropArea <= 0) {
            return 1;
        }

        long effectiveMaxMemory = maxMemory - Math.abs(usedImgArea) * 4;
        long cropMemory = cropArea * 4L;
        int sampleSize = 1;
        long availableMem;
        while (true) {
            availableMem = effectiveMaxMemory - cropMemory;
            if (availableMem <= 0 || availableMem < 1638400L) {
                cropMemory /= 4;
                sampleSize *= 2;
            } else {
                break;
            }
        }

        // Floored at zero, so getSampleSize keeps doubling until the quartered area reaches zero.
        long availableImgArea = Math.max(0, (effectiveMaxMemory - cropMemory) / 8);
        int cropableSampleSize = sampleSize * getSampleSize(originImgArea, availableImgArea);

        if (AppConfig.isDebug()) {
            LOG.info(String.format("getCropableSampleSize (%d, %d, %d, %d, %d) = %d", maxMemory, effectiveMaxMemory, originImgArea, cropArea, availableImgArea, cropableSampleSize));
        }

        return cropableSampleSize;
    }

    /**
     * Uses the running VM's heap limit; the static overload takes it as a parameter so the
     * arithmetic can be checked with fixed numbers.
     */
    public int getAdaptiveSampleSize(int imgArea) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        return getAdaptiveSampleSize(maxMemory, imgArea);
    }

    // keeps a fixed 16MB offset of the heap out of the decodable area.
    public static int getAdaptiveSampleSize(long maxMemory, int imgArea) {
        long offsetMinus = 16 * 1024 * 1024;
        long remainderMem = Math.max(0, maxMemory - offsetMinus);
        // The remaining heap divided by 16 is the pixel area allowed; a heap under the offset
        // allows none.
        long availableImgArea = Math.max(0, remainderMem / 16);
        int sampleSize = getSampleSize(imgArea, availableImgArea);
        if (AppConfig.isDebug()) {
            LOG.info(String.format("getAdaptiveSampleSize (%d, %d) = %d", maxMemory, imgArea, sampleSize));
        }
        return sampleSize;
    }

    /**
     * Returns the smallest power of two whose repeated integer quartering of imgArea fits
     * availableArea. A zero or negative area gives 1. Example: 12000000 against 3111008 becomes
     * 3000000 after one step, giving 2.
     */
    public static int getSampleSize(int imgArea, long availableArea) {
        int area = Math.max(0, imgArea);
        int sampleSize = 1;
        // each doubling of the sample size quarters the decoded area
        while (area > availableArea) {
            area /= 4;
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Returns the field object itself, which the next load updates in place through set.
     */
    public Size getOriginBitmapSize() {
        return this.originBitmapSize;
    }

    /**
     * A file scheme uses the path directly, and any other scheme goes through the media store
     * lookup. Scheme matching ignores case, and a uri without a scheme gives null.
     */
    private File getImageFile(Uri uri) {
        File file = null;
        String scheme = uri.getScheme();
        if (scheme != null) {
            scheme = scheme.toLowerCase();

            if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                file = new File(uri.getPath());
            } else {
                file = contentToFile(uri);
            }
        }
        return file;
    }

    /**
     * Only the three rotate tags map to degrees; a missing tag, mirrored orientations and any read
     * error give 0, so callers never get a flip.
     */
    private float getImageOrientation(Uri uri) {

        float orientation = 0f;
        File file = getImageFile(uri);
        if (file == null || !file.exists()) {
            return orientation;
        }

        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int exifRotation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (exifRotation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270f;
                break;
            default:
                break;
            }
        } catch (Throwable th) {
            LOG.error("getImagOrientation", th);
        }

        return orientation;
    }

    /**
     * Takes the media store DATA path of the first row. A null cursor, a missing column or an
     * empty result all leave the file null, and the file found may not exist, which
     * getImageOrientation checks.
     */
    private File contentToFile(Uri uri) {

        File imageFile = null;
        Cursor cursor = null;

        try {
            ContentResolver contentResolver = owner.getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                String imageFilePath = cursor
                        .getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                imageFile = new File(imageFilePath);
            }
        } catch (Exception e) {
            LOG.error("getImageOrientation", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return imageFile;
    }

    /**
     * Rotates the rectangle about its own center and returns the rounded bounding box. Example:
     * (0,0,100,50) at 90 degrees becomes (25,-25,75,75); at 45 degrees the box grows to cover the
     * turned corners.
     */
    public Rect mapRectByDegrees(Rect srcRect, float rotationDegrees) {
        Matrix mat = new Matrix();
        mat.postRotate(rotationDegrees, srcRect.centerX(), srcRect.centerY());
        RectF rectF = new RectF(srcRect);
        mat.mapRect(rectF);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Scales the cropRect part of the source into a new bitmap of the requested size with
     * filtering; the source is left intact for the caller.
     */
    public Bitmap getBaseCropBitmap(Bitmap dispBitmap, Rect cropRect, int dstBitmapWidth, int dstBitmapHeight) {
        Bitmap dstBitmap = Bitmap.createBitmap(dstBitmapWidth, dstBitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(dstBitmap);
        Rect drawRect = new Rect(0, 0, dstBitmapWidth, dstBitmapHeight);
        Paint p = new Paint();
        p.setFilterBitmap(true);
        p.setAntiAlias(true);
        g.drawBitmap(dispBitmap, cropRect, drawRect, p);
        return dstBitmap;
    }

    /**
     * Decodes the bounding box of the crop turned by rotatedDegrees, then turns it back into an
     * output sized like the unturned crop in raw pixels divided by the sample. At 0 degrees the
     * mapped rectangle equals the input and the region is returned as decoded.
     */
    public Bitmap getRotatedRegionCropBitmap(Uri uri, Bitmap displayBitmap, Rect originCropRect, float rotatedDegrees) throws Exception {

        Rect cropRect = mapRectByDegrees(originCropRect, rotatedDegrees);
        RegionDecodedBitmap decodedBitmap = getRegionDecodedBitmap(uri, displayBitmap, cropRect);
        Bitmap cropBitmap = null;
        if (rotatedDegrees == 0) {
            cropBitmap = decodedBitmap.bitmap;
        } else {
            int sampleSize = decodedBitmap.sampleSize;
            int originWidth = decodedBitmap.originWidth;
            int originHeight = decodedBitmap.originHeight;
            float orientation = decodedBitmap.orientation;

            // The display bitmap is EXIF-rotated, so its sides are swapped back before comparing
            // with raw dimensions. Example: raw 4000x3000 at 90, display 1080x1440 gives 1440x1080
            // and ratios of about 2.78; a 500 pixel crop at sample 2 gives 694.
            Size displayBitmapSize = getImageSizeWithOrientation(displayBitmap.getWidth(), displayBitmap.getHeight(), orientation);
            float displayRatioX = (float) originWidth / (float) displayBitmapSize.width;
            float displayRatioY = (float) originHeight / (float) displayBitmapSize.height;

            int dstBitmapWidth = Math.round(originCropRect.width() * displayRatioX / sampleSize);
            int dstBitmapHeight = Math.round(originCropRect.height() * displayRatioY / sampleSize);
            Size dstBitmapSize = new Size(dstBitmapWidth, dstBitmapHeight);
            cropBitmap = getRotatedBitmap(decodedBitmap.bitmap, dstBitmapSize, rotatedDegrees);
        }
        return cropBitmap;
    }

    /**
     * Draws the source centered in the output and turned by the opposite angle about the output's
     * center, so the excess corners of the bounding box fall outside. Example: 1000 wide into 707
     * offsets by -146. The source is recycled.
     */
    public Bitmap getRotatedBitmap(Bitmap dispBitmap, Size dstBitmapSize, float rotatedDegrees) {
        Bitmap dstBitmap = Bitmap.createBitmap(dstBitmapSize.width, dstBitmapSize.height, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(dstBitmap);
        g.save();
        g.rotate(-rotatedDegrees, dstBitmap.getWidth() / 2, dstBitmap.getHeight() / 2);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        g.drawBitmap(dispBitmap, -((dispBitmap.getWidth() - dstBitmap.getWidth()) / 2), -((dispBitmap.getHeight() - dstBitmap.getHeight()) / 2), paint);
        g.restore();
        dispBitmap.recycle();
        return dstBitmap;
    }

    /**
     * Like getRotatedRegionCropBitmap without a user rotation: the region comes back EXIF-upright
     * and padded, but not resized.
     */
    public Bitmap getRegionCropBitmap(Uri uri, Bitmap displayBitmap, Rect cropRect) throws Exception {
        RegionDecodedBitmap decodedBitmap = getRegionDecodedBitmap(uri, displayBitmap, cropRect);
        return decodedBitmap.bitmap;
    }

    /**
     * Gets raw bounds from one stream and opens the region decoder on a second.
     */
    private RegionDecodedBitmap getRegionDecodedBitmap(Uri uri, Bitmap displayBitmap, Rect cropRect) throws Exception {
        InputStream in = owner.getContentResolver().openInputStream(uri);
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, op);
        in.close();
        int originWidth = op.outWidth;
        int originHeight = op.outHeight;

        in = owner.getContentResolver().openInputStream(uri);
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);

        float orientation = getImageOrientation(uri);
        Size displayBitmapSize = new Size(displayBitmap.getWidth(), displayBitmap.getHeight());
        RectF regionDecodeRectF = new RectF(cropRect);

        // The crop rectangle is in EXIF-rotated display space. Rotating by the inverse angle and
        // translating back into positive coordinates puts it in an unrotated display-size frame.
        // Example: orientation 90, display 1080x1440, and crop (100,200,400,600) becomes
        // (200,680,600,980).
        if (orientation % 360 != 0f) {
            float transformOrientation = 360f - orientation;
            displayBitmapSize = getImageSizeWithOrientation(displayBitmapSize.width, displayBitmapSize.height, transformOrientation);
            Matrix m = new Matrix();
            m.postRotate(transformOrientation);
            if (transformOrientation == 90f) {
                m.postTranslate(displayBitmapSize.width, 0f);
            } else if (transformOrientation == 180f) {
                m.postTranslate(displayBitmapSize.width, displayBitmapSize.height);
            } else if (transformOrientation == 270f) {
                m.postTranslate(0f, displayBitmapSize.height);
            }
            m.mapRect(regionDecodeRectF);
        }

        // The rectangle is scaled to raw pixels, then clamped to the image; the unclamped one
        // keeps the requested size for padding and the memory estimate.
        Rect regionDecodingRect = getRegionDecodingRect(regionDecodeRectF, originWidth, originHeight, displayBitmapSize.width, displayBitmapSize.height);
        Rect effectiveRegionDecodingRect = getEffectiveRegionDecodingRect(regionDecodingRect, originWidth, originHeight);

        // The displayed bitmap's area is counted as memory already in use when choosing the
        // sample.
        int sampleSize = getCropableSampleSize(originWidth * originHeight, regionDecodingRect.width() * regionDecodingRect.height(), displayBitmapSize.width * displayBitmapSize.height);
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        decodingOptions.inSampleSize = sampleSize;

        // Only the clamped rectangle is decoded, at the chosen sample.
        Bitmap cropBitmap = decoder.decodeRegion(effectiveRegionDecodingRect, decodingOptions);
        in.close();

        // Padding runs before orientation, while the rectangles are still in raw coordinates, so
        // the offsets line up with the decoded region.
        cropBitmap = getFilledBitmap(cropBitmap, regionDecodingRect, effectiveRegionDecodingRect, sampleSize);
        cropBitmap = getOrientationBitmap(cropBitmap, orientation);

        return new RegionDecodedBitmap(cropBitmap, sampleSize, originWidth, originHeight, orientation);
    }

    /**
     * Only when clamping changed the rectangle, the decoded part is drawn into a bitmap the size
     * of the full request divided by the sample, shifted by the clamped-away left and top. The
     * rest keeps the new bitmap's initial pixels. Example: (-200,100,800,900) at sample 2 gives
     * 500x400, drawn at x 100. The source is recycled in that case.
     */
    private Bitmap getFilledBitmap(Bitmap dispBitmap, Rect regionDecodingRect, Rect effectiveRegionDecodingRect, int sampleSize) {
        if (!regionDecodingRect.equals(effectiveRegionDecodingRect)) {
            Bitmap filledBitmap = Bitmap.createBitmap(regionDecodingRect.width() / sampleSize, regionDecodingRect.height() / sampleSize, Bitmap.Config.ARGB_8888);
            Canvas g = new Canvas(filledBitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            int filledBitmapPositionX = regionDecodingRect.left < 0 ? Math.abs(regionDecodingRect.left) / sampleSize : 0;
            int filledBitmapPositionY = regionDecodingRect.top < 0 ? Math.abs(regionDecodingRect.top) / sampleSize : 0;

            g.drawBitmap(dispBitmap, filledBitmapPositionX, filledBitmapPositionY, paint);
            dispBitmap.recycle();
            return filledBitmap;
        }
        return dispBitmap;
    }

    /**
     * Keeps the rectangle within 0 to originWidth and 0 to originHeight on each side; in-bounds
     * rectangles come back equal to the input.
     */
    private Rect getEffectiveRegionDecodingRect(Rect regionDecodingRect, int originWidth, int originHeight) {
        Rect effectiveRegionDecodeRect = new Rect(regionDecodingRect);
        if (effectiveRegionDecodeRect.left < 0) {
            effectiveRegionDecodeRect.left = 0;
        }
        if (effectiveRegionDecodeRect.top < 0) {
            effectiveRegionDecodeRect.top = 0;
        }
        if (effectiveRegionDecodeRect.right > originWidth) {
            effectiveRegionDecodeRect.right = originWidth;
        }
        if (effectiveRegionDecodeRect.bottom > originHeight) {
            effectiveRegionDecodeRect.bottom = originHeight;
        }
        return effectiveRegionDecodeRect;
    }

    /**
     * Scales by raw over display size on each axis and rounds each edge to the nearest pixel.
     * Example: ratio 2.78 maps (200,680,600,980) to (556,1889,1667,2722).
     */
    private Rect getRegionDecodingRect(RectF regionDecodeRect, int originWidth, int originHeight, int dispBitmapWidth, int dispBitmapHeight) {
        float displayRatioX = (float) originWidth / (float) dispBitmapWidth;
        float displayRatioY = (float) originHeight / (float) dispBitmapHeight;

        Matrix m = new Matrix();
        m.postScale(displayRatioX, displayRatioY);

        RectF regionDecodingRectF = new RectF(regionDecodeRect);
        m.mapRect(regionDecodingRectF);

        Rect regionDecodingRect = new Rect();
        regionDecodingRectF.round(regionDecodingRect);

        return regionDecodingRect;
    }

    public void checkBitmapSize(boolean isFitToScreen, DialogInterface.OnDismissListener dialogDismissListener) {

        String msgLimit = null;
        // Fitted bitmaps are scaled to the screen, so the raw size is checked then; otherwise the
        // loaded bitmap's size is used. The dismiss listener runs only when the dialog is shown.
        Size bitmapSize = isFitToScreen ? originBitmapSize : displayBitmapSize;
        if (bitmapSize.width < IMAGE_MIN_SIZE || bitmapSize.height < IMAGE_MIN_SIZE) {
            msgLimit = String.format(owner.getResources().getString(R.string.crop_limited_px), new Object[] {IMAGE_MIN_SIZE });
            
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
            builder.setMessage(msgLimit)
                .setPositiveButton(R.string.button_confirm, null)
                .setOnDismissListener(dialogDismissListener)
                .show();
        }
    }

    /**
     * True only for a non-null bitmap with both sides positive.
     */
    public boolean checkAvailableBitmap(Bitmap bitmap) {
        return bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }
}
