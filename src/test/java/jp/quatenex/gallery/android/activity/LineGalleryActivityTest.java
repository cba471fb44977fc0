/*
 * Opens LineGalleryActivity with the intent from createIntentForLineCameraAlbumCrop and walks it
 * as a user would: album list, the album's date grid, a photo full screen, back, and attach,
 * expecting the chosen photo's Uri as the activity result. setUp inserts two Camera photos taken
 * one second apart, so b is the newer one and comes first. Screens change asynchronously, so every
 * step first waits with GalleryTestSupport.idleUntil on a view condition. grid returns the date
 * grid's adapter, or null while the list shows anything else, which lets the waits tell the two
 * screens apart.
 */
package jp.quatenex.gallery.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryTestSupport;
import jp.quatenex.gallery.android.adapter.PhotoListAdapter;
import jp.quatenex.gallery.android.camera.GalleryForCameraHelper;
import jp.quatenex.gallery.android.media.SimpleMediaSet;
import jp.quatenex.gallery.android.media.TestMediaStore;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.pick.android.camera.activity.LineGalleryActivity;
import jp.quatenex.pick.android.camera.activity.fragment.CameraFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's album for a crop: LineGalleryActivity, opened with the intent the camera builds. */
@RunWith(RobolectricTestRunner.class)
public class LineGalleryActivityTest {

	/**
	 * Fixed taken time in milliseconds for the inserted photos; the added time passed beside it, T
	 * / 1000, is in seconds.
	 */
	private static final long T = 1700000000000L;
	private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	/**
	 * Uri of the newer photo, the one the crop flow must return as its result data.
	 */
	private Uri b;

