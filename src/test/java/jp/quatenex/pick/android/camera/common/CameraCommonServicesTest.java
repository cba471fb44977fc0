/*
 * Tests camera support code under Robolectric: LocationUtil against a shadow location manager,
 * HomeActivity's tooltip, HomeActivity's binding to PreloadDecoService, the camera database
 * upgrade from version 3, and BitmapHelper.save's return value. Main-looper time moves only when a
 * case idles it through ShadowLooper, so a tooltip or a service connection shows up only after
 * such a call. The tooltip preference is refreshed around every case, so seen-flags from one case
 * do not decide another.
 */
package jp.quatenex.pick.android.camera.common;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.HomeActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.BitmapHelper;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoService;
import jp.quatenex.pick.android.camera.common.util.LocationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera helpers: the photo's location, the home's one-time tooltip, the preload service bound before a screen opens. */
@RunWith(RobolectricTestRunner.class)
public class CameraCommonServicesTest {

    /**
     * Runs both before and after each case, so neither an earlier case nor this one leaves cached
     * state behind.
     */
    @Before
    @After
    public void dropTooltipCache() {
        // the seen-flags are cached in a singleton beside this test's preferences
        TooltipPreferenceBoImpl.instance().refresh();
    }

    /**
     * Builds a fix at the given coordinates, timed with the current clock.
     */
    private static Location fix(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void photoLocationTakesLastFixThenFirstLiveFix() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before LocationUtil reads any location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(lm);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Seeds GPS's last known fix, which getCurrentLocation returns before any live fix
        // arrives.
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 35.6, 139.7));

        // the camera screen starts updates when GPS info is to be saved
        LocationUtil util = new LocationUtil();
        // 1e-9 is the tolerance for comparing the doubles.
        assertEquals(35.6, util.getCurrentLocation().getLatitude(), 1e-9);
        util.startLocationUpdates();
        // a 0,0 fix is no fix
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0, 0));
        // The fix is delivered through the main looper, so the looper is idled before reading.
        ShadowLooper.idleMainLooper();
        assertEquals(35.6, util.getCurrentLocation().getLatitude(), 1e-9);

        // the first live fix is kept and ends the updates
        util = new LocationUtil();
        util.startLocationUpdates();
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 34.7, 135.5));
        ShadowLooper.idleMainLooper();
        // A later fix, arriving after updates ended, leaves the kept 34.7 unchanged.
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 43.1, 141.3));
        ShadowLooper.idleMainLooper();
        assertEquals(34.7, util.getCurrentLocation().getLatitude(), 1e-9);
    }

    /**
     * Starts HomeActivity as a menu; the flag says whether the home was just switched on, and the
     * cases differ only in it.
     */
    private static ActivityController<HomeActivity> home(boolean homeChanged) {
        CameraParam param = new CameraParam();
        param.setCameraLaunchType(CameraLaunchType.HOME_AS_MENU);
        param.setHomeChangedFlag(homeChanged);
        return Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra(CameraParam.PARAM_CAMERA, param)).setup();
    }

    @Test
    public void homeFlipTooltipShowsUntilClosedThenNeverAgain() {
        // the home just switched on from the camera points at its flip button after the flip animation
        ActivityController<HomeActivity> first = home(true);
        // Two seconds of looper time let the tooltip appear after the animation.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        PopupWindow tooltip = shadowOf(first.get().getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        ((ImageButton) tooltip.getContentView().findViewById(R.id.close_tooltip_btn)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(tooltip.isShowing());
        first.pause().stop().destroy();

        ActivityController<HomeActivity> second = home(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The same popup object is still the latest, so the second home showed no new tooltip.
        assertSame(tooltip, shadowOf(second.get().getApplication()).getLatestPopupWindow());
        second.pause().stop().destroy();
    }

    @Test
    public void shopWaitsForThePreloadServiceThenUnbinds() {
        Application app = RuntimeEnvironment.getApplication();
        // the system's part: the bound service answers with its own binder
        PreloadDecoService service = Robolectric.buildService(PreloadDecoService.class).create().get();
        Intent bind = new Intent(app, PreloadDecoService.class);
        // Tells the shadow application which component and binder to return when this intent is
        // bound.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PreloadDecoService.class), service.onBind(bind));
        ActivityController<HomeActivity> controller = home(false);
        HomeActivity home = controller.get();
        // Drops intents started during setup, so the click's start is the next one.
        shadowOf(home).clearNextStartedActivities();

        ArrayList<View> shop = new ArrayList<View>();
        // The shop button is found through its content description.
        home.getWindow().getDecorView().findViewsWithText(shop, "Stamp shop", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        shop.get(0).performClick();
        // the shop opens only once the service is bound
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // The click started a bind, but the connection callback is still queued, so nothing has
        // opened yet.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Idling delivers the connection; the shop then opens and the connection is unbound.
        ShadowLooper.idleMainLooper();

        assertEquals(StampTabActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        controller.pause().stop().destroy();
    }

    /** A camera database kept from version 3 is upgraded with the NEW-mark column, so its my-stamp history still reads. */
    @Test
    public void myStampHistoryFromVersion3ReadsAfterUpgrade() {
        // The old history table lacks the column the upgrade adds; with version 3 written to the
        // file, DBContainer finds an older version when it opens.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("pickcamera.db", 0, null);
        old.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, type TEXT, name TEXT)");
        old.execSQL("INSERT INTO history (type, name) VALUES ('mystamp_brush', 'brush1')");
        old.setVersion(3);
        old.close();
        DBContainer db = new DBContainer();
        try {
            assertEquals(Arrays.asList("brush1"), db.historyDao.getMyStampBrushList());
        } finally {
            // Closed in finally, so the database stays closed even when the assertion fails.
            db.close();
        }
    }

    @Test
    public void bitmapSaveTellsWhetherTheFileWasWritten() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(BitmapHelper.save(bitmap, new File(dir, "saved.png").getPath(), Bitmap.CompressFormat.PNG, 100));
        // The folder does not exist, so writing fails and save reports false instead of throwing.
        assertFalse(BitmapHelper.save(bitmap, new File(dir, "no-folder/saved.png").getPath(), Bitmap.CompressFormat.PNG, 100));
    }
}
