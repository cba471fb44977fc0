/*
 * Loads the photo being decorated and returns it wrapped in a SafeBitmap, or null when any step
 * fails. The photo comes either from the app's own capture through PhotoBitmapOperator or from an
 * external image whose URI is the launching intent's data. It is loaded in two sizes: one fitted
 * to the edit view and one at the chosen save resolution for combining. External URIs are resolved
 * to an existing file path, decoded scaled, rotated by the EXIF orientation tag and, outside the
 * free-ratio flow, padded onto a square background. checkURIAndBitmapSize lets callers reject an
 * unreadable or too-small source before loading.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.FlowType;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperator;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.util.SafeBitmapChecker;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.camera.R;

public class OriginalPhotoLoader {
    private static final LogObject LOG = new LogObject("njapp");

    /**
     * Cap on the long side in beauty mode: a 1440x1080 preview gives 1440, which is cut to 1080.
     */
    private static final int BEAUTY_MAX_LENGTH = 1080;
    /**
     * Each side must be at least this many pixels, so a 200x199 source is rejected as
     * BELOW_MINIMUM_SIZE.
     */
    private static final int MINIMUM_ORIGINAL_PHOTO_SIZE = 200;

    /**
     * An external photo in any flow other than the two direct-edit flows falls through to the
     * final null.
     */
    public static SafeBitmap loadOriginalPhotoForView(Activity activity, PhotoBitmapOperator photoBitmapOperator,
            DecoModel decoModel, Size photoViewSize, FlowType flowType) {
        if (decoModel.getPhotoInputType() == ImageDecoActivity.PhotoInputType.EXTERNAL) {
            if (flowType == FlowType.EXTERN_DIRECT_IMAGE_EDIT) {
                return loadExternalOriginalPhoto(activity, photoBitmapOperator, decoModel, photoViewSize);
            }
            else if (flowType == FlowType.EXTERN_DIRECT_IMAGE_EDIT_FREE_RATIO) {
                return loadExternalOriginalPhotoFreeRatio(activity, photoBitmapOperator, decoModel, photoViewSize);
            }
        } else {
            return loadInternalOriginalPhoto(photoBitmapOperator, decoModel, photoViewSize);
        }
        return null;
    }

    private static SafeBitmap loadInternalOriginalPhoto(PhotoBitmapOperator photoBitmapOperator, DecoModel decoModel,
            Size photoViewSize) {
        final SafeBitmap originalImg = photoBitmapOperator.loadOriginalPhoto();
        if (originalImg == null) {
            return null;
        }

        Bitmap originalBitmap = originalImg.getBitmap();
        if (originalBitmap == null) {
            return null;
        }

        Bitmap scaledBitmap = null;
        Size previewSize = decoModel.getPreviewSize();
        
        // The target is the preview's longer side, so the scaled photo's long edge matches the
        // preview.
        int photoBitmapSize = Math.max(previewSize.width, previewSize.height);
        if (decoModel.isBeautyMode()) {
            photoBitmapSize = Math.min(BEAUTY_MAX_LENGTH, photoBitmapSize);
        }
        try {
            scaledBitmap = ImageUtils.scaleGracefully(originalBitmap, photoBitmapSize, false);
        } catch (OutOfMemoryError e) {
            LOG.warn(e);
            return null;
        } catch (Exception e) {
            LOG.warn(e);
            return null;
        } finally {
            // The original is released only when scaling returned a different bitmap, because
            // releasing a returned instance would free the result; after an exception scaledBitmap
            // is null, so the original is always released then.
            if (originalBitmap != scaledBitmap) {
                originalImg.release();
            }
        }

        if (scaledBitmap == null) {
            return null;
        }
        
        decoModel.determineAspectRatio(originalBitmap.getWidth(), originalBitmap.getHeight());
        // The recorded pixel size is the larger of the source and scaled counts: 4000x3000 scaled
        // to 1440x1080 records 12,000,000.
        final int originalImgPixelSize = Math.max(originalBitmap.getWidth() * originalBitmap.getHeight(), scaledBitmap.getWidth() * scaledBitmap.getHeight());
        decoModel.setOriginalImgPixelSize(originalImgPixelSize);
        
        return new SafeBitmap(scaledBitmap, "ImageDeco.initPhotoViewAndBitmap");
    }

    /**
     * Free-ratio variant: keeps the source aspect ratio and never pads to a square.
     */
    private static SafeBitmap loadExternalOriginalPhotoFreeRatio(Activity activity, PhotoBitmapOperator photoBitmapOperator,
            DecoModel decoModel, Size photoViewSize) {

        String absPath = getPath(activity);
        if (StringUtils.isBlank(absPath)) {
            return null;
        }

        if (AppConfig.isDebug()) {
            LOG.warn("loadExternalOriginalPhotoFreeRatio:absPath" + "-" + absPath);
        }

        Bitmap dithBit = null;
        Bitmap scaledBitmap = null;
        
        Size previewSize = decoModel.getPreviewSize();
        int photoBitmapSize = Math.max(previewSize.width, previewSize.height);
        
        try {
            // The file is decoded scaled to the long preview side, rescaled with the flag set to
            // true and converted to 32 bits before rotation.
            scaledBitmap = ImageUtils.scaleGracefully(absPath, photoBitmapSize, false);
            if (scaledBitmap == null) {
                return null;
            }
            Bitmap scaledSurfaceBitmap = ImageUtils.scaleGracefully(scaledBitmap, photoBitmapSize, true); 
            dithBit = ImageUtils.get32bitBitmap(scaledSurfaceBitmap, true);      
        } catch (Exception e) {
            LOG.warn(e);
            return null;
        }

        // Rotation runs after scaling, so only the smaller bitmap is rotated.
        Bitmap bitmap = applyOrientation(absPath, dithBit);
        if (bitmap == null) {
            return null;
        }

        // Source dimensions are read again from the path, because the decoded bitmap is already
        // scaled and rotated.
        Size originalBitmapSize = CameraBitmapDecoder.getBitmapSize(absPath);
        final int originalImgPixelSize = Math.max(originalBitmapSize.width * originalBitmapSize.height, bitmap.getWidth()
                * bitmap.getHeight());
        decoModel.setOriginalImgPixelSize(originalImgPixelSize);
        
        return new SafeBitmap(bitmap, "ImageDeco.initPhotoViewAndBitmap");
    }
    
    private static SafeBitmap loadExternalOriginalPhoto(Activity activity, PhotoBitmapOperator photoBitmapOperator,
            DecoModel decoModel, Size photoViewSize) {

        String absPath = getPath(activity);
        if (StringUtils.isBlank(absPath)) {
            return null;
        }
        
        // The square view is sized by the view's shorter side.
        int targetLength = Math.min(photoViewSize.width, photoViewSize.height);
        Bitmap bitmap = null;

        try {
            bitmap = ImageUtils.scaleGracefully(absPath, targetLength);
            if (bitmap == null) {
                return null;
            }
            bitmap = ImageUtils.get32bitBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            LOG.warn(e);
            return null;
        }

        bitmap = applyOrientation(absPath, bitmap);
        if (bitmap == null) {
            return null;
        }

        Size originalBitmapSize = CameraBitmapDecoder.getBitmapSize(absPath);
        final int originalImgPixelSize = Math.max(originalBitmapSize.width * originalBitmapSize.height, bitmap.getWidth()
                * bitmap.getHeight());
        decoModel.setOriginalImgPixelSize(originalImgPixelSize);
        
        // A bitmap that is already square and within 1 px of the view width is used as is: a
        // 1081x1081 bitmap in a 1080-wide view passes, since the difference is 1.
        if (bitmap.getWidth() == bitmap.getHeight() && Math.abs(bitmap.getWidth() - photoViewSize.width) < 2) {
            return new SafeBitmap(bitmap, "ImageDeco.initPhotoViewAndBitmap");
        } else {
            return makeSquareBitmapForView(activity, photoViewSize, bitmap);
        }
    }

    /**
     * Returns the input unchanged for a 0 angle; otherwise returns a rotated copy, or null if
     * memory runs out.
     */
    private static Bitmap applyOrientation(String absPath, Bitmap bitmap) {
        float orientation = getOrientation(absPath);
        if (orientation == .0f) {
            return bitmap;
        } else {
            try {
                return ImageUtils.rotate(bitmap, (int) orientation, true);
            } catch (OutOfMemoryError e) {
                LOG.warn(e);
                return null;
            }
        }
    }

    /**
     * Bitmap at save resolution for building the final image; halfSize halves the target on both
     * paths.
     */
    public static SafeBitmap loadOriginalPhotoForCombine(Activity activity, PhotoBitmapOperator photoBitmapOperator,
            DecoModel decoModel, boolean halfSize, FlowType flowType) {
        if (decoModel.getPhotoInputType() == ImageDecoActivity.PhotoInputType.EXTERNAL) {
            return loadExternalOriginalPhotoForCombine(activity, halfSize, flowType);
        } else {
            return loadInternalOriginalPhotoForCombine(photoBitmapOperator, halfSize);
        }
    }

    private static SafeBitmap loadInternalOriginalPhotoForCombine(PhotoBitmapOperator photoBitmapOperator,
            boolean halfSize) {
        // With halfSize, the full-size photo is scaled by 0.5 and released. A photo whose bitmap
        // is unavailable yields null.
        SafeBitmap originalBitmap = photoBitmapOperator.loadOriginalPhoto();
        if (halfSize) {
            Bitmap bitmap = SafeBitmap.getBitmapSafely(originalBitmap);
            if (bitmap == null) {
                originalBitmap = null;
            } else {
                SafeBitmap half = new SafeBitmap(ImageUtils.scaleGracefully(bitmap, 0.5f, false),
                        "OriginalPhotoLoader.loadOriginalPhotoForCombine0");
                originalBitmap.release();
                originalBitmap = half;
            }
        }
        return originalBitmap;
    }

    private static SafeBitmap loadExternalOriginalPhotoForCombine(Activity activity, boolean halfSize, FlowType flowType) {
        Uri uri = activity.getIntent().getData();

        if (uri == null || StringUtils.isBlank(uri.getPath())) {
            return null;
        }

        String absPath = getAbsFilePath(activity, uri);
        if (StringUtils.isBlank(absPath)) {
            return null;
        }

        Size originalBitmapSize = CameraBitmapDecoder.getBitmapSize(absPath);
        SavePreference pref = SavePreferenceAsyncImpl.instance();
        ResolutionType resolution = pref.getPhotoResolution(SavePreference.PhotoType.DECORATED);
        // The save size is the 1:1 height of the user's saved decorated-photo resolution; halfSize
        // halves it, so 2048 becomes 1024.
        int decoSaveSize = resolution.getImageHeight(AspectRatioType.ONE_TO_ONE);
        if (halfSize) {
            decoSaveSize = decoSaveSize / 2;
        }

        // 指定された解像度でデコ結果を出力した際に、元画像の解像度をそれより小さい場合、
        // 元画像の解像度で出力するようにする
        SafeBitmap bitmap = getScaledBitmapByDecoSaveSize(
                absPath, originalBitmapSize, decoSaveSize);

        if (SafeBitmapChecker.getBitmapSafely(bitmap) == null) {
            return null;
        }

        // This overload releases the bitmap passed in whenever it rotates, so only the returned
        // value may be used afterwards.
        bitmap = applyOrientation(absPath, bitmap);

        // The size is taken after rotation, so the squareness check sees the final orientation.
        final Size sz = Size.get(bitmap);
        if (sz.isEmpty()) {
            return null;
        }

        // Non-square photos are padded to a square in every flow except the free-ratio one; the
        // unpadded bitmap is released once the padded copy exists.
        if (flowType != FlowType.EXTERN_DIRECT_IMAGE_EDIT_FREE_RATIO && sz.width != sz.height) {
            SafeBitmap squareBitmap = makeSquareBitmapForCombine(activity, bitmap, sz);
            bitmap.release();
            bitmap = squareBitmap;
        }
        return bitmap;
    }

    /**
     * Only downscales. A source whose long side exceeds decoSaveSize is decoded scaled and
     * converted to 32 bits; otherwise it is decoded at native size. An out-of-memory error yields
     * null.
     */
    private static SafeBitmap getScaledBitmapByDecoSaveSize(String absPath, Size originalBitmapSize, int decoSaveSize) {
        SafeBitmap bitmap = null;
        final int maxSize = Math.max(originalBitmapSize.width, originalBitmapSize.height);
        if (maxSize > decoSaveSize) {
            try {
                // exif orientationを除外してbitmapをつくる
                Bitmap tempBitmap = ImageUtils.scaleGracefully(absPath, decoSaveSize, false);
                if (tempBitmap != null) {
                    bitmap = new SafeBitmap(ImageUtils.get32bitBitmap(tempBitmap), "OriginalPhotoLoader.loadOriginalPhotoForCombine1");
                }
            } catch (OutOfMemoryError e) {
                LOG.warn(e);
            }
        } else {
            // 元画像の解像度のまま
            bitmap = CameraBitmapDecoder.decodeFile(absPath, "OriginalPhotoLoader.loadOriginalPhotoForCombine2", 3);
        }
        return bitmap;
    }
    
    /**
     * The input is released in the finally block even when rotation fails, so a failed rotation
     * returns null and leaves no usable bitmap. A 0 angle returns the same object.
     */
    private static SafeBitmap applyOrientation(String absPath, SafeBitmap bitmap) {
        float orientation = getOrientation(absPath);
        if (orientation != .0f) {
            Bitmap newBitmap;
            try {
                newBitmap = ImageUtils.rotate(bitmap.getBitmap(), (int) orientation, false);
            } catch (OutOfMemoryError e) {
                LOG.warn(e);
                return null;
            } finally {
                bitmap.release();
            }
            return new SafeBitmap(newBitmap, "OriginalPhotoLoader.loadOriginalPhotoForCombine3");
        }
        return bitmap;
    }

    /**
     * Fits the bitmap inside a square of the view's shorter side and centres it on the background
     * colour. With a target of 1080, a 2000x1000 bitmap gets ratio min(0.54, 1.08) = 0.54, so it
     * is drawn at 1080x540 with left 0 and top 270. The input is recycled.
     */
    private static SafeBitmap makeSquareBitmapForView(Activity activity, Size photoViewSize, Bitmap bitmap) {
        int targetLength = Math.min(photoViewSize.width, photoViewSize.height);
        Bitmap bg = CameraBitmapDecoder.createBitmap(targetLength, targetLength, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bg);
        canvas.drawColor(activity.getResources().getColor(R.color.camera_photo_bg_color));

        float ratio = Math.min((float) targetLength / bitmap.getWidth(), (float) targetLength / bitmap.getHeight());
        float newWidth = bitmap.getWidth() * ratio;
        float newHeight = bitmap.getHeight() * ratio;

        float left = (targetLength - newWidth) / 2;
        float top = (targetLength - newHeight) / 2;

        RectF rectF = new RectF(left, top, left + newWidth, top + newHeight);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, null, rectF, paint);
        bitmap.recycle();

        return new SafeBitmap(bg, "ImageDeco.initPhotoViewAndBitmap");
    }

    private static SafeBitmap makeSquareBitmapForCombine(Activity activity, SafeBitmap bitmap, Size originalBitmapSize) {
        // Pads without scaling onto a square of the long side: 3000x2000 becomes a 3000 square
        // with left 0 and top 500. If allocation fails it returns null and leaves the input
        // unreleased.
        final float dimension = Math.max(originalBitmapSize.width, originalBitmapSize.height);
        int width = (int) dimension;
        int height = (int) dimension;
        Bitmap bg;
        try {
            bg = CameraBitmapDecoder.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas();
        canvas.setBitmap(bg);
        canvas.drawColor(activity.getResources().getColor(R.color.camera_photo_bg_color));

        float left = (dimension - originalBitmapSize.width) / 2;
        float top = (dimension - originalBitmapSize.height) / 2;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap.getBitmap(), left, top, paint);
        bitmap.release();

        return new SafeBitmap(bg, "OriginalPhotoLoader.loadOriginalPhotoForCombine3");
    }

    /**
     * Outcome of checkURIAndBitmapSize; errResId is the string resource for the error message, and
     * 0 for success.
     */
    public enum InitPhotoResultType {
        SUCCEEDED(0),
        CANNOT_LOAD_FROM_FILE(R.string.photo_load_error),
        BELOW_MINIMUM_SIZE(R.string.crop_limited_px);

        public final int errResId;

        private InitPhotoResultType(int errResId) {
            this.errResId = errResId;
        }
    }

    /**
     * Both sides must reach MINIMUM_ORIGINAL_PHOTO_SIZE; a URI that cannot be resolved to an
     * existing file reports CANNOT_LOAD_FROM_FILE.
     */
    public static InitPhotoResultType checkURIAndBitmapSize(Activity activity) {
        String absPath = getPath(activity);
        if (StringUtils.isBlank(absPath)) {
            return InitPhotoResultType.CANNOT_LOAD_FROM_FILE;
        }

        Size sz = CameraBitmapDecoder.getBitmapSize(absPath);
        if (sz.width >= MINIMUM_ORIGINAL_PHOTO_SIZE && sz.height >= MINIMUM_ORIGINAL_PHOTO_SIZE) {
            return InitPhotoResultType.SUCCEEDED;
        } else {
            return InitPhotoResultType.BELOW_MINIMUM_SIZE;
        }
    }

    /**
     * Resolves the intent's data URI to a file path and returns null unless the file exists on
     * disk.
     */
    private static String getPath(Activity activity) {
        Uri imgUri = activity.getIntent().getData();
        if (imgUri == null || StringUtils.isBlank(imgUri.getPath())) {
            return null;
        }
        String absPath = getAbsFilePath(activity, imgUri);
        if (StringUtils.isBlank(absPath)) {
            return null;
        }
        File file = new File(absPath);
        if (!file.exists()) {
            return null;
        }
        return absPath;
    }

    private static String getAbsFilePath(Context context, Uri content) {
        String scheme = content.getScheme();
        if (scheme == null) {
            // スキームの取得に失敗
            return null;
        }

        // The scheme is lowercased so "FILE" is matched; every non-file scheme is looked up
        // through the content resolver.
        scheme = scheme.toLowerCase();
        if ("file".equals(scheme)) {
            return content.getPath();
        } else {
            return contentToPath(context, content);
        }
    }

    /**
     * Reads the MediaStore DATA column of the first row. An empty result or any exception,
     * including a missing column, yields null, and the cursor is closed whenever it was opened.
     */
    private static String contentToPath(Context context, Uri content) {
        Cursor c = null;
        try {
            ContentResolver cr = context.getContentResolver();
            c = cr.query(content, null, null, null, null);

            if (!c.moveToFirst()) {
                return null;
            }

            int idx = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            return c.getString(idx);
        } catch (Exception e) {
            LOG.warn(e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Every other value, including flips,
     * undefined or a read error, gives 0, so the image is left unrotated.
     */
    private static float getOrientation(String filepath) {
        float orientation = .0f;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }
        } catch (Throwable t) {
            LOG.error("getImagOrientation", t);
        }
        return orientation;
    }

}
