/*
 * Shows one page per section id from SectionDetailParam inside a ViewPager, loading each section's
 * detail in the background and rendering it with a SectionDetailAdapter in the page's ListView.
 * instantiateItem inflates a page, stores its ListItemInfo as the view tag, registers the view in
 * keyMap by section id, shows the loading state and starts loadSection; load callbacks are posted
 * to the handler, which then fills the list and checks the database for the download state.
 * Download-button changes arrive from the download service, the database, addMessageToHandler and
 * app-install broadcasts, and reach only pages currently held in keyMap. The hosting activity is
 * expected to forward onPause, onResume and onDestroy so page images are released and restored.
 */
package jp.quatenex.pick.android.camera.activity.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.AbstractShopSectionDetailActivity;
import jp.quatenex.pick.android.camera.activity.SectionDownloadActivity;
import jp.quatenex.pick.android.camera.activity.param.SectionDetailParam;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.common.model.ResourceTypeClass;
import jp.quatenex.pick.android.camera.deco.adapter.SectionDetailAdapter;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.util.DecoImageDownloader;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.SectionDetailBo;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.AppAdvertiseMeta;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.SaleType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionDetail;
import jp.quatenex.pick.android.camera.resource.service.DownloadService;
import jp.quatenex.pick.android.camera.shooting.model.DownloadButtonType;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.WebBrowserHelper;
import jp.quatenex.pick.android.common.util.NetworkUtils;
import jp.quatenex.pick.android.nstat.NStatHelper;

/**
 * Each page object returned to the pager is the inflated page root view, and all per-page state
 * lives in its ListItemInfo tag.
 */
public class ShopSectionDetailPagerAdapter extends PagerAdapter {

	private static final LogObject LOG = new LogObject("SectionDetailAdapter");
	
	/**
	 * Bundle key under which addMessageToHandler stores the section id and handleMessage reads it
	 * back.
	 */
	private static final String KEY_SECTION_ID = "key_section_id";

	private SectionDetailParam sectionDetailParam;

	private Activity activity;

	private LayoutInflater layoutInflater;

	/**
	 * Live page views by section id: added in instantiateItem and removed in destroyItem, so
	 * lookups here reach only pages the pager currently holds; a section id listed twice would
	 * keep only the newer view.
	 */
	private HashMap<Long, View> keyMap = new HashMap<Long, View>();

	/**
	 * Runnables keyed by page position; doReservedTask runs and removes the one for a page after
	 * its section finishes loading.
	 */
	private HashMap<Integer, Runnable> reserveTaskWithIndex = new HashMap<Integer, Runnable>();

