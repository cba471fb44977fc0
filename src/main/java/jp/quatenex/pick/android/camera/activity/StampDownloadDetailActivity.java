/*
 * Shows the detail page for one stamp section and keeps its download button in step with download,
 * purchase and app-install state. The section comes from saved state or is loaded in the
 * background, fetching the shared overview first when its summary is missing. The loaded section
 * fills a list adapter with thumbnail URLs. Button state is fed by the shared download service's
 * callbacks (relayed through a main-thread handler), the database's downloaded flag, whether an
 * advertised app is installed, and billing broadcasts. A download click checks network, expiry and
 * paid status, may start a purchase and wait for its broadcast, then opens the stamp download
 * screen for a result. A successful result finishes this screen with RESULT_OK.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.pick.android.camera.billing.BillingUtil;
import jp.quatenex.pick.android.camera.billing.MarketInfo;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;
import jp.quatenex.pick.android.camera.deco.adapter.StampDownloadDetailAdapter;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.resource.bo.EmptyOnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.helper.LogHelper;
import jp.quatenex.pick.android.camera.resource.model.AppAdvertiseMeta;
import jp.quatenex.pick.android.camera.resource.model.ManualSection;
import jp.quatenex.pick.android.camera.resource.model.SaleType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.camera.resource.service.SectionDownloadService;
import jp.quatenex.pick.android.camera.shooting.model.DownloadButtonType;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.common.helper.BroadcastReceiverHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.common.helper.WebBrowserHelper;
import jp.quatenex.pick.android.common.util.NetworkUtils;
import jp.quatenex.pick.camera.R;

public class StampDownloadDetailActivity extends BaseActivity {
	private static final LogObject LOG = new LogObject("StampDownloadDetail");
	/**
	 * getBaseUrl joins server, "stamp/", the section id and "/", and each thumbnail URL appends
	 * the stamp id and "_a.png"; for section 12 and stamp 3 that is server + "stamp/12/3_a.png".
	 */
	public static final String BASE_STAMP_RULE = "stamp/";
	public static final String BASE_THUMB_IMAGE_RULE = "_a.png";
	public static final String BASE_IMAGE_RULE = ".png";
	/**
	 * Intent extra keys, plus the Bundle key under which the loaded section is saved across
	 * recreation.
	 */
	private static final String PARAM_STAMP_SECTION_ID = "stampSectionId";
	private static final String PARAM_MANUAL_SECTION = "paramManualSection";
	private static final String PARAM_FROM_LIVE_MODE = "fromLiveMode";
	private static final String PARAM_FROM_SHARE = "fromShare";
	private static final String PARAM_IS_BEAUTY_MODE = "isBeautyMode";
	/**
	 * Stat area codes. LDO is chosen when launched from live mode, and comparing against it later
	 * tells StampDownloadActivity whether the flow started in live mode.
	 */
	private static final String AREA_CODE_LDO = "cmr_ldo";
	private static final String AREA_CODE_SDS = "cmr_sds";
	/**
	 * Matched in onActivityResult to recognise the return from StampDownloadActivity.
	 */
	private static final int REQ_CODE_STAMP_DOWNLOAD = 7000;
	private boolean fromShare = false;
	/**
	 * Loads the section in the background; getManualSection is read only after its onDataLoaded
	 * callback.
	 */
	private ManualSectionBoImpl setctionBo;
	private ImageDownloader smallImageDownloader;
	private ImageDownloader bigImageDownloader;
	/**
	 * Null until restored or loaded; callers that may run before loading check it first.
	 */
	private ManualSection manualSection;
	private BeanContainer container;
	private ListView listView;
	private StampDownloadDetailAdapter adapter;
	private boolean isBeautyMode;

	private String nClickAreaCode;

	/**
	 * Registered only for APP_ADVERTISEMENT sections and only while resumed. Reacts to a newly
	 * added package whose name equals the advertised app id.
	 */
	BroadcastReceiver appInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( Intent.ACTION_PACKAGE_ADDED.equals(action) ) {
				AppAdvertiseMeta appMeta = manualSection.advertisedApp;
				if (appMeta != null) {
					String appId = appMeta.appId;
					// For a package broadcast the data URI's scheme-specific part is the package
					// name, matching the "package" scheme in the filter.
					String packageName = intent.getData().getSchemeSpecificPart();
					if (!StringUtils.isBlank(appId) && appId.equals(packageName)) {
						updateAppInstallView();
						// Moves the button from disabled to free download once the required app is
						// present.
						if (adapter != null && adapter.getDownloadButtonType() == DownloadButtonType.DISABLE_DOWNLOAD) {
							updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
						}
					}
				}
			}
		}
	};

	/**
	 * Read from the intent extra, defaulting to 0; used to ignore download callbacks for other
	 * sections.
	 */
	private long sectionId;

	/**
	 * Shared service from the bean container; the listener is registered in onCreate and removed
	 * in onDestroy.
	 */
	private SectionDownloadService downloadService;

	/**
	 * The service can report on any section, so each callback is filtered by id and turned into a
	 * handler message. The handler applies the button change outside the callback.
	 */
	DownloadListener downloadListener = new DownloadListener() {
		public void onProgress(long sectionId, int percent) {
			if (StampDownloadDetailActivity.this.sectionId == sectionId) {
				Message msg = handler.obtainMessage();
				msg.what = SectionDownloadActivity.MSG_DOWNLOAD_PROGRESS;
				handler.sendMessage(msg);
			}
		}

		// SUCCESS maps to completed, CANCELLED to cancelled, and every other result type to
		// failed.
		public void onResult(long sectionId, ResultType resultType, Exception e) {
			if (StampDownloadDetailActivity.this.sectionId == sectionId) {
				Message msg = handler.obtainMessage();
				if (resultType == ResultType.SUCCESS) {
					msg.what = SectionDownloadActivity.MSG_DOWNLOAD_COMPLETED;
				} else if (resultType == ResultType.CANCELLED) {
					msg.what = SectionDownloadActivity.MSG_DOWNLOAD_CANCELLED;
				} else {
					msg.what = SectionDownloadActivity.MSG_DOWNLOAD_FAILED;
				}
				handler.sendMessage(msg);
			}
		}
	};
	/**
	 * Created lazily on first show and reused afterwards.
	 */
	private Dialog purchaseProgressDialog;


	/**
	 * Share-page entry: not live mode, not beauty mode, fromShare true.
	 */
	public static void startActivityForSharePage(Activity baseActivity, long sectionId) {
		startActivity(baseActivity, sectionId, false, false, true);
	}

	public static void startActivity(Activity beautyModeActivity, long sectionId, boolean fromLiveMode, boolean isBeautyMode) {
		startActivity(beautyModeActivity, sectionId, fromLiveMode, isBeautyMode, false);
	}

	/**
	 * Sends the SDV view log for this section id before launching.
	 */
	public static void startActivity(Activity beautyModeActivity, long sectionId, boolean fromLiveMode, boolean isBeautyMode, boolean fromShare) {
		LogHelper.sendLog(beautyModeActivity, LogHelper.LogType.SDV, String.valueOf(sectionId));

		Intent intent = new Intent(beautyModeActivity, StampDownloadDetailActivity.class);
		intent.putExtra(PARAM_STAMP_SECTION_ID, sectionId);
		intent.putExtra(PARAM_FROM_LIVE_MODE, fromLiveMode);
		intent.putExtra(PARAM_FROM_SHARE, fromShare);
		intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
		beautyModeActivity.startActivity(intent);
	}
	
	/**
	 * No fromShare extra is put here, so onCreate reads it as false.
	 */
	public static void startActivityForResult(Activity beautyModeActivity, long sectionId, int requestCode, boolean fromLiveMode, boolean isBeautyMode) {
		LogHelper.sendLog(beautyModeActivity, LogHelper.LogType.SDV, String.valueOf(sectionId));

		Intent intent = new Intent(beautyModeActivity, StampDownloadDetailActivity.class);
		intent.putExtra(PARAM_STAMP_SECTION_ID, sectionId);
		intent.putExtra(PARAM_FROM_LIVE_MODE, fromLiveMode);
		intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
		beautyModeActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before listView is looked up; showLoadingView and
		// setAppInstallViewVisibility touch listView and its layout params.
		setContentView(R.layout.camera_stamp_download_detail_layout);

		boolean fromLiveMode = getIntent().getBooleanExtra(PARAM_FROM_LIVE_MODE, false);
		this.nClickAreaCode = fromLiveMode ? AREA_CODE_LDO : AREA_CODE_SDS;

		fromShare = getIntent().getBooleanExtra(PARAM_FROM_SHARE, false);
		this.isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);

		this.container = BeanContainerImpl.instance();

		// Thumbnail and full-size image loaders handed to the adapter and cancelled in
		// releaseBitmap.
		smallImageDownloader = container.getBean("noResourceSmallImageDownloader", ImageDownloader.class);
		bigImageDownloader = container.getBean("noResourceBigImageDownloader", ImageDownloader.class);

		this.setctionBo = new ManualSectionBoImpl();
		this.listView = (ListView) findViewById(R.id.stamp_download_detail_list);

		initTitle();
		// Starts in the loading state; the list or error view replaces it once the section
		// resolves.
		showLoadingView();
		initSectionDownloadService();

		// Read after the service is registered, but before any UI refresh that compares against
		// it.
		sectionId = getIntent().getLongExtra(PARAM_STAMP_SECTION_ID, 0);
		if (savedInstanceState != null) {
			// Restores the section saved in onSaveInstanceState, so a recreated screen can skip
			// the network load.
			manualSection = (ManualSection) savedInstanceState.getSerializable(PARAM_MANUAL_SECTION);
		}
		
		// check the purchase status
		StampSectionSummary section = getSectionSummary(sectionId);

		// restore purchasing progress dialog
		if (BillingUtil.isPurchasing()) {
			// Re-shows the non-cancelable progress dialog when a purchase is still in flight, for
			// example after the activity was recreated mid-purchase.
			showPurchaseProgressDialog();
		}

		// Takes the fast path only when both the saved section and the overview summary exist.
		// Otherwise loadStampSection also fetches the overview when its summary is missing.
		if (manualSection != null && section != null) {
			onStampSectionLoaded();
		} else {
			loadStampSection();
		}
	}

	private void initSectionDownloadService() {
		downloadService = container.getBean(SectionDownloadService.class);
		downloadService.registerListener(downloadListener);
	}

	/**
	 * Register and unregister use the same sale-type condition, so they always pair up for a given
	 * section.
	 */
	private void registerAppInstallReceiver() {
		if (this.manualSection.saleType == SaleType.APP_ADVERTISEMENT) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			registerReceiver(appInstallReceiver, filter);
		}
	}

	private void unregisterAppInstallReceiver() {
		if (this.manualSection.saleType == SaleType.APP_ADVERTISEMENT) {
			BroadcastReceiverHelper.unregisterReceiverSafely(this, appInstallReceiver);
		}
	}

	/**
	 * Reads the SectionMeta row in the background. The command's field carries it to onResult,
	 * which only ever moves the button to DOWNLOADED and never back.
	 */
	private void updateDownloadButtonFromDB() {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			SectionMeta sectionMeta = null;

			public boolean executeExceptionSafely() throws Exception {
				DBContainer db = new DBContainer();
				try {
					sectionMeta = db.sectionMetaDao.get(sectionId);
				} finally {
					// The database is closed in finally, so a failing get still releases it.
					db.close();
				}
				return true;
			}

			public void onResult(boolean result, Exception exception) {
				if (sectionMeta != null && sectionMeta.isDownloaded()) {
					updateDownloadButton(DownloadButtonType.DOWNLOADED);
				}
			}
		});
		task.execute();
	}

	/**
	 * Does nothing before the adapter exists or when the type is unchanged, avoiding needless list
	 * rebinds.
	 */
	private void updateDownloadButton(DownloadButtonType type) {
		if (adapter != null && adapter.getDownloadButtonType() != type) {
			adapter.setDownloadBtnType(type);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Read by the delayed release runnable posted in onPause.
	 */
	boolean paused = false;

	@Override
	protected void onPause() {
		super.onPause();

		// While in the background, the image helper loses its context and download error toasts
		// are turned off; onResume reverses both.
		CameraImageDownloaderHelper.setCurrentContext(null);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false);

		// release bitmaps after a delay, unless the activity is resumed in the meantime
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!paused) {
					LOG.debug("pause canceled!!");
					return;
				}

				LOG.debug("=== delayed onPause()");
				releaseBitmap();
			}
		}, PAUSE_DELAY);

		// The section may still be loading, and unregisterAppInstallReceiver dereferences it.
		if (manualSection != null) {
			unregisterAppInstallReceiver();
		}

		paused = true;
	}

	/**
	 * Delay in milliseconds before bitmaps are released after pause.
	 */
	private static final int PAUSE_DELAY = 600;

	@Override
	protected void onResume() {
		super.onResume();

		CameraImageDownloaderHelper.setCurrentContext(this);
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);

		// Rebinding the rows lets images released during pause load again.
		restoreBitmap();

		// keep the downloading state while downloading; otherwise refresh the app install view
		if (downloadService.isDownloading(sectionId)) {
			// A running download takes priority over the app-install check, which could otherwise
			// reset the button to free or disabled.
			updateDownloadButton(DownloadButtonType.DOWNLOADING);
		}
		else {
			updateAppInstallView();
		}

		// Before the section has loaded, onDataLoaded in loadStampSection performs the same DB
		// update and receiver registration.
		if (manualSection != null) {
			updateDownloadButtonFromDB();
			registerAppInstallReceiver();
		}

		paused = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		downloadService.unregisterListener(downloadListener);
		// Unregisters the billing receiver registered in onStampSectionLoaded.
		BillingUtil.unregisterReceiver(this, billingListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the download screen closes this one; other results leave
		// it open.
		if (requestCode == REQ_CODE_STAMP_DOWNLOAD && resultCode == RESULT_OK) {
			setDownloadCompltionResultAndFinish();
		}
	}

	/**
	 * For paid sections the result carries an extra flag alongside RESULT_OK.
	 */
	private void setDownloadCompltionResultAndFinish() {
		Intent returnIntent = new Intent();
		if(manualSection.saleType == SaleType.PAID) {
			returnIntent.putExtra("paramShopStampDownloadComplete", true);
		}
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	private void initTitle() {
		TextView titleText = (TextView) findViewById(R.id.deco_title_text);
		titleText.setText(R.string.stamp_download_detail);
	}

	private final View.OnClickListener downloadBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Proceeds only when the network helper returns true.
			if (NetworkUtils.showErrorToastIfNetworkNotAvailable()) {
				StampSectionSummary section = getSectionSummary(sectionId);
				// getSectionSummary can return null when the overview lacks this id.
				boolean isPurchased = section.isPurchasedAndValid();

				// check if the stamp is still accessible
				if (!isPurchased && SectionDateHelper.isDownloadableExpired(manualSection.downloadableDate)) {
					showNotAccessibleErrorDialog();
				} else {
					// check the paid status
					if (checkPaidTypeDownloadableStatus(section, isPurchased)) {
						// log action stat
						String sectionIdStr = String.valueOf(sectionId);
						// Logs the "select" event, then opens the download screen for a result
						// handled in onActivityResult.
						DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "select", sectionIdStr);

						// start stamp download activity
						StampDownloadActivity.startActivityForResult(StampDownloadDetailActivity.this, REQ_CODE_STAMP_DOWNLOAD, manualSection, AREA_CODE_LDO.equals(nClickAreaCode), isBeautyMode);
					}
				}
			}
		}
	};

	private final View.OnClickListener homepageBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the section's link in a browser.
			WebBrowserHelper.startWebBrowser(StampDownloadDetailActivity.this, manualSection.link);
		}
	};

	/**
	 * Created on the main thread, so button updates from download callbacks run there. Cancel and
	 * failure both return the button to FREE_DOWNLOAD.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SectionDownloadActivity.MSG_DOWNLOAD_COMPLETED: // success
				updateDownloadButton(DownloadButtonType.DOWNLOADED);
				break;
			case SectionDownloadActivity.MSG_DOWNLOAD_CANCELLED: // cancel
				updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
				break;
			case SectionDownloadActivity.MSG_DOWNLOAD_FAILED: // fail
				updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
				break;
			case SectionDownloadActivity.MSG_DOWNLOAD_PROGRESS: // downloading
				updateDownloadButton(DownloadButtonType.DOWNLOADING);
				break;
			}
		}
	};

	/**
	 * Returns true for non-paid sections and for purchased ones not yet downloaded. Unpurchased
	 * paid sections start a purchase and return false; billingListener resumes the flow on its
	 * broadcast. Purchased and already downloaded sections get a dialog whose first button
	 * finishes with the completion result.
	 */
	private boolean checkPaidTypeDownloadableStatus(StampSectionSummary section, boolean isPurchased) {
		boolean canDownload = true;

		if (manualSection.saleType == SaleType.PAID) {
			if (!isPurchased) { // not purchased yet
				// show progress dialog
				showPurchaseProgressDialog();

				MarketInfo marketInfo = section.marketInfo;
				// A missing market info or blank current price is passed as null.
				String price = (marketInfo == null || StringUtils.isBlank(marketInfo.currentPrice)) ? null: marketInfo.currentPrice;

				// request purchase
				BillingUtil.purchase(StampDownloadDetailActivity.this, manualSection.productId, price, manualSection.id);
				canDownload = false; // wait until purchase is completed

			} else if (adapter.getDownloadButtonType() == DownloadButtonType.DOWNLOADED) { // purchased but downloaded
				CustomAlertDialog.show(this, R.string.move_to_purchased_stamp_tab_description, R.string.button_move, R.string.close_section, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON1) { // move
							setDownloadCompltionResultAndFinish();
						}
					}
				}, null);

				canDownload = false;
			}
		}

		return canDownload;
	}

	/**
	 * Looks the id up in the summary map of the shared overview container; returns null when the
	 * id is absent.
	 */
	private StampSectionSummary getSectionSummary(long sectionId) {
		StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
		StampOverviewContainer overviewContainer = overviewBo.getContainer();
		StampSectionSummary section = overviewContainer.getSectionSummaryMap().get(sectionId);

		return section;
	}

	private void showNotAccessibleErrorDialog() {
		// Not cancelable, so it closes only through the confirm button, which logs "okselect".
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
		builder.setMessage(R.string.stamp_not_accessible_error).setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "okselect", String.valueOf(sectionId));
			}
		}).setCancelable(false).show();
	}

	/**
	 * Used by the error view's retry button.
	 */
	private void refresh() {
		showLoadingView();
		loadStampSection();
	}

	/**
	 * The loading, list and error states are mutually exclusive. Each hides the app-install
	 * banner, which updateAppInstallView may show again afterwards.
	 */
	private void showListView() {
		findViewById(R.id.stamp_download_detail_loading_view).setVisibility(View.GONE);
		findViewById(R.id.stamp_download_error_layout).setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		setAppInstallViewVisibility(false);
	}

	private void showLoadingView() {
		findViewById(R.id.stamp_download_detail_loading_view).setVisibility(View.VISIBLE);
		findViewById(R.id.stamp_download_error_layout).setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		setAppInstallViewVisibility(false);
	}

	/**
	 * A NotAccessibelSectionException gets its own image and message with no retry. Any other
	 * exception is shown as a network error with a retry button that calls refresh.
	 */
	private void showErrorView(Exception exception) {
		findViewById(R.id.stamp_download_detail_loading_view).setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		setAppInstallViewVisibility(false);
		View errorView = findViewById(R.id.stamp_download_error_layout);
		errorView.setVisibility(View.VISIBLE);
		boolean isNotAccessibleError = exception instanceof NotAccessibelSectionException;

		ImageView errorImage = (ImageView) errorView.findViewById(R.id.download_error_image);
		TextView textView = (TextView) errorView.findViewById(R.id.download_error_text);
		View refreshBtn = errorView.findViewById(R.id.download_refresh_btn);

		if (isNotAccessibleError) {
			errorImage.setImageResource(R.drawable.camera_list_error02);
			textView.setText(R.string.stamp_not_accessible_error);
			refreshBtn.setVisibility(View.GONE);
		} else {
			errorImage.setImageResource(R.drawable.camera_list_error01);
			textView.setText(R.string.exception_network);
			refreshBtn.setVisibility(View.VISIBLE);
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					refresh();
				}
			});
		}
	}

	/**
	 * Any exception, such as a package that is not found or a null advertised app, is logged and
	 * reported as not installed.
	 */
	private boolean isInstalledApp() {
		boolean installed = false;
		try {
			AppAdvertiseMeta appMeta = manualSection.advertisedApp;
			PackageInfo pi = getApplicationContext().getPackageManager().getPackageInfo(appMeta.appId, 0);
			installed = pi.packageName.equals(appMeta.appId);
		} catch (Exception e) {
			LOG.warn(e);
		}
		return installed;
	}

	/**
	 * Applies only to app-advertisement sections. An installed app hides the banner and enables
	 * download; otherwise the banner is shown and download is disabled.
	 */
	private void updateAppInstallView() {
		if (manualSection != null && this.manualSection.saleType == SaleType.APP_ADVERTISEMENT) {
			if (isInstalledApp()) {
				setAppInstallViewVisibility(false);
				updateDownloadButton(DownloadButtonType.FREE_DOWNLOAD);
			} else {
				setAppInstallViewVisibility(true);
				initAppInstallButton();
				updateDownloadButton(DownloadButtonType.DISABLE_DOWNLOAD);
			}
		}
	}

	/**
	 * Each call sets a new listener on the same button, replacing the previous one.
	 */
	private void initAppInstallButton() {
		Button appInstallBtn = (Button) findViewById(R.id.app_install_btn);
		appInstallBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppAdvertiseMeta appMeta = manualSection.advertisedApp;
				if (appMeta != null) {
					String appId = appMeta.appId;
					if (!StringUtils.isBlank(appId)) {
						// Tries the market scheme first. If no activity handles it, it falls back
						// to the store's https page, and shows a toast if that also fails.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="	+ appId));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) { // Android market is not installed.
							  Intent intentGooglePlay = new Intent(Intent.ACTION_VIEW);
							  intentGooglePlay.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
							  try {
								  startActivity(intentGooglePlay);
							  } catch (Exception exception) {
								  CustomToastHelper.show(R.string.failed_to_open_browser);
							  }
						}
					}
				}
			}
		});
	}

	/**
	 * Showing the banner pushes the list down by a dimension-resource top margin and brings the
	 * banner to the front; hiding it resets the margin to 0.
	 */
	private void setAppInstallViewVisibility(boolean isShowing) {
		View appInstallView = findViewById(R.id.stamp_download_detail_app_install_layout);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)listView.getLayoutParams();
		if (isShowing) {
			int topMargin = getResources().getDimensionPixelSize(R.dimen.stamp_detail_download_app_install_top_margin);
			lp.topMargin = topMargin;
			appInstallView.setVisibility(View.VISIBLE);
			appInstallView.bringToFront();
			TextView appInstallDesc = (TextView) findViewById(R.id.app_install_description);
			AppAdvertiseMeta appMeta = manualSection.advertisedApp;
			if (appMeta != null) {
				String appName = appMeta.appName;
				if (!StringUtils.isBlank(appName)) {
					// The description is formatted only when an app name is present; otherwise the
					// layout's existing text remains.
					String desc = String.format(getString(R.string.stamp_download_app_install_description), appName);
					appInstallDesc.setText(desc);
				}
			}
		} else {
			lp.topMargin = 0;
			appInstallView.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebinds the rows so the adapter reloads images cleared by releaseBitmap.
	 */
	public void restoreBitmap() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancels pending loads in both downloaders for every image view the adapter tracks, then
	 * releases their bitmaps.
	 */
	public void releaseBitmap() {
		if (adapter != null) {
			for (ImageView iv : adapter.imageViewSet) {
				smallImageDownloader.cancelDownload(iv);
				bigImageDownloader.cancelDownload(iv);
			}
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
		}
	}

	/**
	 * Runs in the background. If the overview has no summary for this id, it loads the overview
	 * with an empty listener first. Load callbacks post to the handler so view changes run on the
	 * main thread.
	 */
	private void loadStampSection() {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			public boolean executeExceptionSafely() throws Exception {
				if (getSectionSummary(sectionId) == null) {
					StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
					overviewBo.load(new EmptyOnLoadListener());
				}
				// The second argument is true when the summary is not purchased.
				setctionBo.load(sectionId, !getSectionSummary(sectionId).isPurchased(), new OnLoadListener() {
					public void onException(final Exception exception) {
						handler.post(new Runnable() {
							public void run() {
								showErrorView(exception);
							}
						});
					}

					public void onDataLoaded() {
						handler.post(new Runnable() {
							public void run() {
								// The section must be stored before onStampSectionLoaded, which
								// reads its stamps; the DB check and receiver registration follow
								// once it exists.
								manualSection = setctionBo.getManualSection();
								onStampSectionLoaded();
								updateDownloadButtonFromDB();
								registerAppInstallReceiver();
							}
						});
					}
				});
				return true;
			}

			// An exception thrown by the background step shows the error view.
			public void onResult(boolean result, Exception exception) {
				if (exception != null) {
					showErrorView(exception);
				}
			}
		});

		task.execute();
	}

	private void onStampSectionLoaded() {
		showListView();

		String baseUrl = getBaseUrl();

		ArrayList<String> list = new ArrayList<String>();

		for ( Stamp stamp  : manualSection.stamps) {
			// Builds one thumbnail URL per stamp, in the section's stamp order.
			list.add(baseUrl + stamp.id + BASE_THUMB_IMAGE_RULE);
		}

		// The list's combined left and right padding is passed to the adapter with both loaders
		// and click listeners.
		int listViewLeftRightPadding = listView.getPaddingLeft()+listView.getPaddingRight();
		adapter = new StampDownloadDetailAdapter(this, manualSection, list, smallImageDownloader, bigImageDownloader, downloadBtnClickListener, homepageBtnClickListener, listViewLeftRightPadding, fromShare);

		listView.setAdapter(adapter);

		// Mirrors onResume: a running download wins over the app-install state.
		if (downloadService.isDownloading(sectionId)) {
			updateDownloadButton(DownloadButtonType.DOWNLOADING);
		} else {
			// Registers the billing receiver for purchase-result and price-loaded actions once the
			// section is shown.
			updateAppInstallView();
		}

		// register billing listener
		BillingUtil.registerReceiver(this, billingListener, "jp.quatenex.linecamera.android.billing.ACTION_PURCHASED", "jp.quatenex.linecamera.android.billing.ACTION_PRICE_LOADED");
	}

	/**
	 * A successful purchase repeats the click path's log and launch. A failed one shows a cancel
	 * or failure dialog, and the progress dialog is dismissed in either case. A price update only
	 * rebinds the list.
	 */
	private final BroadcastReceiver billingListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("jp.quatenex.linecamera.android.billing.ACTION_PURCHASED".equals(action)) {
				boolean result = data.getBooleanExtra("result", false);
				if (result) {
					// log action stat
					String sectionIdStr = String.valueOf(sectionId);
					DecoNStatHelper.sendEvent(isBeautyMode, nClickAreaCode, "select", sectionIdStr);
					// start stamp download activity
					StampDownloadActivity.startActivityForResult(StampDownloadDetailActivity.this, REQ_CODE_STAMP_DOWNLOAD, manualSection, AREA_CODE_LDO.equals(nClickAreaCode), isBeautyMode);
				} else {
					// Defaults to 0 when the extra is absent; the cancel dialog is chosen only for
					// the status named in the comment below.
					int error = data.getIntExtra("errorStatus", 0);
					// 302: purchase canceled by the user
					if (error == 302) {
						CustomAlertDialog.show(StampDownloadDetailActivity.this, R.string.purchase_canceled, R.string.button_confirm, null, null);
					} else {
						// The failure text is formatted with the error message BillingUtil builds
						// from the broadcast intent.
						CustomAlertDialog.show(StampDownloadDetailActivity.this, String.format(getString(R.string.purchase_failed), BillingUtil.buildErrorMessageFromIntent(data)), R.string.button_confirm);
					}
				}
				dismissPurchaseProgressDialog();
			} else if ("jp.quatenex.linecamera.android.billing.ACTION_PRICE_LOADED".equals(action)) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Used as the prefix for every thumbnail URL.
	 */
	private String getBaseUrl() {
		return CameraServerHelper.getServer() + BASE_STAMP_RULE + sectionId + "/";
	}

	/**
	 * Public with a View parameter so the layout can bind it as a click handler; opens a fixed
	 * terms page with ACTION_VIEW.
	 */
	public void onSpecifiedCommercialLawClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://terms.example/ebiz_rules/ja/"));
		startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can reuse the section instead of reloading it.
		outState.putSerializable(PARAM_MANUAL_SECTION, manualSection);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		manualSection = (ManualSection) savedInstanceState.getSerializable(PARAM_MANUAL_SECTION);
	}

	/**
	 * The first call creates a non-cancelable dialog; later calls re-show the same instance
	 * through the helper.
	 */
	private void showPurchaseProgressDialog() {
		if (purchaseProgressDialog == null) {
			purchaseProgressDialog = SimpleProgressDialog.show(this);
			purchaseProgressDialog.setCancelable(false);
		} else {
			AlertDialogHelper.showDialogSafely(purchaseProgressDialog, this);
		}
	}

	private void dismissPurchaseProgressDialog() {
		AlertDialogHelper.dismissDialogSafely(purchaseProgressDialog, this);
	}
}
