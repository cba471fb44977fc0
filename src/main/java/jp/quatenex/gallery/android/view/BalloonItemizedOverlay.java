package jp.quatenex.gallery.android.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay that opens a BalloonOverlayView (title and snippet) above the tapped item;
 * a tap on the balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private final MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	/**
	 * The marker's height in pixels, passed to the balloon so that it opens above the marker.
	 */
	private final int balloonBottomOffset;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		// the balloon stands above the marker
		this.balloonBottomOffset = defaultMarker.getIntrinsicHeight();
	}

	/** Called when the balloon of the item at index is tapped; true when handled. */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	public boolean onTap(final int index) {
		final Item item = getItem(index);
		// One balloon view is reused for every tap. It is removed before being added again,
		// because a view cannot be added to the map twice.
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), balloonBottomOffset);
		} else {
			mapView.removeView(balloonView);
		}
		balloonView.setData(item);
		// The index and item are those of this tap. The listener is replaced on each tap, so an
		// older item is never reported.
		balloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
		balloonView.setVisibility(View.VISIBLE);
		mapView.addView(balloonView, params);
		return true;
	}
}
