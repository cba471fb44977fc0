/*
 * Keeps a newest-first strip of recent device photos as thumbnails on the camera screen. Setup has
 * two stages: the constructor builds the downloader pipeline, and list views are wired only when
 * the view reports lazy init through onLazyInited. updatePreview queues a LoadPreviewCommand that
 * queries MediaStore, reserves background thumbnail downloads and then replaces the item list,
 * while onPictureAdded puts a just-saved picture at the front. The inited flag guards adapter
 * access in updateOrientation, release and notifyDataSetChanged, so calls made before lazy init
 * only change items and orientation. Tapping a thumbnail either jumps to it through the page
 * scroller or starts cropping it.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.BackgroundImageDownloaderImpl;
import jp.quatenex.common.android.image.DownloadableToFileCacheFactory;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageDownloaderImpl;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.gallery.android.camera.PageScrollable;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.HandySerialAsyncTaskHelper;
import jp.quatenex.pick.android.camera.common.helper.HorizontalListViewHelper;
import jp.quatenex.pick.android.camera.common.model.SavedImageInfo;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.android.camera.common.widget.HorizontalListView;
import jp.quatenex.pick.android.camera.shooting.controller.preview.PreviewHelper;
import jp.quatenex.pick.android.camera.shooting.controller.preview.PreviewImageFileCacherImpl;
import jp.quatenex.pick.android.camera.shooting.controller.preview.ThumbnailDownloadableToFileCacheFactory;
import jp.quatenex.pick.android.camera.shooting.controller.preview.ThumbnailMakerToFileCache;
import jp.quatenex.pick.android.camera.shooting.model.CameraResource;
import jp.quatenex.pick.android.camera.shooting.view.AlbumPreviewView;
import jp.quatenex.pick.android.camera.shooting.view.CameraControlView;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.android.common.widget.RotatableImageButton;
import jp.quatenex.pick.android.common.widget.RotatableImageView;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * Also implements the lazy-init callback so the constructor can register this object on the view.
 */
public class AlbumPreviewControllerImpl implements AlbumPreviewController, AlbumPreviewView.OnLazyInitedListener {

	protected static final LogObject LOG = new LogObject("njapp");

	final AlbumPreviewView view;

	/**
	 * Index 0 is the newest picture; the same position indexes adapter rows and the tap handler's
	 * lookup, so both must read this list.
	 */
	private volatile ArrayList<UriPathPair> items = new ArrayList<AlbumPreviewControllerImpl.UriPathPair>();
	private HorizontalListView listView;
	private AlbumPreviewAdapter adapter;
	private AlbumToCropChannel channel;
	
	private ImageDownloaderImpl imageDownloader;
	private BackgroundImageDownloaderImpl backgroundImageDownloader;
	ImageDownloaderListenerImpl imageDownloaderListener;
	private ImageMemoryCacherImpl memoryCache;
	DownloadableToFileCacheFactory downloadableToFileCacheFactory;
	private CameraControlView cameraControlView;

	private Activity owner;
	/**
	 * Pixel gap between thumbnails, read in initLazily and zero until then; reused in getView for
	 * per-item padding.
	 */
	private int itemGap;
	/**
	 * Last orientation received; new rows are created with it and existing rows are rotated to it.
	 */
	private int orientation = 0;
	final private PageScrollable pageScrollable; 
	final private boolean lineGalleryEnabled;
	private final NStatModeAware nStatModeAware;
	private final ViewFindableById viewFindableById;
	/**
	 * Cap on kept items, used both as the MediaStore query limit and as the trim bound in
	 * onPictureAdded.
	 */
	private final int maxVisiblePreviewSize;
	/**
	 * 뷰 초기화가 완료되었다.
	 */
	private boolean inited;
	/**
	 * Passed to the preview file cacher as its maximum cache size.
	 */
	static final int PREVIEW_MAX_CACHE_SIZE = 200;

	/**
	 * Directory name handed to the preview file cacher for its thumbnail cache.
	 */
	public static final String PREVIEW_CACHE_DIR = "preview";

	/**
	 * Pairs the download key built by PreviewHelper.buildUri from path and orientation with the
	 * raw file path needed to open the photo.
	 */
	static class UriPathPair {
		public String uri;
		public String path;

		public UriPathPair(String uri, String path) {
			super();
			this.uri = uri;
			this.path = path;
		}

	}

	/**
	 * Builds and starts the downloader pipeline at once, but touches no list views; those are
	 * looked up only after the view calls back through onLazyInited.
	 */
	public AlbumPreviewControllerImpl(Activity owner, AlbumToCropChannel channel, AlbumPreviewView view,
			CameraControlView cameraControlView,
			ViewFindableById viewFindableById,
			PageScrollable pageScrollable,
			CameraResource res,
			NStatModeAware nStatModeAware) {
		this.owner = owner;
		this.channel = channel;
		this.cameraControlView = cameraControlView;
		this.view = view;
		this.viewFindableById = viewFindableById;
		this.pageScrollable = pageScrollable;
		this.downloadableToFileCacheFactory = new ThumbnailDownloadableToFileCacheFactory();
		this.backgroundImageDownloader = new BackgroundImageDownloaderImpl();
		this.imageDownloader = new ImageDownloaderImpl();
		this.memoryCache = res.getPreviewMemoryCache();
		this.lineGalleryEnabled = res.isLineGalleryEnabled();
		this.maxVisiblePreviewSize = MemoryStrategy.strategy.getMaxPreviewThumbnailSize();
		this.nStatModeAware = nStatModeAware;

		view.setOnLazyInitedListener(this);
		populateImageDownloader();
	}

