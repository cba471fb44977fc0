package jp.quatenex.gallery.android.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.SortType;
import jp.quatenex.gallery.android.fragment.LineGalleryFragment;

/**
 * Every media store query of the gallery: the albums (buckets) of photos or videos, the items of
 * one album in the chosen order, and one item by its content uri.
 */
public class ImageFacade {

	/** A content uri of an item is this prefix followed by the item's _id. */
	public static final String BASE_CONTENT_STRING_IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";
	public static final String BASE_CONTENT_STRING_VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/";

	/** The media store's bucket id of the device camera folder (DCIM/Camera): the hash of its lower-cased path. */
	public static final long INTERNAL_CAMERA_BUCKET_ID = (Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera").toLowerCase().hashCode();

	/** Bucket 0 is no album of its own: it stands for every item. */
	private static final long ALL_BUCKETS = 0;

	/*
	 * Column order of every query: MediaSet reads the _id at 0 and the file path at 8.
	 */
	private static final String[] IMAGE_PROJECTION = {
		MediaStore.Images.Media._ID,                  // 0
		MediaStore.Images.Media.DISPLAY_NAME,         // 1
		MediaStore.Images.Media.MIME_TYPE,            // 2
		MediaStore.Images.Media.BUCKET_ID,            // 3
		MediaStore.Images.Media.LATITUDE,             // 4
		MediaStore.Images.Media.LONGITUDE,            // 5
		MediaStore.Images.Media.DATE_TAKEN,           // 6
		MediaStore.Images.Media.DATE_ADDED,           // 7
		MediaStore.Images.Media.DATA,                 // 8
		MediaStore.Images.Media.DATE_MODIFIED,        // 9
		MediaStore.Images.Media.ORIENTATION,          // 10
		MediaStore.Images.Media.BUCKET_DISPLAY_NAME,  // 11
	};

	private static final String[] VIDEO_PROJECTION = {
		MediaStore.Video.Media._ID,
		MediaStore.Video.Media.DISPLAY_NAME,
		MediaStore.Video.Media.MIME_TYPE,
		MediaStore.Video.Media.BUCKET_ID,
		MediaStore.Video.Media.LATITUDE,
		MediaStore.Video.Media.LONGITUDE,
		MediaStore.Video.Media.DATE_TAKEN,
		MediaStore.Video.Media.DATE_ADDED,
		MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.DATE_MODIFIED,
		MediaStore.Video.Media.DURATION,              // 10: duration (ms) for videos
		MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
	};

	/**
	 * These indexes must match the order of both projections. Adding or moving a column in one
	 * array shifts every read below.
	 */
	private static final int COLUMN_ID = 0;
	private static final int COLUMN_NAME = 1;
	private static final int COLUMN_MIME_TYPE = 2;
	private static final int COLUMN_BUCKET_ID = 3;
	private static final int COLUMN_LATITUDE = 4;
	private static final int COLUMN_LONGITUDE = 5;
	private static final int COLUMN_DATE_TAKEN = 6;
	private static final int COLUMN_DATE_ADDED = 7;
	private static final int COLUMN_DATA = 8;
	private static final int COLUMN_DATE_MODIFIED = 9;
	/**
	 * Index 10 holds the orientation for images and the duration for videos.
	 */
	private static final int COLUMN_ORIENTATION_OR_DURATION = 10;
	private static final int COLUMN_BUCKET_NAME = 11;

	private static Uri contentUri(GalleryMode mode) {
		return mode == GalleryMode.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	private static String[] projection(GalleryMode mode) {
		return mode == GalleryMode.VIDEO ? VIDEO_PROJECTION : IMAGE_PROJECTION;
	}

	private static String baseContentString(GalleryMode mode) {
		return mode == GalleryMode.VIDEO ? BASE_CONTENT_STRING_VIDEOS : BASE_CONTENT_STRING_IMAGES;
	}

	/** Newest first: by date taken, by date added, or (NONE) in the order the store holds them. */
	static String orderBy(SortType sortType) {
		if (sortType == SortType.TAKEN) {
			// The _ID tie-break gives items with equal dates a fixed order from one query to the
			// next.
			return MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC";
		} else if (sortType == SortType.ADDED) {
			return MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC";
		}
		return MediaStore.Images.Media._ID + " DESC";
	}

	/**
	 * The albums of the mode, newest album first, in three phases that each build on the list of
	 * the last: FIRST gives each album's id and name, SECOND adds its newest item (the thumbnail),
	 * THIRD its item count.
	 */
	public static ArrayList<SimpleMediaSet> loadAllPhotosByFolder(Context context, GalleryMode mode, SortType sortType,
			LineGalleryFragment.LoadingPhase loadingPhase, GalleryType galleryType, ArrayList<SimpleMediaSet> lastList) {
		Cursor cursor = context.getContentResolver().query(contentUri(mode), projection(mode), null, null, orderBy(sortType));
		// A failed query returns null, not an empty list.
		if (cursor == null) {
			return null;
		}
		// The insertion order is kept, so albums come in the order of their first row. Under the
		// sort that row is the album's newest item, which is why it becomes the thumbnail.
		Map<Long, SimpleMediaSet> buckets = new LinkedHashMap<Long, SimpleMediaSet>();
		Map<Long, Integer> counts = new LinkedHashMap<Long, Integer>();
		try {
			while (cursor.moveToNext()) {
				long bucketId = cursor.getLong(COLUMN_BUCKET_ID);
				SimpleMediaSet set = buckets.get(bucketId);
				if (set == null) {
					set = new SimpleMediaSet();
					set.mId = bucketId;
					set.mName = cursor.getString(COLUMN_BUCKET_NAME);
					// The FIRST phase reads no item, so mItem stays unset.
					if (loadingPhase != LineGalleryFragment.LoadingPhase.FIRST) {
						set.mItem = new MediaItem();
						populateMediaItemFromCursor(set.mItem, cursor, baseContentString(mode));
					}
					buckets.put(bucketId, set);
					counts.put(bucketId, 0);
				}
				// Rows are counted in every phase, but the counts are stored only in THIRD.
				counts.put(bucketId, counts.get(bucketId) + 1);
			}
		} finally {
			cursor.close();
		}

		ArrayList<SimpleMediaSet> result = new ArrayList<SimpleMediaSet>();
		for (SimpleMediaSet set : buckets.values()) {
			if (loadingPhase == LineGalleryFragment.LoadingPhase.THIRD) {
				set.mCount = counts.get(set.mId);
			} else if (lastList != null) {
				// keeps what an earlier phase already had
				for (SimpleMediaSet last : lastList) {
					// lastList is scanned once per album. An album missing from it keeps an mCount
					// of 0.
					if (last.mId == set.mId) {
						set.mCount = last.mCount;
						break;
					}
				}
			}
			// The phase is recorded on each set so callers know which fields are filled.
			set.mLoadingPhase = loadingPhase;
			result.add(set);
		}
		return result;
	}

	/**
	 * The items of one album (bucket 0: of every album) in the sort order, as a MediaSet that
	 * fills its items from the open cursor.
	 */
	public static MediaSet loadFolderImagesWithCursor(Context context, GalleryMode mode, long bucketId, SortType sortType) {
		String selection = null;
		String[] selectionArgs = null;
		// Bucket 0 adds no selection, so the query returns every item of the mode.
		if (bucketId != ALL_BUCKETS) {
			selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
			selectionArgs = new String[] { String.valueOf(bucketId) };
		}
		Cursor cursor = context.getContentResolver().query(contentUri(mode), projection(mode), selection, selectionArgs, orderBy(sortType));
		if (cursor == null) {
			return null;
		}
		MediaSet set = new MediaSet();
		// The cursor is not closed here; the MediaSet reads its items from it while it stays open.
		set.setCursor(cursor, mode == GalleryMode.VIDEO ? GalleryMode.VIDEO : GalleryMode.IMAGE);
		return set;
	}

	/** The item behind a content uri of an image or a video; an empty item if the store has none. */
	public static MediaItem populateItemFromCursor(String uri) {
		MediaItem item = new MediaItem();
		// The mode is chosen by prefix only. Any uri that is not a video content uri is queried
		// with the image projection.
		GalleryMode mode = uri.startsWith(BASE_CONTENT_STRING_VIDEOS) ? GalleryMode.VIDEO : GalleryMode.IMAGE;
		ContentResolver resolver = GalleryApplication.getAppContext().getContentResolver();
		Cursor cursor = resolver.query(Uri.parse(uri), projection(mode), null, null, null);
		if (cursor == null) {
			return item;
		}
		try {
			// With no row the item is returned as created, with its fields unset.
			if (cursor.moveToFirst()) {
				populateMediaItemFromCursor(item, cursor, baseContentString(mode));
			}
		} finally {
			cursor.close();
		}
		return item;
	}

	/** Fills the item from the cursor's current row; base is the content uri prefix of the row's kind. */
	public static void populateMediaItemFromCursor(MediaItem item, Cursor cursor, String base) {
		item.mId = cursor.getLong(COLUMN_ID);
		item.mContentUri = base + item.mId;
		item.mCaption = cursor.getString(COLUMN_NAME);
		item.mMimeType = cursor.getString(COLUMN_MIME_TYPE);
		item.mBucketId = cursor.getLong(COLUMN_BUCKET_ID);
		item.mLatitude = cursor.getDouble(COLUMN_LATITUDE);
		item.mLongitude = cursor.getDouble(COLUMN_LONGITUDE);
		item.mDateTakenInMs = cursor.getLong(COLUMN_DATE_TAKEN);
		item.mDateAddedInSec = cursor.getLong(COLUMN_DATE_ADDED);
		item.mFilePath = cursor.getString(COLUMN_DATA);
		item.mDateModifiedInSec = cursor.getLong(COLUMN_DATE_MODIFIED);
		// The base must be exactly one of the two constants, since it alone decides what column 10
		// means.
		if (BASE_CONTENT_STRING_VIDEOS.equals(base)) {
			item.mDurationInSec = cursor.getInt(COLUMN_ORIENTATION_OR_DURATION);
		} else {
			item.mRotation = cursor.getFloat(COLUMN_ORIENTATION_OR_DURATION);
		}
	}
}
