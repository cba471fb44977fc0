/*
 * Shows a loaded photo in a crop view, lets the user drag a crop rectangle under a fixed, toggled
 * or free aspect ratio, and then writes the cropped image out. Loading goes through CropHelper,
 * whose callback sets srcBitmap, the ratio state in CropRatioUtil and the display scale before
 * touch is enabled. A button tap calls onSaveClicked, which crops and resizes in one
 * HandyAsyncTaskEx; decideSaveAction then either returns the bitmap inline, or saveOutput
 * compresses it to the output URI in a second task. The SaveAfter value chosen by the button
 * decides whether the activity finishes, opens the post screen or starts an external edit whose
 * result comes back through onActivityResult. The saving flag and the view's touch lock are kept
 * in step so that only one save runs at a time.
 */
package jp.quatenex.pick.android.camera.crop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.jpegturbo.JpegTurbo;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.camera.activity.CameraBaseFragmentActivity;
import jp.quatenex.pick.android.camera.activity.param.CameraParamConst;
import jp.quatenex.pick.android.camera.activity.param.CropParam;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.crop.helper.ActivityResultChainHelper;
import jp.quatenex.pick.android.camera.crop.helper.BitmapManager;
import jp.quatenex.pick.android.camera.crop.helper.CropHelper;
import jp.quatenex.pick.android.camera.crop.helper.CropRatioUtil;
import jp.quatenex.pick.android.camera.crop.helper.Util;
import jp.quatenex.pick.android.camera.crop.model.CropRatio;
import jp.quatenex.pick.android.camera.crop.view.CropImageView;
import jp.quatenex.pick.android.camera.crop.view.HighlightView;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.BitmapHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.helper.image.ImageActionHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.StoreUtils;

public class CropImageActivity extends CameraBaseFragmentActivity {
    public static final String SEND_EXTERNAL_APP = "sendExternalApp";
    public static final String FROM_CAMERA_ACTIVITY = "fromCameraActivity";
    public static final String ONE_TO_ONE_RATIO_LOCK = "isOneToOneRatioLock";
    private static final int REQ_CODE_DECO_WITH_LINECAMERA = 200;
    private static final String PARAM_CROP_RATIO = "paramCropRatio";
    private static final String PARAM_ASPECT_RATIO = "paramAspectRatio";
    private static final String PARAM_EFFECTIVE_ASPECT_RATIO = "paramEffectiveAspectRatio";
    public static final float RATIO_THRESHOLD = 0.01f;

    static BeanContainer container = BeanContainerImpl.instance();
    public static final String AREA_CODE_CRP = "cmr_crp";

    /**
     * Read in onCreate from the "crop" extra, or built from the launching intent. Its URIs, flags
     * and ratio wrapper drive which buttons show and where output goes.
     */
    CropParam cropParam;
    View cameraAppBtn;

    private SimpleProgressDialog saveDialog;

    /**
     * The decoded source image. It is set by the load callback and is released in onDestroy or
     * when the size-check dialog is dismissed.
     */
    public Bitmap srcBitmap;
    private CropImageView cropImageView;

    /**
     * Never changed in this class, so every output size is requested for the HIGH resolution type.
     */
    private ResolutionType resolutionType = ResolutionType.HIGH;

    /**
     * This set is only handed to BitmapManager in onPause, to cancel any decoding tied to it.
     */
    private final BitmapManager.ThreadSet decodingThreads = new BitmapManager.ThreadSet();

    private CropHelper cropHelper;

    private CropRatioUtil cropRatioUtil = null;
    /**
     * Starts true on API level 11 or higher and is narrowed once the image loads, by ANDing in
     * whether its format can be decoded by region.
     */
    private boolean ableToRegionDecoding = false;
    /**
     * Target size taken from cropRatioUtil for the current ratio. A width or height of zero makes
     * getResultImage skip the resize.
     */
    private int outputWidth;
    private int outputHeight;

    private View ratioBtnLayout;
    private ImageView ratioIV;
    private TextView ratioTextView;
    /**
     * True while a save is in progress; setSavingStatus keeps it matched with the crop view's
     * touch lock.
     */
    public boolean saving;

    /**
     * Steps cropRatioUtil to its next ratio for the source size and then pushes that ratio
     * everywhere it is used: the view's aspect (locked unless the next ratio is FREE), the output
     * size and the button's icon or text. It ends with startCrop so the highlight is rebuilt for
     * the new shape. Because it reads srcBitmap, it depends on the load callback having already
     * run.
     */
    private View.OnClickListener rationBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CropRatio nextCropRatio = cropRatioUtil.toggleCropRatio(srcBitmap.getWidth(), srcBitmap.getHeight());

