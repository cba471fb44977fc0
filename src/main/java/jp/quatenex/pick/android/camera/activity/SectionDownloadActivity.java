/*
 * Shows one section's details while a per-resource-type DownloadService downloads it, and reports
 * the outcome with dialogs. onCreate reads the SectionDownloadParam from the intent, looks up the
 * download service for the resource type and registers a listener. It starts the download only on
 * a fresh launch, not when the activity is recreated from saved state. The listener keeps only
 * events for this section and passes them as messages to a Handler, which updates the progress bar
 * or shows a completion or failure dialog. Dialogs are lost on recreation, so
 * onRestoreInstanceState and onResume check the stored SectionMeta and show the matching dialog
 * again.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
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
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.param.SectionDetailParam;
import jp.quatenex.pick.android.camera.activity.param.SectionDownloadParam;
import jp.quatenex.pick.android.camera.common.attribute.ResourceTypeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.util.DecoImageDownloader;
import jp.quatenex.pick.android.camera.resource.helper.DownloadProgressHelper;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.DownloadService;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.common.widget.CustomAlertDialogWithTitle;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class SectionDownloadActivity extends CameraBaseFragmentActivity implements ResourceTypeAware {

	/**
	 * Handler message codes. MSG_DOWNLOAD_CANCELLED is sent by the listener, but handleMessage has
	 * no case for it, so a cancellation changes nothing on screen.
	 */
	public static final int MSG_DOWNLOAD_COMPLETED = 0;
	public static final int MSG_DOWNLOAD_CANCELLED = 1;
	public static final int MSG_DOWNLOAD_FAILED = 2;
	public static final int MSG_DOWNLOAD_PROGRESS = 3;

	private static final String PARAM_SECTION_DOWNLOAD = "paramSectionDonwload";
	/**
	 * Written as true in onSaveInstanceState, so onCreate can tell a recreation from a fresh
	 * launch and does not call download a second time.
	 */
	private static final String PARAM_INSTANCE_SAVED = "paramInstanceSaved";
	private static final String KEY_DOWNLOAD_PROGRESS = "downloadProgress";
	/**
	 * Records whether the failure dialog was visible when state was saved, so
	 * onRestoreInstanceState can show it again.
	 */
	private static final String PARAM_SHOW_DOWNLOAD_FAIL_DIALOG = "paramDownloadFailDialog";

	private BeanContainer container;

	private SectionDownloadParam param;
	private SectionDetailParam detailParam;
	private AbstractSectionDetail sectionDetail;
	private ImageView downloadImageView;

	private View progressBaseView;
	private View progressBar;

	/**
	 * Resolved from the bean container by resource type. The listener is registered in onCreate
	 * and unregistered in onDestroy.
	 */
	private DownloadService<AbstractSectionDetail> downloadService;
	/**
	 * Keeps the last failure dialog so showDownloadFailDialog can avoid stacking a second one on
	 * top of a visible one.
	 */
	private CustomAlertDialog downloadFailDialog;

	@Override
	protected boolean useDownloadBroadcastHelper() {
		return false;
	}

	/**
	 * Packs the detail, param and resource type into one parcelable extra. The caller gets
	 * RESULT_OK only after the user confirms the completion dialog; back and stop leave the
	 * default RESULT_CANCELED.
	 */
	public static void startActivityForResult(Activity owner, int requestCode, AbstractSectionDetail sectionDetail,
			SectionDetailParam param, ResourceType resouceType) {
		Intent intent = new Intent(owner, SectionDownloadActivity.class);
		intent.putExtra(PARAM_SECTION_DOWNLOAD, new SectionDownloadParam(param, sectionDetail, resouceType));
		owner.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_section_download_layout);

		container = BeanContainerImpl.instance();

		final Intent intent = getIntent();
		// This param must be present, because getResourceType reads it and the service lookup
		// below depends on it.
		param = (SectionDownloadParam) intent.getParcelableExtra(PARAM_SECTION_DOWNLOAD);
		detailParam = param.detailParam;
		sectionDetail = param.sectionDetail;

		// The listener is registered before startDownload, so it is already in place when the
		// first callback arrives.
		downloadService = container.getBean(getResourceType().clazz.downloadService);
		downloadService.registerListener(downloadListener);

		// On recreation the download is assumed to be still running in the service or already
		// finished; the saved-state path checks the database instead of starting again.
		if (savedInstanceState == null
				|| savedInstanceState.getBoolean(PARAM_INSTANCE_SAVED, false) == false) {
			startDownload();
		}

		initTitle();
		initHorizontalProgressBar();
		// initViews assigns downloadImageView, which downloadImage reads in onResume, and onResume
		// runs after onCreate.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Binds the image downloader helper to this activity and turns on error toasts only while
		// the activity is in the foreground; onPause undoes both.
		CameraImageDownloaderHelper.setCurrentContext(this);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);

		// Reloads the image on every resume, because onPause releases its bitmap.
		downloadImage();
		showDownloadFailDialogFromDB();
	}
	
	/*
	 * downloadFailDialog 정보가 유실된 채 resume 되었을 때를 위한 처리.
	 * 해당 섹션이 다운로드 실패 상태인지를 확인하여 다시 실패안내 메시지를 보여줌
	 */
	private void showDownloadFailDialogFromDB() {
		// The database check runs in executeExceptionSafely and its boolean reaches onResult,
		// where the dialog is decided.
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				return isDownloadCompleted();
			}

			@Override
			public void onResult(boolean result, Exception e) {
				if (result == false) {
					// A section that is not marked downloaded but is still being downloaded is in
					// progress, not failed, so no dialog is shown for it.
					if (!downloadService.isDownloading(sectionDetail.getSectionId())) {
						showDownloadFailDialog();
					}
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

		ImageCacheHelper.releaseBitmapInImageView(downloadImageView);
	}

	@Override
	public void onBackPressed() {
		// Logs a cancel event labelled "close" with the section id before the default back
		// handling finishes the activity.
		NStatHelper.sendEvent(getResourceType().nstat.sectionDownloadCancel, "close", String.valueOf(sectionDetail.getSectionId()));
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		ImageCacheHelper.releaseBitmapInImageView(downloadImageView);
		// Unregistering stops the service from sending callbacks to this destroyed instance.
		downloadService.unregisterListener(downloadListener);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(PARAM_INSTANCE_SAVED, true);
		outState.putBoolean(PARAM_SHOW_DOWNLOAD_FAIL_DIALOG, downloadFailDialog != null && downloadFailDialog.isShowing());
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Read before the task starts, so the final local can be captured by the callback.
		final boolean isDownloadFailDialogShowing = savedInstanceState.getBoolean(PARAM_SHOW_DOWNLOAD_FAIL_DIALOG, false);

		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				return isDownloadCompleted();
			}

			@Override
			public void onResult(boolean result, Exception e) {
				// A download that finished while the activity was being recreated brings back the
				// completion dialog. Otherwise the failure dialog comes back only if it was
				// showing when state was saved.
				if (result) {
					showDownloadCompleteDialog();
				} else {
					if (isDownloadFailDialogShowing) {
						// onResume can make the same call; the isShowing guard in
						// showDownloadFailDialog keeps only one dialog.
						showDownloadFailDialog();
					}
				}
			}
		});
		
		task.execute();
	}

	/**
	 * The service can report other sections too, so each callback compares section ids. UI work is
	 * handed to the handler instead of being done in the callback.
	 */
	DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onProgress(long sectionId, int progress) {
			if (sectionDetail.getSectionId() == sectionId) {
				Message msg = handler.obtainMessage();
				msg.what = MSG_DOWNLOAD_PROGRESS;
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_DOWNLOAD_PROGRESS, progress);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
		
		@Override
		public void onResult(long sectionId, ResultType resultType, Exception e) {
			if (sectionDetail.getSectionId() == sectionId) {
				Message msg = handler.obtainMessage();
				if (resultType == ResultType.SUCCESS) {
					msg.what = MSG_DOWNLOAD_COMPLETED;
				} else  if (resultType == ResultType.CANCELLED) {
					msg.what = MSG_DOWNLOAD_CANCELLED;
				} else {
					// Any result other than SUCCESS or CANCELLED, including an unknown type, is
					// treated as a failure.
					msg.what = MSG_DOWNLOAD_FAILED;
				}
				handler.sendMessage(msg);
			}
		}
	};

	private void startDownload() {
		downloadService.download(sectionDetail);
	}

	/**
	 * 해당 섹션이 다운로드 완료된 상태인지 DB로 체크
	 * @return 다운로드 완료 됏는지
	 */
	private boolean isDownloadCompleted() {
		SectionMeta sectionMeta;
		// A new DBContainer is opened for each check and closed in finally, even when the DAO
		// lookup throws.
		DBContainer db = new DBContainer();
		try {
			sectionMeta = getResourceType().getSectionMetaDao(db).get(sectionDetail.getSectionId());
		} finally {
			db.close();
		}
		// A missing SectionMeta row counts as not downloaded.
		return sectionMeta != null && sectionMeta.isDownloaded();
	}

	/**
	 * Created during activity construction, so it is tied to that thread's looper and runs the UI
	 * updates there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DOWNLOAD_PROGRESS:
					int progress = msg.getData().getInt(KEY_DOWNLOAD_PROGRESS);
					// The bar starts at zero width from initHorizontalProgressBar and is resized
					// within progressBaseView from the progress value.
					DownloadProgressHelper.updateProgressUI(SectionDownloadActivity.this, progress, progressBaseView, progressBar);
					break;
				case MSG_DOWNLOAD_COMPLETED:
					completedDownload();
					break;
				case MSG_DOWNLOAD_FAILED:
					showDownloadFailDialog();
					break;
			}
		}

	};

	private void initTitle() {
		TextView titleText = (TextView) findViewById(R.id.deco_title_text);
		titleText.setText(R.string.download_title);
		// A null color array leaves the title bar's layout background unchanged.
		int[] color = detailParam.headerGradientColor;
		if (color != null) {
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
			((View) titleText.getParent()).setBackgroundDrawable(gd);
		}
	}

	private void initHorizontalProgressBar() {
		progressBaseView = findViewById(R.id.section_download_progress_base);
		progressBar = findViewById(R.id.section_download_progress_bar);

		progressBar.getLayoutParams().width = 0;
	}

	private void initViews() {
		ImageButton downloadStopBtn = (ImageButton) findViewById(R.id.section_download_stop_btn);
		downloadStopBtn.setBackgroundColor(0);
		// With no detail, the text views keep their layout defaults and downloadImageView stays
		// null, which downloadImage checks for.
		if (sectionDetail != null) {
			// set author
			TextView authorView = (TextView) findViewById(R.id.section_download_author);
			authorView.setText(sectionDetail.author);

			// set category name
			TextView nameView = (TextView) findViewById(R.id.section_download_name);
			nameView.setText(sectionDetail.name);

			// set downloadable date
			TextView downloadableDateView = (TextView) findViewById(R.id.section_download_downloadable_date);
			downloadableDateView.setText(SectionDateHelper.getDownloadableDateString(this, sectionDetail.downloadableDate));

			// set available days
			TextView availableDaysView = (TextView) findViewById(R.id.section_download_available_days);
			availableDaysView.setText(SectionDateHelper.getAvailableDaysString(this, sectionDetail.availableDays));

			// set file capacity
			TextView capacityView = (TextView) findViewById(R.id.section_download_file_capacity);
			// Divides by 1024 twice; for example 1572864 gives 1.5 and shows "1.5". Any value
			// under 0.1 uses the small-size string instead. Locale.ENGLISH keeps a dot as the
			// decimal separator.
			float size = sectionDetail.packageSize / 1024f / 1024f;
			if (size >= 0.1) {
				String fileSize = String.format(Locale.ENGLISH, "%.1f", size);
				capacityView.setText(String.format(getString(R.string.text_font_download_size), fileSize));
			} else {
				capacityView.setText(R.string.text_font_download_small_size);
			}

			// set image
			downloadImageView = (ImageView) findViewById(R.id.section_download_image);

			getResourceType().updateSectionImageViewBackground(downloadImageView, sectionDetail);

			// set description
			TextView descView = (TextView) findViewById(R.id.section_download_description);
			descView.setText(getResourceType().string.downloadDesc);
		}
	}

	private void downloadImage() {
		if (downloadImageView != null && sectionDetail != null) {
			DecoImageDownloader.download("noResourceSmallImageDownloader", sectionDetail.getRepresnetativeUrl(),
					downloadImageView);
		}
	}

	private void completedDownload() {
	    // Skips the dialog when the activity is already finishing, for example after the stop
	    // button called finish.
	    if (!isFinishing()) {
	        showDownloadCompleteDialog();
	    }
	}

	public void onClickDownloadStopBtn(View v) {
		NStatHelper.sendEvent(getResourceType().nstat.sectionDownloadCancel, "select", String.valueOf(sectionDetail.getSectionId()));
		// Cancels this section in the service, then finishes without setting a result.
		downloadService.cancel(sectionDetail.getSectionId());
		finish();
	}

	private void showDownloadCompleteDialog() {
		int availableDays = sectionDetail.availableDays;

		String validStr;
		// Zero or negative days means no limit. Otherwise today's date is moved forward by
		// availableDays, so 7 shows the date one week ahead as yyyy-MM-dd.
		if (availableDays <= 0) {
			validStr = getString(R.string.unlimited_available_days);
		} else {
			// 사용기간
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, availableDays);
			Date date = calendar.getTime();
			SimpleDateFormat validSimpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			validStr = String.format(getString(R.string.available_days_grid), validSimpleDate.format(date));
		}
		StringBuilder sb = new StringBuilder(sectionDetail.name + "\n");
		sb.append(validStr);

		CustomAlertDialogWithTitle.Builder builder = new CustomAlertDialogWithTitle.Builder(this);
		builder.setTitle(R.string.download_complete).setMessage(sb.toString())
				.setRightButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
						finish();
					}
				});
		CustomAlertDialogWithTitle dialog = builder.create();
		// Not cancelable, so the only way out is the confirm button, which sets RESULT_OK and
		// finishes.
		dialog.setCancelable(false);

		AlertDialogHelper.showDialogSafely(dialog);
	}

	private void showDownloadFailDialog() {
		// Builds a new dialog only when none exists or the previous one is no longer showing.
		if (downloadFailDialog == null || downloadFailDialog.isShowing() == false) {

			DialogInterface.OnClickListener btnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						NStatHelper.sendEvent(getResourceType().nstat.sectionDownloadError, "okbutton");
						// Retries with the same detail. The listener is still registered, so
						// progress and results for the new attempt reach this screen.
						downloadService.download(sectionDetail);
					} else {
						NStatHelper.sendEvent(getResourceType().nstat.sectionDownloadError, "backbutton");
						finish();
					}
				}
			};

			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(SectionDownloadActivity.this);
			builder.setMessage(String.format(getString(getResourceType().string.downloadFail), sectionDetail.name))
					.setPositiveButton(R.string.download_retry, btnClickListener)
					.setNegativeButton(R.string.download_cancel_btn, btnClickListener);
			downloadFailDialog = builder.show();
		}
	}

	@Override
	public ResourceType getResourceType() {
		// Read from the intent param, so it is usable only once onCreate has assigned param.
		return param.resourceType;
	}
}
