// Stand-in for Google Maps v1 (com.google.android.maps, the Google APIs add-on library): converts
// between points on the map and pixels of the MapView (Web Mercator, 256-pixel tiles).
package com.google.android.maps;

import android.graphics.Point;

/**
 * In the Maps library Projection is an interface; here it is a class bound to one MapView, and it
 * has no metersToEquatorPixels.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(GeoPoint p, int zoom) {
		return (p.getLongitudeE6() / 1e6 + 180.0) / 360.0 * worldSize(zoom);
	}

	private static double worldY(GeoPoint p, int zoom) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
		return y * worldSize(zoom);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		int zoom = mapView.getZoomLevel();
		GeoPoint c = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(in, zoom) - worldX(c, zoom) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in, zoom) - worldY(c, zoom) + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		int zoom = mapView.getZoomLevel();
		GeoPoint c = mapView.getMapCenter();
		double wx = worldX(c, zoom) + x - mapView.getWidth() / 2.0;
		double wy = worldY(c, zoom) + y - mapView.getHeight() / 2.0;
		double lon = wx / worldSize(zoom) * 360.0 - 180.0;
		double n = Math.PI - 2 * Math.PI * wy / worldSize(zoom);
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}
}
