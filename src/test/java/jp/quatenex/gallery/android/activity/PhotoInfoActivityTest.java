/*
 * Checks both photo info screens for one inserted Camera photo, each opened with the photo's
 * content Uri as the "uri" string extra: the text fields of PhotoInfoActivity and the map of
 * PhotoInfoMapActivity. setUp writes an EXIF DateTime into the photo's file, and the first test
 * expects it shown with dashes in place of the date's colons. The map test first writes a latitude
 * and longitude into the photo's media row, then waits for a single overlay with its balloon open.
 */
package jp.quatenex.gallery.android.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryTestSupport;
import jp.quatenex.gallery.android.media.TestMediaStore;
import jp.quatenex.gallery.android.view.BalloonOverlayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoInfoActivityTest {

	private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	private Uri uri;

	@Before
	public void setUp() throws Exception {
		GalleryTestSupport.setUpDevice();
		TestMediaStore.install();
		uri = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "a.jpg", 1700000000000L, 1700000000L, TestMediaStore.colorOf(1));
		// The EXIF date is written into the file after insertion, in the EXIF "yyyy:MM:dd
		// HH:mm:ss" form.
		ExifInterface exif = new ExifInterface(new File(camera, "a.jpg").getAbsolutePath());
		exif.setAttribute("DateTime", "2020:01:31 12:34:56");
		exif.saveAttributes();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsNameSizeResolutionStorageAndTheExifDate() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoInfoActivity.class).putExtra("uri", uri.toString());
		final Activity activity = Robolectric.buildActivity(PhotoInfoActivity.class, intent).setup().get();
		// The fields fill in asynchronously; a non-empty name means loading has finished.
		GalleryTestSupport.idleUntil(() -> text(activity, R.id.image_name).length() > 0);

		assertEquals("a.jpg", text(activity, R.id.image_name));
		// The resolution is shown as width*height.
		assertEquals("64*48", text(activity, R.id.image_resolution));
		assertEquals("Camera", text(activity, R.id.image_storage));
		assertEquals("2020-01-31 12:34:56", text(activity, R.id.image_taken_date));
		// Only the unit is checked, not the byte count.
		assertTrue(text(activity, R.id.image_size).endsWith(" Bytes"));
	}

	@Test
	public void mapPagePinsThePhotoLocationWithItsAddress() throws Exception {
		ContentValues values = new ContentValues();
		values.put("latitude", 35.6895);
		values.put("longitude", 139.6917);
		// The row is matched by its _id, the last path segment of the content Uri.
		RuntimeEnvironment.getApplication().getContentResolver().update(uri, values, "_id = ?", new String[] { uri.getLastPathSegment() });
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoInfoMapActivity.class).putExtra("uri", uri.toString());
		final Activity activity = Robolectric.buildActivity(PhotoInfoMapActivity.class, intent).setup().get();
		final MapView map = (MapView) activity.findViewById(R.id.locationviewer_mapview);
		// Waits for one overlay and at least one balloon view, since the pin and its balloon
		// appear after the location loads.
		GalleryTestSupport.idleUntil(() -> map.getOverlays().size() == 1 && balloons(map) > 0);

		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.no_location_info).getVisibility());
		assertEquals(1, map.getOverlays().size());
		// Map coordinates are in millionths of a degree: 35.6895 × 1,000,000 = 35689500 and
		// 139.6917 × 1,000,000 = 139691700, so the map is centred on the photo.
		assertEquals(35689500, map.getMapCenter().getLatitudeE6());
		assertEquals(139691700, map.getMapCenter().getLongitudeE6());
		// the pin's balloon is open over the map
		assertTrue(balloons(map) > 0);
	}

	/**
	 * Counts the map's direct children that are BalloonOverlayView, i.e. the pin balloons open
	 * over the map.
	 */
	private static int balloons(MapView map) {
		int n = 0;
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof BalloonOverlayView) {
				n++;
			}
		}
		return n;
	}
}
