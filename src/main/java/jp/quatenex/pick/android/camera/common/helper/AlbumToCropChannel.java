/*
 * Drives the flow from picking a photo in an album to cropping it. The owner activity starts a
 * picker, then forwards its onActivityResult here. A result under REQ_CODE_PICK_PICTURE is
 * resolved to a file path and passed to the ChannelStrategy chosen at construction from
 * StrategyType, which starts a crop activity. The crop result under REQ_CODE_CROP_IMAGE then goes
 * back to that same strategy. Strategies read the owner, crop ratio, beautify flag, camera
 * resource, photo stamp parameter and output URI from this object. The last three are kept in the
 * instance state bundle so that a recreated activity can finish the flow.
 */
package jp.quatenex.pick.android.camera.common.helper;

import java.util.Locale;

import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.pick.android.camera.common.tooltip.TooltipController;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.param.CropParam;
import jp.quatenex.pick.android.camera.activity.param.CropRatioWrapper;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampParam;
import jp.quatenex.pick.android.camera.crop.CropImageActivity;
import jp.quatenex.pick.android.camera.crop.CropPhotoStampActivity;
import jp.quatenex.pick.android.camera.crop.helper.CropImageHelper;
import jp.quatenex.pick.android.camera.crop.model.BorderResult;
import jp.quatenex.pick.android.camera.common.util.PickAppLinkageUtil;
import jp.quatenex.pick.android.camera.shooting.model.CameraResource;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;

public class AlbumToCropChannel {

    /**
     * onActivityResult routes by these two codes. A request of the owner's own that uses either
     * code is consumed here.
     */
    public static final int REQ_CODE_PICK_PICTURE = 1001;
    public static final int REQ_CODE_CROP_IMAGE   = 1002;

    static final String AREA_CODE_LPS = "cmr_lps";
    static final String AREA_CODE_PTA = "cmr_pta";

    public static final String TEMP_CROP_IMAGE_NAME = "tmp_crop_photo.jpg";
    /**
     * File name inside the external cache directory that getExternalSavedPhotoPath builds. The
     * path is used as the separated-edit crop output and is also passed to the LINE camera album
     * intent.
     */
    public static final String TEMP_CROP_AND_SEPERATED_LINECAMERA_EDIT = "tmp_external_output.tmp";
    
    //savedInstanceState 에 저장하기 위한 key
    static final String STATE_CROP_IMAGE_URI              = "saveCropImageUri";
    static final String STATE_PHOTO_STAMP_PARAM = "photoStampParam";
    static final String STATE_ABLE_TO_BEAUTYFY = "ableToBeautify";
    
    protected static final LogObject LOG = new LogObject(AlbumToCropChannel.class.getSimpleName());

    /**
     * Each channel has one strategy. runCropActivity starts a crop screen for a picked file URI,
     * and onCropResult handles what that screen returns.
     */
    interface ChannelStrategy {
        public void onCropResult(int resultCode, Intent data);
        public void runCropActivity(Uri path);
    }
    
    /**
     * Receives the cropped photo stamp bitmap and its border result, or two nulls when loading the
     * crop output failed.
     */
    public interface OnCropResultListener {
        public void onResult(SafeBitmap bitmap, BorderResult borderResult);
    }

    /**
     * Starts CropImageActivity and ignores its result; CROP_ONLY, CAMERA and CROP_AND_EDIT all
     * build this strategy.
     */
    static class CopOnlyChannelStrategy implements ChannelStrategy {
        private Activity owner;
        private CropRatioWrapper cropRatioWrapper;
        private AlbumToCropChannel cropChannel;

        /**
         * owner and cropRatioWrapper are copied once, at construction. ableToBeautify and
         * cameraResource are read through the channel only when a crop starts.
         */
        public CopOnlyChannelStrategy(AlbumToCropChannel cropChannel) {
            this.owner = cropChannel.owner;
            this.cropChannel = cropChannel;
            this.cropRatioWrapper = cropChannel.cropRatioWrapper; 
        }
        
        @Override
        public void onCropResult(int resultCode, Intent data) {
            //no action
        }

        @Override
        public void runCropActivity(Uri path) {
            Intent intent = new Intent(owner, CropImageActivity.class);
            // The builder receives the owner's own launch intent as well as the picked image URI.
            // No output URI is set here, unlike the separated-edit strategy.
            CropParam cropParam = new CropParam.Builder(owner, owner.getIntent())
                    .setInputImageUri(path)
                    .build();
            cropParam.ableToGoToShare = false;
            cropParam.cropRatioWrapper = cropRatioWrapper;
            // Read at launch time, so a later setAbleToBeautify call or a restored state still
            // takes effect.
            cropParam.ableToBeautify = cropChannel.ableToBeautify;
            if (cropChannel.cameraResource != null) {
                // The camera keeps its state while the picked photo is cropped and edited.
                cropChannel.cameraResource.setAbleToReset(false);
            }

            intent.putExtra("crop", cropParam);
            executeCrop(owner, intent);
        }
    }

