/*
 * Drives StampDownloadDetailActivity under Robolectric against the stub server. The screen is
 * either launched directly with a section id or reached as a user would reach it, through the SHOP
 * tab of StampTabActivity and its StampGridActivity. Both paths end in open(Intent, View[]), which
 * builds the detail screen and polls the main looper until its list shows a row with the download
 * button, then hands that row back through the info array. Tests press that button and read the
 * outcome from the next started activity, the latest dialog and the DBContainer. The cases are a
 * paid purchase refused at the reservation, a free download, a stopped download and the offline
 * error layout.
 */
package jp.quatenex.pick.android.camera.resource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.StampDownloadActivity;
import jp.quatenex.pick.android.camera.activity.StampDownloadDetailActivity;
import jp.quatenex.pick.android.camera.activity.StampGridActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The detail screen of a stamp section, opened as the stamp grid opens it (the paid one from the stamp picker's SHOP tab). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StampDownloadDetailTest {

    CameraResourceServer server;

    @Before
    public void setUp() throws Exception {
        server = ResourceTestSetup.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A bare Activity only serves as the launcher. Its shadow records the intent that
     * startActivity sends, and that intent is then built into the real detail screen.
     */
    StampDownloadDetailActivity open(long sectionId, View[] info) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StampDownloadDetailActivity.startActivity(host, sectionId, false, false);
        return open(shadowOf(host).getNextStartedActivity(), info);
    }

    /** The stamp shop tab, as the camera home's shop button opens it; its grid (which asks the market for the prices) opens the first section's detail. */
    StampDownloadDetailActivity openFromShopTab(View[] info) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The host starts the tab screen on the SHOP tab with HOME as the origin, and the tab
        // screen is then built from the recorded intent.
        StampTabActivity.startActivity(host, 1337, StampTabType.SHOP, DecoListHelper.getComputedListHeight(host), true, StampTabActivity.FromType.HOME, false);
        StampTabActivity tabs = Robolectric.buildActivity(StampTabActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
        // The SHOP spec may not exist right after setup, so the test polls for it before reading
        // its content intent.
        ResourceTestSetup.waitFor(() -> tabHost.getSpecByTag("SHOP") != null);
        ActivityController<StampGridActivity> controller = Robolectric.buildActivity(StampGridActivity.class,
                shadowOf(tabHost.getSpecByTag("SHOP")).getContentAsIntent());
        // Setting the tab screen as the parent before setup reproduces the way a tab host runs its
        // content.
        shadowOf(controller.get()).setParent(tabs);
        StampGridActivity grid = controller.setup().get();
        ListView list = grid.findViewById(R.id.stamp_grid);
        // Waiting for more than one item ensures that position 1, which is read next, exists.
        ResourceTestSetup.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View button = list.getAdapter().getView(1, null, list).findViewById(R.id.stamp_download_btn);
        // The button is clicked only once it is visible. The grid then records the detail screen's
        // intent, which is passed to open.
        ResourceTestSetup.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        return open(shadowOf(grid).getNextStartedActivity(), info);
    }

    /**
     * info works as an out parameter. Each poll rebuilds the row views and keeps the first row
     * that holds a download button in info[0]. Rows without the button leave info[0] null, so the
     * scan goes on, and the loop condition stops at the first match. The wait ends once a row is
     * found, and callers read the name, price and button from it.
     */
    StampDownloadDetailActivity open(Intent intent, View[] info) throws Exception {
        StampDownloadDetailActivity detail = Robolectric.buildActivity(StampDownloadDetailActivity.class, intent).setup().get();
        ResourceTestSetup.waitFor(() -> {
            ListView l = detail.findViewById(R.id.stamp_download_detail_list);
            if (l.getAdapter() == null) {
                return false;
            }
            for (int i = 0; i < l.getAdapter().getCount() && info[0] == null; i++) {
                View v = l.getAdapter().getView(i, null, l);
                info[0] = v.findViewById(R.id.stamp_download_btn) != null ? v : null;
            }
            return info[0] != null;
        });
        return detail;
    }

    /** A paid section shows the market's price and offers "Buy"; buying is refused at the reservation and nothing is downloaded. */
    @Test
    public void paidSectionShowsItsPriceAsksToBuyAndStaysLocked() throws Exception {
        View[] info = new View[1];
        StampDownloadDetailActivity detail = openFromShopTab(info);
        assertEquals("Shop animals", ((TextView) info[0].findViewById(R.id.stamp_download_detail_name)).getText().toString());
        assertEquals("$1.99", ((TextView) info[0].findViewById(R.id.stamp_download_detail_price)).getText().toString());
        Button buy = info[0].findViewById(R.id.stamp_download_btn);
        assertEquals(detail.getString(R.string.purchase), buy.getText().toString());

        buy.performClick();

        // the reservation's status 99 comes back as the failure shown to the user
        ResourceTestSetup.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(ShadowDialog.getLatestDialog()).contains("(99, "));
        // No started activity means the refused purchase did not move on to the download screen.
        assertNull(shadowOf(detail).getNextStartedActivity());
        DBContainer db = new DBContainer();
        try {
            assertFalse(db.purchaseDao.getMap().containsKey("stamp_1005"));
            // Section 1005 may have no meta at all, or one that is not marked downloaded; either
            // case counts as locked.
            assertTrue(db.stampSectionMetaDao.get(1005) == null || !db.stampSectionMetaDao.get(1005).isDownloaded());
        } finally {
            db.close();
        }
    }

    /** A free section downloads from its detail screen through the download screen. */
    @Test
    public void freeSectionDownloads() throws Exception {
        View[] info = new View[1];
        StampDownloadDetailActivity detail = open(1001, info);
        Button download = info[0].findViewById(R.id.stamp_download_btn);
        assertEquals(detail.getString(R.string.download), download.getText().toString());

        download.performClick();

        // The free section's button leads to the download screen, and building that screen with
        // setup is what runs the download in this test.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(StampDownloadActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(StampDownloadActivity.class, next).setup();
        // Polls the database with a new DBContainer each time and closes it in finally, so an
        // unfinished poll never leaves one open.
        ResourceTestSetup.waitFor(() -> {
            DBContainer db = new DBContainer();
            try {
                return db.stampSectionMetaDao.get(1001) != null && db.stampSectionMetaDao.get(1001).isDownloaded();
            } finally {
                db.close();
            }
        });
    }

    /** The download screen's Stop asks first; its positive answer cancels the download and leaves. */
    @Test
    public void stopAsksThenCancelsTheDownload() throws Exception {
        View[] info = new View[1];
        StampDownloadDetailActivity detail = open(1001, info);
        info[0].findViewById(R.id.stamp_download_btn).performClick();
        StampDownloadActivity download = Robolectric.buildActivity(StampDownloadActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();

        download.findViewById(R.id.stamp_download_stop_btn).performClick();

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask != null && ask.isShowing());
        ask.findViewById(R.id.button_positive).performClick();
        // This is checked right after the click, with no looper wait, so the screen must already
        // be finishing when the click returns.
        assertTrue(download.isFinishing());
    }

    /** Without a connection the screen stops loading and shows the error with its retry button. */
    @Test
    public void offlineShowsErrorWithRetry() throws Exception {
        // The server is stopped before the screen is built, so the very first detail load fails.
        server.stop();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StampDownloadDetailActivity.startActivity(host, 1001, false, false);
        StampDownloadDetailActivity detail = Robolectric.buildActivity(StampDownloadDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ResourceTestSetup.waitFor(() -> detail.findViewById(R.id.stamp_download_error_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.download_refresh_btn).getVisibility());
    }

    /**
     * Joins the text of every TextView in the dialog's window, each followed by a newline, so an
     * assertion can search for a fragment wherever the dialog places it.
     */
    static String dialogText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth first: a TextView adds its text, and a ViewGroup recurses into its
     * children in index order.
     */
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
