/*
 * Saves and loads the captured photo in two forms: the raw original in an internal temp file, and
 * the decorated (combined) image internally, with an optional copy to external storage. The raw
 * save and the internal decorated save are queued on the shared SAVE_SINGLE_EXECUTOR, so they run
 * in submission order. The external decorated copy starts from the internal save's onResult on a
 * separate task. The flags internalDecoSaved, externalDecoSaved and externalDecoSavedOnce carry
 * state between calls, so an unchanged decoration is not re-encoded and an external copy is
 * skipped when it is not needed. The asynchronous paths end by reporting a SaveResultType and the
 * bitmap size to the listener.
 */
package jp.quatenex.pick.android.camera.common.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.jpegturbo.JpegTurbo;
import jp.quatenex.pick.android.camera.activity.param.FlowType;
import jp.quatenex.pick.android.camera.common.helper.CameraImageCaptureHelper;
import jp.quatenex.pick.android.camera.common.model.SavedImageInfo;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreference.PhotoType;
import jp.quatenex.pick.android.camera.common.preference.SavePreference.SaveLocationType;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.util.PhotoSaveEventListener.SaveResultType;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.shooting.model.ExifInfo;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.MediaScanHelper;

/**
 * <p>
 * 사진을 임시 디렉토리에 저장하고 로드하는 작업을 수행한다.
 * </p>
 */
public class PhotoBitmapOperatorImpl implements PhotoBitmapOperator {
    protected static final LogObject LOG = new LogObject("njapp");
    /**
     * Base names of the internal temp files. getFileNameByFlowType appends "_external" for
     * non-default flows, keeping those files apart from the default flow's files.
     */
    private static final String TEMP_ORIGINAL_PHOTO_FILENAME = "tmp_original_photo";
    private static final String TEMP_COMBINED_PHOTO_FILENAME = "tmp_combined_photo";
    private Activity activity;
    private SavePreference savePreference;
    private MediaScanHelper mediaScanHelper;
    private SavedImageInfo lastOriginalSavedImageInfo; //마지막 저장된 원본에 대한 정보.
    private boolean internalDecoSaved;
    private boolean externalDecoSaved;
    /**
     * Set to true by the first successful external decorated copy and never cleared in this class.
     * isAvailableSaveExternal uses it to force one external copy when originals are not being
     * saved.
     */
    private boolean externalDecoSavedOnce;
    /**
     * When set, each fresh internal decorated save is also copied to this URI's path.
     */
    private Uri imgCaptureUriFromExternalApp = null;
    /**
     * loadOriginalPhoto takes its in-memory bitmap from here before falling back to the temp file.
     */
    ProcessPolicyStrategy strategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();

    public PhotoBitmapOperatorImpl(Activity activity) {
        this.activity = activity;
        this.mediaScanHelper = new MediaScanHelper(activity.getApplicationContext());
        this.savePreference = SavePreferenceAsyncImpl.instance();
    }

    private String getRawFileName() {
        return getFileNameByFlowType(TEMP_ORIGINAL_PHOTO_FILENAME);
    }

    private String getCombineFileName() {
        return getFileNameByFlowType(TEMP_COMBINED_PHOTO_FILENAME);
    }

    /**
     * The flow is read from the activity's current intent action on every call. For example, a
     * non-DEFAULT flow turns "tmp_original_photo" into "tmp_original_photo_external".
     */
    private String getFileNameByFlowType(String tempOriginalFilename) {
        FlowType flowType = FlowType.getFlowTypeFromAction(activity.getIntent().getAction());
        if (flowType != FlowType.DEFAULT) {
            tempOriginalFilename += "_external";
        }
        return tempOriginalFilename;
    }

