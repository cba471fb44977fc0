/*
 * Runs the download of one stamp section passed in by intent and shows its author, name, dates,
 * size and thumbnail, a horizontal progress bar, and dialogs for cancel, failure and completion.
 * The download itself runs in the shared SectionDownloadService. downloadListener keeps only
 * callbacks for this section's id and turns them into Handler messages, so progress and results
 * reach the views on the main thread. onResume and onRestoreInstanceState check the section's
 * saved metadata in the database in the background to decide whether to show the completion or
 * failure dialog after the screen was paused or recreated. RESULT_OK is set only when the user
 * confirms the completion dialog.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog.Builder;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.helper.DownloadProgressHelper;
import jp.quatenex.pick.android.camera.resource.helper.LogHelper;
import jp.quatenex.pick.android.camera.resource.model.BackgroundType;
import jp.quatenex.pick.android.camera.resource.model.ManualSection;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.camera.resource.service.SectionDownloadService;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.camera.R;

public class StampDownloadActivity extends BaseActivity {

    private static final String PARAM_DOWNLOAD_MANUAL_SECTION = "paramDownloadManualSection";
    /**
     * onSaveInstanceState writes this flag, and onCreate skips startDownload when it finds it, so
     * recreating the screen does not queue a second download of the same section.
     */
    private static final String PARAM_INSTANCE_SAVED          = "paramInstanceSaved";
    /**
     * Records whether the fail dialog was showing when state was saved, so onRestoreInstanceState
     * can bring it back.
     */
    private static final String PARAM_SHOW_DOWNLOAD_FAIL_DIALOG  = "paramDownloadFailDialog";
    private static final String PARAM_FROM_LIVE_MODE = "paramFromLiveMode";
    private static final String PARAM_IS_BEAUTY_MODE = "paramIsBeautyMode";
    /**
     * Bundle key that carries the progress int from downloadListener to the handler.
     */
    private static final String KEY_DOWNLOAD_PROGRESS = "downloadProgress";

    /**
     * Area codes sent with DecoNStatHelper events; onCreate picks one pair of them from the
     * fromLiveMode extra.
     */
    public static final String AREA_CODE_SDE = "cmr_sde";
    public static final String AREA_CODE_SDC = "cmr_sdc";
    public static final String AREA_CODE_LDI = "cmr_ldi";
    public static final String AREA_CODE_LDE = "cmr_lde";

    /**
     * showDownloadCompleteDialog treats any availableDays value of zero or less as unlimited, not
     * just this constant.
     */
    public static final int UNLIMITED_AVAILABLE_DAYS = 0;
    public static final int UNLIMITED_DOWNLOADABLE_YEAR = 2099;

    /**
     * Message codes for the handler. MSG_DOWNLOAD_CANCELLED is sent by downloadListener, but the
     * handler has no case for it, so it falls to default and nothing happens.
     */
    public static final int MSG_DOWNLOAD_COMPLETED = 0;
    public static final int MSG_DOWNLOAD_CANCELLED = 1;
    public static final int MSG_DOWNLOAD_FAILED = 2;
    public static final int MSG_DOWNLOAD_PROGRESS = 3;
    private BeanContainer container;
    private ImageDownloader imageDownloader;

    private ImageView downloadImageView;
    private ManualSection manualSection;
    private SectionDownloadService downloadService;
    private CustomAlertDialog downloadCancelDialog;
    private CustomAlertDialog downloadFailDialog;
    /**
     * Area code for the close and select events; nClickFailAreaCode below is used for the
     * fail-dialog buttons.
     */
    private String nClickAreaCode;
    private String nClickFailAreaCode;
    private boolean isBeautyMode;
    private View progressBaseView;
    private View progressBar;

    /**
     * Sends the SD log with the section id before launching, so manualSection must not be null
     * here.
     */
    public static void startActivityForResult(Activity owner, int requestCode, final ManualSection manualSection, boolean fromLiveMode, boolean isBeautyMode) {
        LogHelper.sendLog(owner, LogHelper.LogType.SD, String.valueOf(manualSection.id));

        Intent intent = new Intent(owner, StampDownloadActivity.class);
        intent.putExtra(PARAM_DOWNLOAD_MANUAL_SECTION, manualSection);
        intent.putExtra(PARAM_FROM_LIVE_MODE, fromLiveMode);
        intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
        owner.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean useDownloadBroadcastHelper() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_stamp_download_layout);

        container = BeanContainerImpl.instance();
        imageDownloader = container.getBean("noResourceSmallImageDownloader", ImageDownloader.class);

        // Both flags default to false when the caller left the extras out.
        isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);
        boolean fromLiveMode = getIntent().getBooleanExtra(PARAM_FROM_LIVE_MODE, false);
        // With fromLiveMode true the codes are LDI and SDE; with false they are SDC and LDE.
        nClickAreaCode = fromLiveMode ? AREA_CODE_LDI : AREA_CODE_SDC;
        nClickFailAreaCode = fromLiveMode ? AREA_CODE_SDE : AREA_CODE_LDE;
        manualSection = (ManualSection) getIntent().getSerializableExtra(PARAM_DOWNLOAD_MANUAL_SECTION);
        downloadService = container.getBean(SectionDownloadService.class);
        // The listener is registered before startDownload so no early progress or result callback
        // is missed. It is removed in onDestroy.
        downloadService.registerListener(downloadListener);

        // On a first launch savedInstanceState is null and the download starts. After recreation
        // the saved flag is true, and the download already running in the service is followed
        // through the newly registered listener.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(PARAM_INSTANCE_SAVED, false)) {
            startDownload();
        }

        // Handler messages are handled on the main thread only after onCreate returns, so
        // progressBaseView and progressBar are set here before the first progress update uses
        // them.
        initTitle();
        initHorizontalProgressBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        CameraImageDownloaderHelper.setCurrentContext(this);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);

        // Reloads the thumbnail on every resume because onPause releases its bitmap.
        downloadImage();

        showDownloadFailDialogFromDB();
    }

    /**
     * Reads the database in the background. The fail dialog is shown only when the section is not
     * marked downloaded and the service reports it is not downloading it, so an ongoing download
     * never triggers it.
     */
    private void showDownloadFailDialogFromDB() {
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                return isDownloadCompleted();
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (!result && !downloadService.isDownloading(manualSection.id)) {
                    showDownloadFailDialog();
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
        
        // The bitmap is freed while paused; downloadImage loads it again on the next resume.
        ImageCacheHelper.releaseBitmapInImageView(downloadImageView);
    }
    
    @Override
    public void onBackPressed() {
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "close", String.valueOf(manualSection.id));

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        ImageCacheHelper.releaseBitmapInImageView(downloadImageView);
        // Unregistering stops the shared service from calling back into this destroyed screen.
        downloadService.unregisterListener(downloadListener);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_INSTANCE_SAVED, true);
        // Stores false when the fail dialog was never created.
        outState.putBoolean(PARAM_SHOW_DOWNLOAD_FAIL_DIALOG, downloadFailDialog!=null && downloadFailDialog.isShowing());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final boolean isDownloadFailDialogShowing = savedInstanceState.getBoolean(PARAM_SHOW_DOWNLOAD_FAIL_DIALOG, false);

        // Re-checks completion in the background after recreation. If the download finished, the
        // completion dialog is shown. Otherwise the fail dialog comes back only if it was showing
        // when state was saved.
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                return isDownloadCompleted();
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (result) {
                    showDownloadCompleteDialog();
                } else if (isDownloadFailDialogShowing){
                    showDownloadFailDialog();
                }
            }
        });
        task.execute();
    }

    private void startDownload() {
        downloadService.download(manualSection);
    }

    /**
     * Opens a new DBContainer on each call and closes it in finally, even if the lookup throws.
     * Returns true only when a metadata row exists and reports it is downloaded. It is called from
     * background tasks, not the UI thread.
     */
    private boolean isDownloadCompleted() {
        DBContainer db = new DBContainer();
        SectionMeta sectionMeta;
        try {
            sectionMeta = db.sectionMetaDao.get(manualSection.id);
        } finally {
            db.close();
        }

        return sectionMeta!=null && sectionMeta.isDownloaded();
    }

    private void initTitle() {
        TextView titleText = (TextView) findViewById(R.id.deco_title_text);
        titleText.setText(R.string.download_title);
    }

    private void initHorizontalProgressBar() {
        progressBaseView = findViewById(R.id.stamp_download_progress_base);
        progressBar = findViewById(R.id.stamp_download_progress_bar);
        // Zero width means an empty bar; DownloadProgressHelper resizes it as progress messages
        // arrive.
        progressBar.getLayoutParams().width = 0; // initial progress is zero.
    }

    private void initViews() {
        ImageButton downloadStopBtn = (ImageButton) findViewById(R.id.stamp_download_stop_btn);
        downloadStopBtn.setBackgroundColor(Color.TRANSPARENT);

        if (manualSection != null) {
            TextView authorView = (TextView) findViewById(R.id.stamp_download_author);
            authorView.setText(manualSection.author);

            TextView nameView = (TextView) findViewById(R.id.stamp_download_name);
            nameView.setText(manualSection.name);

            TextView downloadableDateView = (TextView) findViewById(R.id.stamp_download_downloadable_date);
            downloadableDateView.setText(SectionDateHelper.getDownloadableDateString(this, manualSection.downloadableDate));

            TextView availableDaysView = (TextView) findViewById(R.id.stamp_download_available_days);
            availableDaysView.setText(SectionDateHelper.getAvailableDaysString(this, manualSection.availableDays));

            TextView captionView = (TextView) findViewById(R.id.stamp_download_file_capacity);
            // Converts bytes to MiB. For example, 1,572,864 bytes gives 1.5 and shows "1.5", while
            // 50,000 bytes gives about 0.048, below 0.1, so the small-size text is used.
            // Locale.ENGLISH keeps the decimal separator a dot.
            float size = (float) manualSection.packageSize / 1024 / 1024;
            if (size >= 0.1f) {
                String fileSize = String.format(Locale.ENGLISH, "%.1f", size);
                captionView.setText(String.format(getString(R.string.text_font_download_size), fileSize));
            } else {
                captionView.setText(R.string.text_font_download_small_size);
            }

            // downloadImageView stays null when manualSection was null, and downloadImage checks
            // for that.
            downloadImageView = (ImageView) findViewById(R.id.stamp_download_image);

            BeanContainer container = BeanContainerImpl.instance();
            StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
            StampOverviewContainer overviewContainer = overviewBo.getContainer();
            // Picks the thumbnail background from the section summary. Sections not in the map, or
            // with any other background type, keep the layout's default background.
            StampSectionSummary section = overviewContainer.getSectionSummaryMap().get(manualSection.id);
            if(section != null) {
                if(section.getBackgroundType() == BackgroundType.GRAY) {
                    downloadImageView.setBackgroundResource(R.drawable.bg_stampthumb_box);
                } else if(section.getBackgroundType() == BackgroundType.BLACK) {
                    downloadImageView.setBackgroundResource(R.drawable.bg_stampthumb_box_black);
                }
            }

        }
    }

    private void downloadImage() {
        if (downloadImageView != null && manualSection != null) {
            // Builds the server base plus "stamp/<id>/<representativeId>.png". For example, id 12
            // and representativeId 345 give <server>stamp/12/345.png.
            String url = getBaseUrl(manualSection.id) + manualSection.representativeId + ".png";
            imageDownloader.download(url, downloadImageView);
        }
    }

    private String getBaseUrl(long sectionId) {
        return CameraServerHelper.getServer() + "stamp/" + sectionId + "/";
    }

    private void completedDownload() {
        // Skipped when the activity is finishing, for example after the user confirmed a cancel.
        if (!isFinishing()) {
            showDownloadCompleteDialog();
        }
    }

    public void onClickDownloadStopBtn(View v) {
        // Sends the select event with the section id, then asks for confirmation before
        // cancelling.
        DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "select", String.valueOf(manualSection.id));

        showDownloadCancelDialog();
    }

    private void showDownloadCompleteDialog() {
        dismissDownloadCancelDialog(); // close a cancel dialog that may still be open

        String availableDaysText;

        int availableDays = manualSection.availableDays;
        // For example, availableDays 30 gives today's date plus 30 days, formatted as yyyy-MM-dd.
        if(availableDays <= 0){
            availableDaysText = getString(R.string.unlimited_available_days);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, availableDays);
            Date date = calendar.getTime();

            SimpleDateFormat validSimpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            availableDaysText = String.format(getString(R.string.available_days_grid), validSimpleDate.format(date));
        }

        StringBuilder sb = new StringBuilder(manualSection.name + "\n");
        sb.append(availableDaysText);

        // Not cancelable, so the only way out is the confirm button, which sets RESULT_OK and
        // finishes.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.download_complete).setMessage(sb)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }).setCancelable(false).create();

        AlertDialogHelper.showDialogSafely(dialog, StampDownloadActivity.this);
    }

    private void showDownloadCancelDialog() {
        // The guard prevents stacking duplicate dialogs when the stop button is tapped repeatedly.
        if (downloadCancelDialog == null || !downloadCancelDialog.isShowing()) {
            OnClickListener btnClickListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button only closes the dialog, and the download keeps running.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        downloadService.cancel(manualSection.id);
                        finish();
                    }
                }
            };

            Builder builder = new CustomAlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.stamp_download_cancel), manualSection.name))
                    .setPositiveButton(R.string.alert_stamp_download_cancel_positive, btnClickListener)
                    .setNegativeButton(R.string.alert_canceling_cancel, btnClickListener);
            downloadCancelDialog = builder.show();
        }
    }

    private void dismissDownloadCancelDialog() {
        AlertDialogHelper.dismissDialogSafely(downloadCancelDialog, this);
    }

    @SuppressWarnings("deprecation")
    private void showDownloadFailDialog() {
        dismissDownloadCancelDialog(); // close a cancel dialog that may still be open

        // A failure can be reported both by the listener and by the database check in onResume, so
        // the guard keeps to one fail dialog.
        if (downloadFailDialog == null || !downloadFailDialog.isShowing()) {
            OnClickListener btnClickListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        DecoNStatHelper.sendEvent(isBeautyMode, nClickFailAreaCode, "okbutton");

                        // Retrying uses the same service. The listener is still registered, so the
                        // new progress and result flow back through the handler.
                        downloadService.download(manualSection);
                    } else {
                        DecoNStatHelper.sendEvent(isBeautyMode, nClickFailAreaCode, "backbutton");

                        // Finishing here leaves the result unset, unlike the completion dialog.
                        finish();
                    }
                }
            };

            Builder builder = new CustomAlertDialog.Builder(this);
            builder.setMessage(String.format(getString(R.string.stamp_download_fail), manualSection.name))
                    .setPositiveButton(R.string.download_retry, btnClickListener)
                    .setNegativeButton(R.string.download_cancel_btn, btnClickListener);
            downloadFailDialog = builder.show();
        }
    }

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there.
     * Every view change caused by a service callback passes through this handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DOWNLOAD_COMPLETED:
                completedDownload();
                break;

            case MSG_DOWNLOAD_PROGRESS:
                Bundle data = msg.getData();
                // The progress value is passed unchanged to DownloadProgressHelper together with
                // both progress views.
                int progress = data.getInt(KEY_DOWNLOAD_PROGRESS);

                DownloadProgressHelper.updateProgressUI(StampDownloadActivity.this, progress, progressBaseView, progressBar);
                break;

            case MSG_DOWNLOAD_FAILED:
                showDownloadFailDialog();
                break;
            default:
                break;
            }
        };
    };

    /**
     * The service is shared, so callbacks can arrive for other sections. Each callback compares
     * the id and posts a message instead of touching views directly.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(long sectionId, final int progress) {
            if (manualSection.id == sectionId) {

                Message msg = handler.obtainMessage();
                msg.what = MSG_DOWNLOAD_PROGRESS;

                Bundle data = new Bundle();
                data.putInt(KEY_DOWNLOAD_PROGRESS, progress);
                msg.setData(data);

                handler.sendMessage(msg);
            }
        }

        @Override
        public void onResult(long sectionId, ResultType resultType, Exception e) {
            if (manualSection.id == sectionId) {
                Message msg = handler.obtainMessage();
                // Any result other than SUCCESS or CANCELLED is treated as a failure and opens the
                // fail dialog.
                if (resultType == ResultType.SUCCESS) {
                    msg.what = MSG_DOWNLOAD_COMPLETED;
                } else if (resultType == ResultType.CANCELLED) {
                    msg.what = MSG_DOWNLOAD_CANCELLED;
                } else {
                    msg.what = MSG_DOWNLOAD_FAILED;
                }
                handler.sendMessage(msg);
            }
        }
    };
}
