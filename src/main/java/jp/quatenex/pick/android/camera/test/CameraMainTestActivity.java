/*
 * A manual test launcher whose button handlers each open one of the app's screens or set a
 * process-wide switch: auto shot, virtual purchase, forced landscape, killable flag, low-memory
 * emulation. onCreate parses a shape resource in the background into the parser field, and the
 * border flow reads that field once its own save task finishes. The album crop flows keep an
 * AlbumToCropChannel and the strategy type and crop ratio it was built from. Those two values go
 * through the instance state bundle so the channel can be rebuilt, and onActivityResult offers
 * each result to the channel before super. A Camera handle opened on demand is released before
 * reopening and in onDestroy.
 */
package jp.quatenex.pick.android.camera.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.pick.android.camera.activity.CameraActivity;
import jp.quatenex.pick.android.camera.activity.HomeActivity;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.ProxyActivity;
import jp.quatenex.pick.android.camera.activity.StampDownloadDetailActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.TextFontDownloadDetailActivity;
import jp.quatenex.pick.android.camera.activity.TextTabActivity;
import jp.quatenex.pick.android.camera.activity.fragment.CameraFragment;
import jp.quatenex.pick.android.camera.activity.param.BorderParam;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.CropParam;
import jp.quatenex.pick.android.camera.activity.param.CropRatioWrapper;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.billing.BillingUtil;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.DecoProcessHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.crop.CropBorderActivity;
import jp.quatenex.pick.android.camera.crop.CropImageActivity;
import jp.quatenex.pick.android.camera.crop.CropPhotoStampActivity;
import jp.quatenex.pick.android.camera.crop.model.CropRatio;
import jp.quatenex.pick.android.camera.crop.resource.ShapeResourceParser;
import jp.quatenex.pick.android.camera.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.stamp.draw.StampDrawActivity;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyType;
import jp.quatenex.pick.android.camera.resource.api.FontServerApiImpl;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.camera.shooting.controller.CameraLayoutComposer;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;
import jp.quatenex.pick.android.common.helper.CameraImageCacheHelper;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.MemoryCheckHelper;
import jp.quatenex.pick.camera.R;

public class CameraMainTestActivity extends Activity {

    /**
     * Request code for the direct crop request; onActivityResult has no branch for it, so its
     * result goes on to the channel or to super.
     */
    final static int  EDIT_REQ = 10001;

    static final LogObject LOG = new LogObject("njapp");

    /**
     * The current album-to-crop flow, null until a channel button is pressed or state is restored
     * with a strategy type; while null, onActivityResult passes every result to super.
     */
    AlbumToCropChannel channel;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; changing one side
     * alone breaks the rebuild of the channel.
     */
    private static final String PARAM_CROP_STRATEGY_TYPE = "paramCropStrategyType";
    private static final String PARAM_SUPPORT_CROP_RATIO = "paramSupportCropRatio";

    /**
     * The inputs the channel was built from, kept so an equal channel can be rebuilt after the
     * activity is recreated; supportCropRatio is set only by the crop-only button and otherwise
     * stays null or holds an earlier value.
     */
    AlbumToCropChannel.StrategyType cropStrategyType;
    CropRatioWrapper supportCropRatio;

    /**
     * Fixed input and output files for the direct crop requests; the input file has to exist on
     * the device for those screens to have an image.
     */
    static final String TEST_FILE_PATH = "/mnt/sdcard/test_sample.jpg";
    static final String TEST_FILE_OUT_PATH = "/mnt/sdcard/test_sample_out.jpg";

