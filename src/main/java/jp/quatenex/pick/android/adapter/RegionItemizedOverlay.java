/*
 * Map overlay that keeps its OverlayItems in a list and feeds them to ItemizedOverlay through size
 * and createItem. Each add calls populate so the overlay rereads the list.
 */
package jp.quatenex.pick.android.adapter;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class RegionItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

    public RegionItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        // Anchors the marker so its bottom center sits on each item's point.
        super(boundCenterBottom(defaultMarker));
    }

    public ArrayList<OverlayItem> getOverlays() {
        // Returns the live list; items added to it directly show only after a later populate call.
        return overlays;
    }

    /** overlays에 제공된 오버레이를 다 추가한 후 populate()를 호출해야한다.*/
    public void addAllOverlay(ArrayList<OverlayItem> argOverlays){
        this.overlays.addAll(argOverlays);
        populate();
    }
    public void addOverlay(OverlayItem overlay) {
        overlays.add(overlay);
        populate();
    }

    @Override
    protected OverlayItem createItem(int idx) {
        return overlays.get(idx);
    }

    @Override
    public int size() {
        return overlays.size();
    }
}
