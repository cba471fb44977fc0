/*
 * Runs the gallery's media queries against four photos in the test media store: three in a Camera
 * album and one in a Trip album. Each photo has its own taken and added dates, so every sort order
 * gives a different sequence. names() loads the Camera album by its bucket id and returns the
 * captions in the order the query produced. Other tests build day headers from hand-made items and
 * load the album list in two phases. That list is then stored in GalleryMediaSetInfoCache and read
 * back, including when the stored sets hold no item.
 */
package jp.quatenex.gallery.android.media;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.quatenex.gallery.android.GalleryTestSupport;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.SortType;
import jp.quatenex.gallery.android.fragment.LineGalleryFragment;
import jp.quatenex.gallery.android.util.GalleryMediaSetInfoCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreRulesTest {

	/**
	 * One day in milliseconds; taken dates are in milliseconds, while added dates are divided by
	 * 1000 into seconds.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static final long T = 1700000000000L;
	/**
	 * Two albums; each bucket id is the hash of the lowercased absolute path, the same value that
	 * TestMediaStore.insertPhoto stores.
	 */
	private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	private final File trip = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");

	@Before
	public void setUp() throws Exception {
		GalleryTestSupport.setUpDevice();
		TestMediaStore.install();
		// inserted in the order x, y, z (ids 1, 2, 3); taken: y < z < x; added: z < x < y
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "x.jpg", T + 2 * DAY, (T + DAY) / 1000, 1);
		// y has the oldest taken date but the newest added date.
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "y.jpg", T, (T + 2 * DAY) / 1000, 2);
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "z.jpg", T + DAY, T / 1000, 3);
		// t is the only photo in Trip, so the album list has a second entry with a count of 1.
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), trip, "t.jpg", T - DAY, T / 1000, 4);
	}

	/**
	 * Closes the set's cursor after copying the captions, so each call releases what it opened.
	 */
	private List<String> names(SortType sortType) {
		MediaSet set = ImageFacade.loadFolderImagesWithCursor(RuntimeEnvironment.getApplication(), GalleryMode.IMAGE,
				camera.getAbsolutePath().toLowerCase().hashCode(), sortType);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < set.getNumItems(); i++) {
			names.add(set.getItem(i).mCaption);
		}
		set.closeCursor();
		return names;
	}

	@Test
	public void albumItemsComeNewestFirstByTakenOrAddedDateOrInStoreOrder() {
		// By taken date, newest first: x at T+2 days, z at T+1 day, y at T.
		assertEquals(Arrays.asList("x.jpg", "z.jpg", "y.jpg"), names(SortType.TAKEN));
		// By added date, newest first: y at T+2 days, x at T+1 day, z at T (in seconds).
		assertEquals(Arrays.asList("y.jpg", "x.jpg", "z.jpg"), names(SortType.ADDED));
		// With no sort the order is z, y, x, the reverse of insertion (ids 3, 2, 1).
		assertEquals(Arrays.asList("z.jpg", "y.jpg", "x.jpg"), names(SortType.NONE));
		// bucket 0 is every album
		MediaSet all = ImageFacade.loadFolderImagesWithCursor(RuntimeEnvironment.getApplication(), GalleryMode.IMAGE, 0, SortType.TAKEN);
		// Bucket 0 takes in both albums, so the three Camera photos and the Trip photo give 4
		// items.
		assertEquals(4, all.getNumItems());
		all.closeCursor();
	}

	@Test
	public void headersCountTheItemsOfEachDayOfTheSortDate() {
		MediaSet set = new MediaSet();
		// Each pair is {taken ms, added s}: two items taken one second apart on day T+1 and both
		// added at T, and one item taken at T and added at T+1 day.
		for (long[] d : new long[][] { { T + DAY, T / 1000 }, { T + DAY + 1000, T / 1000 }, { T, (T + DAY) / 1000 } }) {
			MediaItem item = new MediaItem();
			item.mDateTakenInMs = d[0];
			item.mDateAddedInSec = d[1];
			set.addItem(item);
		}
		// Headers are keyed by day in this format, formatted in the default time zone like the
		// expected values.
		SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd");
		set.makeHeaderInfo(SortType.TAKEN);
		// The keys appear in the order of the items in the set, and the two items of day T+1 are
		// counted together under one key.
		assertEquals(Arrays.asList(f.format(new Date(T + DAY)), f.format(new Date(T))), new ArrayList<String>(set.mHeaderInfo.keySet()));
		assertEquals(Integer.valueOf(2), set.mHeaderInfo.get(f.format(new Date(T + DAY))));
		// added dates are in seconds
		set.makeHeaderInfo(SortType.ADDED);
		// By added date the first two items fall on day T and the third on day T+1, so the key
		// order flips.
		assertEquals(Arrays.asList(f.format(new Date(T)), f.format(new Date(T + DAY))), new ArrayList<String>(set.mHeaderInfo.keySet()));
		set.makeHeaderInfo(SortType.NONE);
		// With no sort there are no headers at all.
		assertTrue(set.mHeaderInfo.isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void albumPhasesAndTheirCountCacheRoundTrip() {
		// With no earlier list, the first phase gives one entry per album (Camera and Trip) with
		// no representative item filled in yet.
		ArrayList<SimpleMediaSet> first = ImageFacade.loadAllPhotosByFolder(RuntimeEnvironment.getApplication(), GalleryMode.IMAGE,
				SortType.TAKEN, LineGalleryFragment.LoadingPhase.FIRST, GalleryType.CAFE, null);
		assertEquals(2, first.size());
		assertNull(first.get(0).mItem);
		// The third phase takes the first phase's list and adds each album's item and count.
		// Camera shows x.jpg, its newest photo by taken date, with 3 items.
		ArrayList<SimpleMediaSet> third = ImageFacade.loadAllPhotosByFolder(RuntimeEnvironment.getApplication(), GalleryMode.IMAGE,
				SortType.TAKEN, LineGalleryFragment.LoadingPhase.THIRD, GalleryType.CAFE, first);
		assertEquals("x.jpg", third.get(0).mItem.mCaption);
		assertEquals(3, third.get(0).mCount);
		assertEquals(1, third.get(1).mCount);

		GalleryMediaSetInfoCache cache = GalleryMediaSetInfoCache.getInstance();
		// The cache result is a map; its "mediaCacheMap" entry maps each set id to its stored
		// model.
		assertTrue(cache.putInCache(RuntimeEnvironment.getApplication(), third));
		Map<Long, MediaSetCacheModel> models = (Map<Long, MediaSetCacheModel>) cache.getFromCache(RuntimeEnvironment.getApplication()).get("mediaCacheMap");
		MediaSetCacheModel model = models.get(third.get(0).mId);
		// The stored name is the album's bucket display name, and the thumbnail is the download
		// URL of the album's item.
		assertEquals("Camera", model.getMediaName());
		assertEquals(3, model.getItemCount());
		assertEquals(third.get(0).mItem.getDownloadUrl(), model.getThumnailUrl());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void thumbnailCacheOfTheListReloadedFromItKeepsItsEntries() {
		// The third phase here starts with a null previous list, which shows it also works without
		// the first phase.
		ArrayList<SimpleMediaSet> third = ImageFacade.loadAllPhotosByFolder(RuntimeEnvironment.getApplication(), GalleryMode.IMAGE,
				SortType.TAKEN, LineGalleryFragment.LoadingPhase.THIRD, GalleryType.CAFE, null);
		GalleryMediaSetInfoCache cache = GalleryMediaSetInfoCache.getInstance();
		assertTrue(cache.putInCache(RuntimeEnvironment.getApplication(), third));
		// Holds both the stored set list ("mediaSetList") and the model map ("mediaCacheMap").
		Map<String, Object> cached = cache.getFromCache(RuntimeEnvironment.getApplication());
		// the sets read back from the cache hold no item
		cache.putInCacheForImageUrl(RuntimeEnvironment.getApplication(), (ArrayList<SimpleMediaSet>) cached.get("mediaSetList"),
				(Map<Long, MediaSetCacheModel>) cached.get("mediaCacheMap"));
		Map<Long, MediaSetCacheModel> models = (Map<Long, MediaSetCacheModel>) cache.getFromCache(RuntimeEnvironment.getApplication()).get("mediaCacheMap");
		// Rewriting the thumbnails from sets that hold no item keeps the earlier count and
		// thumbnail URL instead of clearing them.
		assertEquals(3, models.get(third.get(0).mId).getItemCount());
		assertEquals(third.get(0).mItem.getDownloadUrl(), models.get(third.get(0).mId).getThumnailUrl());
	}
}