	private void initLazily() {
		// The thumbnail size is set before updatePreview below queues the first load.
		ThumbnailMakerToFileCache.setThumbSize(owner.getResources().getDimensionPixelSize(
				R.dimen.album_preview_thumb_size));
		itemGap = owner.getResources().getDimensionPixelSize(R.dimen.album_preview_item_gap);
		listView = (HorizontalListView) viewFindableById.findViewById(R.id.album_preview_list);
		listView.setItemGap(itemGap);
		listView.setOuterPadding(owner.getResources().getDimensionPixelSize(R.dimen.album_preview_outer_padding));
		adapter = new AlbumPreviewAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long row) {
				// Taps are ignored while the view is disabled; onResume enables it again.
				if (!view.getEnabled()) {
					return;
				}
				NStatHelper.sendEvent(nStatModeAware.getNStatMode(), "cmr_tap", "camerarollphoto");

				try {
					String path = items.get(position).path;
					File file = new File(path);
					// A file deleted since the list was loaded only shows an error toast.
					if (!file.exists()) {
						CustomToastHelper.show(R.string.album_select_error);
					} else if (pageScrollable != null && lineGalleryEnabled){
						pageScrollable.gotoPageByHint(path, position);						
					} else {
						// Camera buttons are disabled before the crop screen starts; the catch
						// below turns them back on if anything in this block throws, such as an
						// out-of-range position.
						cameraControlView.setBtnEnabled(false);
						channel.runCropActivity(path);
					}
				} catch (Exception e) {
					LOG.warn(e);
					CustomToastHelper.show(R.string.album_select_error);
					cameraControlView.setBtnEnabled(true);
				}
			}
		});

		listView.setOnDataChangedListener(new HorizontalListView.OnDataChangedListener() {
			public void onChanged() {
				// 데이터가 갱신될 때 이전 이미지의 비트맵을 해제한다
				ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
				adapter.imageBgSet.clear();
			}
		});		

		// No animation on the first layout; release and rotation are only reached once inited is
		// true.
		updateOrientation(false);
		updatePreview(); // 커맨드 걸기
		
		// Set last, after the first load has been queued.
		inited = true;
	}

	public void onOrientationChanged(int orientation) {
		// Stored even before init so rows created later pick it up.
		this.orientation = orientation;
		view.setOrientation(orientation, true);
		updateOrientation(true);
	}

	private void updateOrientation(boolean animated) {
		if (inited) {
			for (RotatableImageView iv : adapter.imageViewSet) {
				iv.setOrientation(orientation, animated);
			}

			for (RotatableImageButton btn : adapter.imageBgSet) {
				btn.setOrientation(orientation, animated);
			}
		}
	}

	/**
	 * Each call queues a new LoadPreviewCommand on the serial helper; its result replaces items
	 * wholesale, including any picture onPictureAdded inserted meanwhile.
	 */
	public void updatePreview() {
		if (AppConfig.isDebug()) {
			LOG.info("== AlbumPreviewControllerImpl.updatePreview ==");
		}

		HandySerialAsyncTaskEx task = new HandySerialAsyncTaskEx(new LoadPreviewCommand());
		HandySerialAsyncTaskHelper.execute(task);
	}

	public void release() {
		// Views and the listener exist only after lazy init; the background downloader is stopped
		// in every case.
		if (inited) {
			ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
			imageDownloaderListener.setCurrentContext(null);
		}
		backgroundImageDownloader.stop();
	}

	public void onResume() {
		view.setEnabled(true);
		// Resumes downloads that onPause held back.
		backgroundImageDownloader.resume();
	}

	public void onPause() {
		backgroundImageDownloader.hold();
	}

	/**
	 * Both downloaders get the same file cacher instance and the same factory; the background
	 * downloader runs one thread and starts right away. The listener shows camera_album_error on
	 * failure and keeps owner as its context until release clears it.
	 */
	private void populateImageDownloader() {
		imageDownloaderListener = new ImageDownloaderListenerImpl(R.drawable.camera_album_error, owner);

		ImageFileCacherImpl imageFileCacher = new PreviewImageFileCacherImpl();
		imageFileCacher.setMaxCacheSize(PREVIEW_MAX_CACHE_SIZE);
		imageFileCacher.setCacheDirIntelligently(PREVIEW_CACHE_DIR);

		/**
		 * image downloader
		 */
		imageDownloader.setDownloadableToFileCacheFactory(downloadableToFileCacheFactory);
		imageDownloader.setImageMemoryCacher(memoryCache);
		imageDownloader.setImageFileCacher(imageFileCacher);
		imageDownloader.setOnLoadListener(imageDownloaderListener);
		imageDownloader.setBackgroundImageDownloader(backgroundImageDownloader);
		
		/**
		 * background downloader
		 */
		ImageFileCacherImpl[] fileCacherArray = { imageFileCacher };
		backgroundImageDownloader.setThreadSize(1);
		backgroundImageDownloader.setImageFileCacherArray(fileCacherArray);
		backgroundImageDownloader.setDownloadableToFileCacheFactory(downloadableToFileCacheFactory);
		backgroundImageDownloader.start();
		imageDownloaderListener.setCurrentContext(owner);
	}

	public void onPictureAdded(SavedImageInfo info) {
		if (AppConfig.isDebug()) {
			LOG.debug("== AlbumPreviewControllerImpl.onPictureAdded " + info);
		}

		// Built the same way as in the loader, so a picture later returned by the query gets the
		// same key.
		String uri = PreviewHelper.buildUri(info.path, info.orientation);
		items.add(0, new UriPathPair(uri, info.path));

		// Drops the oldest items from the tail: with a cap of 30 and 30 items, adding one gives
		// 31, and index 30 is removed.
		while (items.size() > maxVisiblePreviewSize) {
			items.remove(items.size() - 1);
		}

		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		// Before init this is a no-op; initLazily's own updatePreview covers the list then.
		if (inited) {
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Rows read items directly; both sets hold every view ever inflated, for bitmap release and
	 * rotation.
	 */
	class AlbumPreviewAdapter extends BaseAdapter {
		public HashSet<RotatableImageView> imageViewSet = new HashSet<RotatableImageView>();
		public HashSet<RotatableImageButton> imageBgSet = new HashSet<RotatableImageButton>();

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows take the current orientation without animation and are added to the sets;
			// reused rows get their holder from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.camera_album_preview_item_layout, null);

				holder = new ViewHolder();
				holder.iv = (RotatableImageView) convertView.findViewById(R.id.album_preview_thumb_image);
				holder.bg = (RotatableImageButton) convertView.findViewById(R.id.album_preview_thumb_bg);
				holder.iv.setOrientation(orientation, false);
				holder.bg.setOrientation(orientation, false);

				// 나중에 데이터 갱신시 이미지 메모리해제 위해 캐싱
				imageViewSet.add(holder.iv);
				imageBgSet.add(holder.bg);

				convertView.setTag(holder);

				if (AppConfig.isDebug()) {
					LOG.info("+ view created " + imageViewSet.size());
				}

			} else {
				holder = (ViewHolder) convertView.getTag();
				if (AppConfig.isDebug()) {
					LOG.debug("* view reused");
				}
			}

			UriPathPair item = items.get(position);
			// The downloader fills the image view from memory, file cache or a newly made
			// thumbnail, keyed by the item's uri.
			imageDownloader.download(item.uri, holder.iv);
			
			// Padding depends on position, so it is recomputed for reused views as well.
			HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, itemGap);
			return convertView;
		}

		class ViewHolder {
			public RotatableImageView iv;
			public RotatableImageButton bg;
		}
	}

	/**
	 * Fills its own list off the UI path and publishes it in onResult, so every load needs a new
	 * instance, which updatePreview creates.
	 */
	private final class LoadPreviewCommand implements HandyAsyncCommandEx {

		ArrayList<UriPathPair> list = new ArrayList<UriPathPair>();

		private Cursor getCursor() {
			HandyProfiler profiler = new HandyProfiler(LOG);

			int count = maxVisiblePreviewSize;
			String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
			// The limit rides in the sort order: with a count of 30 the order becomes DATE_TAKEN
			// plus " desc limit 30", giving the newest 30 photos.
			Cursor cursor = owner.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
					null, null, MediaStore.Images.Media.DATE_TAKEN + " desc limit " + count);

			if (AppConfig.isDebug()) {
				LOG.info("getAlbumQuery count " + cursor.getCount());
				profiler.tockWithDebug("LoadPreviewCommand.getCursor");
			}
			return cursor;
		}

		public boolean executeExceptionSafely() {
			// Reservations from an earlier load are cleared before this list reserves its own
			// URIs.
			backgroundImageDownloader.clearReservation();

			Cursor cursor = getCursor();
			try {
				// An empty result leaves the list empty, so items becomes empty on success;
				// finally closes the cursor even if a column read throws.
				if (cursor.moveToFirst()) {
					do {
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

						String uri = PreviewHelper.buildUri(path, orientation);

						list.add(new UriPathPair(uri, path));
						backgroundImageDownloader.reserveDownload(uri);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();		
			}

			// True whenever the loop completes; onResult publishes only on success, so a failed
			// load leaves items unchanged.
			return true;
		}

		public void onResult(boolean success, Exception he) {
			if (success) {
				if (AppConfig.isDebug()) {
					LOG.info("== LoadPreviewCommand compelted ==");
				}
				// The whole reference is swapped, never merged with the old list.
				items = list;
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Called by the view once its layout is ready; all view wiring happens here.
	 */
	public void onLazyInited() {
		initLazily();	
	}

}