    /**
     * Crops the picked image into the external saved photo path and hands it to the app that uses
     * the camera as a library (LibraryStrategy.onCameraLibraryEnded) for editing.
     */
    static class SeparatedEditChannelStrategy implements ChannelStrategy {
        private Activity owner;

        public SeparatedEditChannelStrategy(AlbumToCropChannel cropChannel) {
            this.owner = cropChannel.owner;
        }

        @Override
        public void onCropResult(int resultCode, Intent data) {
            // Only a successful crop sends a result; a cancelled crop does nothing here.
            if (resultCode == Activity.RESULT_OK) {
                PickAppLinkageUtil.sendResult(owner, null);
            }
        }

        @Override
        public void runCropActivity(Uri path) {
            Intent intent = new Intent(owner, CropImageActivity.class);
            // Unlike the crop-only strategy, this sets an explicit output file, the fixed path
            // from getExternalSavedPhotoPath, and passes neither a crop ratio nor the beautify
            // flag.
            CropParam cropParam = new CropParam.Builder(owner, owner.getIntent())
                    .setInputImageUri(path)
                    .setOutputImageUri(Uri.fromFile(new File(getExternalSavedPhotoPath())))
                    .build();
            cropParam.ableToGoToShare = false;

            intent.putExtra("crop", cropParam);
            executeCrop(owner, intent);
        }
    }

    /**
     * Crops with CropPhotoStampActivity into a freshly prepared output URI. The cropped file is
     * then loaded as a bitmap in a progress task and deleted, and the bitmap is handed to the
     * listener with a name built from the current time. PHOTO_STAMP and LIVE_PHOTO_STAMP differ
     * only in fromLiveMode.
     */
    static class PhotoStampChannelStrategy implements ChannelStrategy {
        private Activity owner;
        AlbumToCropChannel cropChannel;
        private OnCropResultListener listener;
        private boolean fromLiveMode;
        
        public PhotoStampChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener, boolean fromLiveMode) {
            this.owner = cropChannel.owner;
            this.cropChannel = cropChannel;
            this.listener = listener;
            this.fromLiveMode = fromLiveMode;
        }

