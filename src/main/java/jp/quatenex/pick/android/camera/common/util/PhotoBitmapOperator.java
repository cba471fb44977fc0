package jp.quatenex.pick.android.camera.common.util;

import android.net.Uri;

import java.util.concurrent.Executor;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.model.SavedImageInfo;
import jp.quatenex.pick.android.camera.shooting.model.ExifInfo;
import jp.quatenex.pick.android.common.helper.SerialAsyncTask;

/**
 * 사진을 임시 디렉토리에 저장하고 로드하는 작업을 수행한다.
 */
public interface PhotoBitmapOperator {

    /*USE SHARED STATIC THREAD POOL*/
    public static Executor SAVE_SINGLE_EXECUTOR = SerialAsyncTask.getNewSingleThreadedExecutor();

    /**
     * Crop parameters for the captured JPEG data.
     */
    class JpegTranParam {
        public int xOffset;
        public int width;
        public int height;
    }

    /**
     * A capture either as a bitmap alone or with the raw bytes and crop parameters.
     */
    class CapturedImage {
        public final SafeBitmap safeBitmap;
        public final byte[] data;
        public final JpegTranParam jpegTranParam;

        public CapturedImage(SafeBitmap safeBitmap) {
            this(null, null, safeBitmap);
        }

        public CapturedImage(byte[] data, JpegTranParam jpegTranParam, SafeBitmap safeBitmap) {
            this.data = data;
            this.jpegTranParam = jpegTranParam;
            this.safeBitmap = safeBitmap;
        }


        /**
         * A lossless crop is applicable only when bytes and parameters both exist and there is a
         * positive horizontal offset.
         */
        public boolean needToJpegTran() {
            return jpegTranParam != null && data != null && jpegTranParam.xOffset > 0;
        }
    }

    public void saveOriginalRawPhotoAsync(SafeBitmap safeBitmap, PhotoSaveEventListener photoSaveEventListener, ExifInfo exifInfo);

    /**
     * 원본 사진을 external 사진 폴더에 저장한다.
     */
    public PhotoSaveEventListener.SaveResultType saveOriginalPhotoToExternal(CapturedImage capturedImage, boolean forceToSave, ExifInfo exifInfoParam);

    /**
     * 가공된 사진을 internal 사진 폴더에 저장하고, 설정에 따라서 external 사진 폴더를 저장한다.
     * @param ableToSaveImageInExternal - false이면 external에 저장되지 않는다.
     */
    public void saveDecoratedPhotoAsync(final SafeBitmap safeBitmap, PhotoSaveEventListener photoSaveEventListener, ExifInfo exifInfo, boolean ableToSaveImageInExternal);

    /**
     * 파일이 internal 사진 폴더에 저장되었는지 여부를 리턴.
     */
    public boolean isInternalDecoSaved();

    /**
     * 파일이 external 사진 폴더에 저장되었는지 여부를 리턴.
     */
    public boolean isExternalDecoSaved();

    /**
     * internal 사진 폴더에 저장된 가공된 사진의 full path 를 리턴.
     */
    public String getInternalPhotoPath();

    /**
     * 원본 사진을 로드한다.
     */
    public SafeBitmap loadOriginalPhoto();

    public void setImageCaptureUriFromExternalApp(Uri imgCaptureUriFromExternalApp);

    public SavedImageInfo getLastOriginalSavedImageInfo();

    public Uri getLastUriOfSavedImage();
}
