/*
 * Shows one stamp category as a scrolling grid and returns the stamp the user picks to the calling
 * activity. onCreate reads the category from the intent and builds either a history adapter, after
 * an asynchronous section-metadata load, or the regular shop adapter. The list view is attached
 * only when the adapter finishes building its rows. Thumbnail preloading and background downloads
 * run after a short delay and whenever scrolling stops. A tap on a manual stamp returns it at
 * once; other stamps first download their large image, and date or time stamps then open a picker
 * and render a new stamp image. Photo stamps are returned after their saved bitmap is read.
 * Bitmaps are released when the activity stays paused for 600 ms and restored on resume.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.OnMemoryCapacityOverListener;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampParam;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil.OnGenericSectionLoadListener;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel.StrategyType;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.common.model.ResourceType.LocationType;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.crop.model.BorderLastEdit;
import jp.quatenex.pick.android.camera.crop.model.BorderResult;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter.GridRowItem;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter.GridRowType;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter.OnMakeOverallListListener;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter.ViewHolder;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopHistoryGridAdapter;
import jp.quatenex.pick.android.camera.deco.attribute.ItemPositionAware;
import jp.quatenex.pick.android.camera.deco.helper.DateTimePicker;
import jp.quatenex.pick.android.camera.deco.helper.DateTimePicker.OnDateTimeSetCompletedListener;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper.OnMyStampBitmapLoadListener;
import jp.quatenex.pick.android.camera.deco.helper.StampShopHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.deco.model.TabScrollPosition;
import jp.quatenex.pick.android.camera.deco.stamp.DateTimeProperties;
import jp.quatenex.pick.android.camera.deco.stamp.DateTimeStampMaker;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.deco.util.DecoImageDownloader;
import jp.quatenex.pick.android.camera.deco.util.StampSectionPopupHandler;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDaoImpl.HistoryDaoItem;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener.OnLoadCompletedListener;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class StampShopGridActivity extends AbstractShopGridActivity {
	static final int GRID_NUM_COLUMNS = 4;

	/**
	 * Area code passed to the date/time picker, separate from nClickAreaCode ("cmr_stc"), which is
	 * used for the click events sent from this screen.
	 */
	private static final String AREA_CODE_DSP = "cmr_dsp";
	public static final String PARAM_SHOP_STAMP_DOWNLOAD_COMPLETE = "paramShopStampDownloadComplete";
	
	private StampShopGridAdapter adapter;
	private DateTimePicker dateTimePicker;
	private ImageView dateStampImageView;
	/**
	 * Set to true at the end of onPause and to false in onResume; the delayed runnable in onPause
	 * reads it so that bitmaps are released only if the activity is still paused when the runnable
	 * runs.
	 */
	private boolean paused = false;
	/**
	 * The single listener for large-image downloads; its loading flag makes further stamp taps do
	 * nothing while a download is in flight.
	 */
	private final StampBigImageDownloadListener extraListener = new StampBigImageDownloadListener();
	private StampCategoryModel categoryModel;
	private AlbumToCropChannel channel;
	/**
	 * Preloading and background-download scheduling wait until the list reaches the idle state, so
	 * none of this work runs for each scroll callback during a fling.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				doPreload();
				runBackgroundDownload();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_stamp_shop_grid_layout);
		// Must run before the adapter is built, because initStampGridAdapter passes listView to
		// the popup handler and listView is assigned here.
		initView();
		// The intent must carry "categoryModel"; it is dereferenced straight away with no null
		// check.
		categoryModel = getIntent().getParcelableExtra("categoryModel");
		nClickAreaCode = "cmr_stc";
		dateTimePicker = new DateTimePicker(this, AREA_CODE_DSP);
		// Thumbnail downloader for remote stamps, handed to both adapter types and used by
		// releaseBitmap to cancel downloads.
		remoteImageDownloader = DecoImageDownloader.getDownloader(ResourceType.STAMP.getThumbImageDownloaderName(LocationType.REMOTE));
		if (categoryModel.isHistoryCategory()) {
			initHistoryGridAdapter();
		} else {
			initStampGridAdapter();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only the store logo is released here; grid bitmaps are handled by releaseBitmap during
		// pause.
		ImageView logoView = (ImageView)findViewById(R.id.stamp_store_logo);
		ImageCacheHelper.releaseBitmapInImageView(logoView);
		super.onDestroy();
	}

	/**
	 * The history adapter and popup handler are created only inside the DB load callback, so
	 * adapter stays null until then; onPause, onResume and restoreBitmap all check for this.
	 */
	private void initHistoryGridAdapter() {
		final GenericSectionDBUtil genericSectionDBUtil = new GenericSectionDBUtil();
		genericSectionDBUtil.load(new OnGenericSectionLoadListener() {
			public void onDataLoaded() {
				Map<Long, GenericSectionMeta> genericSectionMap = genericSectionDBUtil.getMap();
				adapter = new StampShopHistoryGridAdapter(StampShopGridActivity.this, categoryModel, genericSectionMap, remoteImageDownloader, longClickListener);
				// Unlike the regular grid, the popup handler receives the DB utility here, so it
				// has the loaded section metadata.
				popupHandler = new StampSectionPopupHandler(StampShopGridActivity.this, categoryModel, adapter, listView, genericSectionDBUtil);
				adapter.makeOverallList(new OnMakeOverallListListener() {
					public void onFinish() {
						initListView();
					}
				});
			}
		});
	}

	/**
	 * Builds the regular shop adapter synchronously. If onDataLoaded fired before the adapter
	 * existed, it set reserveReload, and one refresh is replayed here. Only this path reads that
	 * flag.
	 */
	private void initStampGridAdapter() {
		adapter = new StampShopGridAdapter(this, categoryModel, remoteImageDownloader);
		popupHandler = new StampSectionPopupHandler(this, categoryModel, adapter, listView, null);
		adapter.refreshList();
		adapter.makeOverallList(new OnMakeOverallListListener() {
			public void onFinish() {
				initListView();
			}
		});
		if (reserveReload) {
			reserveReload = false;
			adapter.refreshList();
			updateAdapter();
		}
	}

	/**
	 * Runs when makeOverallList finishes. The list height is fixed to the category's grid height
	 * in pixels. The download is posted 100 ms later because runBackgroundDownload returns early
	 * until the list has child views.
	 */
	private void initListView() {
		listView.setAdapter(adapter);
		listView.setOnScrollListener(onScrollListener);
		int gridHeight = categoryModel.getGridHeight();
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, gridHeight));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				runBackgroundDownload();
			}
		}, 100);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Clears this activity as the downloader helper's current context; onResume sets it again.
		CameraImageDownloaderHelper.setCurrentContext(null);
		
		container.clearBean(OnMemoryCapacityOverListener.class);
		// Download error toasts stay off while paused. onResume turns them back on, and so does
		// starting a large-image download.
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false);
		if (adapter != null) {
			// Stores the scroll position in the category model before the new marks are cleared.
			savePosition();
			// When exactly one section is singled out, the disable set is reset to that section
			// alone before stamp new marks are disabled; otherwise the adapter's current set is
			// used as is.
			if (hasDisableJustOneSectionMeta()) {
				adapter.getDisableNewMarkSet().clear();
				adapter.addDisableNewMark(sectionMeta);
				adapter.disableNewMark(NewMarkType.STAMP);
				clearDisableJustOneSectionMeta();
			} else {
				adapter.disableNewMark(NewMarkType.STAMP);
			}
			adapter.downloadSectionThumbListener.setCurrentContext(null);
			popupHandler.dismissPopup();	
		}

		// 일시정지 상태가 유지되면 비트맵 릴리즈
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (paused) {
					releaseBitmap();
				}
			}
		}, 600);
		// Setting the flag after posting is fine, because the runnable runs 600 ms later and reads
		// the value then.
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CameraImageDownloaderHelper.setCurrentContext(this);
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);	
		container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);
		// Rebinds rows whose bitmaps were released during pause; the adapter may still be null on
		// the first resume of a history category.
		restoreBitmap();
		if (adapter != null) {
			adapter.downloadSectionThumbListener.setCurrentContext(this);
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				runBackgroundDownload();
			}
		}, 100);
		paused = false;
	}
	
	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(nClickAreaCode, "closebutton");
		onSelectStampCancel();
		super.onBackPressed();
	}
	
	/**
	 * 비트맵이 다시 보여져야할 때(onResume 시)
	 */
	public void restoreBitmap() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					doPreload();
				}
			}, 100);
		}
	}

	/**
	 * 비트맵을 떼어내야할 때.(onPause 시, 포스트러너 등..)
	 */
	public void releaseBitmap() {
		if (adapter != null) {
			// Pending thumbnail downloads for the visible image views are cancelled first. Then
			// bitmaps are released from both the visible and preload view sets and from the
			// large-image and date-stamp views.
			for (ImageView iv : adapter.imageViewSet) {
				remoteImageDownloader.cancelDownload(iv);
			}
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSetForPreload);
			ImageCacheHelper.releaseBitmapInImageView(bigImageView);
			ImageCacheHelper.releaseBitmapInImageView(dateStampImageView);
		}
	}

	private void initView() {
		bigImageView = (ImageView) findViewById(R.id.preload_big_image);
		dateStampImageView = (ImageView) findViewById(R.id.date_stamp_image);
		listView = (ListView) findViewById(R.id.stamp_grid);
	}

	public void onClickItem(View v) {
		// The tapped icon sits three levels below the row view whose tag holds the ViewHolder;
		// changing the row layout's nesting breaks this cast.
		View listItemView = (View) v.getParent().getParent().getParent();
		ViewHolder holder = (ViewHolder) listItemView.getTag();
		if (!validateHolder(holder)) return;
		// holder.position is the row index in gridRowItemList, not the index of the tapped stamp.
		GridRowItem rowItem = adapter.gridRowItemList.get(holder.position);
		if (rowItem.type == GridRowType.STAMP || rowItem.type == GridRowType.PHOTO_STAMP) {
			final Stamp stamp = getStampInHolder(v, holder);
			if (stamp == null) return;
			// A photo-addable stamp is the add-photo cell: it opens the album picker instead of
			// selecting a stamp.
			if (stamp.photoAddable) {
				onPhotoStampAdd();
			} else {
				// A thumbnail with no safe-bitmap tag has not finished loading, so the tap is
				// ignored.
				if (v.getTag(R.id.safe_bitmap_tag) == null) return;
				branchOnSelectStamp(rowItem, stamp);
			}
		}
	}
	
	private void onPhotoStampAdd() {
		// The channel and its crop-result listener are created on the first photo-add tap and
		// reused afterwards; onActivityResult forwards results only once it exists.
		if (channel == null) {
			AlbumToCropChannel.OnCropResultListener listener = new AlbumToCropChannel.OnCropResultListener() {
				public void onResult(final SafeBitmap safeBitmap, final BorderResult borderResult) {
					// A SafeBitmap whose bitmap is null is only released; nothing is cached or
					// saved.
					if (safeBitmap != null){
						Bitmap bitmap = safeBitmap.getBitmap();
						if (bitmap == null) {
							safeBitmap.release();
						}else{
							MyStampHelper.addSafeBitmapToMemoryCacheWithThumbnail(safeBitmap, new MyStampHelper.OnMyStampSaveCompletedListener() {
								public void onSaveCompleted(boolean success) {
									if (adapter instanceof StampShopHistoryGridAdapter) {
										StampShopHistoryGridAdapter historyAdapter = (StampShopHistoryGridAdapter)adapter;
										List<HistoryDaoItem> list = historyAdapter.photoHistoryDaoList;
										if (list != null) {
											HistoryDaoItem item = new HistoryDaoItem(HistoryType.MYSTAMP_PHOTO, safeBitmap.uri, borderResult.getDsiaplayScale(), -1);
											// The new photo entry goes to index 1 when the list
											// already has items, else index 0. For example, with 3
											// entries it becomes the second, keeping the first
											// entry on top. The grid rows are then rebuilt.
											list.add(list.size() > 0 ? 1 : 0, item);
											historyAdapter.makeGridRows();
											historyAdapter.notifyDataSetChanged();
										}
									}
								}
							});
							// The photo stamp is also saved with a progress display; when the save
							// completes, refresh(false) asks the parent tab activity to refresh
							// its tabs.
							MyStampHelper.saveWithProgress(StampShopGridActivity.this, safeBitmap, HistoryType.MYSTAMP_PHOTO,  borderResult.getDsiaplayScale(), true, new MyStampHelper.OnMyStampSaveCompletedListener() {
								public void onSaveCompleted(boolean success) {
									refresh(false);
								}
							});
							safeBitmap.release();
						}
					}
				}
			};
			channel = new AlbumToCropChannel(this, StrategyType.PHOTO_STAMP, listener);
		}
		// AlbumToCropChannel.REQ_CODE_PICK_PICTURE is the request code, and onActivityResult
		// forwards it to the channel.
		channel.startSystemAlbumActivity(new PhotoStampParam(new BorderLastEdit()), AlbumToCropChannel.REQ_CODE_PICK_PICTURE);
	}

	
	/**
	 * onClickItem calls this only for STAMP and PHOTO_STAMP rows, so the final branch only logs.
	 */
	private void branchOnSelectStamp(GridRowItem rowItem, final Stamp stamp) {
		if (rowItem.type == GridRowType.STAMP) {
			onSelectStamp(stamp);
		} else if (rowItem.type == GridRowType.PHOTO_STAMP) {
			onSelectPhotoStamp(stamp);
		} else {
			LOG.warn("STAMP, PHOTO_STAMP, DRAW_STAMP 외에 다른타입은 올 수 없음.");
		}
	}


	private boolean validateHolder(ViewHolder holder) {
		if (holder == null || holder.imgIcon == null || holder.stampArray == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Compares the tapped view by identity with each icon in the row and returns the stamp at the
	 * same index. For example, tapping imgIcon[2] returns stampArray[2]; with no match it returns
	 * null.
	 */
	private Stamp getStampInHolder(View v, ViewHolder holder) {
		Stamp stamp = null;
		for (int i = 0; i < holder.imgIcon.length; i++) {
			if (v == holder.imgIcon[i]) {
				stamp = holder.stampArray[i];
				break;
			}
		}
		return stamp;
	}

	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}

	private void onSelectStamp(final Stamp stamp) {
		// Manual-download stamps are returned without a download; every other stamp needs its
		// large image first.
		if (stamp.getDownloadType() == DownloadType.MANUAL) {
			onSelectManualStamp(stamp);
		} else {
			NStatHelper.sendEvent(nClickAreaCode, "select", stamp.id);
			String imageUrl = stamp.getImageUrl();
			AssertException.assertNotNull(imageUrl);
			ImageDownloader bigImageDownloader = getResourceType().getOrigImageDownloader(LocationType.REMOTE);
			// While a download is in flight, loading is true, so further taps are ignored until
			// onLoadCompleted resets it.
			if (extraListener.loading.get() == false) {
				container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);
				ImageDownloaderListenerWithFileCache downloaderListener = container.getBean("stampOrigImageDownloaderListener", ImageDownloaderListenerWithFileCache.class);
				// The stamp is stored and the flag raised before the download starts, because
				// onLoadCompleted asserts that stamp is non-null.
				extraListener.stamp = stamp;
				extraListener.loading.set(true);
				// Registers extraListener for bigImageView on the shared listener bean, so
				// completion of this download reaches StampBigImageDownloadListener.
				downloaderListener.setExtraListener(bigImageView, extraListener);
				bigImageDownloader.download(imageUrl, bigImageView);
			}
		}
	}

	private void onSelectManualStamp(Stamp stamp) {
		NStatHelper.sendEvent(nClickAreaCode, "select", stamp.id);
		StampShopHelper.saveStampSelectionHistory(stamp, HistoryType.STAMP);
		setActivityResult(stamp, false);
		finish();
	}
	
	private void onSelectPhotoStamp(final Stamp stamp) {
		// The bitmap is loaded only to read its size and is then released. If it loads as null,
		// the stamp keeps its old size but is still saved to history and returned.
		MyStampHelper.getBitmapAsync(this, stamp.id, false, new OnMyStampBitmapLoadListener() {
			@Override
			public void onBitmapLoaded(SafeBitmap myStampBitmap) {
				if (myStampBitmap != null) {
					stamp.setImageSize(myStampBitmap.getWidth(), myStampBitmap.getHeight());
					myStampBitmap.release();
				}
				StampShopHelper.saveStampSelectionHistory(stamp, HistoryType.MYSTAMP_PHOTO);
				setActivityResult(stamp, true);
				finish();
			}
			@Override
			public boolean isShowingProgress() {
				return true;
			}
		});
	}

	private void setBigImgProgressBarVisibility(boolean isShowing) {
		View bigProgress = findViewById(R.id.big_image_loading_progress);
		bigProgress.setVisibility(isShowing ? View.VISIBLE : View.GONE);
	}

	/**
	 * When this activity runs inside a parent activity, the result is set on the parent; otherwise
	 * it is set here.
	 */
	private void setActivityResult(Stamp stamp, boolean isPhotoStamp) {
		Intent intent = new Intent();
		intent.putExtra("shopTapType", categoryModel.getTabType());
		intent.putExtra("selectedStamp", (Parcelable) stamp);
		intent.putExtra("selectedPhotoStamp", isPhotoStamp);
		setActivityResultForPick(stamp, intent);
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
	}

	/**
	 * Index 0 of the path array is used as the original path and index 1 as the thumbnail path;
	 * date/time stamps send the original path for both extras.
	 */
	private void setActivityResultForPick(Stamp stamp, Intent intent) {
		String[] pathArray = DecoImageDownloader.getStampImageFilePath(stamp);
		intent.putExtra("selectedStampOriginalPath", pathArray[0]);
		if (stamp.isDateTimeStamp()) {
			intent.putExtra("selectedStampThumbPath", pathArray[0]);
		} else {
			intent.putExtra("selectedStampThumbPath", pathArray[1]);
		}
		intent.putExtra("selectedStampCategory", StampCategoryModel.getCategoryIdByStamp(stamp));
	}

	private void onSelectStampCancel() {
		if (adapter == null) return;
	}

	/**
	 * Passes the first and last child views; both are null when the list has no children yet.
	 */
	private void doPreload() {
		adapter.doPreload(listView.getChildAt(0), listView.getChildAt(listView.getChildCount()-1));
	}
	
	/**
	 * Scans the visible rows, from the first child's position up to the child count, capped at the
	 * row list size. For example, first position 10 with 6 children covers rows 10 to 15. Only the
	 * stamps of STAMP and GOODS rows are scheduled.
	 */
	private void runBackgroundDownload() {
		View view = listView.getChildAt(0);
		if (view == null) { // itemView 안생겨 있을수 있음
			return;
		}
		ViewHolder holder = (ViewHolder) view.getTag();
		if(holder == null) {
			return;
		}
		ArrayList<Stamp> downloadList = new ArrayList<Stamp>();
		int position = holder.position;
		int end = position + listView.getChildCount();
		
		for (; position < end && adapter.gridRowItemList.size() > position; position++) {
			GridRowItem item = adapter.gridRowItemList.get(position);
			if (isBackgroundDownloadableRow(item)) {
				List<Stamp> list = item.stampList;
				if (list != null) {
					downloadList.addAll(list);
				}
			}
		}
		BackgroundScheduler.reserveBackgroundOnUiThread(downloadList, 0, downloadList.size());
	}

	private boolean isBackgroundDownloadableRow(GridRowItem item) {
		return item.type == GridRowType.STAMP || item.type == GridRowType.GOODS;
	}

	/**
	 * Stores the first visible index and the top offset of the first child, or -1 when no child
	 * exists, in the category model.
	 */
	private void savePosition() {
		int gridIndex = listView.getFirstVisiblePosition();
		View vView = listView.getChildAt(0);
		int gridYPosition = -1;
		if (vView != null) {
			gridYPosition = vView.getTop();
		}
		categoryModel.setSelectionFromTop(gridIndex, gridYPosition);
	}

	private class StampBigImageDownloadListener implements OnLoadCompletedListener {
		public Stamp stamp;
		public AtomicBoolean loading = new AtomicBoolean(false);

		/**
		 * The progress bar appears only when the image still has to be fetched, not when the file
		 * cache already has it.
		 */
		public void onPreReserved(boolean isFileCacheReady) {
			if (!isFileCacheReady) {
				setBigImgProgressBarVisibility(true);
			}
		}

		public void onBeginOfTask() {
		}

		/**
		 * The progress bar and loading flag are reset before the result is checked, so a failed
		 * download leaves the screen idle and the stamp can be tapped again.
		 */
		public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
			AssertException.assertNotNull(stamp);

			setBigImgProgressBarVisibility(false);
			loading.set(false);

			if (result) {
				if (stamp.isDateStamp()) {
					// Date stamps go through the date picker and time stamps through the time
					// picker using the stamp's 24-hour setting; cancelling either does nothing.
					dateTimePicker.showDatePickerDialog(new OnDateTimeSetCompletedListener() {
						public void onSetCompleted(DateTimeProperties properties) {
							onDateTimePickerOkBtnClick(stamp, properties);
						}

						public void onCancel() {
						}
					});
				} else if (stamp.isTimeStamp()) {
					dateTimePicker.showTimePickerDialog(new OnDateTimeSetCompletedListener() {
						public void onSetCompleted(DateTimeProperties properties) {
							onDateTimePickerOkBtnClick(stamp, properties);
						}

						public void onCancel() {
						}
					}, stamp.is24Hour());
				} else {
					// Plain stamps are saved to history and returned right away, and the stored
					// stamp is cleared before finishing.
					StampShopHelper.saveStampSelectionHistory(stamp, HistoryType.STAMP);
					setActivityResult(stamp, false);
					stamp = null;
					finish();
				}
			}
		}
	}

	/**
	 * Chooses the listener bean by download type and binds a one-off listener to
	 * dateStampImageView before the stamp maker renders into that view. That order lets the
	 * render's load callbacks reach this listener.
	 */
	private void onDateTimePickerOkBtnClick(final Stamp stamp, final DateTimeProperties properties) {
		BeanContainer container = BeanContainerImpl.instance();
		ImageDownloaderSimpleListener autoDownloaderListener = container.getBean("stampOrigImageDownloaderListener", ImageDownloaderSimpleListener.class);
		ImageDownloaderSimpleListener manualDownloaderListener = container.getBean("cameraImageDownloaderListener", ImageDownloaderSimpleListener.class);
		DownloadType downloadType = stamp.getDownloadType();
		ImageDownloaderSimpleListener downloadListener = downloadType == DownloadType.MANUAL ? manualDownloaderListener : autoDownloaderListener;
		downloadListener.setExtraListener(dateStampImageView, new OnLoadCompletedListener() {
			public void onPreReserved(boolean isFileCacheReady) {
			}

			public void onBeginOfTask() {
				// The check runs first, and the progress bar is changed through View.post so the
				// change runs on the UI thread.
				boolean exist = existDateStampImagesInFileCacher(stamp);

				if (exist == false) {
					dateStampImageView.post(new Runnable() {
						public void run() {
							setBigImgProgressBarVisibility(true);
						}
					});
				}
			}

			public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
				if (!result) {
					setBigImgProgressBarVisibility(false);
					CustomToastHelper.show(R.string.exception_temporal_toast);
				} else {
					MyStampHelper.addSafeBitmapToMemoryCache(safeBitmap);
					// Builds a new stamp carrying the original's ids, scale and type, the rendered
					// bitmap's size and URI, and isDownloadableItem false.
					final Stamp dateStamp = new Stamp(stamp.sectionId, stamp.id, safeBitmap.getWidth(), safeBitmap.getHeight(),
							stamp.getEffectiveScale(), stamp.stampType, stamp.getDownloadType());
					dateStamp.imageUri = safeBitmap.uri;
					dateStamp.isDownloadableItem = false;
					setBigImgProgressBarVisibility(true);
					// Saved as a date stamp. The result is set and the activity finished only in
					// the save callback, whatever success flag it gets.
					MyStampHelper.save(safeBitmap, HistoryType.MYSTAMP_DATE, stamp.getEffectiveScale(), false, new MyStampHelper.OnMyStampSaveCompletedListener() {
						public void onSaveCompleted(boolean result) {
							ImageCacheHelper.releaseBitmapInImageView(dateStampImageView);
							setActivityResult(dateStamp, false);
							setBigImgProgressBarVisibility(false);
							finish();
						}
					});
					// Selection history records the original stamp as a normal stamp right after
					// the save starts, without waiting for it.
					StampShopHelper.saveStampSelectionHistory(stamp, HistoryType.STAMP);
				}
			}
		});
		new DateTimeStampMaker().make(dateStampImageView, stamp, properties);
	}

	/**
	 * 스탬프 이미지와 필요한 폰트 리스트까지 다 다운받아졌는지 검색해봅니다.
	 */
	private boolean existDateStampImagesInFileCacher(Stamp stamp) {
		// Returns true only when the stamp image and every font URL listed in its details are in
		// the file cache; it stops at the first missing one.
		List<String> urlList = new ArrayList<String>();
		urlList.add(stamp.getImageUrl());
		urlList.addAll(DateTimeStampMaker.getFontUrlList(stamp.details));
		ImageFileCacher imageFileCacher = getResourceType().getImageFileCacher(stamp.getDownloadType());
		boolean exist = true;
		for (String url : urlList) {
			if (!imageFileCacher.existsAsFile(url)) {
				exist = false;
				break;
			}
		}
		return exist;
	}

	public void onClickFadeOutBtn(View v) {
		popupHandler.onClickPopupUnFoldBtn(v, false);
	}

	public void onClickPopupBtn(View v) {
		popupHandler.onClickPopupBtn(v);
		
	}

	public void onClickPopupFoldUnFoldBtn(View v) {
		// A selected button means the popup is folded, so it is unfolded; otherwise it is folded.
		if (v.isSelected()) {
			popupHandler.onClickPopupUnFoldBtn(v, true);
		} else {
			popupHandler.onClickPopupFoldBtn(v);
		}
		
	}

	public void onClickPopupDismissBtn(View v) {
		popupHandler.dismissPopup();
		
	}

	public void onClickPopupDeleteBtn(View v) {
		popupHandler.onClickPopupDeleteBtn(v);
		
	}

	public void onClickPopupHomepageBtn(View v) {
		popupHandler.onClickPopupHomepageBtn(v);
		
	}
	

	/**
	 * Acts only in history categories and only on icons whose bitmap has loaded; it always returns
	 * true, so the long click is consumed even when nothing happens.
	 */
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			if (categoryModel.isHistoryCategory()) {
				Object tag = v.getTag(R.id.safe_bitmap_tag);
				if (tag != null) {
					View listItemView = (View) v.getParent().getParent().getParent();
					ViewHolder holder = (ViewHolder) listItemView.getTag();
					if (validateHolder(holder)) {
						final Stamp stamp = getStampInHolder(v, holder);
						final GridRowItem rowItem = adapter.gridRowItemList.get(holder.position);
						onLongClickStamp(stamp, rowItem);
					}
				}
			}
			return true;
		}
	};
	
	private void onLongClickStamp(final Stamp stamp, final GridRowItem rowItem) {
		// Separator rows have no stamp to delete. Photo stamps get their own confirmation message
		// and are deleted through MyStampHelper and removed from the adapter; other stamps go
		// through StampShopHelper.
		if (rowItem.type == GridRowType.SEPARATOR) return;
		{
			int msgId = R.string.delete_history_msg;
			if (rowItem.type == GridRowType.PHOTO_STAMP) {
				msgId = R.string.delete_stamp_history_msg;
			}
			CustomAlertDialog.show(this, msgId, R.string.alert_delete_history_msg_positive, R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						if (rowItem.type == GridRowType.PHOTO_STAMP) {
							MyStampHelper.deleteHistory(HistoryType.MYSTAMP_PHOTO, stamp.id, false);
							adapter.remove(stamp, HistoryType.MYSTAMP_PHOTO);
						} else {
							StampShopHelper.deleteNormalStampHistory(stamp, adapter);
						}
					}
				}
			}, null);
		}
	}
	
	/**
	 * Set by onDataLoaded when the data arrives before the adapter exists; initStampGridAdapter
	 * clears it and replays the refresh.
	 */
	private boolean reserveReload = false;
	/**
	 * The work runs on the UI thread because the adapter and its list view may only be touched
	 * there.
	 */
	public void onDataLoaded() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (adapter == null) {
					reserveReload = true;
				} else {
					adapter.refreshList();
					updateAdapter();
				}
			}
		});
	}

	/**
	 * Rebuilds the full row list asynchronously and notifies the list only after the rebuild has
	 * finished.
	 */
	private void updateAdapter() {
		if (adapter != null) {
			adapter.makeOverallList(new OnMakeOverallListListener() {
				public void onFinish() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * On an exception the rows are rebuilt from whatever data the adapter already holds.
	 */
	public void onException(Exception e) {
		updateAdapter();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (channel != null) { 
			channel.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void refresh(boolean showProgress) {
		refreshTabs(showProgress, false);
	}

	/**
	 * Asks the parent tab activity to refresh; the cast assumes the parent is a
	 * StampShopTabActivity, and nothing happens when there is no parent.
	 */
	public void refreshTabs(boolean showProgress, boolean isScrollToTop) {
		StampShopTabActivity parentActivity = (StampShopTabActivity) getParent();
		if (parentActivity != null) {
			parentActivity.refreshTabs(showProgress);
		}
	}

	public void selectTab(StampTabType type) {
		StampShopTabActivity parentActivity = (StampShopTabActivity) getParent();
		if (parentActivity != null) {
			parentActivity.selectTab(type);
		}
	}

	
	/**
	 * The adapter provides item positions; it can be null until a history category finishes
	 * loading.
	 */
	@Override
	ItemPositionAware getItemPositionAware() {
		return adapter;
	}

	@Override
	int getSeparatorTopPadding(TabScrollPosition scrollPosition) {
		// The padding comes from one dimension resource whatever scroll position is passed in.
		return getResources().getDimensionPixelSize(R.dimen.grid_separator_top_padding);
	}

}
