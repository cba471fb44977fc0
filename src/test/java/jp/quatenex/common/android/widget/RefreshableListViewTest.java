package jp.quatenex.common.android.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshableListViewTest {

	private static MotionEvent event(int action, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time equals the event time; x is fixed at 100 with no meta state.
		return MotionEvent.obtain(now, now, action, 100, y, 0);
	}

	/** Runs the main looper frame by frame (the list's bounce-back reposts itself until its time is up). */
	private static void frames() {
		// One hundred frames of 16 ms give about 1.6 s of simulated time. The clock moves before
		// each task, so delayed reposts come due one per frame.
		for (int i = 0; i < 100; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	@Test
	public void pullingPastTheTopRefreshesAndReachingTheEndLoadsMore() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshableListView list = new RefreshableListView(activity);
		// Both pull-to-refresh and load-more are turned on for this test.
		list.setUseRefreshList();
		list.setUseMoreList();
		final List<String> calls = new ArrayList<String>();
		list.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override public void onHeaderRefresh() { calls.add("header"); }
			@Override public void onFooterRefresh() { calls.add("footer"); }
			@Override public void onEmptyList() { calls.add("empty"); }
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 40; i++) {
			rows.add("row " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		// a finger pulls the list down until its top edge shows, then lets go
		list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50));
		// Eighteen moves from y 60 to 400 in steps of 20 pull the list 350 px down from the down
		// point at 50.
		for (int y = 60; y <= 400; y += 20) {
			list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, y));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the top edge row (position 0) comes into view while the finger is down
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing is reported while the finger is still down.
		assertEquals(0, calls.size());
		list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 400));
		frames();
		assertEquals(Arrays.asList("header"), calls);

		// the loaded page has a next one: scrolling to the loading footer asks for more rows
		list.onHeaderRefreshComplete();
		// Turning the footer on marks that a next page exists.
		list.setLoadingFooterView(true);
		// The last position is the loading footer.
		list.setSelection(list.getCount() - 1);
		frames();
		assertEquals(Arrays.asList("header", "footer"), calls);
	}

	@Test
	public void scrollingBackToTheEndWhileMoreRowsLoadAsksForThemOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshableListView list = new RefreshableListView(activity);
		list.setUseMoreList();
		final List<String> calls = new ArrayList<String>();
		list.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override public void onHeaderRefresh() { calls.add("header"); }
			@Override public void onFooterRefresh() { calls.add("footer"); }
			@Override public void onEmptyList() { calls.add("empty"); }
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 40; i++) {
			rows.add("row " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		activity.setContentView(list);
		// The footer is on before the first layout, so the first scroll to the end finds it.
		list.setLoadingFooterView(true);
		shadowOf(Looper.getMainLooper()).idle();

		list.setSelection(list.getCount() - 1);
		frames();
		// before the next page has come, the user scrolls up and back down to the footer
		list.setSelection(20);
		frames();
		list.setSelection(list.getCount() - 1);
		frames();
		// The footer was reached twice, but it is asked for only once while rows are still
		// loading.
		assertEquals(Arrays.asList("footer"), calls);
	}
}
