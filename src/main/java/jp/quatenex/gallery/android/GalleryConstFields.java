/*
 * Gathers shared constants: string keys for extras, preferences and bean names, request codes,
 * queue and cacher indices, a memory tier and unit factors. The nested MemorySize enum lists heap
 * capacities in ascending order. memSize is fixed once, when the class loads, by comparing the
 * runtime's maximum heap against those tiers. GalleryApplication looks up its two file cachers by
 * IMAGE_FILE_CACHER and BIG_IMAGE_FILE_CACHER and registers its selection set under
 * KEY_SELECTED_ITEMS.
 */
package jp.quatenex.gallery.android;

public final class GalleryConstFields {

	public static final String KEY_MAX_SELECT_COUNT = "maxSelectCount";
	public static final String KEY_REQUEST_CODE = "requestCode";

	public static final String KEY_DATA_SET_CHANGED = "dataSetChanged";

	public static final String KEY_ITEM = "photoDetailItem";
	public static final String KEY_IMAGE_PATH = "imagePath";
	public static final String KEY_PATH = "path";
	public static final String KEY_LIMIT_SELECT_COUNT = "limitSelectCount";
	public static final String KEY_IS_MULTISELECT = "multiselect";
	public static final String KEY_INTENT = "savedIntent";
	public static final String KEY_INSTANCE_STATE = "instanceState";
	/**
	 * Also serves as the bean container key for the shared MediaSet.
	 */
	public static final String KEY_SELECTED_ITEMS = "selectedItems";
	public static final String KEY_DISPLAY_LANGUAGE = "displayLanguage";
	public static final String KEY_IS_TAKEN_DATE = "isTakenDate";
	public static final String KEY_SORT_TYPE = "sortType";
	public static final String KEY_GALLERY_TYPE = "gallaryType";
	public static final String KEY_GALLERY_MODE = "galleryMode";

	public static final String KEY_URI = "uri";

	public static final String KEY_CAMERA_CROP = "isCameraCrop";
	public static final String KEY_PAGE_TYPE = "globalPageType";

	public static final String KEY_BUCKET_ID = "bucketId";
	public static final String KEY_BUCKET_NAME = "bucketName";
	/**
	 * That is 2,097,152 bytes.
	 */
	public static final long RECOMMENDED_FREE_STORAGE_SPACE = 1024 * 1024 * 2L; // 2MB

	public static final int REQUEST_CODE_CANCEL = 1000;
	public static final int REQUEST_CODE_PHOTO_ATTACHED = 1001;
	public static final int REQUEST_CODE_PICK_PICTURE_FOR_LIVE_STAMP = 1002;
	public static final int REQUEST_CODE_CROP_IMAGE = 1003;
	public static final int REQUEST_CODE_INIT = 2000;
	public static final int REQUEST_CODE_INFO = 821;
	public static final int REQUEST_CODE_SHARE = 822;

	public static final String BACKGROUND_DOWNLOADER = "galleryBackgroundDownloader";

	public static final String IMAGE_DOWNLOADER = "galleryImageDownloader";
	public static final String BIG_IMAGE_DOWNLOADER = "galleryBigImageDownloader";

	public static final String IMAGE_DOWNLOADER_LISTENER = "galleryImageDownloaderListener";
	public static final String BIG_IMAGE_DOWNLOADER_LISTENER = "galleryBigImageDownloaderListener";

	public static final String IMAGE_MEMORY_CACHER = "galleryImageMemoryCacher";
	public static final String BIG_IMAGE_MEMORY_CACHER = "galleryBigImageMemoryCacher";

	public static final String IMAGE_FILE_CACHER = "galleryImageFileCacher";
	public static final String BIG_IMAGE_FILE_CACHER = "galleryBigImageFileCacher";

	public static final int IMAGE_FILE_CACHER_IDX = 0;
	public static final int BIG_IMAGE_FILE_CACHER_IDX = 1;
	public static final int TOP_PRIORTY_QUEUE_IDX = 0;
	public static final int MID_PRIORTY_QUEUE_IDX = 1;
	public static final int LOW_PRIORTY_QUEUE_IDX = 2;
	
	public static final String KEY_PROJECT_ID = "projectId";
 
	public static final String KEY_IS_TOP_GALLERY = "isTopGallery";
	public static final String KEY_IMAGE_LAST_SELECTED_TAB = "imageLastSelectedTab";
	public static final String KEY_VIDEO_LAST_SELECTED_TAB = "videoLastSelectedTab";
	public static final String KEY_FRAGMENT = "fragmentToRunByGalleryManager";
	public static final String KEY_ID = "keyid";
	
	public static final String INTENT_ACTION_LAUNCH_CAMERA = "jp.quatenex.linecamera.android.IMAGE_CAPTURE";
	public static final String KEY_LINE_CAMERA_REQUEST_CODE = "lineCameraRequestCode";

	
	/**
	 * Tiers are declared in ascending capacity, and determine relies on this order because it
	 * walks values() from front to back.
	 */
	public enum MemorySize {
		TINY(1024 * 1024 * 16L), SMALL(1024 * 1024 * 24L), MEDIUM(1024 * 1024 * 32L),
		LARGE(1024 * 1024 * 48L), HUGE(1024 * 1024 * 64L),
		LARGEHEAP_TINY(1024 * 1024 * 128L), LARGEHEAP_SMALL(1024 * 1024 * 256L),
		UNLIMITED(Long.MAX_VALUE);

		private final long capacity;

		MemorySize(long capacity) {
			this.capacity = capacity;
		}

		public long getCapacity() {
			return capacity;
		}

		public static MemorySize determine() {
			Runtime runtime = Runtime.getRuntime();
			long myMemory = runtime.maxMemory();
			// A maximum of Long.MAX_VALUE means the runtime sets no heap limit.
			if (Long.MAX_VALUE == myMemory)
				return UNLIMITED;
			
			// Finds the first tier larger than the heap; UNLIMITED catches every finite value, so
			// the loop always breaks.
			int index = 0;
			for (MemorySize model : values()) {
				if (myMemory < model.getCapacity()) {
					index = model.ordinal();
					break;
				}
			}
			// 최대 메모리를 넘지 않는 가장 큰 크기를 선택
			if (index != 0)
				index--;
			
			// Steps back one tier. A 40 MiB heap first falls below LARGE's 48 MiB at index 3, so
			// MEDIUM is returned. A 300 MiB heap reaches UNLIMITED and gets LARGEHEAP_SMALL. Index
			// 0 is kept as is, so a 10 MiB heap still gets TINY's 16 MiB.
			return values()[index];
		}
	}
	/**
	 * Computed once, when the class is first initialized; the field is public and not final, so
	 * other code can reassign it.
	 */
	public static MemorySize memSize = MemorySize.determine(); 
	
	public static class Metrics {
		public static final int    BYTE       = 1;
		public static final int    KIBIBYTE   = 1024;
		public static final int    METRES     = 1;
		public static final int    KILOMETRES = 1000;
		/**
		 * Time factors are in milliseconds, so DAY works out to 86,400,000.
		 */
		public static final long   MILLISECOND  = 1;
		public static final long   SECOND       = MILLISECOND * 1000;
		public static final long   MINUTE       = SECOND      * 60;
		public static final long   HOUR         = MINUTE      * 60;
		public static final long   DAY          = HOUR        * 24;
		/**
		 * 1048576 is 1024 times 1024.
		 */
		public static final long   MEBIBYTE   = 1048576;
		public static final String KIBIBYTE_ABBR   = "KiB";
		public static final String MEBIBYTE_ABBR   = "MiB";
	}
}
