// Stand-in for Google Maps v1 (com.google.android.maps, the Google APIs add-on library): moves
// and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoomLevel(zoomLevel);
	}

	public void setCenter(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	/** Moves the map to the point (the stand-in draws no animation). */
	public void animateTo(GeoPoint point) {
		mapView.setMapCenter(point);
	}

	public boolean zoomIn() {
		int before = mapView.getZoomLevel();
		return mapView.setZoomLevel(before + 1) != before;
	}
}