    /**
     * 새로운 원본 사진을 internal 임시 파일로 비동기 저장한다.
     */
    public void saveOriginalRawPhotoAsync(SafeBitmap photoBitmap, final PhotoSaveEventListener photoSaveEventListener) {
        // Takes a reference that the background task's finally block releases, keeping the bitmap
        // alive while the task waits on the serial executor.
        photoBitmap.increase();
        final Bitmap bitmap = photoBitmap.getBitmap();
        if (bitmap == null) {
            photoSaveEventListener.onPhotoSaveComplete(PhotoSaveEventListener.SaveResultType.OUT_OF_MEMORY, 0, 0);
            return;
        }
        // The size is captured on the calling thread for the completion callback.
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        HandySerialAsyncTaskEx saveTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                Bitmap copiedBitmap = null;
                try {
                    // get32bitBitmap may return the same bitmap it was given, which is why the
                    // finally block recycles the copy only when it differs from the caller's
                    // bitmap.
                    copiedBitmap = ImageUtils.get32bitBitmap(bitmap, false);
                    return CameraBitmapSaver.saveRawBitmapToInternal(activity, copiedBitmap, getRawFileName());
                } catch (OutOfMemoryError e) {
                    LOG.error(e);
                    // Rethrown as OutOfMemoryException so that onResult can map it to
                    // OUT_OF_MEMORY. Any other failure becomes SYSTEM_ERROR.
                    throw new OutOfMemoryException(e);
                } finally {
                    if (copiedBitmap != null && copiedBitmap != bitmap) {
                        copiedBitmap.recycle();
                    }
                    photoBitmap.release();
                }
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                PhotoSaveEventListener.SaveResultType result = (success) ? PhotoSaveEventListener.SaveResultType.SUCCEEDED : PhotoSaveEventListener.SaveResultType.SYSTEM_ERROR;
                if (exception instanceof OutOfMemoryException) {
                    result = PhotoSaveEventListener.SaveResultType.OUT_OF_MEMORY;
                }

                photoSaveEventListener.onPhotoSaveComplete(result, width, height);
            }
        });
        saveTask.executeOnExecutor(SAVE_SINGLE_EXECUTOR);
    }

    @Override
    public SaveResultType saveOriginalPhotoToExternal(CapturedImage capturedImage,
                                                      boolean forceToSave, ExifInfo exifInfoParam) {
        // Cleared first, so the two getters return null after any call that skips the save or
        // fails.
        lastOriginalSavedImageInfo = null;
        // When the preference disallows originals and the save is not forced, nothing is written
        // but SUCCEEDED is returned.
        if (!forceToSave && !savePreference.isSaveAllowed(PhotoType.ORIGINAL)) {
            return SaveResultType.SUCCEEDED;
        }
        SaveLocationType saveLocationType = savePreference.getSaveLocationType();
        String storagePath = StoragePathUtil.getStoragePath(saveLocationType);
        // The storage location is checked before encoding, so a missing location fails fast with
        // CANNOT_FOUND_STORAGE.
        if (StringUtils.isBlank(storagePath)) {
            return SaveResultType.CANNOT_FOUND_STORAGE;
        }
        Pair<String, Uri> pair = CameraBitmapSaver.saveImageToExternal(activity, capturedImage, "photo", Bitmap.CompressFormat.JPEG, PhotoType.ORIGINAL, exifInfoParam);
        // A null pair or a blank saved path is reported as STORAGE_MAX.
        if (pair == null || StringUtils.isBlank(pair.first)) {
            return SaveResultType.STORAGE_MAX;
        }
        lastOriginalSavedImageInfo = new SavedImageInfo(pair.second, pair.first, exifInfoParam.getOrientation());
        // Scanning makes the new file visible to the media store.
        mediaScanHelper.scan(pair.first);
        return SaveResultType.SUCCEEDED;
    }

    @Override
    public SavedImageInfo getLastOriginalSavedImageInfo() {
        return this.lastOriginalSavedImageInfo;
    }

    @Override
    public Uri getLastUriOfSavedImage() {
        return (lastOriginalSavedImageInfo == null) ? null : lastOriginalSavedImageInfo.uri;
    }

    /**
     * Copies the internal decorated file to the requesting app's URI path. If the copy fails, it
     * decodes that file and writes it there as a JPEG at quality 100.
     */
    private void saveToExteranlAppPath() {
        boolean ret = CameraImageCaptureHelper.copyImgeFileToExternalAppFolder(getInternalPhotoPath(), imgCaptureUriFromExternalApp.getPath());
        if (ret == false) {
            SafeBitmap safeBitmap = loadDecoratedPhoto();
            Bitmap bitmap = safeBitmap.getBitmap();
            if (bitmap != null) {
                try {
                    String outPath = imgCaptureUriFromExternalApp.getPath();
                    JpegTurbo.compressSafely(bitmap, 100, outPath);
                } catch (Exception e) {
                } finally {
                    safeBitmap.release();
                }
            }
        }
    }

    @Override
    public void saveDecoratedPhotoAsync(final SafeBitmap safeBitmap, final PhotoSaveEventListener photoSaveEventListener, final ExifInfo exifInfo, boolean ableToSaveImageInExternal) {
        // Both are 0 when there is no bitmap. They are used only for the listener callbacks.
        final int width;
        final int height;
        if (safeBitmap == null) {
            width = 0;
            height = 0;
        } else {
            Bitmap bm = safeBitmap.getBitmap();
            if (bm == null) {
                width = 0;
                height = 0;
            } else {
                width = bm.getWidth();
                height = bm.getHeight();
            }
        }

        // Cleared before queuing, so isExternalDecoSaved reads false while a save is pending.
        externalDecoSaved = false;

        HandySerialAsyncTaskEx saveTask = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {

                boolean resultSaveInternal = false;

                // Re-encoding is skipped when the previous internal save succeeded and the
                // listener reports no change. In that case the copy to the requesting app is not
                // redone either.
                if (internalDecoSaved && !photoSaveEventListener.isDecoChanged()) {
                    resultSaveInternal = true;
                } else {
                    resultSaveInternal = CameraBitmapSaver.saveBitmapToInternal(activity, safeBitmap, getCombineFileName(), Bitmap.CompressFormat.JPEG, PhotoType.DECORATED, exifInfo);
                    // The result is recorded so the next call can skip an unchanged image.
                    internalDecoSaved = resultSaveInternal;

                    if (imgCaptureUriFromExternalApp != null) {
                        saveToExteranlAppPath();
                    }
                }

                return resultSaveInternal;
            }

            @Override
            public void onResult(boolean resultSaveInternal, Exception exception) {
                // isAvailableSaveExternal either reports the final result itself and returns
                // false, or returns true and leaves reporting to saveDecoratedPhotoToExternal.
                if (isAvailableSaveExternal(photoSaveEventListener, width, height, resultSaveInternal, ableToSaveImageInExternal)) {
                    saveDecoratedPhotoToExternal(photoSaveEventListener, width, height);
                }
            }

        });
        saveTask.executeOnExecutor(SAVE_SINGLE_EXECUTOR);
    }

    /**
     * Decides the outcome in order: a failed internal save gives SYSTEM_ERROR. Decorated saving
     * that is disallowed or not permitted by the caller gives SUCCEEDED with no external copy. For
     * the cases listed below, only a storage check remains. Anything else gives SUCCEEDED without
     * copying; for example, originals enabled and decoration unchanged.
     */
    private boolean isAvailableSaveExternal(final PhotoSaveEventListener photoSaveEventListener, int width, int height, boolean resultSaveInternal, boolean ableToSaveImageInExternal) {
        if (!resultSaveInternal) {
            photoSaveEventListener.onPhotoSaveComplete(PhotoSaveEventListener.SaveResultType.SYSTEM_ERROR, width, height);
            return false;
        }

        if (!savePreference.isSaveAllowed(PhotoType.DECORATED) || !ableToSaveImageInExternal) {
            photoSaveEventListener.onPhotoSaveComplete(PhotoSaveEventListener.SaveResultType.SUCCEEDED, width, height);
            return false;
        }

        boolean exceptionalBecauseOriginalIsNotSelectedToSave = !savePreference.isSaveAllowed(PhotoType.ORIGINAL) && !externalDecoSavedOnce;
        if (exceptionalBecauseOriginalIsNotSelectedToSave || photoSaveEventListener.isDecoChanged()) {
            // 다음 경우에는 external 저장을 시도한다.
            // 1. 설정에서 원본사진이 저장되지 않고, 기존에 저장된 적이 없는 경우
            // 2. 데코레이션이 변경된 경우
            // 저장소를 찾을 수 없으면 에러 처리.
            SaveLocationType saveLocationType = savePreference.getSaveLocationType();
            String storagePath = StoragePathUtil.getStoragePath(saveLocationType);
            if (StringUtils.isBlank(storagePath)) {
                photoSaveEventListener.onPhotoSaveComplete(PhotoSaveEventListener.SaveResultType.CANNOT_FOUND_STORAGE, width, height);
                return false;
            }
            return true;
        }
        photoSaveEventListener.onPhotoSaveComplete(PhotoSaveEventListener.SaveResultType.SUCCEEDED, width, height);
        return false;
    }

    private void saveDecoratedPhotoToExternal(final PhotoSaveEventListener photoSaveEventListener, final int width, final int height) {
        // This task is not queued on SAVE_SINGLE_EXECUTOR. It copies the internal file written
        // just before, rather than re-encoding the bitmap.
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            String savedPath;

            @Override
            public boolean executeExceptionSafely() {
                // The external file name is built from the base "deco" plus the JPEG extension. An
                // empty returned path means the copy failed.
                savedPath = CameraBitmapSaver.copyInternalBitmapToExternal(activity, getInternalPhotoPath(), "deco" + CameraBitmapSaver.getFilenameExtension(Bitmap.CompressFormat.JPEG));
                if (StringUtils.isEmpty(savedPath)) {
                    return false;
                }

                mediaScanHelper.scan(savedPath);
                return true;
            }

            @Override
            public void onResult(boolean resultSaveExternal, Exception exception) {
                // Once true, it stays true; a later failed copy does not clear it.
                if (!externalDecoSavedOnce) {
                    externalDecoSavedOnce = resultSaveExternal;
                }
                externalDecoSaved = resultSaveExternal;

                // A failed copy is reported as STORAGE_MAX.
                PhotoSaveEventListener.SaveResultType result = (resultSaveExternal) ? PhotoSaveEventListener.SaveResultType.SUCCEEDED : PhotoSaveEventListener.SaveResultType.STORAGE_MAX;
                photoSaveEventListener.onPhotoSaveComplete(result, width, height);

            }
        });
        task.execute();
    }

    public boolean isInternalDecoSaved() {
        return internalDecoSaved;
    }

    public boolean isExternalDecoSaved() {
        return externalDecoSaved;
    }

    public String getInternalPhotoPath() {
        // For example, the internal files directory + "/tmp_combined_photo", or
        // "/tmp_combined_photo_external" in a non-default flow.
        return PlatformUtils.getInternalFilesDir().getAbsolutePath() + "/" + getCombineFileName();
    }

    public SafeBitmap loadOriginalPhoto() {
        // Prefers the bitmap held by the strategy. If it holds none, the method decodes the raw
        // temp file written by saveOriginalRawPhotoAsync and converts it to 32-bit.
        SafeBitmap safeBitmap = strategy.popSafeBitmap();
        if (safeBitmap.getBitmap() == null) {
            safeBitmap = ImageUtils.get32bitSafeBitmap(CameraBitmapDecoder.decodeInternalFile(activity, getRawFileName(), "original.photoImg"));
        }
        return safeBitmap;
    }

    private SafeBitmap loadDecoratedPhoto() {
        // Decodes the internal decorated file at the path from getInternalPhotoPath.
        return CameraBitmapDecoder.decodeFile(getInternalPhotoPath(), "PhotoBitmapOperatorImpl.loadDecoratedPhoto()", 3);
    }

    public void setImageCaptureUriFromExternalApp(Uri imgCaptureUri) {
        imgCaptureUriFromExternalApp = imgCaptureUri;
    }

    @Override
    public void saveOriginalRawPhotoAsync(SafeBitmap photoBitmap, PhotoSaveEventListener photoSaveEventListener, ExifInfo exifInfo) {
        // The exifInfo argument is not passed on; the raw temp save uses only the bitmap and the
        // listener.
        this.saveOriginalRawPhotoAsync(photoBitmap, photoSaveEventListener);
    }


}
