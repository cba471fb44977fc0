/*
 * Opens LineGalleryContainerActivity on the Camera album's date grid through
 * createIntentForDateList and checks the day grouping, regrouping from the sort popup, and
 * multiselect with its result. setUp gives the three Camera photos different orders by taken and
 * by added date, and puts d in another folder where it must not be counted, so each sort has a
 * known grouping. The grid's PhotoListAdapter sits inside a HeaderViewListAdapter, which adapterOf
 * unwraps; its positions alternate a header per day with rows of that day's photos. Choosing a
 * sort writes the SortType preference, which the first test reads back.
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryTestSupport;
import jp.quatenex.gallery.android.activity.LineGalleryContainerActivity;
import jp.quatenex.gallery.android.adapter.PhotoListAdapter;
import jp.quatenex.gallery.android.adapter.SelectedPhotoListAdapter;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.SortType;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.TestMediaStore;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.gallery.android.util.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoListFragmentTest {

	private static final long DAY = 24L * 3600 * 1000;
	private static final long T = 1700000000000L;
	/**
	 * The album under test; d in "Pictures" stays outside it.
	 */
	private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	private Uri a, b, c;

	@Before
	public void setUp() throws Exception {
		GalleryTestSupport.setUpDevice();
		TestMediaStore.install();
		// taken: a on day 0, b and c on day 1; added: b on day 0, c on day 1, a on day 2
		a = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "a.jpg", T, (T + 2 * DAY) / 1000, TestMediaStore.colorOf(1));
		b = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "b.jpg", T + DAY, T / 1000, TestMediaStore.colorOf(2));
		// c is taken one minute after b on the same day, so in taken order c comes before b.
		c = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "c.jpg", T + DAY + 60000, (T + DAY) / 1000, TestMediaStore.colorOf(3));
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), new File(Environment.getExternalStorageDirectory(), "Pictures"), "d.jpg", T, T / 1000, TestMediaStore.colorOf(4));
	}

	private Activity startDateList() {
		// The album is identified by the String.hashCode of its lower-cased absolute path, widened
		// to long.
		long bucketId = camera.getAbsolutePath().toLowerCase().hashCode();
		Intent intent = LineGalleryStartUtils.createIntentForDateList(GalleryType.CAFE, bucketId, "Camera", false)
				.setClass(RuntimeEnvironment.getApplication(), LineGalleryContainerActivity.class);
		return Robolectric.buildActivity(LineGalleryContainerActivity.class, intent).setup().get();
	}

	private static PhotoListAdapter adapterOf(ListView list) {
		return (PhotoListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Formats a time in the default time zone, in the header's date form, so expected headers
	 * follow the same day boundaries as the adapter.
	 */
	private static String day(long ms) {
		return new SimpleDateFormat("yyyy.MM.dd").format(new Date(ms));
	}

	private static void awaitItems(final ListView list, final int n) throws Exception {
		// Waits until the grid is visible and holds exactly n photos.
		GalleryTestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && adapterOf(list).getItemCount() == n);
	}

	@Test
	public void showsTheAlbumAsADateGroupedGridAndTheSortPopupRegroupsIt() throws Exception {
		Activity activity = startDateList();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		awaitItems(list, 3);

		// taken-date order: day 1 (c, b) in one header and row, then day 0 (a)
		PhotoListAdapter adapter = adapterOf(list);
		// Header info maps an adapter position to its date text; copying it into TreeMaps makes
		// the comparison independent of map type and order.
		Map<Integer, String> headers = new TreeMap<Integer, String>(adapter.getHeaderInfo());
		Map<Integer, String> expected = new TreeMap<Integer, String>();
		expected.put(0, day(T + DAY));
		expected.put(2, day(T));
		assertEquals(expected, headers);
		// Taken order gives day 1 (c, b) a header at 0 and a row at 1, and day 0 (a) a header at 2
		// and a row at 3, so 4 positions for 3 photos.
		assertEquals(4, adapter.getCount());
		View header = adapter.getView(0, null, list);
		// The first header counts day 1's two photos, c and b.
		assertEquals("2 photos", ((TextView) header.findViewById(R.id.image_count)).getText().toString());

		// the sort popup: by added date, a (day 2), c (day 1) and b (day 0) each head a group
		activity.findViewById(R.id.folder_tab_text).performClick();
		// Tapping the folder tab opens the sort popup; the application shadow keeps the latest
		// PopupWindow shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		// The option is found by its string resource, so the test follows the app's own text.
		clickText((ViewGroup) popup.getContentView(), RuntimeEnvironment.getApplication().getString(R.string.gallery_sort_by_added_date));
		awaitItems(list, 3);
		headers = new TreeMap<Integer, String>(adapterOf(list).getHeaderInfo());
		expected.clear();
		// By added date each photo has its own day: a (day 2), c (day 1), b (day 0), so headers
		// stand at positions 0, 2 and 4.
		expected.put(0, day(T + 2 * DAY));
		expected.put(2, day(T + DAY));
		expected.put(4, day(T));
		assertEquals(expected, headers);
		assertEquals(SortType.ADDED, PreferenceUtils.getSortTypePref());
		// The first item is a, the most recently added photo.
		assertEquals("a.jpg", ((MediaItem) adapterOf(list).getItem(0)).mCaption);
	}

	@Test
	public void picksPhotosReviewsTheSelectionAndReturnsItToTheCaller() throws Exception {
		Activity activity = startDateList();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		awaitItems(list, 3);

		// multiselect: tap the check areas of the first row's two photos (c and b), then attach
		View row = adapterOf(list).getView(1, null, list);
		ViewGroup cells = (ViewGroup) row;
		int tapped = 0;
		// Taps the check area of the first two cells that have one and stops after two.
		for (int i = 0; i < cells.getChildCount() && tapped < 2; i++) {
			View layout = cells.getChildAt(i).findViewById(R.id.image_layout);
			if (layout != null) {
				layout.performClick();
				tapped++;
			}
		}
		// review the selection, then attach from there
		activity.findViewById(R.id.btn_folder).performClick();
		final Activity host = activity;
		GalleryTestSupport.idleUntil(() -> host.findViewById(R.id.selected_title) != null);
		// The review reuses the R.id.listView id, now with a SelectedPhotoListAdapter wrapped for
		// its headers.
		ListView selected = (ListView) activity.findViewById(R.id.listView);
		assertEquals(2, ((SelectedPhotoListAdapter) ((HeaderViewListAdapter) selected.getAdapter()).getWrappedAdapter()).getItemCount());
		activity.findViewById(R.id.layout_attach).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ArrayList<Uri> uris = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The result lists the photos in the order they were tapped, c then b.
		assertEquals(Arrays.asList(c, b), uris);
	}

	/**
	 * Depth-first search for a TextView with the given text; a match ends the scan of its own
	 * group, but the loop of an enclosing group continues after a recursive call.
	 */
	private static void clickText(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				v.performClick();
				return;
			}
			if (v instanceof ViewGroup) {
				clickText((ViewGroup) v, text);
			}
		}
	}
}