            Size effectiveAspectRatio = cropRatioUtil.getEffectiveAspectRatio();
            cropImageView.setAspectRatio(effectiveAspectRatio.width, effectiveAspectRatio.height, nextCropRatio != CropRatio.FREE);
            Size outputSize = cropRatioUtil.getOutputSize(resolutionType);
            outputWidth = outputSize.width;
            outputHeight = outputSize.height;
            updateRatioTextView();
            startCrop();
        }
    };

    /**
     * Receives the outcome of an external edit that ImageActionHelper recognises in
     * onActivityResult. Only a success with a non-empty path opens PostCommitActivity in image
     * mode with the edited file.
     */
    private ImageActionHelper.OnImageActionListener onImageActionListener = new ImageActionHelper.SimpleImageActionListener() {
        @Override
        public void onEndEditLineCamera(boolean isSuccess, final String imagePath) {
            if (isSuccess && !TextUtils.isEmpty(imagePath)) {
                PostCommitActivity.startActivity(CropImageActivity.this, PostCommitActivity.PostMode.IMAGE, imagePath);
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crop_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Only a starting value; loadBitmap passes it to CropHelper, and the callback may clear it
        // for formats that cannot be region-decoded.
        ableToRegionDecoding = Build.VERSION.SDK_INT >= 11;
        cropParam = getIntent().getParcelableExtra("crop");
        if (cropParam == null) {
            cropParam = new CropParam.Builder(this, getIntent()).build();
        }

        if (AppConfig.isDebug()) {
            LOG.info("cropParam:" + cropParam);
        }

        cropImageView = (CropImageView) findViewById(R.id.image);
        cropImageView.setIgnoreTouchStatus(true);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.crop_bottom_layout).getLayoutParams();
        // CropHelper gets the layout height of the bottom bar taken from its LinearLayout params,
        // so that view must sit inside a LinearLayout.
        cropHelper = new CropHelper(this, params.height);
        Util.showStorageToast(this);

        // Buttons are wired before loading starts because the load callback's updateRatioTextView
        // reads ratioBtnLayout's visibility.
        initButtons();
        loadBitmap();
    }

    private void loadBitmap() {
        cropHelper.loadBitmap(cropParam.inputImageUri, new CropHelper.OnBitmapLoadListener() {

            @Override
            public void onLoadCompleted(Bitmap srcBitmap, ExifLocation exifLocation, boolean isRegionDecodableFormat) {
                // Region decoding stays on only if both the platform check and the image format
                // allow it; this choice later selects between the two crop paths in onSaveClicked.
                ableToRegionDecoding = ableToRegionDecoding && isRegionDecodableFormat;
                CropImageActivity.this.srcBitmap = srcBitmap;

                LOG.debug("srcBitmap " + ImageUtils.getBitmapToString(CropImageActivity.this.srcBitmap) + ", ableToRegionDecoding = " + ableToRegionDecoding
                            + ", isRegionDecodableFormat = " + isRegionDecodableFormat);

                // An unusable bitmap ends the screen with an error toast before any ratio or view
                // state is set up.
                if (!cropHelper.checkAvailableBitmap(CropImageActivity.this.srcBitmap)) {
                    CustomToastHelper.show(R.string.photo_load_error);
                    finish();
                    return;
                }

                // The order matters: the ratio has to be known before startCrop builds the
                // highlight, and the display scale has to be set before the image is shown.
                setDefaultRatio();
                // The listener runs only if the dialog CropHelper shows is dismissed. It frees the
                // source bitmap and ends the screen with RESULT_CANCELED.
                cropHelper.checkBitmapSize(ableToRegionDecoding, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BitmapHelper.releaseBitmapSafely(CropImageActivity.this.srcBitmap);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                setDisplayScale();
                startCrop();

                cropImageView.setIgnoreTouchStatus(false);
            }
        }, ableToRegionDecoding);
    }

    private void initButtons() {
        initOptionalButtons();

        Button saveButton = (Button) findViewById(R.id.save_btn);
        // Saving and finishing is offered only when editing is allowed; the camera button below
        // also depends on this flag to pick its save action.
        saveButton.setVisibility(cropParam.ableToGoToEdit ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked(SaveAfter.FINISH_ACTION);
            }
        });

        cameraAppBtn = findViewById(R.id.camera_app_btn);
        cameraAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String minVersionName = "2.4.0";
                if (ImageActionHelper.isValidLineCameraWithAlert(CropImageActivity.this, minVersionName)) {
                    // When editing is allowed, DECO_ACTION starts the external editor with a
                    // request code so its result returns here; otherwise LINECAMERA_ACTION starts
                    // it with no request code.
                    SaveAfter saveAfter = cropParam.ableToGoToEdit ? SaveAfter.DECO_ACTION : SaveAfter.LINECAMERA_ACTION;
                    onSaveClicked(saveAfter);
                }
            }
        });
        cameraAppBtn.setVisibility(cropParam.ableToGoToCamera ? View.VISIBLE : View.GONE);
    }

    private void initOptionalButtons() {
        ratioBtnLayout = findViewById(R.id.ratio_btn_layout);
        ratioIV = (ImageView) findViewById(R.id.ratio_iv);
        ratioTextView = (TextView) findViewById(R.id.ratio_text_for_free);
        // A ratio wrapper passed in by the caller fixes the ratio, so the toggle button is hidden
        // and updateRatioTextView then leaves the label alone.
        if (cropParam.cropRatioWrapper != null) {
            ratioBtnLayout.setVisibility(View.GONE);
        } else {
            ratioBtnLayout.setVisibility(View.VISIBLE);
            ratioBtnLayout.setOnClickListener(rationBtnClickListener);
        }

        View shareBtn = findViewById(R.id.share_btn);
        if (cropParam.ableToGoToShareDirectly()) {
            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NStatHelper.sendEvent(AREA_CODE_CRP, "sharebutton");
                    onSaveClicked(SaveAfter.SHARE_ACTION);
                }
            });
        } else {
            shareBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE_CRP, "backbutton");
        super.onBackPressed();
    }

    /**
     * Builds a fresh CropRatioUtil on each load. It is fed either the saved values kept by
     * onRestoreInstanceState or the caller's wrapper plus the source size, and the result is
     * applied to the view, the output size and the ratio label.
     */
    private void setDefaultRatio() {
        cropRatioUtil = new CropRatioUtil();

        // If onRestoreInstanceState ran while cropRatioUtil was still null, the saved values were
        // left in these fields. They are used here once and then cleared, so a later call starts
        // again from the bitmap.
        if (restoreCropRatio != null && restoreAspectRatio != null && restoreEffectiveAspectRatio != null) {
            cropRatioUtil.restoreCropRatio(restoreCropRatio, restoreAspectRatio, restoreEffectiveAspectRatio);
            restoreCropRatio = null;
            restoreAspectRatio = null;
            restoreEffectiveAspectRatio = null;
        } else {
            cropRatioUtil.init(cropParam.cropRatioWrapper, srcBitmap.getWidth(), srcBitmap.getHeight());
        }

        Size effectiveAspectRatio = cropRatioUtil.getEffectiveAspectRatio();
        cropImageView.setAspectRatio(effectiveAspectRatio.width, effectiveAspectRatio.height, !cropRatioUtil.isFreeRatio());
        Size outputSize = cropRatioUtil.getOutputSize(resolutionType);
        outputWidth = outputSize.width;
        outputHeight = outputSize.height;
        updateRatioTextView();
    }

    private void updateRatioTextView() {
        // Only the visible toggle button gets updated: free ratio shows the text label, and a
        // fixed ratio shows the icon that belongs to that ratio.
        if (ratioBtnLayout.getVisibility() == View.VISIBLE) {
            if (cropRatioUtil.isFreeRatio()) {
                ratioTextView.setVisibility(View.VISIBLE);
                ratioIV.setVisibility(View.GONE);
            } else {
                ratioTextView.setVisibility(View.GONE);
                ratioIV.setBackgroundResource(cropRatioUtil.getCropRatioIconId());
                ratioIV.setVisibility(View.VISIBLE);

            }
        }
    }

    private void startCrop() {
        // Resets the view's base image to srcBitmap and recomputes the default crop rectangle,
        // which is why the ratio toggle calls it again after every change.
        cropImageView.setImageBitmapResetBase(srcBitmap, true);
        cropImageView.computeDefaultRatio();
    }

    /**
     * Tells the view how much smaller the loaded bitmap is than the original image. For a 1000x750
     * bitmap decoded from a 4000x3000 original, both ratios are 0.25, so the scale is 0.25; the
     * smaller of the two ratios is used.
     */
    private void setDisplayScale() {
        Size originSize = cropHelper.getOriginBitmapSize();

        float widthRatio = (float) srcBitmap.getWidth() / originSize.width;
        float heightRatio = (float) srcBitmap.getHeight() / originSize.height;
        float ratio = Math.min(widthRatio, heightRatio);

        cropImageView.setDisplayScale(ratio);
    }

    private void showSaveProgressDialog() {
        saveDialog = SimpleProgressDialog.show(this);
    }

    private void dismissSaveProgressDialog() {
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

    private void onSaveClicked(final SaveAfter saveAfter) {
        // A second tap while a save is running is dropped. The flag is cleared on failure and
        // after the share or edit action; the finish paths end the activity.
        if (saving) {
            return;
        }
        setSavingStatus(true);
        showSaveProgressDialog();
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            // Holds the result between the background step and onResult, and is replaced by the
            // resized copy when one is made.
            Bitmap croppedImage;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                HighlightView hv = cropImageView.getHighlightView();
                Rect cropRect = hv.getCropRect();

                int width = cropRect.width();
                int height = cropRect.height();

                // With a free ratio the output aspect comes from the rectangle the user drew, so a
                // 600x400 crop rect asks cropRatioUtil for an output size with a 3:2 shape.
                if (cropRatioUtil.isFreeRatio()) {
                    cropRatioUtil.setAspectRatio(width, height);
                    Size supposeOutputSize = cropRatioUtil.getOutputSize(resolutionType);
                    outputWidth = supposeOutputSize.width;
                    outputHeight = supposeOutputSize.height;
                }
                // Region decoding reads the selected area again from the input URI, so the width
                // and height are taken from the decoded bitmap and not from the rect. The other
                // path crops from srcBitmap at the rect's size.
                if (ableToRegionDecoding) {
                    croppedImage = cropHelper.getRegionCropBitmap(cropParam.inputImageUri, srcBitmap, cropRect);
                    width = croppedImage.getWidth();
                    height = croppedImage.getHeight();
                } else {
                    croppedImage = cropHelper.getBaseCropBitmap(srcBitmap, cropRect, width, height);
                }
                Bitmap newImage = getResultImage(croppedImage, width, height);
                // If the resize produced a new bitmap, the intermediate crop is released and the
                // resized one is kept.
                if (croppedImage != newImage) {
                    BitmapHelper.releaseBitmapSafely(croppedImage);
                    croppedImage = newImage;
                }

                // The task reports success only when the final bitmap passes the same check used
                // at load time.
                return cropHelper.checkAvailableBitmap(croppedImage);
            }

            @Override
            public void onResult(boolean success, Exception exception) {
                // On failure the dialog and lock are cleared so the user can try again; an
                // OutOfMemoryException picks a memory-specific message over the generic one.
                if (!success) {
                    dismissSaveProgressDialog();
                    setSavingStatus(false);
                    int errMessageId = R.string.failed_to_save_photo_for_editing;
                    if(exception instanceof OutOfMemoryException) {
                        errMessageId = R.string.exception_out_of_memory;
                    }
                    CustomToastHelper.show(errMessageId);
                } else {
                    decideSaveAction(croppedImage, saveAfter);
                }

            }
        });
        task.execute();
    }

    private void decideSaveAction(Bitmap croppedImage, SaveAfter saveAfter) {
        Bundle myExtras = getIntent().getExtras();

        // A caller that passes a "data" parcelable or sets "return-data" gets the bitmap back
        // inside the result intent with the "inline-data" action, and nothing is written to disk.
        if (myExtras != null && (myExtras.getParcelable("data") != null || myExtras.getBoolean("return-data"))) {
            dismissSaveProgressDialog();
            Bundle extras = new Bundle();
            extras.putParcelable("data", croppedImage);
            setResult(RESULT_OK, new Intent().setAction("inline-data").putExtras(extras));
            finish();
        } else {
            saveOutput(croppedImage, saveAfter);
        }
    }

    /**
     * Resizes the cropped image to the computed output size when an output size is set.
     * 
     * @return resized image, or the given image if no resize was done
     */
    private Bitmap getResultImage(Bitmap bitmap, int width, int height) {
        // An output size of zero in either dimension means no target was set, so the crop is
        // returned at its own size.
        if (outputWidth != 0 && outputHeight != 0) {
            Size outputSize = getComputedOutputSize(width, height);
            int x = outputSize.width;
            int y = outputSize.height;
            Bitmap newImage = bitmap;
            // A new bitmap from Util.transform replaces the input, and the input is recycled here.
            bitmap = Util.transform(newImage, x, y, true);
            if (newImage != bitmap) {
                newImage.recycle();
            }
        }
        return bitmap;
    }

    /**
     * Returns the configured output size unless the crop is smaller than it in either dimension.
     * In that case a crop under 640 on both sides is scaled so its long side becomes 640, and any
     * other small crop keeps its own size.
     */
    private Size getComputedOutputSize(int width, int height) {
        int x = outputWidth;
        int y = outputHeight;
        
        boolean isSmallImageSize = (width < outputWidth || height < outputHeight); 
        if (isSmallImageSize) {
            //override output size if it's too small
            int outputSize = 640; 
            // Examples with a 1280x960 target: a 400x300 crop gives ratio 1.6 and so 640x480; a
            // 300x300 crop gives 640x640; an 800x500 crop is not under 640 on both sides, so it
            // stays 800x500.
            if(width < outputSize && height < outputSize) {
                x = outputSize;
                y = outputSize;
                
                if(width > height) {
                    float ratio = (float)outputSize / (float)width;
                    y = (int)(height * ratio);
                    
                } else if (width < height) {
                    float ratio = (float)outputSize / (float)height;
                    x = (int)(width * ratio);
                }
            } else {
                x = width;
                y = height;
            }
        }
       
        LOG.debug("getComputedOutputSize:width = " + width + ", height = " + height + ", outputWidth = " + outputWidth + ", outputHeight = "
                + outputHeight + ", outputX = " + x + ", outputY = " + y);
        return new Size(x, y);
    }

    private void saveOutput(final Bitmap croppedImage, final SaveAfter saveAfter) {
        // With no output URI there is nowhere to write, so the bitmap is freed and the screen ends
        // after a generic error toast.
        if (cropParam.outputImageUri == null) {
            dismissSaveProgressDialog();

            LOG.error("saveOutput:not defined image url");
            CustomToastHelper.show(R.string.exception_temporal_toast);
            BitmapHelper.releaseBitmapSafely(croppedImage);
            finish();
        } else {
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() {
                    try {
                        // Written as a JPEG at quality 100 to the URI's file path. The finally
                        // block frees croppedImage whether or not the write succeeded, so it must
                        // not be used after this task.
                        JpegTurbo.compressSafely(croppedImage, 100, cropParam.outputImageUri.getPath());
                    } catch (Exception e) {
                        LOG.error("saveOutput:Can not open file: " + cropParam.outputImageUri, e);
                        return false;
                    } finally {
                        BitmapHelper.releaseBitmapSafely(croppedImage);
                    }
                    return true;
                }

                @Override
                public void onResult(boolean success, Exception exception) {
                    // The switch below runs only when success is true. Otherwise no file was
                    // written at outputImageUri, so the saving state is cleared and no action runs.
                    dismissSaveProgressDialog();
                    if (!success) {
                        setSavingStatus(false);
                        CustomToastHelper.show(R.string.failed_to_save_photo_for_editing);
                        return;
                    }

                    switch (saveAfter) {
                        // Sharing resolves the saved file's media path and opens the post screen,
                        // and this activity stays open.
                        case SHARE_ACTION:
                            String imagePath = StoreUtils.getMediaPathFromUri(CropImageActivity.this, cropParam.outputImageUri);
                            PostCommitActivity.startActivity(CropImageActivity.this, PostCommitActivity.PostMode.IMAGE, imagePath);
                            setSavingStatus(false);
                            break;
                        case DECO_ACTION:
                        case LINECAMERA_ACTION:
                            String path = StoreUtils.getMediaPathFromUri(CropImageActivity.this, cropParam.outputImageUri);
                            // LINECAMERA_ACTION starts the editor without a request code.
                            // DECO_ACTION uses REQ_CODE_DECO_WITH_LINECAMERA when this activity
                            // was opened with ACTION_SEND and REQ_IMAGE_CAPTURE otherwise, and
                            // each code is handled in onActivityResult.
                            if (saveAfter == SaveAfter.LINECAMERA_ACTION) {
                                ImageActionHelper.editLineCamera(CropImageActivity.this, path);
                            } else {
                                if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                                    ImageActionHelper.editLineCamera(CropImageActivity.this, REQ_CODE_DECO_WITH_LINECAMERA, path, cropParam.outputImageUri);
                                } else {
                                    ImageActionHelper.editLineCamera(CropImageActivity.this, CameraParamConst.REQ_IMAGE_CAPTURE, path, cropParam.outputImageUri);
                                }
                            }
                            setSavingStatus(false);
                            break;
                        case FINISH_ACTION:
                        default:
                            // The result intent's action is the output URI string and its extras
                            // bundle is empty; callers find the file at the URI they supplied.
                            Bundle extras = new Bundle();
                            setResult(RESULT_OK, new Intent(cropParam.outputImageUri.toString()).putExtras(extras));
                            finish();
                    }

                }
            });
            task.execute();
        }
    }

    /**
     * Saving and touch are toggled together so the crop rectangle cannot move while its bounds are
     * being read and written.
     */
    private void setSavingStatus(boolean value) {
        this.saving = value;
        cropImageView.setIgnoreTouchStatus(value);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any decoding still running for this activity's thread set when it leaves the
        // foreground.
        BitmapManager.instance().cancelThreadDecoding(decodingThreads);
    }

    @Override
    protected void onDestroy() {
        // Frees the source bitmap and then logs heap usage under this activity's tag.
        BitmapHelper.releaseBitmapSafely(srcBitmap);
        MemoryProfileHelper.infoHeapMemoryInfo("CropImageActivity.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that ImageActionHelper claims are routed to onImageActionListener, and nothing
        // after this point runs for them.
        if (ImageActionHelper.onActivityResult(requestCode, resultCode, data, onImageActionListener)) {
            return;
        }

        // The decoration edit's result is passed on as this activity's own result. After an OK
        // result in the ACTION_SEND flow, the saved file is also opened in the post screen before
        // finishing.
        if (requestCode == REQ_CODE_DECO_WITH_LINECAMERA) {
            setResult(resultCode, data);

            if (resultCode == RESULT_OK && Intent.ACTION_SEND.equals(getIntent().getAction())) {
                String path = StoreUtils.getMediaPathFromUri(CropImageActivity.this, cropParam.outputImageUri);
                PostCommitActivity.startActivity(CropImageActivity.this, PostCommitActivity.PostMode.IMAGE, path);
            }

            finish();
        }

        // Cancelling the CameraParamConst.REQ_IMAGE_CAPTURE edit returns here, so the user stays
        // on the crop screen.
        if (requestCode == CameraParamConst.REQ_IMAGE_CAPTURE && resultCode == RESULT_CANCELED) {
            LOG.debug("== result cancelled ==");

            return;
        }

        // All other results are passed to ActivityResultChainHelper along with this activity.
        ActivityResultChainHelper helper = new ActivityResultChainHelper(CropImageActivity.this);
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The ratio state exists only once a bitmap has loaded, so before that only the crop
        // view's own state is saved.
        if (cropRatioUtil != null) {
            outState.putSerializable(PARAM_CROP_RATIO, cropRatioUtil.getCropRatio());
            outState.putSerializable(PARAM_ASPECT_RATIO, cropRatioUtil.getAspectRatio());
            outState.putSerializable(PARAM_EFFECTIVE_ASPECT_RATIO, cropRatioUtil.getEffectiveAspectRatio());
        }
        cropImageView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // These fields are filled whenever the bundle holds values. They are applied at once if
        // cropRatioUtil already exists; otherwise they wait for setDefaultRatio in the load
        // callback.
        restoreCropRatio = (CropRatio) state.getSerializable(PARAM_CROP_RATIO);
        restoreAspectRatio = (Size) state.getSerializable(PARAM_ASPECT_RATIO);
        restoreEffectiveAspectRatio = (Size) state.getSerializable(PARAM_EFFECTIVE_ASPECT_RATIO);

        if (restoreCropRatio != null && restoreAspectRatio != null && restoreEffectiveAspectRatio != null) {
            if (cropRatioUtil != null) {
                cropRatioUtil.restoreCropRatio(restoreCropRatio, restoreAspectRatio, restoreEffectiveAspectRatio);
                restoreCropRatio = null;
                restoreAspectRatio = null;
                restoreEffectiveAspectRatio = null;
            }
            // The crop view's state is restored only when all three ratio values were present in
            // the bundle.
            cropImageView.onRestoreInstanceState(state);
        }
        super.onRestoreInstanceState(state);
    }

    private CropRatio restoreCropRatio = null;
    private Size restoreAspectRatio = null;
    private Size restoreEffectiveAspectRatio = null;

    /**
     * Chosen by the button that started the save, and switched on in saveOutput once the file is
     * written: finish with a result, start the editor with a request code, share, or start the
     * editor without one.
     */
    enum SaveAfter {
        FINISH_ACTION, DECO_ACTION, SHARE_ACTION, LINECAMERA_ACTION
    }

}
