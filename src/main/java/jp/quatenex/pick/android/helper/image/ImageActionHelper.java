/*
 * Launches the activities that produce or pick an image (an external camera app's capture, edit
 * and crop-edit screens, the system camera, the gallery picker, the in-app crop screen and the
 * stamp shop) with startActivityForResult, and turns their results back into OnImageActionListener
 * callbacks. Launchers that write an image point it at one of three fixed files in the cache
 * directory (save, crop, edit), deleting the old file first. The host activity must pass its own
 * onActivityResult arguments to onActivityResult here, which maps each Base request code to one
 * callback and reports the matching cache file's path only when that file exists. A successful
 * system camera capture is also copied to the public pictures directory on a background task and
 * media-scanned. The external camera launchers first check the installed app and Android version,
 * showing an alert and launching nothing when the check fails.
 */
package jp.quatenex.pick.android.helper.image;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.camera.activity.StampShopTabActivity;
import jp.quatenex.pick.android.camera.activity.param.CropParam;
import jp.quatenex.pick.android.camera.crop.CropImageActivity;
import jp.quatenex.pick.android.common.helper.MediaScanHelper;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.helper.TemporarySharedMemory;
import jp.quatenex.pick.android.redefinition.AsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.StoreUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class ImageActionHelper {
    
    /**
     * Built once when the class loads, with the application context; only the background copy uses
     * it, to register copied pictures.
     */
    private static final MediaScanHelper mediaScanHelper = new MediaScanHelper(PickApplication.getContext());
    private static final String TEMP_SAVE_FILENAME = "temp_save_image_pick";
    /**
     * Output target of both takeLineCamera and takeCamera, so starting a second capture before the
     * first result is read replaces the first image.
     */
    private static File getSaveExtraOuputFile() {
        return new File(PlatformUtils.getCacheDirIntelligently(), TEMP_SAVE_FILENAME);
    }
    private static Uri getSaveExtraOuputUri() {
        return Uri.fromFile(getSaveExtraOuputFile());
    }
    
    private static final String TEMP_CROP_FILENAME = "temp_crop_image_pick";
    /**
     * Output target of both cropEditLineCamera and cropImage.
     */
    private static File getCropExtraOuputFile() {
        return new File(PlatformUtils.getCacheDirIntelligently(), TEMP_CROP_FILENAME);
    }
    private static Uri getCropExtraOuputUri() {
        return Uri.fromFile(getCropExtraOuputFile());
    }
    
    private static final String TEMP_EDIT_FILENAME = "temp_edit_image_pick";
    /**
     * Default output target of editLineCamera when the caller gives no output uri.
     */
    private static File getEditExtraOuputFile() {
        return new File(PlatformUtils.getCacheDirIntelligently(), TEMP_EDIT_FILENAME);
    }
    private static Uri getEditExtraOuputUri() {
        return Uri.fromFile(getEditExtraOuputFile());
    }
    /**
     * Returns null instead of a path when the target app wrote nothing, so listeners must handle a
     * null path even on RESULT_OK; the crop and edit variants below work the same way.
     */
    private static String getSaveFileExistsPath() {
        File saveFile = ImageActionHelper.getSaveExtraOuputFile();
        String path = null;
        if (saveFile != null && saveFile.exists()) {
            path = saveFile.getAbsolutePath();
        }
        return path;
    }
    
    private static String getCropFileExistsPath() {
        File cropFile = ImageActionHelper.getCropExtraOuputFile();
        String path = null;
        if (cropFile != null && cropFile.exists()) {
            path = cropFile.getAbsolutePath();
        }
        return path;
    }
    
    private static String getEditFileExistsPath() {
        File editFile = ImageActionHelper.getEditExtraOuputFile();
        String path = null;
        if (editFile != null && editFile.exists()) {
            path = editFile.getAbsolutePath();
        }
        return path;
    }
    
    /**
     * Returns false when the file was absent or could not be deleted; every caller ignores the
     * result and launches anyway.
     */
    private static boolean deleteSaveFileExists() {
        File saveFile = ImageActionHelper.getSaveExtraOuputFile();
        boolean ret = false;
        if (saveFile != null && saveFile.exists()) {
            ret = saveFile.delete();
        }
        return ret;
    }
    
    private static boolean deleteCropFileExists() {
        File cropFile = ImageActionHelper.getCropExtraOuputFile();
        boolean ret = false;
        if (cropFile != null && cropFile.exists()) {
            ret = cropFile.delete();
        }
        return ret;
    }
    
    private static boolean deleteEditFileExists() {
        File editFile = ImageActionHelper.getEditExtraOuputFile();
        boolean ret = false;
        if (editFile != null && editFile.exists()) {
            ret = editFile.delete();
        }
        return ret;
    }
    
    // アンドロイドのバージョンが4.0未満の場合に表示するアラート
    private static void cropEditLineCameraVerficationAlert(FragmentActivity activity) {
        new AlertDialogFragment.Builder(activity) //
                .setMessage(R.string.alert_linktolinecamera) //
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }) //
                .show();
    }
    
    // LINEカメラが未インストール、またはバージョンが足りない場合に表示するアラート
    private static void LineCameraVerificationAlert(FragmentActivity activity) {
        new AlertDialogFragment.Builder(activity) //
                .setMessage(R.string.linecamera_pick_not_install) //
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }) //
                .show();
    }
    
    /**
     * Minimum versionName of the external camera app, passed by takeLineCamera, cropEditLineCamera
     * and editLineCamera respectively to isValidLineCameraWithAlert.
     */
    public final static String TAKE_LINE_CAMERA_NEEDED_VERSION = "2.0.0";
    public final static String CROP_EDIT_LINE_CAMERA_NEEDED_VERSION = "2.4.0";
    public final static String EDIT_LINE_CAMERA_NEEDED_VERSION = "6.1.0";
    
    /**
     * Returns true only on Ice Cream Sandwich or higher with the package installed and
     * checkUpdate(needVersion, version) not negative. Any lookup exception, including a missing
     * package, leaves version null and so counts as not installed. Alerts need a FragmentActivity;
     * for any other Activity the method returns false without showing anything.
     */
    public static boolean isValidLineCameraWithAlert(Activity activity, String needVersion) {
        final Context context = PickApplication.getContext();
        final PackageManager packageManager = context.getPackageManager();
        String version = null;

        try {
            //ライン・カメラが存在しているかチェック
            String packageName = "jp.quatenex.linecamera.android";
            // Flags 0 asks for the basic PackageInfo only; versionName is all that is read.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        boolean isVersion = true;
        
        // Below Ice Cream Sandwich the result is false whatever is installed, with the separate
        // platform alert.
        if(DeviceUtils.isIceCreamSandwichOrHigher()) {
            if (TextUtils.isEmpty(version)) {
                //「ライン・カメラがインストールしてない」のアラートを表示
                isVersion = false;
                if(activity instanceof FragmentActivity){
                	LineCameraVerificationAlert((FragmentActivity)activity);
                }
            } else if (StringUtils.checkUpdate(needVersion, version) < 0) {
                // バージョン不足のアラートを表示
                isVersion = false;
                if(activity instanceof FragmentActivity){
                	LineCameraVerificationAlert((FragmentActivity)activity);
                }
            }
        } else {
            // アンドロイドのバージョンが4.0未満のアラートを表示
            isVersion = false;
            if(activity instanceof FragmentActivity){
            	cropEditLineCameraVerficationAlert((FragmentActivity)activity);
            }
        }
        return isVersion;
    }
    
    /**
     * Request code Base.REQ_CODE_TAKE_LINECAMERA must match the case in onActivityResult.
     */
    public static void takeLineCamera(Activity activity) {
        // On a failed check nothing is started, so no onActivityResult call follows for this
        // request.
        if (!isValidLineCameraWithAlert(activity, TAKE_LINE_CAMERA_NEEDED_VERSION)) {
            return;
        }
        try {
            // Deleting first makes getSaveFileExistsPath report null if the camera app writes
            // nothing, instead of a leftover image from an earlier capture.
            deleteSaveFileExists();
            Uri saveUri = getSaveExtraOuputUri();
            Intent intent = new Intent("jp.quatenex.linecamera.android.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
            // Exceptions such as no activity handling the action are printed and swallowed, so the
            // caller gets no result and no error.
            activity.startActivityForResult(intent, Base.REQ_CODE_TAKE_LINECAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * When linecameraOutputUri is null, the shared edit cache file is cleared and used, and a
     * result under Base.REQ_CODE_EDIT_LINECAMERA is then read from it. With another requestCode
     * or output uri, the caller has to read the result itself.
     */
    public static void editLineCamera(Activity activity, int requestCode, String filePath, Uri linecameraOutputUri) {
        if (!isValidLineCameraWithAlert(activity, EDIT_LINE_CAMERA_NEEDED_VERSION)) {
            return;
        }
        try {
            // filePath must not be null: new File(null) throws NullPointerException, which the
            // catch below swallows, so nothing is launched.
            Uri editUri = Uri.fromFile(new File(filePath));
            Uri diskEditUri = linecameraOutputUri;
            // Only the shared default edit file is cleared; a caller-supplied output uri is passed
            // through untouched.
            if (null == diskEditUri) {
                deleteEditFileExists();
                diskEditUri = getEditExtraOuputUri();
            }
            Intent intent = new Intent("jp.quatenex.linecamera.android.DIRECT_EDIT_FREE_RATIO");
            intent.setDataAndType(editUri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, diskEditUri);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void editLineCamera(Activity activity, String filePath) {
        // With the default request code and output file, the result reaches onEndEditLineCamera
        // with the edit cache path.
        editLineCamera(activity, Base.REQ_CODE_EDIT_LINECAMERA, filePath, null);
    }
    
    public static void cropEditLineCamera(Activity activity, String filePath) {
        // Result arrives under Base.REQ_CODE_CROP_EDIT_LINECAMERA and is reported through
        // onEndCropEditLineCamera with the crop cache path.
        if (!isValidLineCameraWithAlert(activity, CROP_EDIT_LINE_CAMERA_NEEDED_VERSION)) {
            return;
        }
        try {
            Uri pictureUri = Uri.fromFile(new File(filePath));
            // The crop cache file is shared by cropEditLineCamera and cropImage.
            deleteCropFileExists();
            Uri cropUri = getCropExtraOuputUri();
            Intent intent = new Intent("jp.quatenex.linecamera.android.EDIT");
            intent.setDataAndType(pictureUri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            activity.startActivityForResult(intent, Base.REQ_CODE_CROP_EDIT_LINECAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Request code Base.REQ_CODE_TAKE_CAMERA is the only result that is also copied into the
     * public pictures directory.
     */
    public static void takeCamera(Activity activity) {
        // No installation check is made for the system capture action; a missing camera app ends
        // in the catch below.
        try {
            deleteSaveFileExists();
            Uri saveUri = getSaveExtraOuputUri();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
            activity.startActivityForResult(intent, Base.REQ_CODE_TAKE_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * No output file is set; the picked image's path is resolved later from the returned uri in
     * onActivityResult.
     */
    public static void chooseAlbum(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            activity.startActivityForResult(intent, Base.REQ_CODE_CHOOSE_ALBUM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void cropImage(Activity activity, String filePath, boolean ableToGoToEdit) {
        try {
            Uri pictureUri = Uri.fromFile(new File(filePath));
            deleteCropFileExists();
            Uri cropUri = getCropExtraOuputUri();
            // Explicit intent to the in-app crop screen, so no installation check is needed.
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.setDataAndType(pictureUri, "image/*");
            // The builder receives the intent after its data is set; the built CropParam then
            // carries the crop cache uri and the ableToGoToEdit flag in the "crop" extra.
            CropParam cropParam = new CropParam.Builder(activity, intent).setOutputImageUri(cropUri).build();
            cropParam.ableToGoToEdit = ableToGoToEdit;
            intent.putExtra("crop", cropParam);
            activity.startActivityForResult(intent, Base.REQ_CODE_CROP_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void chooseStamp(Activity activity) {
        // Opens the stamp shop on the last selected tab; its result carries no image path.
        StampShopTabActivity.startActivity(activity, Base.REQ_CODE_CHOOSE_STAMP,
                TemporarySharedMemory.lastSelectedStampTab);
    }
    
    /**
     * onActivityResultのImageActionToEdit系処理
     */
    public static boolean onActivityResult(final int requestCode, final int resultCode, final Intent data,
            OnImageActionListener onImageActionListener) {
        // Returns true only for one of the seven request codes handled below with RESULT_OK, and
        // false for any other code so the caller can handle those itself. A null listener skips
        // the callbacks, but a successful system camera capture is still copied.
        boolean ret = false;
        switch (requestCode) {
            case Base.REQ_CODE_TAKE_LINECAMERA: {
                // The path is looked up even on cancel, so a listener can get false together with
                // a non-null path from a file the app still wrote.
                ret = (resultCode == Activity.RESULT_OK);
                if (onImageActionListener != null) {
                    onImageActionListener.onEndTakeLineCamera(ret, getSaveFileExistsPath());
                }
                break;
            }
            case Base.REQ_CODE_EDIT_LINECAMERA: {
                ret = (resultCode == Activity.RESULT_OK);
                if (onImageActionListener != null) {
                    onImageActionListener.onEndEditLineCamera(ret, getEditFileExistsPath());
                }
                break;
            }
            case Base.REQ_CODE_CROP_EDIT_LINECAMERA: {
                ret = (resultCode == Activity.RESULT_OK);
                if (onImageActionListener != null) {
                    onImageActionListener.onEndCropEditLineCamera(ret, getCropFileExistsPath());
                }
                break;
            }
            case Base.REQ_CODE_TAKE_CAMERA:
                ret = resultCode == Activity.RESULT_OK;
                // copy only starts a background task, so the listener below runs without waiting
                // for the copy to finish.
                if (ret)
                    copy(getSaveExtraOuputFile()); // カメラ側が保存失敗の場合はコピーをしない
                if (onImageActionListener != null)
                    onImageActionListener.onEndTakeCamera(ret, getSaveFileExistsPath());
                break;
            case Base.REQ_CODE_CHOOSE_ALBUM: {
                ret = (resultCode == Activity.RESULT_OK);
                if (onImageActionListener != null) {
                    String mediaPath = null;
                    // data is null when the picker is cancelled; the listener then gets a null
                    // path.
                    if (data != null) {
                        mediaPath = StoreUtils.getMediaPathFromUri(PickApplication.getContext(), data.getData());
                    }
                    onImageActionListener.onEndChooseAlbum(ret, mediaPath);
                }
                break;
            }
            case Base.REQ_CODE_CROP_IMAGE:
                ret = (resultCode == Activity.RESULT_OK);
                if (onImageActionListener != null) {
                    onImageActionListener.onEndCropImage(ret, getCropFileExistsPath());
                }
                break;
            case Base.REQ_CODE_CHOOSE_STAMP:
                ret = resultCode == Activity.RESULT_OK;
                if (onImageActionListener != null)
                    onImageActionListener.onEndChooseStamp(ret);
                break;
        }
        return ret;
    }
    
    /**
     * Does nothing when the source is missing; otherwise copies it to the public pictures
     * directory off the main thread.
     */
    private static void copy(final File src) {
        if (src == null || !src.exists()) {
            return;
        }
        AsyncTaskRe<Void, Void, Void> copyAsyncTask = new AsyncTaskRe<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                final Context context = PickApplication.getContext();
                String extenralDir = DeviceUtils.getExternalPicturesPath(context);
                
                // An empty pictures path skips the copy silently.
                if (!TextUtils.isEmpty(extenralDir)) {
                    Date date = new Date();
                    // The name is the current time to the second plus ".jpg"; Locale.US keeps the
                    // digits ASCII whatever the device language is.
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                    String fileName = new StringBuilder().append(formater.format(date)).append(".jpg").toString();
                    try {
                        File dest = new File(extenralDir, fileName);
                        // createNewFile returns false when a file of that name already exists, but
                        // exists() is still true, so two copies within the same second overwrite
                        // the first.
                        dest.createNewFile();
                        if (dest.exists()) {
                            copy(src, dest);
                            // Scanning after the copy makes the new picture visible to media apps.
                            mediaScanHelper.scan(dest.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            
        };
        copyAsyncTask.execute();
    }
    
    /**
     * 32 KiB read buffer for the stream copy below.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
    
    /**
     * Streams src into dst in BUFFER_SIZE chunks; any exception stops the copy without reporting,
     * and both streams are closed in finally.
     */
    private static void copy(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            // Transfer bytes from in to out
            byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = in.read(buf, 0, BUFFER_SIZE)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            // do nothing.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
        }
    }
    
    /**
     * One callback per request code handled by onActivityResult; isCompleted is resultCode ==
     * RESULT_OK and imagePath may be null.
     */
    public interface OnImageActionListener {
        public void onEndTakeLineCamera(boolean isCompleted, String imagePath);
        
        public void onEndEditLineCamera(boolean isCompleted, String imagePath);
        
        public void onEndCropEditLineCamera(boolean isCompleted, String imagePath);
        
        public void onEndTakeCamera(boolean isCompleted, String imagePath);
        
        public void onEndChooseAlbum(boolean isCompleted, String imagePath);
        
        public void onEndCropImage(boolean isCompleted, String imagePath);
        
        public void onEndChooseStamp(boolean isCompleted);
    }
    
    /**
     * 各機能が完了時の処理をする際に。
     * 
     */
    public static class SimpleImageActionListener implements OnImageActionListener {
        /**
         * Every callback is empty, so a subclass overrides only the results it cares about.
         */
        public void onEndTakeLineCamera(boolean resultOk, String path) {
        }
        
        public void onEndEditLineCamera(boolean resultOk, String path) {
        }
        
        public void onEndCropEditLineCamera(boolean resultOk, String path) {
        }
        
        public void onEndTakeCamera(boolean resultOk, String path) {
        }
        
        public void onEndChooseAlbum(boolean resultOk, String path) {
        }
        
        public void onEndCropImage(boolean resultOk, String path) {
        }
        
        public void onEndChooseStamp(boolean resultOk) {
        }
    }
}
