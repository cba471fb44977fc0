// Stand-in for Google Maps v1 (com.google.android.maps, the Google APIs add-on library): a map
// view that renders a plain grid instead of map tiles, draws its overlays at their points, places
// child views at their GeoPoints and hands taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Maps library's MapView, this one does not require its context to be a MapActivity and
 * reads no API key from its attributes; touches give only taps, so the map cannot be dragged to
 * pan.
 */
public class MapView extends ViewGroup {

	private static final int MAX_ZOOM = 21;
	private static final int MIN_ZOOM = 1;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final Paint gridPaint = new Paint();
	private final GestureDetector tapDetector;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		gridPaint.setColor(Color.rgb(0xC8, 0xD8, 0xC8));
		gridPaint.setStrokeWidth(1);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, MapView.this)) {
						invalidate();
						return true;
					}
				}
				return false;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	int setZoomLevel(int zoom) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
		return zoomLevel;
	}

	void setMapCenter(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		tapDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// The alignment field is ignored here, so every child sits with its bottom centre on
			// its point whatever alignment it was given, whereas the library places the child by
			// that alignment.
			if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
				projection.toPixels(((LayoutParams) lp).point, p);
				// BOTTOM_CENTER: the child's bottom centre on the point
				child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
			} else {
				child.layout(0, 0, w, h);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE8));
		int step = 64;
		for (int x = 0; x < getWidth(); x += step) {
			canvas.drawLine(x, 0, x, getHeight(), gridPaint);
		}
		for (int y = 0; y < getHeight(); y += step) {
			canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}
}
