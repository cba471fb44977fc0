/*
 * Covers the gallery's album list: LineGalleryContainerActivity opened from TestGalleryActivity's
 * "Pick images" button, and a FolderListAdapter given an item-count cache directly. setUp puts two
 * photos taken a day apart in DCIM/Camera and one in Pictures/Trip taken a day before the first,
 * so Camera has two items and the newest photo, and Trip has one. The first test waits for loading
 * phase THIRD before reading counts, then checks the count cache file and the back path from grid
 * to list to a finishing activity. The second checks that a row reused for an album missing from
 * the cache shows no count.
 */
package jp.quatenex.gallery.android.fragment;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryTestSupport;
import jp.quatenex.gallery.android.activity.LineGalleryContainerActivity;
import jp.quatenex.gallery.android.activity.TestGalleryActivity;
import jp.quatenex.gallery.android.adapter.FolderListAdapter;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.SortType;
import jp.quatenex.gallery.android.media.ImageFacade;
import jp.quatenex.gallery.android.media.MediaSetCacheModel;
import jp.quatenex.gallery.android.media.SimpleMediaSet;
import jp.quatenex.gallery.android.media.TestMediaStore;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LineGalleryFragmentTest {

	@Before
	public void setUp() throws Exception {
		GalleryTestSupport.setUpDevice();
		TestMediaStore.install();
		File root = Environment.getExternalStorageDirectory();
		// One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
		long day = 24L * 3600 * 1000;
		long t = 1700000000000L;
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), new File(root, "DCIM/Camera"), "a.jpg", t, t / 1000, TestMediaStore.colorOf(1));
		// b is taken a day after a, which makes it the newest photo and so Camera's cover item.
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), new File(root, "DCIM/Camera"), "b.jpg", t + day, t / 1000 + 10, TestMediaStore.colorOf(2));
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), new File(root, "Pictures/Trip"), "c.jpg", t - day, t / 1000 + 20, TestMediaStore.colorOf(3));
	}

	@Test
	public void listsTheAlbumsOfTheMediaStoreWithTheirCounts() throws Exception {
		// the gallery's test screen opens it for several images
		TestGalleryActivity test = Robolectric.buildActivity(TestGalleryActivity.class).setup().get();
		// The button is found by its text anywhere in the content view; the intent it starts is
		// taken below, so the gallery gets exactly the extras the test screen sets.
		clickText((ViewGroup) test.findViewById(android.R.id.content), "Pick images");
		Intent intent = shadowOf(test).getNextStartedActivity();
		final LineGalleryContainerActivity activity = Robolectric.buildActivity(LineGalleryContainerActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listView);
		// Counts are read only once two albums are listed and the first has reached
		// LoadingPhase.THIRD, the phase whose numbers the asserts expect.
		GalleryTestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
				&& list.getAdapter().getCount() >= 2
				&& ((SimpleMediaSet) list.getAdapter().getItem(0)).mLoadingPhase == LineGalleryFragment.LoadingPhase.THIRD);

		ListAdapter adapter = list.getAdapter();
		SimpleMediaSet camera = (SimpleMediaSet) adapter.getItem(0);
		SimpleMediaSet trip = (SimpleMediaSet) adapter.getItem(1);
		// the album of the newest photo first
		assertEquals("Camera", camera.mName);
		assertEquals(2, camera.getNumItems());
		assertEquals("b.jpg", camera.mItem.mCaption);
		assertEquals("Trip", trip.mName);
		assertEquals(1, trip.getNumItems());

		View row = adapter.getView(0, null, list);
		assertEquals("Camera", ((TextView) row.findViewById(R.id.folder_name)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.folder_image_count)).getText().toString());
		// the counts go to the album cache file for the next start, written in the background
		File counts = new File(activity.getFilesDir(), "mediaSetItemCnt.dat");
		GalleryTestSupport.idleUntil(counts::exists);
		assertTrue(counts.exists());

		// an album opens its grid; back returns to the albums, and back again closes the gallery
		list.performItemClick(row, 1, 0);
		GalleryTestSupport.idleUntil(() -> activity.findViewById(R.id.folder_tab_text) != null);
		assertEquals("Trip", ((TextView) activity.findViewById(R.id.folder_tab_text)).getText().toString());
		activity.onBackPressed();
		assertEquals(null, activity.findViewById(R.id.folder_tab_text));
		// The album rows are back and the activity still runs, so only the second back closes it.
		assertTrue(activity.findViewById(R.id.folder_name) != null && !activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRowReusedForAnAlbumMissingFromTheCountCacheShowsNoCount() {
		// The albums are loaded directly, already at phase THIRD; position 0 is Camera, the album
		// with the newest photo.
		ArrayList<SimpleMediaSet> sets = ImageFacade.loadAllPhotosByFolder(RuntimeEnvironment.getApplication(), GalleryMode.IMAGE,
				SortType.TAKEN, LineGalleryFragment.LoadingPhase.THIRD, GalleryType.CAFE, null);
		// Cache entry for Camera only, with its two items and its cover's url; Trip gets no entry.
		MediaSetCacheModel camera = new MediaSetCacheModel();
		camera.setMediaId(sets.get(0).mId);
		camera.setItemCount(2);
		camera.setThumnailUrl(sets.get(0).mItem.getDownloadUrl());
		FolderListAdapter adapter = new FolderListAdapter(RuntimeEnvironment.getApplication(), sets, GalleryType.CAFE);
		adapter.setMediaSetItemCountCache(Collections.singletonMap(camera.getMediaId(), camera));
		// The state under test: only Camera in the cache, and the cache marked as still loading.
		adapter.setIsCacheLoading(true);

		View row = adapter.getView(0, null, null);
		assertEquals("2", ((TextView) row.findViewById(R.id.folder_image_count)).getText().toString());
		// the Trip album is not in the cache
		row = adapter.getView(1, row, null);
		assertEquals("", ((TextView) row.findViewById(R.id.folder_image_count)).getText().toString());
	}

	/**
	 * Depth-first search of the view tree that clicks every TextView whose text matches and keeps
	 * searching after a match.
	 */
	private static void clickText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
			} else if (v instanceof ViewGroup) {
				clickText((ViewGroup) v, text);
			}
		}
	}
}