        @Override
        public void onCropResult(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                // saveCropImageUri is set in runCropActivity or restored from saved state. If it
                // is null here, no output location is known and the selection error is shown.
                if (cropChannel.saveCropImageUri == null) {
                    CustomToastHelper.show(R.string.album_select_error);
                    return;
                }

                // The bitmap is loaded in executeExceptionSafely and kept in a field so that
                // onResult can use it.
                SimpleProgressAsyncTask cropPictureTask = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {
                    Bitmap bitmap;

                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        this.bitmap = BitmapLoader.loadBitmap( cropChannel.saveCropImageUri.getPath() );
                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception error) {
                        if (!result) {
                            // An OutOfMemoryException gets its own message and any other failure
                            // shows the generic load error. The listener is still called in both
                            // cases, with two nulls.
                            if (error instanceof OutOfMemoryException) {
                                CustomToastHelper.show(R.string.exception_out_of_memory);
                            } else {
                                CustomToastHelper.show(R.string.failed_to_load_photo_for_editing);
                            }
                            sendResult(null, null);
                        } else {
                            // The cropped file is deleted once it has been decoded, since only the
                            // bitmap is passed on.
                            File f = new File(cropChannel.saveCropImageUri.getPath());
                            if (f.exists()) {
                                f.delete();
                            }
                            
                            Date today = new Date();
                            // The name is mystamp_ followed by the time to the second, so two
                            // crops in the same second get the same name. Locale.ENGLISH keeps the
                            // digits Western whatever the device locale is.
                            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
                            String dateInString = "mystamp_" + date.format(today);
                            
                            SafeBitmap cropPicture = new SafeBitmap(bitmap, dateInString);
                            // The border comes from the crop activity's result intent, under the
                            // extra resultBorder.
                            BorderResult borderResult = (BorderResult) data.getParcelableExtra("resultBorder");
                            sendResult(cropPicture, borderResult);
                        }
                    }

                });
                cropPictureTask.execute();
            }
        }
        
        private void sendResult(SafeBitmap bitmap, BorderResult borderResult) {
            // A null listener, as with the constructors that take no listener, means the result is
            // dropped.
            if (listener != null){
                listener.onResult(bitmap, borderResult);
            }
        }

        @Override
        public void runCropActivity(Uri path) {
            Intent intent = new Intent(owner, CropPhotoStampActivity.class);
            // The picked image goes in as the intent data with an image MIME type, not inside a
            // parameter object.
            intent.setDataAndType(path, "image/*");

            //save 용
            cropChannel.saveCropImageUri = CropImageHelper.prepareOutputUri(owner);
            // prepareOutputUri may return null; in that case the crop is not started and the user
            // sees the selection error.
            if (cropChannel.saveCropImageUri == null) {
                CustomToastHelper.show(R.string.album_select_error);
                return;
            }
            // onCropResult later reads the cropped image from this same URI through
            // saveCropImageUri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropChannel.saveCropImageUri);

            intent.putExtra("photoStampParam" , cropChannel.photoStampParam);
            intent.putExtra("fromLiveMode" , fromLiveMode);

            owner.startActivityForResult(intent, REQ_CODE_CROP_IMAGE);
        }
    }
    
    /**
     * Both non-stamp strategies start their crop through here. PhotoStampChannelStrategy calls
     * startActivityForResult itself, with a different activity but the same request code.
     */
    static void executeCrop(Activity ownerActivity, Intent intent) {
        ownerActivity.startActivityForResult(intent, REQ_CODE_CROP_IMAGE);
    }
    
    private boolean ableToBeautify = false;
    private Activity owner;
    /**
     * Set before the photo stamp crop starts and read when the crop returns, which is why it is
     * saved in the instance state to survive recreation in between.
     */
    private Uri saveCropImageUri;
    private CropRatioWrapper cropRatioWrapper;
    private PhotoStampParam photoStampParam;
    /**
     * Fixed at construction; every result under REQ_CODE_CROP_IMAGE goes to it.
     */
    private ChannelStrategy channelStrategy;
    /**
     * Non-null only when set by the constructor that takes a CameraResource.
     */
    private CameraResource cameraResource;
    
    /**
     * For an external cache directory C, this returns C/tmp_external_output.tmp; the path is the
     * same on every call.
     */
    public static String getExternalSavedPhotoPath() {
        String externalSavedPhotoPath = PlatformUtils.getExternalCacheDir().getAbsolutePath();
        externalSavedPhotoPath += "/";
        externalSavedPhotoPath += AlbumToCropChannel.TEMP_CROP_AND_SEPERATED_LINECAMERA_EDIT;
        return externalSavedPhotoPath;
    }
    

    public AlbumToCropChannel(Activity owner, CropRatioWrapper cropRatioWrapper) {
        this.owner = owner;
        this.cropRatioWrapper = cropRatioWrapper;
        // The strategy is built last because its constructor copies owner and cropRatioWrapper
        // from this object.
        this.channelStrategy = StrategyType.CROP_ONLY.getNewChannelStrategy(this, null);
    }
    
    /**
     * Only the photo stamp types use the listener; the other types ignore it.
     */
    public AlbumToCropChannel(Activity owner, StrategyType type, CropRatioWrapper cropRatioWrapper, OnCropResultListener listener) {
        this.owner = owner;
        this.cropRatioWrapper = cropRatioWrapper;
        this.channelStrategy = type.getNewChannelStrategy(this, listener);
    }
    
    /**
     * A null listener is passed on. cameraResource is read by CopOnlyChannelStrategy when a crop
     * starts, and that strategy then turns off the camera's reset.
     */
    public AlbumToCropChannel(Activity owner, StrategyType type, CropRatioWrapper cropRatioWrapper, CameraResource cameraResource) {
        this.owner = owner;
        this.cropRatioWrapper = cropRatioWrapper;
        this.cameraResource = cameraResource;
        this.channelStrategy = type.getNewChannelStrategy(this, null);
    }

    /**
     * Read by CopOnlyChannelStrategy when a crop starts, and kept across recreation by
     * onSaveInstanceState.
     */
    public void setAbleToBeautify(boolean ableToBeautify) {
        this.ableToBeautify = ableToBeautify;
    }

    /**
     * cropRatioWrapper stays null here, so a crop-only strategy built this way passes a null ratio
     * into the crop parameters.
     */
    public AlbumToCropChannel(Activity owner, StrategyType type, OnCropResultListener listener) {
        this.owner = owner;
        this.channelStrategy = type.getNewChannelStrategy(this, listener);
    }

    public AlbumToCropChannel(Activity owner, StrategyType type) {
        this(owner, type, null);
    }

    /**
     * Each constant builds a new strategy bound to the given channel; CROP_ONLY, CAMERA and
     * CROP_AND_EDIT build the same crop-only strategy.
     */
    public static enum StrategyType {
        PHOTO_STAMP() {
            @Override
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener) {
                return new PhotoStampChannelStrategy(cropChannel, listener, false);
            }
        },
        LIVE_PHOTO_STAMP() {
            @Override
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener) {
                return new PhotoStampChannelStrategy(cropChannel, listener, true);
            }
        },
        CROP_ONLY() {
            @Override
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener) {
                return new CopOnlyChannelStrategy(cropChannel);
            }
        },
        CAMERA() {
            @Override
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener) {
                return new CopOnlyChannelStrategy(cropChannel);
            }
        },
        CROP_AND_EDIT() {
            @Override
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener) {
                return new CopOnlyChannelStrategy(cropChannel);
            }
        },
        CROP_AND_SEPERATED_LINECAMERA_EDIT() {
            @Override
            public ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener) {
                return new SeparatedEditChannelStrategy(cropChannel);
            }
        };

        public abstract ChannelStrategy getNewChannelStrategy(AlbumToCropChannel cropChannel, OnCropResultListener listener);
    }

    
    //CropChannel 을 start 하기 위한 ... start
    
    public void startSystemAlbumActivity() {
        // Uses no photo stamp parameter and the request code that onActivityResult routes to
        // onAlbumResult.
        startSystemAlbumActivity(null, REQ_CODE_PICK_PICTURE);
    }
    
    public void startSystemAlbumActivity(final PhotoStampParam photoStampParam, final int requestCode) {
        // Stored before the picker opens so that the photo stamp crop started from the pick result
        // can pass it on. A requestCode other than REQ_CODE_PICK_PICTURE means onActivityResult
        // does not consume the pick result.
        this.photoStampParam = photoStampParam;
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        owner.startActivityForResult(intent, requestCode);
    }

    /**
     * The LINE camera album instead of the system picker; it answers to the same request code.
     */
    public boolean startLineCameraAlbumAcitivy(final PhotoStampParam photoStampParam, final int requestCode, TooltipController tooltipController) {
        this.photoStampParam = photoStampParam;
        // Passes the fixed external save path and the default locale to the album intent; the
        // method returns true on every call.
        Intent intent = LineGalleryStartUtils.createIntentForLineCameraAlbum(owner, getExternalSavedPhotoPath(), Locale.getDefault(), requestCode);
        owner.startActivityForResult(intent, requestCode);
        return true;
    }

    //CropChannel 을 start 하기 위한 ..  end

    
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false only for request codes other than the two above, leaving those to the
        // owner.
        boolean consumed = true;
        if (requestCode == REQ_CODE_PICK_PICTURE) {
            onAlbumResult(resultCode, data);
        } else if (requestCode == REQ_CODE_CROP_IMAGE) {
            channelStrategy.onCropResult(resultCode, data);
        } else {
            consumed = false;
        }
        
        return consumed;
    }
    
    private void onAlbumResult(int resultCode, Intent data) {
        // A cancelled pick does nothing. Otherwise the content URI is queried for a file path. A
        // missing URI, an empty cursor, a thrown exception or a null path each show the selection
        // error instead of starting a crop.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null || data.getData() == null) {
                CustomToastHelper.show(R.string.album_select_error);
                return;
            }
            
            Uri uri = data.getData();
            // _data is the MediaStore file path column. A provider without it makes
            // getColumnIndexOrThrow throw, which lands in the catch.
            String[] proj = {"_data"};

            Cursor cursor = null;
            String path;
            try {
                cursor = owner.getContentResolver().query(uri, proj, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    CustomToastHelper.show(R.string.album_select_error);
                    return;
                }
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                // The count was checked above, so this moves to the first row; any later rows are
                // ignored.
                cursor.moveToNext();
                path = cursor.getString(column_index);
            } catch (Exception e) {
                CustomToastHelper.show(R.string.album_select_error);
                return;
            } finally {
                // The cursor is closed on every exit, including the early return inside the try.
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (path == null) {
                CustomToastHelper.show(R.string.album_select_error);
                return;
            }
            runCropActivity(path);
        }
    }

    /**
     * Wraps the path as a file URI, so callers can also crop a known file directly without going
     * through the album.
     */
    public void runCropActivity(String path) {
        channelStrategy.runCropActivity(Uri.fromFile(new File(path)));
    }
    
    //activity 의 onSaveInstanceState 와 onRestoreInstanceState 에서 call 되어진다.
    public void onSaveInstanceState(Bundle outState) {
        // Only these three values are saved; the strategy and the remaining fields come from the
        // constructor.
        outState.putParcelable(STATE_CROP_IMAGE_URI, saveCropImageUri);
        outState.putParcelable(STATE_PHOTO_STAMP_PARAM, photoStampParam);
        outState.putBoolean(STATE_ABLE_TO_BEAUTYFY, ableToBeautify);
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Must run before the crop result is delivered; otherwise the photo stamp strategy finds
        // saveCropImageUri null.
        saveCropImageUri = (Uri) savedInstanceState.getParcelable(STATE_CROP_IMAGE_URI);
        photoStampParam = (PhotoStampParam) savedInstanceState.getParcelable(STATE_PHOTO_STAMP_PARAM);
        ableToBeautify = savedInstanceState.getBoolean(STATE_ABLE_TO_BEAUTYFY, false);
    }
}
