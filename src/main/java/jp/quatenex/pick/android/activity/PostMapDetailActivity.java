/*
 * Shows one post location on a Google map as a single marker under a title, with buttons to
 * recenter and zoom. startActivity launches the screen only when the maps shared library is
 * present. onCreate reads the Location extra, places the marker and centers the map at zoomLevel.
 * The button handlers share mapController, point and zoomLevel, which onCreate sets up.
 */
package jp.quatenex.pick.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.RegionItemizedOverlay;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.model.domain.post.Location;
import jp.quatenex.pick.android.util.DeviceUtils;

public class PostMapDetailActivity extends MapActivity {
    MapView mapView;

    MapController mapController;

    GeoPoint point;

    int zoomLevel = 16;

    Location location;

    public static void startActivity(Context context, Location location) {
        Intent intent = new Intent(context, PostMapDetailActivity.class);

        // A null location is replaced by a placeholder with fixed title texts, so onCreate always
        // finds an extra.
        if(location == null) {
            location = new Location();
            location.locationInListInfo = "test";
            location.spotTitle = "test spot";
        }
        intent.putExtra("location", location);

        // Without the library, only a toast appears and no activity is started.
        if(DeviceUtils.hasSystemSharedLibraryInstalled(context,"com.google.android.maps") == true) {
            context.startActivity(intent);
        }
        else {
            ToastUx.show("com.google.android.maps not found");
        }
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.post_map_view);

        TextView titleView = (TextView) findViewById(R.id.map_title);
        // Relies on the "location" extra that startActivity always puts in the intent.
        location = (Location) getIntent().getExtras().getSerializable("location");
        titleView.setText(location.locationInListInfo);

        mapView = (MapView) findViewById(R.id.map);

        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.map_icon);

        RegionItemizedOverlay itemizedoverlay = new RegionItemizedOverlay(drawable, mapView);
        // GeoPoint takes microdegrees
        point = new GeoPoint((int) (location.latitude * 1E6), (int) (location.longitude * 1E6));

        // A latitude of 35.5 becomes 35500000 in point; the marker's title is the spot title.
        OverlayItem overlayitem = new OverlayItem(point, location.spotTitle, "");
        itemizedoverlay.addOverlay(overlayitem);

        mapOverlays.add(itemizedoverlay);

        mapController = mapView.getController();
        // The map starts at zoom level 16, centered on the marker.
        mapController.setZoom(zoomLevel);
        mapController.animateTo(point);

    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this override; false because no route is drawn.
        return false;
    }

    public void onClickCurrentLocationButton(View v) {
        mapController.animateTo(point);
    }

    public void onClickZoomInButton(View v) {
        // Pre-increment both changes the stored level and applies it, so 16 becomes 17; a later
        // zoom-out goes back to 16.
        mapController.setZoom(++zoomLevel);
    }

    public void onClickZoomOutButton(View v) {
        mapController.setZoom(--zoomLevel);
    }
}