	@Before
	public void setUp() throws Exception {
		GalleryTestSupport.setUpDevice();
		TestMediaStore.install();
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "a.jpg", T, T / 1000, TestMediaStore.colorOf(1));
		b = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "b.jpg", T + 1000, T / 1000, TestMediaStore.colorOf(2));
	}

	@Test
	public void picksAPhotoForTheCropThroughAlbumListAndDetail() throws Exception {
		Intent intent = LineGalleryStartUtils.createIntentForLineCameraAlbumCrop(RuntimeEnvironment.getApplication(),
				camera.getAbsolutePath(), Locale.getDefault(), 7);
		final Activity activity = Robolectric.buildActivity(LineGalleryActivity.class, intent).setup().get();
		final ListView albums = (ListView) activity.findViewById(R.id.listView);
		// Waits until the album list is visible and holds at least one album; the first one must
		// be the Camera album.
		GalleryTestSupport.idleUntil(() -> albums.getVisibility() == View.VISIBLE && albums.getAdapter() != null
				&& albums.getAdapter().getCount() >= 1);
		assertEquals("Camera", ((SimpleMediaSet) albums.getAdapter().getItem(0)).mName);

		// the album opens as a date grid; its first photo (the newest, b) opens full screen
		albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
		// The grid is ready once its adapter counts both Camera photos.
		GalleryTestSupport.idleUntil(() -> grid(activity) != null && grid(activity).getItemCount() == 2);
		// Position 0 of the grid is the day's header and position 1 its first row of photos; the
		// row's first image is the newest photo, b.
		View row = grid(activity).getView(1, null, (ListView) activity.findViewById(R.id.listView));
		row.findViewById(R.id.image).performClick();
		// The detail is up once its infobar counts 2 photos; index "1" means it opened on the
		// first of them, b.
		GalleryTestSupport.idleUntil(() -> activity.findViewById(R.id.infobar_top_total_count_textview) != null
				&& "2".equals(((TextView) activity.findViewById(R.id.infobar_top_total_count_textview)).getText().toString()));
		assertEquals("1", ((TextView) activity.findViewById(R.id.infobar_top_index_textview)).getText().toString());

		// back shows the grid again; from there the first photo is attached for the crop
		activity.onBackPressed();
		GalleryTestSupport.idleUntil(() -> grid(activity) != null);
		// Back removed the detail, so its infobar view is no longer found.
		assertEquals(null, activity.findViewById(R.id.infobar_top_total_count_textview));
		// The same tap on b from the grid; this time the test waits for the attach button as well
		// as the infobar before going on.
		grid(activity).getView(1, null, (ListView) activity.findViewById(R.id.listView)).findViewById(R.id.image).performClick();
		GalleryTestSupport.idleUntil(() -> activity.findViewById(R.id.layout_attach) != null
				&& activity.findViewById(R.id.infobar_top_total_count_textview) != null);
		activity.findViewById(R.id.layout_attach).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Attach finishes the activity with RESULT_OK and b's Uri as the result data.
		assertEquals(b, shadowOf(activity).getResultIntent().getData());

		// the camera's pager takes its camera page from the factory the application registered
		assertTrue(GalleryForCameraHelper.getCameraFragment() instanceof CameraFragment);
	}

	@Test
	public void theDetailOfASecondAlbumShowsItsOwnPhoto() throws Exception {
		// Trip's only photo is taken one second before a, so Camera keeps the newest photo and
		// stays at album position 0, with Trip at position 1.
		TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), new File(Environment.getExternalStorageDirectory(), "Pictures/Trip"),
				"t.jpg", T - 1000, T / 1000, TestMediaStore.colorOf(3));
		Intent intent = LineGalleryStartUtils.createIntentForLineCameraAlbumCrop(RuntimeEnvironment.getApplication(),
				camera.getAbsolutePath(), Locale.getDefault(), 7);
		Activity activity = Robolectric.buildActivity(LineGalleryActivity.class, intent).setup().get();
		openDetail(activity, 0, 2);
		// Two backs: from the detail to the grid, then from the grid to the album list, which
		// openDetail waits for.
		activity.onBackPressed();
		activity.onBackPressed();
		openDetail(activity, 1, 1);
		// the Trip album's one page stands in this pager (not a page left by the Camera album's)
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.view_pager)).getChildCount());
	}

	/** Opens the album at the position, and its first photo full screen. */
	private static void openDetail(final Activity activity, int album, final int photos) throws Exception {
		final ListView albums = (ListView) activity.findViewById(R.id.listView);
		// grid(activity) == null makes sure the album list is showing rather than the last grid,
		// and at least two albums must be listed before position 1 can be clicked.
		GalleryTestSupport.idleUntil(() -> albums.getAdapter() != null && albums.getAdapter().getCount() >= 2 && grid(activity) == null);
		albums.performItemClick(albums.getAdapter().getView(album, null, albums), album, 0);
		GalleryTestSupport.idleUntil(() -> grid(activity) != null && grid(activity).getItemCount() == photos);
		// Position 1 is the first photo row under the day header; its first image is the album's
		// newest photo.
		grid(activity).getView(1, null, (ListView) activity.findViewById(R.id.listView)).findViewById(R.id.image).performClick();
		// The detail belongs to this album only when its total count equals the album's photo
		// count, e.g. 1 for Trip after 2 for Camera.
		GalleryTestSupport.idleUntil(() -> activity.findViewById(R.id.infobar_top_total_count_textview) != null
				&& String.valueOf(photos).equals(((TextView) activity.findViewById(R.id.infobar_top_total_count_textview)).getText().toString()));
	}

	/**
	 * Album list and date grid share the id R.id.listView. The grid's ListView wraps its adapter
	 * in a HeaderViewListAdapter, so this unwraps it and returns the PhotoListAdapter, or null
	 * when the list is missing or holds some other adapter.
	 */
	private static PhotoListAdapter grid(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		if (list == null || !(list.getAdapter() instanceof HeaderViewListAdapter)) {
			return null;
		}
		Object a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return a instanceof PhotoListAdapter ? (PhotoListAdapter) a : null;
	}
}
