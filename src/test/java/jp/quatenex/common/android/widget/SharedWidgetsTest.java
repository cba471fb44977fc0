/*
 * Tests three shared widgets in isolation. SimpleClickTouchListener turns a touch inside a 100×100
 * view into pressed, release and click, and a touch that leaves the view into pressed and cancel.
 * PostSourceLayout shows or hides itself and marks its post button as selected or not.
 * LinearLayoutForIme reports one back press for each down-and-up of the back key and ignores other
 * keys. GalleryEx shows its adapter's items and reports the selected position to its listener. The
 * event helper builds each MotionEvent at the current uptime.
 */
package jp.quatenex.common.android.widget;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.common.android.widget.gallery.GalleryEx;
import jp.quatenex.common.android.widget.gallery.GalleryExAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

	/**
	 * The down time and the event time are both now, and the meta state is 0.
	 */
	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void simpleClickTouchListenerTurnsTouchesIntoPressReleaseClickOrCancel() {
		final List<String> calls = new ArrayList<String>();
		Context context = RuntimeEnvironment.getApplication();
		OnTouchListenerEx.SimpleClickTouchListener listener = new OnTouchListenerEx.SimpleClickTouchListener(context, true) {
			// Each callback appends its name, so the assertions check the order in which the
			// callbacks fired.
			@Override public boolean isSupportSoundEffect(View v) { return true; }
			@Override public void onPressed() { calls.add("pressed"); }
			@Override public void onRelease() { calls.add("release"); }
			@Override public void onCancel() { calls.add("cancel"); }
			@Override public void onClick() { calls.add("click"); }
		};
		View view = new View(context);
		// The view spans 0 to 100 on both axes, so (50, 50) is inside and (400, 50) is outside.
		view.layout(0, 0, 100, 100);

		// Returning true on DOWN means the listener consumes the gesture and receives its later
		// events.
		assertTrue(listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 50, 50)));
		listener.onTouch(view, event(MotionEvent.ACTION_UP, 50, 50));
		// One press and lift inside the view gives exactly pressed, release, click in that order.
		assertEquals(Arrays.asList("pressed", "release", "click"), calls);

		// a finger that leaves the view cancels: no click
		calls.clear();
		listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 50, 50));
		// Moving to x = 400 leaves the view, so the UP after it brings neither release nor click.
		listener.onTouch(view, event(MotionEvent.ACTION_MOVE, 400, 50));
		listener.onTouch(view, event(MotionEvent.ACTION_UP, 400, 50));
		assertEquals(Arrays.asList("pressed", "cancel"), calls);
	}

	@Test
	public void postSourceSelectorAndTheImeBackKeyOfTheChatLayout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PostSourceLayout selector = new PostSourceLayout(activity);
		ImageView postButton = new ImageView(activity);
		selector.setPostButtonImageView(postButton);
		// Passing true shows the selector and selects the post button; passing false hides it as
		// GONE and clears the selection.
		selector.togglePostSourceSelector(true);
		assertEquals(View.VISIBLE, selector.getVisibility());
		assertTrue(postButton.isSelected());
		selector.togglePostSourceSelector(false);
		assertEquals(View.GONE, selector.getVisibility());
		assertFalse(postButton.isSelected());

		// A one-element array so the anonymous listener can increment the count.
		final int[] backs = { 0 };
		LinearLayoutForIme chat = new LinearLayoutForIme(activity);
		chat.setBackPressedInImeListener(new LinearLayoutForIme.BackPressedInImeListener() {
			@Override
			public void onBackPressed() {
				backs[0]++;
			}
		});
		// A down then an up of the back key count as one press, and the ENTER up adds nothing, so
		// the total is 1.
		chat.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chat.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		chat.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, backs[0]);
	}

	@Test
	public void galleryShowsTheAdapterItemsAndReportsTheSelectedOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GalleryEx gallery = new GalleryEx(activity);
		final List<Integer> selected = new ArrayList<Integer>();
		gallery.setOnGalleryExListener(new GalleryEx.OnGalleryExListener() {
			@Override public void onSingleTapUp() { }
			@Override public void onItemSelected(int position) { selected.add(position); }
			@Override public void onChangeLayout(int width, int height) { }
		});
		GalleryExAdapter adapter = new GalleryExAdapter(activity, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Alternates between the adapter's evenLayout and oddLayout by parity, so only two
				// views are ever returned and each gets the text of its item.
				TextView v = (TextView) (position % 2 == 0 ? evenLayout : oddLayout);
				v.setText(String.valueOf(getItem(position)));
				return v;
			}
		};
		gallery.setAdapter(adapter);
		activity.setContentView(gallery);
		// Items are set after the adapter is attached and the gallery is shown; updateLayout and
		// setSelection then run, and the idle lets posted work call the listener.
		adapter.setItems(Arrays.asList("cover1", "cover2", "cover3"));
		gallery.updateLayout();
		gallery.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, gallery.getCount());
		// Position 2 is the third item, "cover3".
		assertEquals("cover3", gallery.getSelectedItem());
		// Only the last report is checked, since earlier selections may also have been reported.
		assertEquals(Integer.valueOf(2), selected.get(selected.size() - 1));
	}
}
