/*
 * Keeps a best-effort current location for the caller. The constructor synchronously reads a
 * cached fix from the best enabled provider that matches fine-accuracy, low-power criteria,
 * falling back to the GPS provider and then the network provider. startLocationUpdates registers
 * this object with both the network and GPS providers. The first callback removes all updates, and
 * that fix replaces the stored one unless both coordinates are zero. setContext must be called
 * before any instance is built, because initLocation reads the shared static context.
 */
package jp.quatenex.pick.android.camera.common.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.HandyProfiler;

public class LocationUtil implements LocationListener {

    protected static final LogObject LOG = new LogObject("LocationUtil");
    private static final int REQUEST_TIME = 0;
    /**
     * Shared by all instances and set only through setContext. It must be non-null before the
     * constructor runs, since initLocation dereferences it.
     */
    private static Context context;

    private HandyProfiler profiler;
    private LocationManager locationManager;
    /**
     * Stays null when there is no location service or no provider has a cached fix. Otherwise it
     * is replaced only by onLocationChanged.
     */
    private Location location;

    public LocationUtil() {
        profiler = new HandyProfiler(LOG);
        initLocation();
    }

    public static void setContext(Context context) {
        LocationUtil.context = context;
    }

    public Location getCurrentLocation() {
        return location;
    }

    private void initLocation() {
        // If the service is unavailable, location stays null and start/stop become no-ops through
        // their null checks.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // With enabledOnly set to true, only enabled providers are considered, so a null or
            // blank result means no enabled provider matched.
            String provider = locationManager.getBestProvider(criteria, true);

            if (StringUtils.isNotBlank(provider)) {
                location = getLastKnownLocation(provider);
                // The chosen provider had no cached fix, so the fixed GPS-then-network fallback is
                // tried.
                if (location == null) {
                    location = getDefaultLocation();
                }
            } else {
                location = getDefaultLocation();
            }
        }
    }

    private Location getDefaultLocation() {
        LOG.debug("getLocation():use GPS_PROVIDER");
        Location result = getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (result == null) {
            LOG.debug("getLocation():use NETWORK_PROVIDER");
            result = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return result;
    }

    /**
     * Any exception, such as a missing permission or an unknown provider, is logged and turned
     * into a null result, so callers only need to handle null.
     */
    private Location getLastKnownLocation(String provider) {
        Location result = null;
        try {
            result = locationManager.getLastKnownLocation(provider);
        } catch (Exception e) {
            LOG.warn(e);
        }
        return result;
    }

    /**
     * The tick here is paired with the tock in onLocationChanged, timing how long the first fix
     * takes. A minimum time and distance of 0 ask for updates as often as the provider delivers
     * them.
     */
    public void startLocationUpdates() {
        if (locationManager != null) {
            profiler.tick("startLocationUpdates()");

            // Each provider is registered in its own try block, so a failure on the network
            // provider does not prevent the GPS registration.
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        REQUEST_TIME, 0, this);
            } catch (SecurityException e) {
                LOG.warn(e);
            } catch (IllegalArgumentException e) {
                LOG.warn(e);
            }
            // GPS updates are requested whether or not the provider is enabled.
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        REQUEST_TIME, 0, this);
            } catch (SecurityException e) {
                LOG.warn(e);
            } catch (IllegalArgumentException e) {
                LOG.warn(e);
            }
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                LOG.warn(e);
            }
        }

    }


    @Override
    public void onLocationChanged(Location location) {
        // Ends the timing started by startLocationUpdates.
        profiler.tock();
        LOG.info("location.getLatitude() = " + location.getLatitude() + ", location.getLongitude() = " + location.getLongitude());
        //be careful this will unregister self also.
        stopLocationUpdates();
        if (location != null) {
            // A fix at exactly latitude 0 and longitude 0 is treated as invalid and the previous
            // location is kept. Updates have already been removed at this point, even when the fix
            // is discarded.
            if ((location.getLatitude() != 0
                    || location.getLongitude() != 0)) {
                this.location = location;
            }
        }
    }

    /**
     * Provider state changes are ignored; only onLocationChanged affects the stored location.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


}
