/*
 * Shows the details of one downloadable text font passed in through the intent, loads its name and
 * preview images from the server, and offers a button that opens the font download screen.
 * onCreate reads the font and the beauty-mode flag, registers a listener with FontDownloadService,
 * fills the text rows and builds the two image URLs. onResume then starts the image downloads and
 * sets the button from the service's in-progress state or from the database. Service callbacks for
 * this font go through a Handler that updates the button, and the main layout appears only once
 * both images have loaded. Bitmaps are released 600 ms after a pause unless the activity resumes
 * first.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import jp.quatenex.pick.android.camera.common.helper.DateHelper;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.FontDownloadService;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.camera.shooting.model.DownloadButtonType;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.common.util.NetworkUtils;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextFontDownloadDetailActivity extends BaseActivity implements NStatModeAware {

	private static final String PARAM_LOCALED_FONT = "paramLocaledFont";
	private static final String PARAM_IS_BEAUTY_MODE = "paramIsBeautyMode";

	/**
	 * Request code for TextFontDownloadActivity, which is started from the download button;
	 * onActivityResult reacts only to this code.
	 */
	private static final int REQ_CODE_TEXT_FONT_DOWNLOAD = 8000;

	/**
	 * Pieces joined by getImageUrl to form the image URLs of the name and preview images.
	 */
	public static final String BASE_TEXT_FONT_RULE = "font/";
	public static final String BASE_TEXT_FONT_IMAGE_RULE = ".png";
	public static final String BASE_TEXT_FONT_DETAIL_NAME_IMAGE_TYPE = "_sn_a_";
	public static final String BASE_TEXT_FONT_DETAIL_PREVIEW_IMAGE_TYPE = "_dp_a_";

	private LocaledFont localedFont;
	private boolean isBeautyMode = false;

	private Button downloadButton;
	private ImageView nameImageView;
	private ImageView previewImageView;

	private ImageDownloader imageDownloader;
	private String nameImageUrl;
	private String previewImageUrl;

	private BeanContainer container;

	private FontDownloadService fontDownloadService;

	/**
	 * The service may report on any font, so each callback is dropped unless sectionId equals this
	 * font's id. Matching events go through the handler, so the button is updated by the handler
	 * and not directly in the callback.
	 */
	DownloadListener fontDownloadListener = new DownloadListener() {
		@Override
		public void onProgress(long sectionId, int progress) {
			if (localedFont.getId() == sectionId) {
				Message msg = handler.obtainMessage();
				msg.what = TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_PROGRESS;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onResult(long sectionId, ResultType resultType, Exception e) {
			if (localedFont.getId() == sectionId) {
				Message msg = handler.obtainMessage();
				// SUCCESS maps to COMPLETED and CANCELLED to CANCELLED; every other result type is
				// reported as FAILED.
				if (resultType == ResultType.SUCCESS) {
					msg.what = TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_COMPLETED;
				} else if (resultType == ResultType.CANCELLED) {
					msg.what = TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_CANCELLED;
				} else {
					msg.what = TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_FAILED;
				}

				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Created in a field initializer, so it binds to the looper of the thread that builds the
	 * activity. COMPLETED also sets RESULT_OK, so the caller sees success even if the user leaves
	 * with Back. CANCELLED and FAILED both return the button to FREE_DOWNLOAD, and each progress
	 * tick sets DOWNLOADING again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_COMPLETED:
				updateDownloadButton(DownloadButtonType.DOWNLOADED);
				setResult(RESULT_OK);
				break;
			case TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_CANCELLED:
				updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
				break;
			case TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_FAILED:
				updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
				break;
			case TextFontDownloadActivity.MSG_TEXT_FONT_DOWNLOAD_PROGRESS:
				updateDownloadButton(DownloadButtonType.DOWNLOADING);
				break;
			}
		}
	};

	public static void startActivity(Activity owner, LocaledFont localedFont, boolean isBeautyMode) {
		ProcessPolicyStrategy strategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
		// The target class comes from the current process policy strategy rather than being fixed
		// to this class.
		Intent intent = new Intent(owner, strategy.getTextActivityStrategy().getTextFontDownloadDetailActivityClass());
		intent.putExtra(PARAM_LOCALED_FONT, localedFont);
		intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
		// The result arrives in the caller under request code
		// TextFontDownloadListActivity.REQ_CODE_DOWNLOAD_FONT.
		owner.startActivityForResult(intent, TextFontDownloadListActivity.REQ_CODE_DOWNLOAD_FONT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_text_font_download_detail_layout);

		container = BeanContainerImpl.instance();

		imageDownloader = container.getBean("noResourceSmallImageDownloader", ImageDownloader.class);

		localedFont = (LocaledFont) getIntent().getSerializableExtra(PARAM_LOCALED_FONT);
		isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);

		// Registration here is paired with unregisterListener in onDestroy, so callbacks arrive
		// for the whole life of the activity, including while it is paused.
		initSectionDownloadService();

		initTitle();

		initTextFontDetailViews();

		// A missing font shows the temporary error without a refresh button. An expired font shows
		// the not-accessible error. Otherwise the loading view stays up until both images have
		// arrived.
		if (localedFont == null) {
			showErrorLayout(ErrorType.TEMPORAL_ERROR);
		} else {
			showLoadingLayout();
			if (localedFont.font.isDownloadableExpired()) {
				showErrorLayout(ErrorType.NOT_ACCESSIBLE_ERROR);
			} else {
				setTextFontDetailInformation();
			}
		}
	}

	private void initSectionDownloadService() {
		fontDownloadService = container.getBean(FontDownloadService.class);
		fontDownloadService.registerListener(fontDownloadListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CameraImageDownloaderHelper.setCurrentContext(this);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);
		restoreBitmap();

		// A download already running in the service takes priority; otherwise the saved status is
		// read from the database in the background.
		if (localedFont != null && fontDownloadService.isDownloading(localedFont.getId())) {
			updateDownloadButton(DownloadButtonType.DOWNLOADING);
		} else {
			updateDownloadButtonFromDB();
		}
		// Clearing the flag makes a still-pending delayed release from onPause skip releasing the
		// bitmaps.
		paused = false;
	}

	/**
	 * Shared between onPause, its delayed runnable and onResume; true means no resume has happened
	 * since the last pause.
	 */
	boolean paused = false;

	@Override
	protected void onPause() {
		super.onPause();
		CameraImageDownloaderHelper.setCurrentContext(null);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false);
		// The bitmaps are released only if the activity is still paused after PAUSE_DELAY, so a
		// brief pause and resume keeps the images. Every pause posts its own runnable, and each
		// one checks the same flag when it runs.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!paused) {
					LOG.debug("pause canceled!!");
				} else {
					LOG.debug("=== delayed onPause()");
					releaseBitmap();
				}
			}
		}, PAUSE_DELAY);
		paused = true;
	}

	private static final int PAUSE_DELAY = 600;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fontDownloadService.unregisterListener(fontDownloadListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the download screen closes this screen, and it passes RESULT_OK on
		// to the caller; any other result leaves the screen open.
		switch (requestCode) {
			case REQ_CODE_TEXT_FONT_DOWNLOAD :
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}

	private void initTitle() {
		TextView titleText = (TextView) findViewById(R.id.deco_title_text);
		titleText.setText(R.string.text_font_download_detail);
	}

	/**
	 * Reached only from the refresh button on the network error layout; it starts the two image
	 * downloads again.
	 */
	private void refresh() {
		showLoadingLayout();
		downloadImage();
	}

	private void showTextFontDetailLayout() {
		findViewById(R.id.text_font_download_detail_loading_view).setVisibility(View.GONE);
		findViewById(R.id.text_font_download_detail_error_layout).setVisibility(View.GONE);
		findViewById(R.id.text_font_download_detail_main_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * Confirming only sends the "okselect" statistics event; the dialog cannot be cancelled and
	 * this screen stays open.
	 */
	private void showNotAccessibleErrorDialog() {
		new CustomAlertDialog.Builder(this)
			.setMessage(R.string.text_font_not_accessible_error)
			.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FontListHelper.sendOnNStatEvent(getNStatMode(), "cmr_fds",
							"okselect", localedFont.getEnglishFontName());
				}
			})
			.setCancelable(false)
			.show();
	}

	private void initTextFontDetailViews() {
		nameImageView = (ImageView) findViewById(R.id.text_font_download_detail_name_image);
		previewImageView = (ImageView) findViewById(R.id.text_font_download_detail_preview_image);
		downloadButton = (Button) findViewById(R.id.text_font_download_btn);

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Continues only when the network helper returns true. Expiry is checked again
				// here, so a font that expired after onCreate shows the dialog instead of opening
				// the download screen.
				if (NetworkUtils.showErrorToastIfNetworkNotAvailable()) {
					if (localedFont.font.isDownloadableExpired()) {
						showNotAccessibleErrorDialog();
					} else {
						FontListHelper.sendOnNStatEvent(getNStatMode(), "cmr_fds",
								"select", localedFont.getEnglishFontName());
						TextFontDownloadActivity.startActivityForResult(TextFontDownloadDetailActivity.this, REQ_CODE_TEXT_FONT_DOWNLOAD, localedFont, isBeautyMode);
					}
				}
			}
		});
	}

	private void setTextFontDetailInformation() {
		if (localedFont == null) {
			return;
		}

		Font font = localedFont.font;

		TextView authorTextView = (TextView) findViewById(R.id.text_font_download_detail_author);
		authorTextView.setText(String.format(getString(R.string.text_font_download_provider), font.author));

		TextView downloadableDateTextView = (TextView) findViewById(R.id.text_font_download_detail_downloadable_date);
		String downloadableDateString = DateHelper.getDownloadableDateString(this, font.downloadableDate);
		String unlimitedDownloadableDateString = getString(R.string.unlimited_downloadable_date);
		// The row is hidden by comparing the helper's text with the "unlimited" string, so it
		// depends on the helper returning exactly that resource text.
		if (unlimitedDownloadableDateString.equals(downloadableDateString)) {
			downloadableDateTextView.setVisibility(View.GONE);
		} else {
			downloadableDateTextView.setVisibility(View.VISIBLE);
			downloadableDateTextView.setText(downloadableDateString);
		}

		TextView availableDaysTextView = (TextView) findViewById(R.id.text_font_download_detail_available_days);
		String availableDaysString = DateHelper.getAvailableDaysString(this, font.availableDays);
		String unlimitedAvailableDaysString = getString(R.string.unlimited_available_days);
		if (unlimitedAvailableDaysString.equals(availableDaysString)) {
			availableDaysTextView.setVisibility(View.GONE);
		} else {
			availableDaysTextView.setVisibility(View.VISIBLE);
			availableDaysTextView.setText(availableDaysString);
		}

		TextView capacityTextView = (TextView) findViewById(R.id.text_font_download_detail_capacity);
		// Bytes are converted to MiB in floating point. For example, 1,572,864 bytes becomes 1.5
		// and shows "1.5", while 50,000 bytes is about 0.048, which is below 0.1 and shows the
		// small-size text. Locale.ENGLISH keeps the dot as the decimal separator.
		float size = ((float)font.fileSize / 1024 / 1024) ;
		if (size >= 0.1f) {
			String fileSize = String.format(Locale.ENGLISH, "%.1f", size);
			capacityTextView.setText(String.format(getString(R.string.text_font_download_size), fileSize));
		} else {
			capacityTextView.setText(R.string.text_font_download_small_size);
		}

		TextView descriptionTextView = (TextView) findViewById(R.id.text_font_download_detail_description);
		if (StringUtils.isBlank(font.description)) {
			descriptionTextView.setVisibility(View.GONE);
		} else {
			descriptionTextView.setText(font.description);
			descriptionTextView.setVisibility(View.VISIBLE);
		}

		TextView copyrightTextView = (TextView) findViewById(R.id.text_font_download_detail_copyright);
		if (StringUtils.isBlank(font.copyright)) {
			copyrightTextView.setVisibility(View.GONE);
		} else {
			copyrightTextView.setText(font.copyright);
			copyrightTextView.setVisibility(View.VISIBLE);
		}

		// Only the URLs are built here; the downloads start in onResume, which runs after
		// onCreate. When the font is missing or expired this method does not run, so both URLs
		// stay null.
		nameImageUrl = getImageUrl(BASE_TEXT_FONT_DETAIL_NAME_IMAGE_TYPE);
		previewImageUrl = getImageUrl(BASE_TEXT_FONT_DETAIL_PREVIEW_IMAGE_TYPE);
	}

	private void showLoadingLayout() {
		findViewById(R.id.text_font_download_detail_loading_view).setVisibility(View.VISIBLE);
		findViewById(R.id.text_font_download_detail_error_layout).setVisibility(View.GONE);
		findViewById(R.id.text_font_download_detail_main_layout).setVisibility(View.GONE);
	}

	/**
	 * Only NETWORK_ERROR shows the refresh button and gives it a refresh listener; the other two
	 * types hide it.
	 */
	private void showErrorLayout(ErrorType errorType) {
		findViewById(R.id.text_font_download_detail_loading_view).setVisibility(View.GONE);
		findViewById(R.id.text_font_download_detail_main_layout).setVisibility(View.GONE);
		View errorView = findViewById(R.id.text_font_download_detail_error_layout);
		errorView.setVisibility(View.VISIBLE);

		ImageView errorImage = (ImageView) errorView.findViewById(R.id.download_error_image);
		TextView textView = (TextView) errorView.findViewById(R.id.download_error_text);
		View refreshBtn = errorView.findViewById(R.id.download_refresh_btn);

		if (errorType == ErrorType.NOT_ACCESSIBLE_ERROR) {
			errorImage.setImageResource(R.drawable.camera_list_error02);
			textView.setText(R.string.text_font_not_accessible_error);
			refreshBtn.setVisibility(View.GONE);
		} else if (errorType == ErrorType.NETWORK_ERROR) {
			errorImage.setImageResource(R.drawable.camera_list_error01);
			textView.setText(R.string.exception_network);
			refreshBtn.setVisibility(View.VISIBLE);
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refresh();
				}
			});
		} else {
			errorImage.setImageResource(R.drawable.camera_list_error01);
			textView.setText(R.string.exception_temporal_toast);
			refreshBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Restoring reloads both images by downloading them again, since releaseBitmap cleared them
	 * from the views.
	 */
	private void restoreBitmap() {
		downloadImage();
	}

	private void releaseBitmap() {
		ImageCacheHelper.releaseBitmapInImageView(nameImageView);
		ImageCacheHelper.releaseBitmapInImageView(previewImageView);
	}

	private void downloadImage() {
		// Blank URLs are skipped, so a missing or expired font never triggers a download and its
		// error layout stays in place.
		if (StringUtils.isNotBlank(nameImageUrl)) {
			imageDownloader.download(nameImageUrl, nameImageView, imageDownloaderListener);
		}

		if (StringUtils.isNotBlank(previewImageUrl)) {
			imageDownloader.download(previewImageUrl, previewImageView, imageDownloaderListener);
		}

	}

	private void updateDownloadButtonFromDB() {
		HandyAsyncTaskEx task;
		task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

			// Written on the background side and read later in onResult.
			DownloadedFont downloadedFont = null;

			@Override
			public boolean executeExceptionSafely() throws Exception {
				DBContainer db = new DBContainer();
				try {
					// The database is closed in the finally block even when the lookup throws.
					downloadedFont = db.downloadedFontDao.get(localedFont.getId());
				} finally {
					db.close();
				}
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				// Only a DOWNLOADED status changes the button; a missing row or another status
				// leaves the button as it is.
				if (downloadedFont != null) {
					if (downloadedFont.downloadStatus.isDownloaded()) {
						updateDownloadButton(DownloadButtonType.DOWNLOADED);
					}
				}
			}
		});

		task.execute();

	}

	private void updateDownloadButton(DownloadButtonType downloadButtonType) {
		// The button's appearance is chosen by the enum constant itself.
		downloadButtonType.setButton(downloadButton);
	}


	private String getImageUrl(String type) {
		if (localedFont == null) {
			return null;
		}

		Font font = localedFont.font;

		// Worked example with font id 12, fileName "abc", version 3 and the name-image type: the
		// result is the server string followed by "font/12/12_abc_sn_a_3.png".
		StringBuilder sb = new StringBuilder(CameraServerHelper.getServer());
		sb.append(BASE_TEXT_FONT_RULE);
		sb.append(font.id + "/" + font.id + "_" + font.fileName);
		sb.append(type + font.version + BASE_TEXT_FONT_IMAGE_RULE);
		return sb.toString();
	}

	/**
	 * One listener serves both image downloads, so its completion logic must work out which images
	 * are already present.
	 */
	public ImageDownloaderListener imageDownloaderListener = new ImageDownloaderListener();
	public class ImageDownloaderListener extends ImageDownloaderListenerImpl {
		public ImageDownloaderListener() {
			super(0, TextFontDownloadDetailActivity.this);
		}

		@Override
		public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap safeBitmap) {
			super.onLoadCompleted(iv, result, safeBitmap);
			// A failed load switches to the network error layout, but the method still goes on to
			// the checks below.
			if (!result) {
				showErrorLayout(ErrorType.NETWORK_ERROR);
			}

			// Both images must be ready, which is detected by a SafeBitmap tag on each view. The
			// first load to finish returns here, and the second one sizes the views and shows the
			// layout.
			if (nameImageView.getTag(R.id.safe_bitmap_tag) == null || previewImageView.getTag(R.id.safe_bitmap_tag) == null) {
				return;
			}

			float density = getResources().getDisplayMetrics().density;

			SafeBitmap nameBitamp = (SafeBitmap) nameImageView.getTag(R.id.safe_bitmap_tag);
			// The view height is the bitmap height times density/1.6, rounded up. For example, a
			// 100 px bitmap at density 3.0 gives 187.5, which becomes 188; at density 1.6 the
			// height equals the bitmap height.
			int nameImageViewHeight = (int) Math.ceil(nameBitamp.getHeight() * (density / 1.6f));
			FrameLayout.LayoutParams nameLayoutParams = (FrameLayout.LayoutParams) nameImageView.getLayoutParams();
			nameLayoutParams.height = nameImageViewHeight;

			SafeBitmap previewBitamp = (SafeBitmap) previewImageView.getTag(R.id.safe_bitmap_tag);
			int previewImageViewHeight = (int) Math.ceil(previewBitamp.getHeight() * (density / 1.6f));
			FrameLayout.LayoutParams previewLayoutParams = (FrameLayout.LayoutParams) previewImageView.getLayoutParams();
			previewLayoutParams.height = previewImageViewHeight;

			showTextFontDetailLayout();
		}
	}

	/**
	 * Chooses the image and text of the error layout, and whether it shows a refresh button.
	 */
	enum ErrorType {
		NOT_ACCESSIBLE_ERROR,
		NETWORK_ERROR,
		TEMPORAL_ERROR
	}

	@Override
	public NStatHelper.NStatMode getNStatMode() {
		// Passed to the statistics events sent by the download button and the expiry dialog.
		return isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
	}
}