    /**
     * Handle opened by onClickOpenCameraBtn; null whenever no camera is held, which
     * releaseCameraSafely relies on.
     */
    Camera camera = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_test_main_layout);

        // Starts the background parse that fills parser; the border flow depends on it having
        // finished.
        load();
    }

    public void onClickCropAndEditChannelBtn(View v) {
        cropStrategyType = AlbumToCropChannel.StrategyType.CROP_AND_SEPERATED_LINECAMERA_EDIT;
        channel = new AlbumToCropChannel(this, cropStrategyType);
        channel.startSystemAlbumActivity();
    }

    public void onClickCropOnlyChannelBtn(View v) {
        cropStrategyType = AlbumToCropChannel.StrategyType.CROP_ONLY;
        // The crop-only channel is built from the ratio alone (user-defined, values 10 and 16),
        // not from the type; the type is still stored so the restore step knows to use this same
        // constructor.
        supportCropRatio = new CropRatioWrapper(CropRatio.USER_DEFINE, 10, 16);
        channel = new AlbumToCropChannel(this, supportCropRatio);
        channel.startSystemAlbumActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are saved even when null, so restore can tell that no channel was started.
        outState.putSerializable(PARAM_CROP_STRATEGY_TYPE, cropStrategyType);
        outState.putParcelable(PARAM_SUPPORT_CROP_RATIO, supportCropRatio);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the channel the same way it was first built. CROP_ONLY with a stored ratio uses
        // the ratio constructor, as the crop-only button does; every other stored type uses the
        // type constructor. With no stored type, channel is left untouched.
        cropStrategyType = (AlbumToCropChannel.StrategyType) savedInstanceState.getSerializable(PARAM_CROP_STRATEGY_TYPE);
        supportCropRatio = savedInstanceState.getParcelable(PARAM_SUPPORT_CROP_RATIO);
        if (cropStrategyType != null) {
            if (cropStrategyType == AlbumToCropChannel.StrategyType.CROP_ONLY &&
                    supportCropRatio != null) {
                channel = new AlbumToCropChannel(this, supportCropRatio);
            }
            else {
                channel = new AlbumToCropChannel(this, cropStrategyType);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }


    public void onClickHomeBtn(View v) {
        startActivity(new Intent(this, HomeActivity.class));
    }

    public void onClickProxyBtn(View v) {
        startActivity(new Intent(this, ProxyActivity.class));
    }

    public void onClickTestCameraBtn(View v) {
        // Clears CameraActivity's static firstCreated flag before each launch, so every press
        // starts the camera screen with the flag false.
        CameraActivity.firstCreated = false;

        Intent intent = new Intent(this, CameraActivity.class);
        startActivity(intent);
    }

    public void onClickCropAndEditRequestBtn(View v) {
        Intent intent = new Intent(this, CropImageActivity.class);
        CropParam.Builder builder = new CropParam.Builder(this, intent);
        builder.setInputImageUri(Uri.fromFile(new File(TEST_FILE_PATH)));
        builder.setOutputImageUri(Uri.fromFile(new File(TEST_FILE_OUT_PATH)));
        CropParam cropParam = new CropParam(builder);
        // The four public flags are set after construction, so they replace whatever the builder
        // produced; the whole parameter travels under the extra key "crop".
        cropParam.ableToGoToHome = false;
        cropParam.ableToGoToShare = false;
        cropParam.captureRequested = true;
        cropParam.ableToSaveImage = false;
        intent.putExtra("crop", cropParam);
        startActivityForResult(intent, EDIT_REQ);
    }
    
    public void onClickOnAutoShotBtn(View v) {
        // A static switch: it stays in effect for camera screens opened later in this process
        // until the off button sets it back.
        CameraFragment.setAutoShotEnabled(true);
    }

    public void onClickOffAutoShotBtn(View v) {
        CameraFragment.setAutoShotEnabled(false);
    }

    public void onClickTestFragmentCameraBtn(View v) {
        Intent intent = new Intent(this, TestFragmentActivity.class);
        startActivity(intent);
    }

    public void onClickVirtualPurcahseTestBtn(View v) {
        BillingUtil.setVirtualPurchase(true);
    }

    public void onClickForceLandscapeOnBtn(View v) {
        OrientationType.setType(OrientationType.FORCE_LANDSCAPE);
    }

    public void onClickForceLandscapeOffBtn(View v) {
        // Passing null clears the forced orientation type set by the button above.
        OrientationType.setType(null);
    }
    
    public void onClickEmulateCameraTopTransparentBtn(View v) {
        CameraLayoutComposer.setMinControlHeightOffset(100);
    }

    public void onClickOpenGallery(View v) {
        startActivity(LineGalleryStartUtils.createIntentForImageSelectSingleByType(this, "/mnt/sdcard/LINEcamera", GalleryType.LINECAMERAALBUM));
    }

    public void onClickTextTabBtn(View v) {
        ArrayList<String> textList = new ArrayList<String>();

        // The sample text holds embedded line breaks, so the text tab gets multi-line input.
        textList.add("test1~\n\n text2");

        TextInfo textInfo = new TextInfo(textList, "", 48f, 0x777777, TextColorController.ColorPickerType.FILL_PALETTE);

        // The result returns with request code 3, which onActivityResult does not branch on; it
        // reaches only the channel or super.
        TextTabActivity.startActivityForResult(this, 3, false, TextTabType.FONT, 100 * 10, 480 * 480, textInfo, new Rect(90, 0, 90, 0));
    }

    public void onClickDisableKillableBtn(View v) {
        DecoProcessHelper.setKillable(false);
    }
    public void onClickEnableKillableBtn(View v) {
        DecoProcessHelper.setKillable(true);
    }


    /**
     * Set by the task started in load; onResult of saveBitmapAndRun looks up a shape by name in
     * it, so the border flow needs the parse to have run first.
     */
    ShapeResourceParser parser;

    /**
     * Parses the shape resource inside a SimpleProgressAsyncTask command; executeExceptionSafely
     * always returns true once run() returns, and onResult ignores the outcome.
     */
    private void load() {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                parser = new ShapeResourceParserImpl(CameraMainTestActivity.this, R.raw.shapes);
                parser.run();
                return true;
            }

            @Override public void onResult(boolean res, Exception e) {}
        });
        task.execute();
    }

    public void onClickBorderBtn(View v) {
        // Writes a test image to this path first, so the border screen has an input file to open.
        Uri uri = Uri.fromFile(new File("/mnt/sdcard/test.png"));

        saveBitmapAndRun(uri);
    }

    /**
     * Request code given to CropBorderActivity by saveBitmapAndRun and matched in
     * onActivityResult.
     */
    static final int BORDER_REQUEST = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.info(String.format("== onActivityResult (%d, %d)", requestCode, resultCode));

        // Only the border request gets its own logging, reading the "resultBorder" extra on
        // success; the result still continues to the channel check below.
        if(requestCode == BORDER_REQUEST) {
            if(resultCode == RESULT_OK) {
                LOG.debug("BORDER_REQUEST ok, RESULT_BORDER " + data.getParcelableExtra("resultBorder"));
            }
            else {
                LOG.debug("BORDER_REQUEST canceled");
            }
        }

        LOG.info(String.format("== onActivityResult (%d, %d)", requestCode, resultCode));


        // The channel gets first claim on every result; super sees it only when no channel exists
        // or the channel returns false.
        if (channel == null || !channel.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Two stages: the background command decodes the app icon, converts it with get32bitBitmap and
     * writes it to the uri's path; onResult then builds a BorderParam from the parsed shape
     * "camera_crop_shape11_01", this uri and a fixed output file, and starts CropBorderActivity
     * for BORDER_REQUEST.
     */
    void saveBitmapAndRun(final Uri uri) {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() {
                Bitmap b = ImageUtils.get32bitBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon));

                BitmapLoader.saveBitmap(b, uri.getPath());
                // The bitmap is recycled right after it is written, since the border screen reads
                // the file, not this bitmap.
                b.recycle();
                return true;
            }

            @Override
            public void onResult(boolean res, Exception e) {
                // A false result shows a toast and skips the border launch.
                if(!res) {
                    CustomToastHelper.show("failed to save bitmap");
                    return;
                }

                BorderParam param = new BorderParam();
                param.shapeItem = parser.getShapeItemByName("camera_crop_shape11_01");
                param.imageUri = uri;
                param.outImageUri = Uri.fromFile(new File("/mnt/sdcard/test_out.png"));
                CropBorderActivity.startActivityForResult(CameraMainTestActivity.this, param, BORDER_REQUEST);
            }
        });
        task.execute();
    }

    public void onClickBorderTestBtn(View v) {
        Intent i = new Intent(this, CropBorderActivity.class);
        startActivity(i);
    }

    public void onClickTestDecoBtn(View v) {
        // Same launch as onClickTestDecoWithCameraBtn except that the second EditParam argument is
        // false here.
        EditParam param = new EditParam(new CameraParam(), false);

        ImageDecoActivity.startActivityForResult(this, getTestPhotoBitmap(), ImageDecoActivity.PhotoInputType.CAMERA, null, param, null, false);
    }

    public void onClickTestBeautyBtn(View v) {
        EditParam param = new EditParam(new CameraParam(), false);
        // The only difference from the plain deco test is the BEAUTY launch type on the camera
        // parameter.
        param.cameraParam.setCameraLaunchType(CameraLaunchType.BEAUTY);
        
        ImageDecoActivity.startActivityForResult(this, getTestPhotoBitmap(), ImageDecoActivity.PhotoInputType.CAMERA, null, param, null, false);
    }
    
    /**
     * Picks a random drawable "test0" to "test9" in that package, falls back to "test", and
     * decodes it as a 32-bit bitmap. For example, Math.random() returning 0.734 gives floor(7.34)
     * = 7, so "test7" is tried. If neither name resolves or anything throws, the exception is
     * swallowed and null is returned.
     */
    private SafeBitmap getTestPhotoBitmap() {
        Bitmap b = null;
        int photoNum = (int) Math.floor(Math.random() * 10);
        SafeBitmap sb = null;

        try {
            int id = getResources().getIdentifier("test" + photoNum, "drawable", "jp.quatenex.linecamera.android");
            if (id == 0) {
                id = getResources().getIdentifier("test", "drawable", "jp.quatenex.linecamera.android");
            }

            if (id != 0) {
                b = ImageUtils.get32bitBitmap(BitmapFactory.decodeStream(getResources().openRawResource(id)));
                sb = new SafeBitmap(b, "testMainPhoto");
            }
        } catch (Exception e) {

        }

        return sb;
    }
    
    public void onClickEmulateLowMemoryBtn(View v) {
        MemoryCheckHelper.setEmulateInsufficientMemoryFlag(true);
    }

    public void onClickTestStampBtn(View v) {
        StampTabActivity.startActivity(this, 0, StampTabType.HISTORY, DecoListHelper.getComputedListHeight(this), false, false);
    }


    public void onClickTestDecoWithCameraBtn(View v) {
        EditParam param = new EditParam(new CameraParam(), true);

        ImageDecoActivity.startActivityForResult(this, getTestPhotoBitmap(), ImageDecoActivity.PhotoInputType.CAMERA, null, param, null, false);
    }

    public void onClickSelectProcessPolicyBtn(View v) {
        // The array is indexed by ordinal, so list position i shows values()[i], and the click
        // handler maps "which" back with the same index.
        CharSequence[] items = new CharSequence[ProcessPolicyStrategyType.values().length] ;

        for (ProcessPolicyStrategyType type : ProcessPolicyStrategyType.values()) {
            items[type.ordinal()] = type.toString();
        }

        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("select process policy").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProcessPolicyStrategyType selected = ProcessPolicyStrategyType.values()[which];
                CustomToastHelper.show("process policy => " + selected);

                // Sets the process-wide policy that DummyImageDecoActivity reads from the holder
                // when it is created.
                ProcessPolicyStrategyHolder.setProcessPolicyStrategy(selected.getInstance());
            }
        }).create();

        dlg.show();
    }

    public void onClickTestBrushBtn(View v) {
        TestBrushActivity.startActivity(this);
    }

    public void onClickStampDrawTestBtn(View v) {
        StampDrawActivity.startActivityForResult(this, 640, 640, false, false);
    }

    public void onClickTestTextDecoBtn(View v) {
        TestTextDecoActivity.startActivity(this);
    }

    public void onClickTestFrameMakeBtn(View v) {
        TestFrameMakeActivity.startActivity(this);
    }

    public void onClickTestClearImageMemoryCacheBtn(View v) {
        // Clears the memory caches of both image cache helpers, the camera one and the gallery
        // one.
        CameraImageCacheHelper.clearMemoryCache(false);
        ImageCacheHelper.clearMemoryCache(false);
    }

    public void onClickStampDownloadDetailBtn(View v) {
        StampDownloadDetailActivity.startActivity(this, 1318L, false, false);
    }

    public void onClickTextFontDownloadDetail(View v) {
        // executeExceptionSafely only starts the font load and returns true at once; the detail
        // screen opens later from onDataLoaded, not from onResult. An empty or null list opens
        // nothing, and load exceptions are ignored. Otherwise the font at index 19 is shown with
        // its English locale.
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                final FontServerApiImpl fontApi = new FontServerApiImpl();

                fontApi.load(new OnLoadListener() {

                    @Override
                    public void onException(Exception e) {

                    }

                    @Override
                    public void onDataLoaded() {
                        final List<Font> fontList = fontApi.getList();

                        if (fontList != null && !fontList.isEmpty()) {
                            // Posted with runOnUiThread, so the launch happens on the main thread
                            // whatever thread delivers onDataLoaded.
                            CameraMainTestActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Font f = fontList.get(19);
                                    LocaledFont lf = new LocaledFont(f, f.getFontLocale(BasicPreference.LocaleType.ENGLISH));
                                    TextFontDownloadDetailActivity.startActivity(CameraMainTestActivity.this, lf, false);
                                }
                            });
                        }
                    }
                });

                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {

            }
        });
        task.execute();
    }

    public void onClickOpenCameraBtn(View v) {
        // Releases any handle from an earlier press first, so pressing again never leaves the
        // previous camera open.
        releaseCameraSafely();
        // Camera.open() opens the first back-facing camera and returns null when the device has
        // none.
        camera = Camera.open();
    }

    @Override
    protected void onDestroy() {
    	// Frees the camera before the activity goes away, since nothing else releases it.
    	releaseCameraSafely();
    	super.onDestroy();
    }

    /**
     * Safe to call repeatedly: the null check plus clearing the field makes a second call do
     * nothing.
     */
    void releaseCameraSafely() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes the icon once at inSampleSize 4 (each side a quarter, so 1/16 of the pixels) and
     * saves that same bitmap 100 times as photo stamp history named "test_0" to "test_99".
     */
    public void onClickCreateMyPhotoStampHistory(View v) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 4;
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.icon, o);

        for (int i = 0; i < 100; i++) {
            SafeBitmap sb = new SafeBitmap(b, "test_" + i);
            MyStampHelper.save(sb, HistoryType.MYSTAMP_PHOTO, 1.0f, true);
        }

        // The method then blocks the UI thread, first 3 s, then in 1 s polls until the history
        // holds at least 100 photo stamps, counting any stored before.
        SystemClock.sleep(3000);

        DBContainer cameraDB = BeanContainerImpl.instance().getBean(DBContainer.class);
        while (cameraDB.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO).size() < 100) {
            SystemClock.sleep(1000);
        }

        Toast.makeText(this, "end", Toast.LENGTH_LONG).show();
    }
    
    public void onClickLinkageBtn (View v){
    	Intent intent = new Intent(this, TestLinkageDecoActivity.class);
        startActivity(intent);
    }


    public void onClickPhotoStampCrop(View v) {
        // Photo stamp cropping uses the type constructor, which the restore step also uses for
        // this type.
        cropStrategyType = AlbumToCropChannel.StrategyType.PHOTO_STAMP;
        channel = new AlbumToCropChannel(this, cropStrategyType);
        channel.startSystemAlbumActivity();
    }

    public void onClickPhotoStampCropDirectly(View v) {
        Intent intent = new Intent(this, CropPhotoStampActivity.class);
        intent.setDataAndType(Uri.fromFile(new File(TEST_FILE_PATH)), "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEST_FILE_OUT_PATH)));
        startActivity(intent);
    }

    public void onClickEmulateLowDeviceBeauty(View v) {
        // The returned flag picks the toast text: true shows the emulated message, false shows
        // "Reset.".
        boolean enable = MemoryStrategy.strategy.emulateLowDeviceBeauty();
        Toast.makeText(this, (enable ? "Low Device Beauty emulated." : "Reset."), Toast.LENGTH_SHORT).show();
    }
}
