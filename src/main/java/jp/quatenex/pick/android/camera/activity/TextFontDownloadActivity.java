/*
 * Shows a download screen for one localized font: it asks a shared font download service to fetch
 * the font and reflects progress, success and failure on screen. Service callbacks reach a
 * listener that keeps only events for this font's id and forwards them as messages to a Handler,
 * which updates the progress bar or opens the completion or failure dialog. When the screen
 * resumes or is restored, a background task reads the downloaded-font table to decide whether to
 * show the completion dialog or reopen the failure dialog. The service listener is registered in
 * onCreate and removed in onDestroy, and the caller receives RESULT_OK only from the completion
 * dialog's confirm button.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.helper.DownloadProgressHelper;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.FontDownloadService;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.common.widget.CustomAlertDialogWithTitle;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextFontDownloadActivity extends BaseActivity implements NStatModeAware {
    
    /**
     * Message codes for the handler. The listener sends CANCELLED, but the handler has no case for
     * it, so a cancelled result leaves the screen unchanged.
     */
    public static final int MSG_TEXT_FONT_DOWNLOAD_COMPLETED = 100;
    public static final int MSG_TEXT_FONT_DOWNLOAD_CANCELLED = 101;
    public static final int MSG_TEXT_FONT_DOWNLOAD_FAILED = 102;
    public static final int MSG_TEXT_FONT_DOWNLOAD_PROGRESS = 103;
    
    private static final String PARAM_LOCALED_FONT = "paramLocaledFont";
    private static final String PARAM_IS_BEAUTY_MODE = "paramIsBeautyMode";
    /**
     * Set to true in onSaveInstanceState so that a recreated activity knows it was restored and
     * does not request the download a second time.
     */
    private static final String PARAM_TEXT_FONT_INSTANCE_SAVED = "paramInstanceSaved";
    /**
     * Saved-state key recording whether the failure dialog was on screen, so
     * onRestoreInstanceState can reopen it.
     */
    private static final String PARAM_SHOW_TEXT_FONT_DOWNLOAD_FAIL_DIALOG = "paramDownloadFailDialog";
    
    /**
     * Suffix placed between the file name and the version in the preview image URL built by
     * getImageUrl.
     */
    public static final String BASE_TEXT_FONT_IMAGE_TYPE = "_dn_a_";
    
    /**
     * Bundle key under which PROGRESS messages carry the int progress value from the listener to
     * the handler.
     */
    private static final String KEY_DOWNLOAD_PROGRESS = "downloadProgress";
    
    private BeanContainer container;
    
    private boolean isBeautyMode = false;
    private CustomAlertDialog downloadCancelDialog;
    private CustomAlertDialog downloadFailDialog;
    
    private ImageView downloadImageView;
    private View progressBaseView;
    private View progressBar;
    
    private ImageDownloader imageDownloader;
    
    /**
     * Stat area codes: FDC is used for the back and stop button events, and FDE for the two
     * failure dialog buttons.
     */
    public static final String AREA_CODE_FDC = "cmr_fdc";
    public static final String AREA_CODE_FDE = "cmr_fde";
    
    

    private LocaledFont localedFont;
    
    private FontDownloadService fontDownloadService;
    
    
    /**
     * The launched class comes from the current process policy strategy, so the activity that
     * actually starts may be a different class from this one. The caller gets RESULT_OK only after
     * the user confirms the completion dialog; cancelling or backing out leaves Android's default
     * RESULT_CANCELED.
     */
    public static void startActivityForResult(Activity owner, int requestCode, LocaledFont localedFont, boolean isBeautyMode) {
    	ProcessPolicyStrategy strategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
        Intent intent = new Intent(owner, strategy.getTextActivityStrategy().getTextFontDownloadActivityClass());
        intent.putExtra(PARAM_LOCALED_FONT, localedFont);
        intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
        owner.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns false to the base activity's hook, because this screen receives download events
     * through its own DownloadListener.
     */
    @Override
    protected boolean useDownloadBroadcastHelper() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.camera_text_font_download_layout);
        
        container = BeanContainerImpl.instance();
        imageDownloader = container.getBean("noResourceSmallImageDownloader", ImageDownloader.class);

        // localedFont must be read before the download starts and before any listener callback,
        // since both compare against or pass its id.
        localedFont = (LocaledFont) getIntent().getSerializableExtra(PARAM_LOCALED_FONT); 
        fontDownloadService = container.getBean(FontDownloadService.class);
        // The listener is registered before startDownload, so progress or result callbacks the
        // service raises while starting are not lost.
        fontDownloadService.registerListener(downloadListener);
                
        // The download starts only on a fresh creation. After recreation the saved flag is true,
        // and onRestoreInstanceState checks the database instead of requesting the same font
        // again.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(PARAM_TEXT_FONT_INSTANCE_SAVED, false)) {
            startDownload();
        }
        
        // Read after startDownload. It only affects getNStatMode, which nothing in onCreate calls.
        isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);

        downloadImageView = (ImageView)findViewById(R.id.text_font_download_name_image);
        
        initTitle();
        initHorizontalProgressBar();
        initViews();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        CameraImageDownloaderHelper.setCurrentContext(this);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);
        
        // The preview image is loaded on every resume because onPause releases its bitmap.
        downloadImage();
        
        // Covers the case where a download ended without success while the screen was in the
        // background.
        showFontDownloadFailDialogFromDB();
    }

	@Override
	public void onBackPressed() {
	    FontListHelper.sendOnNStatEvent(getNStatMode(), AREA_CODE_FDC, "close", localedFont.getEnglishFontName());
	    super.onBackPressed();
	}
	
    /**
     * isDownloadCompleted runs as a background task, and onResult then decides. The failure dialog
     * opens only when the database has no finished row for the font and the service reports no
     * running download for its id. A download still in progress therefore shows no dialog.
     */
    private void showFontDownloadFailDialogFromDB() {
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                return isDownloadCompleted();
            }
            
            @Override
            public void onResult(boolean result, Exception e) {
                if (!result && !fontDownloadService.isDownloading(localedFont.getId())) {
                    showFontDownloadFailDialog();
                }
            }
        });
        task.execute();
        
    }
        
    @Override
    protected void onPause() {
        super.onPause();
        CameraImageDownloaderHelper.setCurrentContext(null);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false);
        
        // Frees the preview bitmap while the screen is paused, and downloadImage reloads it in
        // onResume.
        ImageCacheHelper.releaseBitmapInImageView(downloadImageView);
        
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering stops the shared service from calling this listener after the activity is
        // gone. Without it, the handler could try to open dialogs on a destroyed activity.
        fontDownloadService.unregisterListener(downloadListener);
        super.onDestroy();
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_TEXT_FONT_INSTANCE_SAVED, true);
        // True only if the failure dialog exists and is visible at save time.
        outState.putBoolean(PARAM_SHOW_TEXT_FONT_DOWNLOAD_FAIL_DIALOG, downloadFailDialog != null && downloadFailDialog.isShowing());
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        final boolean isDownloadFailDialogShowing = savedInstanceState.getBoolean(PARAM_SHOW_TEXT_FONT_DOWNLOAD_FAIL_DIALOG, false);
        
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                return isDownloadCompleted();
            }
            
            @Override
            public void onResult(boolean result, Exception e) {
                // Completion wins: if the database shows the font as downloaded, the completion
                // dialog opens even when the failure dialog was visible before recreation. The
                // failure dialog is reopened only when the font is not downloaded and it was
                // showing at save time.
                if (result) {
                    showFontDownloadCompleteDialog();
                } else if (isDownloadFailDialogShowing) {
                    showFontDownloadFailDialog();
                }
            }
        });
        task.execute();
        
    }
    
    private void startDownload() {
        fontDownloadService.download(localedFont);
    }
    
    /**
     * Opens a new DBContainer for each call and closes it in finally, even if the lookup throws.
     * Returns true only when a row exists for the font id and its status reports downloaded. It is
     * called from the async tasks' background step.
     */
    private boolean isDownloadCompleted() {
        DBContainer db = new DBContainer();
        DownloadedFont downloadedFont;
        try {
            downloadedFont = db.downloadedFontDao.get(localedFont.getId());
            
        } finally {
            db.close();
        }
        
        return downloadedFont != null && downloadedFont.downloadStatus.isDownloaded();
    }

    /**
     * Callbacks are not handled here directly but posted to the handler. The handler was created
     * on the main thread during activity construction, so view and dialog work runs there whatever
     * thread the service uses.
     */
    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onProgress(long sectionId, int progress) {
            // The service reports events for every download. Events whose section id differs from
            // this font's id are dropped.
            if (localedFont.getId() == sectionId) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_TEXT_FONT_DOWNLOAD_PROGRESS;
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_DOWNLOAD_PROGRESS, progress);
                msg.setData(bundle);
                
                handler.sendMessage(msg);
            }
            
        }

        @Override
        public void onResult(long sectionId, ResultType resultType, Exception e) {
            if (localedFont.getId() == sectionId) {
                Message msg = handler.obtainMessage();
                // Any result other than SUCCESS or CANCELLED, including an unknown type, becomes a
                // FAILED message.
                if (resultType == ResultType.SUCCESS) {
                    msg.what = MSG_TEXT_FONT_DOWNLOAD_COMPLETED;
                    
                } else if (resultType == ResultType.CANCELLED) {
                    msg.what = MSG_TEXT_FONT_DOWNLOAD_CANCELLED;
                    
                } else {
                    msg.what = MSG_TEXT_FONT_DOWNLOAD_FAILED;
                    
                }
                
                handler.sendMessage(msg);
               
            }
            
        }
        
    };
    
    private void initTitle() {
        TextView titleText = (TextView)findViewById(R.id.deco_title_text);
        titleText.setText(R.string.download_title);
        
    }
    
    private void initHorizontalProgressBar() {
        progressBaseView = findViewById(R.id.text_font_download_progress_base);
        progressBar = findViewById(R.id.text_font_download_progress_bar);
        
        // The bar starts at zero width. Each PROGRESS message later resizes it through
        // DownloadProgressHelper, using the base view for reference.
        progressBar.getLayoutParams().width = 0;
    }
    
    private void initViews() {
        ImageButton stopButton = (ImageButton)findViewById(R.id.text_font_download_stop_btn);
        stopButton.setBackgroundColor(Color.TRANSPARENT);
        
        // Without a font, the detail rows keep whatever the layout defines.
        if (localedFont != null) {
            Font font = localedFont.font;
            
            TextView providerView = (TextView)findViewById(R.id.text_font_download_author);
            providerView.setText(String.format(getString(R.string.text_font_download_provider), font.author));
            
            TextView downloadableDateView = (TextView) findViewById(R.id.text_font_download_downloadable_date);
            String downloadableDateStr = SectionDateHelper.getDownloadableDateString(this, font.downloadableDate);
            String unlimitedDownloadableDateStr = getString(R.string.unlimited_downloadable_date);
            // Visibility is decided by comparing displayed text: when the helper returns exactly
            // the unlimited-date string, the row is hidden instead of saying "unlimited".
            if (unlimitedDownloadableDateStr.equals(downloadableDateStr)) {
                downloadableDateView.setVisibility(View.GONE);
            } else {
                downloadableDateView.setVisibility(View.VISIBLE);
                downloadableDateView.setText(downloadableDateStr);
            }
            
            TextView availableDaysView = (TextView) findViewById(R.id.text_font_download_available_days);
            String availableDaysStr = SectionDateHelper.getAvailableDaysString(this, font.availableDays);
            String unlimitedAvailableDaysStr = getString(R.string.unlimited_available_days);
            // Same rule for the available-days row: the row is hidden when the helper returns the
            // unlimited-days text.
            if (unlimitedAvailableDaysStr.equals(availableDaysStr)) {
                availableDaysView.setVisibility(View.GONE);
            } else {
                availableDaysView.setVisibility(View.VISIBLE);
                availableDaysView.setText(availableDaysStr);
            }
            
            TextView capacityView = (TextView)findViewById(R.id.text_font_download_capacity);
            // Converts bytes to MiB. For example, 1,572,864 bytes gives 1.5 and shows "1.5".
            // Anything under 0.1 MiB (about 104,858 bytes) uses the small-size text.
            // Locale.ENGLISH keeps the decimal separator a dot.
            float size = font.fileSize / 1024f / 1024f; 
            if(size >= 0.1f) {
                String fileSize = String.format(Locale.ENGLISH, "%.1f", size);
                capacityView.setText(String.format(getString(R.string.text_font_download_size), fileSize));
            } else {
                capacityView.setText(R.string.text_font_download_small_size);
            }
            
            TextView descriptionView = (TextView)findViewById(R.id.text_font_download_description);
            // A null, empty or whitespace-only description hides the view.
            if (StringUtils.isBlank(font.description)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(font.description);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void downloadImage() {
        // Guards against an image view that was never found in the layout.
        if (downloadImageView != null) {
            imageDownloader.download(getImageUrl(), downloadImageView, imageDownloaderListener);
        }
    }
    
    /**
     * Returns null when there is no font. Otherwise it builds server +
     * "font/{id}/{id}_{fileName}_dn_a_{version}.png". For example, id 12, file name abc and
     * version 3 give "font/12/12_abc_dn_a_3.png" after the server prefix.
     */
    private String getImageUrl() {
        if (localedFont == null) {
            return null;
        }
        Font font = localedFont.font;
        
        StringBuilder sb = new StringBuilder(CameraServerHelper.getServer());
        sb.append("font/");
        sb.append(font.id + "/" + font.id + "_" + font.fileName);
        sb.append(BASE_TEXT_FONT_IMAGE_TYPE);
        
        sb.append(font.version);
        sb.append(".png");
        
        return sb.toString();
    }
    
    public ImageDownloaderListener imageDownloaderListener = new ImageDownloaderListener();
    
    public class ImageDownloaderListener extends ImageDownloaderListenerImpl {
        public ImageDownloaderListener() {
            super(0, TextFontDownloadActivity.this);
        }
        
        @Override
        public void onLoadCompleted(ImageView imageView, boolean success, SafeBitmap bitmap) {
            super.onLoadCompleted(imageView, success, bitmap);
            
            if(success) {
                // The height is set only when the view carries a SafeBitmap tag. The bitmap height
                // is scaled by density/1.6 and rounded up: a 100 px bitmap at density 2.0 becomes
                // ceil(100 × 1.25) = 125.
                if (downloadImageView.getTag(R.id.safe_bitmap_tag) != null) {
                    float density = getResources().getDisplayMetrics().density;
                    SafeBitmap safeBitmap = (SafeBitmap)downloadImageView.getTag(R.id.safe_bitmap_tag);
                    int imageHeight = (int)Math.ceil(safeBitmap.getHeight() * (density/1.6f));
                    
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)downloadImageView.getLayoutParams();
                    params.height = imageHeight;
                }
                                
            }
        }
    }
    
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // COMPLETED and FAILED open dialogs, and PROGRESS resizes the bar. Other codes,
            // including CANCELLED, fall through with no effect.
            switch (msg.what) {
                case MSG_TEXT_FONT_DOWNLOAD_COMPLETED:
                    completedDownload();
                    break;
                
                case MSG_TEXT_FONT_DOWNLOAD_FAILED:
                    showFontDownloadFailDialog();
                    break;
                
                case MSG_TEXT_FONT_DOWNLOAD_PROGRESS:
                    int progress = msg.getData().getInt(KEY_DOWNLOAD_PROGRESS);
                    DownloadProgressHelper.updateProgressUI(TextFontDownloadActivity.this, progress, progressBaseView, progressBar);
                    break;
            }
        };
    };
    
    private void completedDownload() {
        // Skips the dialog if the activity is already finishing, for example after the user
        // confirmed a cancel while the result was in flight.
        if (!isFinishing()) {
            showFontDownloadCompleteDialog();
        }
        
    }
    
    /**
     * Closes any open cancel dialog first so the two do not overlap. When availableDays is
     * positive, an expiry line of today plus that many days, formatted yyyy-MM-dd, is added under
     * the font name; for 0 or less, only the name is shown.
     */
    private void showFontDownloadCompleteDialog() {
        dismissDownloadCancelDialog();
        
        String validStr = "";
        int availableDays = localedFont.font.availableDays;
        if (availableDays > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, availableDays);
            Date date = calendar.getTime();
            SimpleDateFormat validSimpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            validStr = "\n" + String.format(getString(R.string.available_days_grid), validSimpleDate.format(date));
        }
        
        StringBuilder fontDownloadCompleteMessage = new StringBuilder(localedFont.getName());
        fontDownloadCompleteMessage.append(validStr);
        
        CustomAlertDialogWithTitle.Builder builder = new CustomAlertDialogWithTitle.Builder(this);
        CustomAlertDialogWithTitle dialog = builder.setTitle(R.string.download_complete)
                .setMessage(fontDownloadCompleteMessage.toString())
                .setRightButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .create();
        // Not cancelable, so the only way out is the confirm button, which sets RESULT_OK and
        // finishes.
        dialog.setCancelable(false);
        AlertDialogHelper.showDialogSafely(dialog);
    }
    
    private void showFontDownloadCancelDialog() {
        // A new cancel dialog is built only if none is visible, so repeated taps on stop do not
        // stack dialogs.
        if (downloadCancelDialog == null || !downloadCancelDialog.isShowing()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.text_font_download_cancel), localedFont.getName()))
                .setPositiveButton(R.string.alert_text_font_download_cancel_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the service to cancel this font's download, then closes the screen
                        // without setting a result.
                        fontDownloadService.cancel(localedFont.getId());
                        finish();
                    }
                })
                .setNegativeButton(R.string.alert_canceling_cancel, null);
            downloadCancelDialog = builder.show();
        }
    }
    
    private void dismissDownloadCancelDialog() {
        AlertDialogHelper.dismissDialogSafely(downloadCancelDialog);
    }
    
    private void showFontDownloadFailDialog() {
        // A failure makes the cancel question moot, so that dialog is closed before the failure
        // dialog is shown.
        dismissDownloadCancelDialog();
        
        // The visibility check prevents a second failure dialog when both a resume check and a
        // FAILED message arrive.
        if (downloadFailDialog == null || !downloadFailDialog.isShowing()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.text_font_download_fail), localedFont.getName()))
                .setPositiveButton(R.string.download_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_FDE, "okbutton");
                        // Retry goes through the same service and listener, so progress and result
                        // messages for this font keep arriving while the screen stays open.
                        fontDownloadService.download(localedFont);
                    }
                })
                .setNegativeButton(R.string.download_cancel_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_FDE, "backbutton");
                        finish();
                    }
                })
                .setCancelable(false);
            
            downloadFailDialog = builder.show();
        }
        
    }
    
    // called from the XML
    public void onClickDownloadStopBtn(View v) {
        // Logs the stop tap with the font's English name, then asks for confirmation rather than
        // cancelling at once.
        FontListHelper.sendOnNStatEvent(getNStatMode(), AREA_CODE_FDC, "select", localedFont.getEnglishFontName());
        showFontDownloadCancelDialog();
    }
    
    // Implements of NStatModeAware. 
    @Override
    public NStatHelper.NStatMode getNStatMode() {
        // NONE unless the screen was launched in beauty mode.
        NStatHelper.NStatMode nStatMode = NStatHelper.NStatMode.NONE;
        if (isBeautyMode) {
            nStatMode = NStatHelper.NStatMode.BEAUTY;
        }
        return nStatMode;
    }
}
