/*
 * A map overlay with exactly one marker: the constructor builds a single OverlayItem from the
 * point, title and snippet, and size and createItem always report that item. A tap on its balloon
 * sends that item's point, title and snippet to the listener when one was given.
 */
package jp.quatenex.gallery.android.view;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Balloon overlay holding a single OverlayItem at the given point.<br/>
 * A tap on the balloon is passed to the optional BalloonTapListener.
 */

public class SpotMapOverlayLocation extends BalloonItemizedOverlay<OverlayItem> {

	private BalloonTapListener listener;
	private OverlayItem myOverlay;
	public SpotMapOverlayLocation(MapView mapView, GeoPoint geoPoint, int drawable, String title, String snippet) {
		this(null, mapView, geoPoint, drawable, title, snippet);
	}

	public SpotMapOverlayLocation(BalloonTapListener listener, MapView mapView, GeoPoint geoPoint, int drawable, String title, String snippet) {
		// boundCenterBottom sets the marker drawable's bounds so its bottom centre sits on the geo
		// point.
		super(boundCenterBottom(mapView.getContext().getResources().getDrawable(drawable)), mapView);
		this.listener = listener;
		myOverlay = new OverlayItem(geoPoint, title, snippet);
		// populate() reads size() and createItem(), so myOverlay must be assigned before this
		// call.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return myOverlay;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		if (listener != null) {
			listener.onBalloonTapped(myOverlay.getPoint(), myOverlay.getTitle(), myOverlay.getSnippet());
		}
		return true;
	}

	public interface BalloonTapListener {
		void onBalloonTapped(GeoPoint point, String title, String snippet);
	}

}
