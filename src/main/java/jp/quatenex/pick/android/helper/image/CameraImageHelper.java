/*
 * Starts either a camera capture or an album pick on the owner activity, then takes the results
 * and hands the chosen image on to a crop screen. The owner must forward its onActivityResult
 * calls to activityResult, which routes them. Capture and album results go to startCropActivity,
 * which resolves a file path and opens the crop flow through AlbumToCropChannel. The crop result
 * goes to postExecuteCropImage, which notifies the listener or, if the crop was not accepted,
 * reopens the source recorded in prevRequestCode. The camera writes to a fixed temp file in the
 * cache directory, which capture and crop handling both rely on.
 */
package jp.quatenex.pick.android.helper.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.pick.android.camera.activity.param.CropParam;
import jp.quatenex.pick.android.camera.activity.param.CropRatioWrapper;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapSaver;
import jp.quatenex.pick.android.camera.crop.CropImageActivity;
import jp.quatenex.pick.android.camera.crop.model.CropRatio;
import jp.quatenex.pick.android.common.helper.MediaScanHelper;
import jp.quatenex.pick.android.util.StoreUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class CameraImageHelper {
    public interface SelectListener {
        void onSelected(Uri uri);

        void onCancel();
    }

    /**
     * Fixed name, so each capture overwrites the previous one. The file is deleted whenever a crop
     * result arrives.
     */
    private static final String TEMP_FILENAME = "tmp_take_photo_for_pick.jpg";

    /**
     * Means no source has been launched yet, so a failed crop then reopens nothing.
     */
    private static final int REQ_CODE_INVALID = -1;

    // request code for picking from the album
    private static final int REQ_CODE_ALBUM = 8000;

    /**
     * Launches every intent, so it must also be the activity that forwards results back here.
     */
    protected final Activity owner;

    protected final MediaScanHelper mediaScanHelper;

    private SelectListener listener;

    /**
     * Used only when ratioWrapper is null; a non-null ratio takes precedence when building the
     * crop channel.
     */
    private final AlbumToCropChannel.StrategyType strategyType;

    /**
     * Remembers the last source launched (1001 for camera or REQ_CODE_ALBUM) so that a cancelled
     * crop can reopen the same one.
     */
    private int prevRequestCode = REQ_CODE_INVALID;

    private final CropRatioWrapper ratioWrapper;

    /**
     * Neither strategy nor ratio is set, so the crop channel is built with a null strategy type.
     */
    public CameraImageHelper(Activity owner) {
        this(owner, null, null);
    }

    /**
     * For example, aspectX 4 and aspectY 3 gives a user-defined 4:3 crop ratio.
     */
    public CameraImageHelper(Activity owner, int aspectX, int aspectY) {
        this(owner, null, new CropRatioWrapper(CropRatio.USER_DEFINE, aspectX, aspectY));
    }

    public CameraImageHelper(Activity owner, AlbumToCropChannel.StrategyType strategyType, CropRatioWrapper cropRatioWrapper) {
        this.owner = owner;
        this.mediaScanHelper = new MediaScanHelper(owner);
        this.strategyType = strategyType;
        this.ratioWrapper = cropRatioWrapper;
    }

    /**
     * @param activity
     * @param requestCode
     * @param requestFilePath path of the input image
     * @param outputFilePath path of the cropped output image
     */
    public static void startCropEditGetForResult(Activity activity, int requestCode, String requestFilePath, String outputFilePath) {
        Uri inputImageUri = Uri.fromFile(new File(requestFilePath));
        Uri outputImageUri = Uri.fromFile(new File(outputFilePath));

        Intent intent = new Intent(activity, CropImageActivity.class);

        CropParam.Builder paramBuilder = new CropParam.Builder(activity, intent);
        paramBuilder.setInputImageUri(inputImageUri);
        paramBuilder.setOutputImageUri(outputImageUri);

        CropParam cropParam = new CropParam(paramBuilder);
        // Share and save are turned off, edit is left on, and the screen is marked as
        // capture-requested.
        cropParam.ableToGoToShare = false;
        cropParam.ableToSaveImage = false;
        cropParam.ableToGoToEdit = true;
        cropParam.captureRequested = true;

        // The whole parameter object travels under the "crop" extra key.
        intent.putExtra("crop", cropParam);
        activity.startActivityForResult(intent, requestCode);
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    /**
     * The request code is recorded before the launch, so it stays set even if no camera app is
     * found. In that case the exception is swallowed and the listener gets no callback.
     */
    public void captureImage() {
        // camera capture request
        prevRequestCode = 1001;

        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // EXTRA_OUTPUT asks the camera to write the full image to the temp file, which
            // startCropActivity later reads back.
            final Uri imageCaptureUri = Uri.fromFile(new File(PlatformUtils.getCacheDirIntelligently(), TEMP_FILENAME));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
            owner.startActivityForResult(intent, 1001);
        } catch (Exception e) {
            // ActivityNotFoundException("No Activity found to handle Intent")
        }
    }

    /**
     * Like captureImage, this records the source first and ignores a missing picker app.
     */
    public void chooseImage() {
        prevRequestCode = REQ_CODE_ALBUM;

        try {
            final Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            owner.startActivityForResult(intent, REQ_CODE_ALBUM);
        } catch (Exception e) {
            // ActivityNotFoundException("No Activity found to handle Intent")
        }
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code is ignored, as is any request code not listed here.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 1001 || requestCode == REQ_CODE_ALBUM) {
                startCropActivity(requestCode, resultCode, data);
            } else if (requestCode == AlbumToCropChannel.REQ_CODE_CROP_IMAGE) {
                // result of the crop screen
                postExecuteCropImage(resultCode, data);
            }
        }
    }

    private void startCropActivity(int requestCode, int resultCode, Intent data) {
        // Only accepted results go on. A cancelled pick or capture produces no listener callback
        // from here.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            if (listener != null) {
                listener.onCancel();
            }
        } else if (requestCode == REQ_CODE_ALBUM) {
            if (data == null) {
                return;
            }

            final Uri uriFromIntent = data.getData();
            // A URI that cannot be resolved to a path gives null, and then nothing happens.
            final String filePath = StoreUtils.getMediaPathFromUri(owner, uriFromIntent);

            if (filePath != null) {
                AlbumToCropChannel channel;
                if (ratioWrapper == null) {
                    channel = new AlbumToCropChannel(owner, strategyType);
                } else {
                    channel = new AlbumToCropChannel(owner, ratioWrapper);
                }
                channel.runCropActivity(filePath);
            }

        } else if (requestCode == 1001) {
            final File saveFile = new File(PlatformUtils.getCacheDirIntelligently(), TEMP_FILENAME);

            // A copy of the capture is kept in the save directory. The temp file itself is what
            // gets cropped.
            if (saveFile.exists()) {
                File captureSavePath = CameraBitmapSaver.getSaveDirectory();

                Date today = new Date();
                // Locale.US keeps the digits ASCII whatever the device locale is, and the
                // largest-to-smallest field order makes the names sort by time.
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                String s = date.format(today);

                // <save directory>/<sortable datetime>_capture.jpg
                File copiedFile = new File(captureSavePath, s + "_capture.jpg");

                copy(saveFile, copiedFile);
                // The absolute path of the copy is passed to the media scan helper.
                mediaScanHelper.scan(copiedFile.getAbsolutePath());
            }

            Uri imageCaptureUri = Uri.fromFile(saveFile);// TEMP

            // If the camera did not write the temp file, this falls back to the URI returned in
            // the result intent, when there is one.
            final File file = new File(imageCaptureUri.getPath());
            if (!file.isFile()) {
                if (data != null) {
                    imageCaptureUri = data.getData();
                }
            }

            if (imageCaptureUri != null) {
                AlbumToCropChannel channel;
                if (ratioWrapper == null) {
                    channel = new AlbumToCropChannel(owner, strategyType);
                } else {
                    channel = new AlbumToCropChannel(owner, ratioWrapper);
                }
                channel.runCropActivity(imageCaptureUri.getPath());
            }
        }
    }

    private void postExecuteCropImage(int resultCode, Intent data) {
        // The capture temp file is removed once the crop returns, whatever the result.
        Uri imageCaptureUri = Uri.fromFile(new File(PlatformUtils.getCacheDirIntelligently(), TEMP_FILENAME));

        File tempCroppedFile = new File(imageCaptureUri.getPath());
        if (tempCroppedFile.exists()) {
            tempCroppedFile.delete();
        }

        // If the crop is not accepted, the same source is opened again so the user can pick
        // another image. With REQ_CODE_INVALID nothing is reopened.
        if (resultCode != Activity.RESULT_OK) {
            if (prevRequestCode == 1001) {
                captureImage();
            } else if (prevRequestCode == REQ_CODE_ALBUM) {
                chooseImage();
            }
            return;
        } else if (data == null) {
            return;
        }

        // The cropped image URI normally comes from the intent data. When that is null, the
        // intent's action string is parsed as the URI instead.
        Uri saveCropImageUri = data.getData();
        if (saveCropImageUri != null) {
            if (listener != null) {
                listener.onSelected(saveCropImageUri);
            }
            File f = new File(saveCropImageUri.getPath());
            if (f.exists()) {
                // Deletion is only scheduled for VM exit, so the file still exists when the
                // listener reads it.
                f.deleteOnExit();
            }
        } else {
            String action = data.getAction();
            if (StringUtils.isNotBlank(action)) {
                saveCropImageUri = Uri.parse(action);
                if (saveCropImageUri != null) {
                    if (listener != null) {
                        listener.onSelected(saveCropImageUri);
                    }
                    File f = new File(saveCropImageUri.getPath());
                    if (f.exists()) {
                        f.deleteOnExit();
                    }
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks. Any error is swallowed, leaving dst partial or absent, and both
     * streams are closed in finally, output first.
     */
    public void copy(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int length;
            // copy the file content in bytes
            while ((length = inStream.read(buffer, 0, buffer.length)) != -1) {
                outStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