	/**
	 * Fetched by name again on every instantiateItem and shared by all pages; releaseBitmap
	 * cancels pending downloads on both.
	 */
	private ImageDownloader smallImageDownloader;
	private ImageDownloader bigImageDownloader;

	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the
	 * adapter, and posted load callbacks and messages run there. Codes: 0 sets DOWNLOADED, 1 and 2
	 * both set FREE_DOWNLOAD, 3 sets DOWNLOADING; other codes are ignored. A message without an id
	 * yields -1, which updateDownloadButton ignores unless a page has that id.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			long sectionId = bundle.getLong(KEY_SECTION_ID, -1);
			switch (msg.what) {
			case 0:
				updateDownloadButton(sectionId, DownloadButtonType.DOWNLOADED);
				break;
			case 1:
				updateDownloadButton(sectionId, DownloadButtonType.FREE_DOWNLOAD);
				break;
			case 2:
				updateDownloadButton(sectionId, DownloadButtonType.FREE_DOWNLOAD);
				break;
			case 3:
				updateDownloadButton(sectionId, DownloadButtonType.DOWNLOADING);
				break;
			}
		}
	};
	private DownloadService<?> downloadService;

	public ShopSectionDetailPagerAdapter(
			Activity activity, 
			SectionDetailParam sectionDetailParam,
			DownloadService<?> downloadService) {

		this.activity = activity;
		this.sectionDetailParam = sectionDetailParam;
		this.downloadService = downloadService;
		
		layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}



	/**
	 * Linear scan that returns the first position holding the id, or -1 when the id is not in the
	 * list.
	 */
	public int findItemIndex(long sectionId) {
		long[] sectionIdList = sectionDetailParam.getSectionIdList();
		for (int i = 0, sectionListSize = sectionIdList.length; i < sectionListSize; i++) {
			if (sectionIdList[i] == sectionId) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	@Override
	public int getCount() {
		return sectionDetailParam.getSectionIdList().length;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Older View-typed overload; delegates to the ViewGroup version so both paths build pages
		// the same way.
		return instantiateItem((ViewGroup)container, position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A new detail BO is created per page from the resource type's class, so concurrent loads
		// of neighbouring pages keep separate state.
		final ListItemInfo listItemInfo = new ListItemInfo();
		listItemInfo.index = position;
		listItemInfo.detailBo = ResourceTypeClass.newInstance(sectionDetailParam.getResourceType().clazz.sectionDetailBo);
		listItemInfo.sectionId = sectionDetailParam.getSectionIdList()[position];

		smallImageDownloader = DecoImageDownloader.getDownloader("noResourceSmallImageDownloader");
		bigImageDownloader = DecoImageDownloader.getDownloader("noResourceBigImageDownloader");

		final View v = layoutInflater.inflate(R.layout.camera_section_detail_item_layout,
				container, false);
		// The tag is how keyMap lookups, release, onResume and destroyItem get back to this page's
		// state.
		v.setTag(listItemInfo);
		keyMap.put(listItemInfo.sectionId, v);
		container.addView(v);
		final ListView listView = (ListView) v.findViewById(R.id.section_detail_list);
		listItemInfo.listView = listView;
		// The loading state is shown first; loadSection replaces it with the list or the error
		// view once its callback arrives.
		showLoadingView(listItemInfo, v, listView);
		loadSection(listItemInfo, v, listView);

		return v;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		destroyItem((ViewGroup)container, position, object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View)object;
		container.removeView(v);
		
		// Releasing the adapter and dropping the keyMap entry means later button updates or
		// install broadcasts for this section are ignored until the page is instantiated again.
		ListItemInfo listItemInfo = (ListItemInfo)v.getTag();
		if (listItemInfo != null) {
			if (listItemInfo.adapter != null) {
				listItemInfo.adapter.release();
			}
			keyMap.remove(listItemInfo.sectionId);
		}
	}

	/**
	 * Releases bitmaps but keeps the pages in keyMap, so onResume can redraw them and refresh
	 * their state.
	 */
	public void onPause() {
		release();
	}

	public void onDestroy() {
		release();
	}

	/**
	 * For every live page, cancels image downloads, frees cached bitmaps and releases the list
	 * adapter; keyMap itself is left intact.
	 */
	public void release() {
		Collection<View> vs = keyMap.values();
		for (View v : vs) {
			ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
			releaseBitmap(listItemInfo.adapter);
			if (listItemInfo.adapter != null) {
				listItemInfo.adapter.release();
			}
		}
	}

	/**
	 * For each live page: rechecks the database only once the section detail has loaded, redraws
	 * the list rows, then shows DOWNLOADING if the service is still downloading that section,
	 * otherwise re-evaluates the app-install banner.
	 */
	public void onResume() {
		Collection<View> vs = keyMap.values();
		for (View v : vs) {
			ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
			if (listItemInfo.sectionDetail != null) {
				updateDownloadButtonFromDB(listItemInfo);
			}
			restoreBitmap(listItemInfo.adapter);
			if (downloadService.isDownloading(listItemInfo.sectionId)) {
				updateDownloadButton(listItemInfo.sectionId,
						DownloadButtonType.DOWNLOADING);
				
			} else {
				updateAppInstallView(listItemInfo, v, listItemInfo.listView);
			}
		}
	}

	/**
	 * Reads the SectionMeta in executeExceptionSafely and, in onResult, only ever moves the button
	 * to DOWNLOADED; a missing or not-yet-downloaded row leaves the current button unchanged. The
	 * DBContainer is closed in finally even when the lookup throws.
	 */
	private void updateDownloadButtonFromDB(final ListItemInfo listItemInfo) {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(
				new HandyAsyncCommandEx() {
					SectionMeta sectionMeta = null;

					@Override
					public boolean executeExceptionSafely() throws Exception {
						DBContainer dbContainer = new DBContainer();
						try {
							sectionMeta = sectionDetailParam.getResourceType().getSectionMetaDao(dbContainer).get(listItemInfo.sectionId);
						} finally {
							dbContainer.close();
						}
						return true;
					}
					
					@Override
					public void onResult(boolean flag, Exception e) {
						if (sectionMeta != null && sectionMeta.isDownloaded()) {
							updateDownloadButton(
									listItemInfo.sectionId,
									DownloadButtonType.DOWNLOADED);
						}
					}
				});
		task.execute();
	}
	
	/**
	 * The task is removed after running, so each reserved task fires at most once, after the first
	 * successful load of that position.
	 */
	private void doReservedTask(final ListItemInfo listItemInfo) {
		int index = listItemInfo.index;
		if (reserveTaskWithIndex.containsKey(index)) {
			Runnable runnable = reserveTaskWithIndex.get(index);
			runnable.run();
			reserveTaskWithIndex.remove(index);
		}
	}
	
	
	/**
	 * The outcome is reported only through the OnLoadListener, hence the empty onResult; both
	 * callbacks post to the handler so view changes run on the handler's thread.
	 */
	private void loadSection(final ListItemInfo listItemInfo, final View viewRoot, final ListView listView) {

		HandyAsyncTaskEx task = new HandyAsyncTaskEx(
				new HandyAsyncCommandEx() {
					@Override
					public boolean executeExceptionSafely() throws Exception {
						listItemInfo.detailBo.load(listItemInfo.sectionId, false, new OnLoadListener() {
							@Override
							public void onException(final Exception e) {
								handler.post(new Runnable(){
									@Override
									public void run() {
										showErrorView(listItemInfo, viewRoot, listView, e);
									}});
							}
							
							@Override
							public void onDataLoaded() {
								handler.post(new Runnable(){
									@Override
									public void run() {
										// Order matters: sectionDetail must be set before
										// onSectionLoaded reads it, and the database check runs
										// after the adapter exists so updateDownloadButton has
										// something to change.
										listItemInfo.sectionDetail = listItemInfo.detailBo.getSectionDetail();
										onSectionLoaded(listItemInfo, viewRoot, listView);
										updateDownloadButtonFromDB(listItemInfo);
										doReservedTask(listItemInfo);
									}});
							
							}
						});

						return true;
					}

					@Override
					public void onResult(boolean flag, Exception e) {
						
					}
				});
		task.execute();
	}

	/**
	 * Loading state: spinner visible, error view, list and app-install banner hidden.
	 */
	private void showLoadingView(final ListItemInfo listItemInfo, View viewRoot,
			final ListView listView) {
		viewRoot.findViewById(R.id.section_detail_loading_view).setVisibility(View.VISIBLE);
		viewRoot.findViewById(R.id.section_detail_error_layout).setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);
	}

	/**
	 * When shown, the banner is brought to the front and the list is pushed down by a top margin
	 * from resources; when hidden the margin returns to 0. Showing requires sectionDetail to be
	 * loaded, and the description is replaced only when the advertised app supplies a non-blank
	 * one, otherwise the layout's text stays.
	 */
	private void setAppInstallViewVisibility(final ListItemInfo listItemInfo, View viewRoot, final ListView listView, boolean isShowing) {
		final View appInstallView = viewRoot.findViewById(R.id.section_detail_app_install_layout);
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		if (isShowing) {
			int topMargin = activity.getResources().getDimensionPixelSize(R.dimen.section_detail_download_app_install_top_margin);
			lp.topMargin = topMargin;
			appInstallView.setVisibility(View.VISIBLE);
			appInstallView.bringToFront();
			TextView appInstallDesc = (TextView) viewRoot.findViewById(R.id.app_install_description);
			AppAdvertiseMeta meta = listItemInfo.sectionDetail.advertisedApp;
			if (meta != null && !StringUtils.isBlank(meta.appDescription)) {
				appInstallDesc.setText(meta.appDescription);
			}
		} else {
			
			lp.topMargin = 0;
			appInstallView.setVisibility(View.GONE);
		}
	}

	/**
	 * NotAccessibelSectionException gets its own image and the resource type's not-accessible
	 * message with no retry button; any other exception is shown as a network error whose refresh
	 * button reloads this page.
	 */
	private void showErrorView(final ListItemInfo listItemInfo, final View viewRoot, final ListView listView,
			Exception exception) {
		viewRoot.findViewById(R.id.section_detail_loading_view).setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);
		View errorView = viewRoot.findViewById(R.id.section_detail_error_layout);
		errorView.setVisibility(View.VISIBLE);

		boolean isNotAccessibleError = exception instanceof NotAccessibelSectionException;
		
		ImageView errorImage = (ImageView) errorView.findViewById(R.id.download_error_image);
		TextView textView = (TextView) errorView.findViewById(R.id.download_error_text);
		View refreshBtn = errorView.findViewById(R.id.download_refresh_btn);

		if (isNotAccessibleError) {
			errorImage.setImageResource(R.drawable.camera_list_error02);
			textView.setText(sectionDetailParam.getResourceType().string.notAccessibleError);
			refreshBtn.setVisibility(View.GONE);

		} else {
			errorImage.setImageResource(R.drawable.camera_list_error01);
			textView.setText(R.string.exception_network);
			refreshBtn.setVisibility(View.VISIBLE);
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refresh(listItemInfo, viewRoot, listView);
				}
			});
		}
	}

	/**
	 * Resets the page to the loading state and starts a fresh load with the same BO and views.
	 */
	private void refresh(final ListItemInfo listItemInfo, View viewRoot,
			final ListView listView) {
		showLoadingView(listItemInfo, viewRoot, listView);
		loadSection(listItemInfo, viewRoot, listView);
	}

	/**
	 * Builds the page's list adapter with its click handlers, shows the list and sets the initial
	 * download-button state.
	 */
	protected void onSectionLoaded(final ListItemInfo listItemInfo, View viewRoot,
			final ListView listView) {

		if (AppConfig.isDebug()) {
			LOG.info("onStampSectionLoaded");
		}

		final View.OnClickListener downloadBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download proceeds only when the network check returns true; an expired
				// download date shows the not-accessible dialog instead of starting the download
				// screen.
				if (NetworkUtils.showErrorToastIfNetworkNotAvailable()) {
					if (SectionDateHelper.isDownloadableExpired(listItemInfo.sectionDetail.downloadableDate)) {
						showNotAccessibleErrorDialog(listItemInfo);
					} else {
						String sectionIdStr = String.valueOf(listItemInfo.sectionId);
						NStatHelper.sendEvent("cmr_sds", "select", sectionIdStr);
	
						// AbstractShopSectionDetailActivity.REQ_CODE_SECTION_DOWNLOAD is the request code the
						// hosting activity receives in its result.
						SectionDownloadActivity.startActivityForResult(activity,
								AbstractShopSectionDetailActivity.REQ_CODE_SECTION_DOWNLOAD,
								listItemInfo.sectionDetail, sectionDetailParam,
								sectionDetailParam.getResourceType());
					}
				}
			}
		};
		final View.OnClickListener homepageBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebBrowserHelper.startWebBrowser(activity, listItemInfo.sectionDetail.link);
			}
		};

		// Thumbnail URLs passed to the list adapter; empty for non-stamp sections.
		ArrayList<String> list = buildUrlList(listItemInfo);
		SectionDetailAdapter adapter = new SectionDetailAdapter(activity,
				listItemInfo.sectionDetail, 
				list,
				smallImageDownloader,
				bigImageDownloader,
				downloadBtnClickListener, homepageBtnClickListener,
				sectionDetailParam.getResourceType());
		listView.setAdapter(adapter);
		listItemInfo.adapter = adapter;
		showListView(listItemInfo, viewRoot, listView);

		// GONE is set before the download and app-install checks below, which may replace it with
		// another button state.
		if (listItemInfo.sectionDetail.isDownloadableExpired()
				|| DownloadType.AUTO == listItemInfo.sectionDetail.downloadType) {
			adapter.setDownloadBtnType(DownloadButtonType.GONE);
		}

		if (downloadService.isDownloading(listItemInfo.sectionId)) {
			updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.DOWNLOADING);
		} else {
			updateAppInstallView(listItemInfo, viewRoot, listView);
		}
	}

	/**
	 * Acts only on app-advertisement sections: if the advertised app is installed the banner is
	 * hidden and the download is free, otherwise the banner and install button are shown and the
	 * download is disabled.
	 */
	private void updateAppInstallView(final ListItemInfo listItemInfo, View viewRoot, final ListView listView) {
		if (listItemInfo.sectionDetail != null 
				&& listItemInfo.sectionDetail.saleType == SaleType.APP_ADVERTISEMENT) {
			if (isInstalledApp(listItemInfo)) {
				setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);
				updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.FREE_DOWNLOAD);
				
			} else {
				setAppInstallViewVisibility(listItemInfo, viewRoot, listView, true);
				initAppInstallButton(listItemInfo, viewRoot);
				updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.DISABLE_DOWNLOAD);
			}
		}
	}
	
	/**
	 * Opens the store listing through a market URI; if no activity handles it, falls back to the
	 * web store URL, and shows a toast if that also fails. A missing meta or blank app id makes
	 * the click do nothing.
	 */
	private void initAppInstallButton(final ListItemInfo listItemInfo, View viewRoot) {
		Button appInstallBtn = (Button) viewRoot.findViewById(R.id.app_install_btn);
		appInstallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppAdvertiseMeta meta = listItemInfo.sectionDetail.advertisedApp;
				if (meta != null) {
					String appId = meta.appId;
					if (!StringUtils.isBlank(appId)) {
						NStatHelper.sendEvent(getAreaCode(), "installbutton", appId);
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
						marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							activity.startActivity(marketIntent);
						} catch (ActivityNotFoundException e) {
				            Intent webIntent = new Intent(Intent.ACTION_VIEW);
				            webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
				            try {
				            	activity.startActivity(webIntent);
				            } catch (Exception ex) {
				                CustomToastHelper.show(R.string.failed_to_open_browser);
				            }
				        }
					}
				}
			}
		});
	}

	/**
	 * Any exception, such as the package not being found or the section having no advertised app,
	 * is logged and treated as not installed.
	 */
	private boolean isInstalledApp(final ListItemInfo listItemInfo) {
		boolean installed = false;
		try {
			AppAdvertiseMeta appMeta = listItemInfo.sectionDetail.advertisedApp;
			PackageInfo pi = activity.getPackageManager().getPackageInfo(appMeta.appId , 0);
			installed = pi.packageName.equals(appMeta.appId);
		} catch (Exception e) {
			LOG.warn(e);
		}
		return installed;
	}

	/**
	 * Only StampSectionDetail yields URLs, one server thumbnail per stamp in stamp order; any
	 * other section type gets an empty list.
	 */
	protected ArrayList<String> buildUrlList(final ListItemInfo listItemInfo) {
		ArrayList<String> list = new ArrayList<String>();
		
		if (listItemInfo.sectionDetail instanceof StampSectionDetail) {
			StampSectionDetail detail = (StampSectionDetail) listItemInfo.sectionDetail;
			for (Stamp stamp : detail.stamps) {
				list.add(stamp.getServerThumbImageUrl());
			}
		}
		return list;
	}

	/**
	 * Loaded state: list visible, spinner, error view and app-install banner hidden.
	 */
	private void showListView(final ListItemInfo listItemInfo, View viewRoot,
			final ListView listView) {
		
		viewRoot.findViewById(R.id.section_detail_loading_view).setVisibility(View.GONE);
		viewRoot.findViewById(R.id.section_detail_error_layout).setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);
	}

	/**
	 * Statistics area code taken from the resource type, used for install-button and dialog
	 * events.
	 */
	private String getAreaCode() {
		return sectionDetailParam.getResourceType().nstat.sectionDetail;
	}

	/**
	 * Non-cancelable dialog, so it closes only through the confirm button, which also sends an
	 * "okselect" event with the section id.
	 */
	private void showNotAccessibleErrorDialog(final ListItemInfo listItemInfo) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setMessage(sectionDetailParam.getResourceType().string.notAccessibleError)
				.setPositiveButton(R.string.button_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								NStatHelper.sendEvent(getAreaCode(), "okselect", String.valueOf(listItemInfo.sectionDetail.getSectionId()));
							}
						}).setCancelable(false).show();
	}

	/**
	 * Called with a package broadcast; the package name is the data URI's scheme-specific part, so
	 * "package:com.example.app" gives "com.example.app". Every live page advertising that app
	 * re-evaluates its banner and, if its button is still disabled, switches to FREE_DOWNLOAD.
	 */
	public void onReceiveAppInstall(Intent intent) {
		Collection<View> vs = keyMap.values();
		for (View v : vs) {
			ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
			if (listItemInfo.sectionDetail != null) {
				AppAdvertiseMeta meta = listItemInfo.sectionDetail.advertisedApp;
				if (meta != null) {
					String appId = meta.appId;
					// Assumes the intent carries a data URI; this is read only for pages whose
					// advertised app is present.
					String packageName = intent.getData().getSchemeSpecificPart();
					if (!StringUtils.isBlank(appId) && appId.equals(packageName)) {
						updateAppInstallView(listItemInfo, v, listItemInfo.listView);
						if (listItemInfo.adapter != null 
								&& listItemInfo.adapter.getDownloadButtonType() == DownloadButtonType.DISABLE_DOWNLOAD) {
							updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.FREE_DOWNLOAD);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Lets callers on any thread request a button change by message code (see handler); the change
	 * is applied on the handler's thread.
	 */
	public void addMessageToHandler(int msgType, long sectionId) {
		Message m = handler.obtainMessage();
		m.what = msgType;
		Bundle b = new Bundle();
		b.putLong(KEY_SECTION_ID, sectionId);
		m.setData(b);
		handler.sendMessage(m);
	}

	/**
	 * No-op when the section's page is not live, its list is not built yet, or the button already
	 * has this type, which avoids redundant list redraws.
	 */
	public void updateDownloadButton(final long sectionId,
			DownloadButtonType type) {
		if (keyMap.containsKey(sectionId)) {
			ListItemInfo listItemInfo = (ListItemInfo) keyMap.get(sectionId)
					.getTag();
			SectionDetailAdapter adapter = listItemInfo.adapter;
			if (adapter != null
					&& adapter.getDownloadButtonType() != type) {
				adapter.setDownloadBtnType(type);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebinding the rows after releaseBitmap lets the list draw them again on resume.
	 */
	public void restoreBitmap(SectionDetailAdapter adapter) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancels pending loads on both downloaders for every image view the adapter tracks before
	 * freeing their bitmaps, so a late download cannot set an image on a released view.
	 */
	public void releaseBitmap(SectionDetailAdapter adapter) {
		if (adapter != null) {
			for (ImageView iv : adapter.imageViewSet) {
				smallImageDownloader.cancelDownload(iv);
				bigImageDownloader.cancelDownload(iv);
			}
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
		}
	}


	/**
	 * Returns null when the position is out of range or its page is not currently instantiated.
	 */
	public ListItemInfo getItemInfoIfViewExist(int index) {
		ListItemInfo info = null;
		long[] sectionIdList = sectionDetailParam.getSectionIdList();
		if (index >= 0 && index < sectionIdList.length) {
			View view = keyMap.get(sectionIdList[index]);
			if (view != null) {
				info = (ListItemInfo) view.getTag();
			}
		}
		return info;
	}


	/**
	 * Intentionally empty hook; results are not handled here.
	 */
	public void onActivityResult(int index, int requestCode, int resultCode, Intent data) {
	}


	/**
	 * Does nothing when the page at this position is not live.
	 */
	public void setDownloadCompltionResultAndFinish(int index) {
		ListItemInfo listItemInfo = getItemInfoIfViewExist(index);
		if (listItemInfo != null) {
			setDownloadCompltionResultAndFinish(listItemInfo);
		}
	}
	
	/**
	 * Finishes the host activity with RESULT_OK; the extra flag is added only for paid stamp
	 * sections. Requires the section detail to be loaded.
	 */
	public void setDownloadCompltionResultAndFinish(ListItemInfo listItemInfo) {
		Intent returnIntent = new Intent();
		if (listItemInfo.sectionDetail.saleType == SaleType.PAID) {
			ResourceType resourceType = sectionDetailParam.getResourceType();
			if (resourceType == ResourceType.STAMP) {
				returnIntent.putExtra("paramShopStampDownloadComplete", true);
			}
		}
		activity.setResult(Activity.RESULT_OK, returnIntent);
		activity.finish();
	}

	
	/**
	 * Per-page state kept as the page view's tag; adapter and sectionDetail stay null until the
	 * section finishes loading, and index is the pager position used for reserved tasks.
	 */
	public static class ListItemInfo {
		private int index;
		private long sectionId;
		private SectionDetailAdapter adapter;
		private ListView listView;
		private SectionDetailBo<? extends AbstractSectionDetail> detailBo;
		private AbstractSectionDetail sectionDetail;
	}
	
}
