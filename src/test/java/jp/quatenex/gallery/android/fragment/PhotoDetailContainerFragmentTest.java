/*
 * Opens LineGalleryContainerActivity directly on a photo's detail pager, using the intent from
 * createIntentForPhotoDetail aimed at the container, and checks swiping, the info button, a
 * video's play mark, sharing and deleting. setUp inserts a, b and c in DCIM/Camera, taken one
 * second apart, opens on b, and waits until the infobar counts three photos. The tests read the
 * shared Uris and activity fields. The video test switches the gallery mode preference and
 * replaces activity with one of its own.
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.StoppableViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryTestSupport;
import jp.quatenex.gallery.android.activity.LineGalleryContainerActivity;
import jp.quatenex.gallery.android.activity.PhotoInfoMapActivity;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.media.TestMediaStore;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;
import jp.quatenex.gallery.android.util.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailContainerFragmentTest {

	private static final long T = 1700000000000L;
	private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	private Uri a, b, c;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		GalleryTestSupport.setUpDevice();
		TestMediaStore.install();
		a = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "a.jpg", T, T / 1000, TestMediaStore.colorOf(1));
		b = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "b.jpg", T + 1000, T / 1000, TestMediaStore.colorOf(2));
		c = TestMediaStore.insertPhoto(RuntimeEnvironment.getApplication(), camera, "c.jpg", T + 2000, T / 1000, TestMediaStore.colorOf(3));
		// The album is identified by the String.hashCode of its lower-cased absolute path, widened
		// to long.
		long bucketId = camera.getAbsolutePath().toLowerCase().hashCode();
		// setClass points the built intent at the container activity, so Robolectric starts that
		// class with the detail extras.
		Intent intent = LineGalleryStartUtils.createIntentForPhotoDetail(GalleryType.CAFE, b.toString(), bucketId, false)
				.setClass(RuntimeEnvironment.getApplication(), LineGalleryContainerActivity.class);
		activity = Robolectric.buildActivity(LineGalleryContainerActivity.class, intent).setup().get();
		// The detail is ready when the infobar counts all three Camera photos.
		GalleryTestSupport.idleUntil(() -> "3".equals(text(R.id.infobar_top_total_count_textview)));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensOnThePhotoAndSwipesToTheNextAndOpensItsInfoPage() throws Exception {
		// newest first (c, b, a): b is the second of three
		assertEquals("2", text(R.id.infobar_top_index_textview));
		StoppableViewPager pager = (StoppableViewPager) activity.findViewById(R.id.view_pager);
		// The pager is zero-based while the infobar is one-based: index 1 is shown as "2".
		assertEquals(1, pager.getCurrentItem());

		// Page 2 is a, the oldest photo, shown as "3" of three.
		pager.setCurrentItem(2);
		GalleryTestSupport.idleUntil(() -> "3".equals(text(R.id.infobar_top_index_textview)));
		assertEquals("3", text(R.id.infobar_top_index_textview));

		activity.findViewById(R.id.btn_info).performClick();
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoInfoMapActivity.class.getName(), info.getComponent().getClassName());
		// The info intent carries the Uri of the page currently shown, here a.
		assertEquals(a.toString(), info.getStringExtra("uri"));
	}

	@Test
	public void aVideoOpensInAnotherAppFromItsPlayMark() throws Exception {
		// the album screen of videos set the gallery's mode
		PreferenceUtils.setMode(GalleryMode.VIDEO);
		Uri video = TestMediaStore.insertVideo(RuntimeEnvironment.getApplication(), camera, "v.mp4", T, 3725000);
		Intent intent = LineGalleryStartUtils.createIntentForPhotoDetail(GalleryType.CAFE, video.toString(),
				camera.getAbsolutePath().toLowerCase().hashCode(), false)
				.setClass(RuntimeEnvironment.getApplication(), LineGalleryContainerActivity.class);
		activity = Robolectric.buildActivity(LineGalleryContainerActivity.class, intent).setup().get();
		// Waits until the play mark is shown over the video's page.
		GalleryTestSupport.idleUntil(() -> activity.findViewById(R.id.video_mark) != null
				&& activity.findViewById(R.id.video_mark).getVisibility() == View.VISIBLE);

		activity.findViewById(R.id.video_mark).performClick();
		// The video is not played in the gallery: the mark starts an ACTION_VIEW intent on the
		// video's Uri.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(video, view.getData());
	}

	@Test
	public void sharesAndDeletesTheShownPhoto() throws Exception {
		activity.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Sharing starts a chooser; the ACTION_SEND intent inside it carries b, the shown photo,
		// as EXTRA_STREAM.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(b, send.getParcelableExtra(Intent.EXTRA_STREAM));

		activity.findViewById(R.id.btn_del).performClick();
		// Delete asks first; pressing the dialog's positive button confirms it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete finishes asynchronously; the pager then counts the two remaining photos.
		GalleryTestSupport.idleUntil(() -> "2".equals(text(R.id.infobar_top_total_count_textview)));

		// The media store itself must also be down to two images: 3 inserted, 1 deleted.
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_display_name" }, null, null, "_id");
		assertEquals(2, cursor.getCount());
		cursor.close();
		assertEquals("2", text(R.id.infobar_top_total_count_textview));
	}
}
