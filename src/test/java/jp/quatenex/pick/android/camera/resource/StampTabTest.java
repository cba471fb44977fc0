package jp.quatenex.pick.android.camera.resource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.camera.activity.StampGridActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.billing.BillingUtil;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stamp picker of the decoration screen: tabs of the catalogue, each a grid of stamps. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StampTabTest {

    CameraResourceServer server;

    @Before
    public void setUp() throws Exception {
        server = ResourceTestSetup.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    /** The MESSAGE tab shows the catalogue's AUTO section; picking a stamp answers with it. */
    public void picksStampOfAutoSection() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the picker the way the decoration screen does; the tab spec is added later, hence
        // the wait below.
        StampTabActivity.startActivity(host, 1337, StampTabType.MESSAGE, DecoListHelper.getComputedListHeight(host), false, false);
        Intent intent = shadowOf(host).getNextStartedActivity();
        StampTabActivity tabs = Robolectric.buildActivity(StampTabActivity.class, intent).setup().get();
        final ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
        ResourceTestSetup.waitFor(() -> tabHost.getSpecByTag("MESSAGE") != null);
        assertEquals("MESSAGE", tabs.getTabHost().getCurrentTabTag());

        Intent gridIntent = shadowOf(tabHost.getSpecByTag("MESSAGE")).getContentAsIntent();
        // the tab's content, with the tab activity as its parent as the tab host gives it
        org.robolectric.android.controller.ActivityController<StampGridActivity> gridController = Robolectric.buildActivity(StampGridActivity.class, gridIntent);
        // The parent must be set before setup(). The answer is later read from tabs, so the grid
        // has to report through its parent.
        shadowOf(gridController.get()).setParent(tabs);
        StampGridActivity grid = gridController.setup().get();
        final ListView list = grid.findViewById(R.id.stamp_grid);
        ResourceTestSetup.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // the MESSAGE tab holds the AUTO section "Hello": its stamps come with the catalogue
        View row = list.getAdapter().getView(1, null, list);
        final ImageView stamp = row.findViewById(R.id.stamp_item_image);
        // a tap counts once its thumbnail has loaded (the grid ignores taps on a cell still loading)
        ResourceTestSetup.waitFor(() -> stamp.getTag(R.id.safe_bitmap_tag) != null);

        stamp.performClick();

        // the stamp's image is fetched, then the picker answers with the stamp and its files
        ResourceTestSetup.waitFor(() -> shadowOf(tabs).getResultIntent() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        Intent result = shadowOf(tabs).getResultIntent();
        // The picker's answer carries the stamp under selectedStamp, its tab under
        // selectedStampCategory and its file under selectedStampOriginalPath.
        Stamp picked = result.getParcelableExtra("selectedStamp");
        assertEquals("hello1", picked.id);
        assertEquals("MESSAGE", result.getStringExtra("selectedStampCategory"));
        assertTrue(new File(result.getStringExtra("selectedStampOriginalPath")).exists());
        // the grid closes with its answer, and pauses as it goes
        assertTrue(grid.isFinishing());
        // Pausing after finishing runs the grid's pause path while it closes, as on the device.
        gridController.pause();
    }

    /** The stamp shop's restore button (camera home's shop) asks first; the restore then stops at the reservation and the screen says it failed. */
    @Test
    public void restoreButtonAsksThenReportsTheRefusal() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StampTabActivity.startActivity(host, 1337, StampTabType.SHOP, DecoListHelper.getComputedListHeight(host), true, StampTabActivity.FromType.HOME, false);
        StampTabActivity tabs = Robolectric.buildActivity(StampTabActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        final View restore = tabs.findViewById(R.id.restore_btn);
        // The restore button becomes visible only later, so the click waits for it.
        ResourceTestSetup.waitFor(() -> restore.getVisibility() == View.VISIBLE);

        restore.performClick();
        // The newest dialog is the confirmation. It must be showing before its positive button is
        // pressed.
        final Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask != null && ask.isShowing());
        ask.findViewById(R.id.button_positive).performClick();

        // Done once a different dialog has replaced the confirmation, restoring has stopped, and
        // that dialog shows restore_failed up to its first '%'. The formatted part is cut off: a
        // text "Failed (%s)" is matched as "Failed (".
        ResourceTestSetup.waitFor(() -> ShadowDialog.getLatestDialog() != ask && !BillingUtil.isRestoring()
                && PickUiTestSupport.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        tabs.getString(R.string.restore_failed).split("%")[0]));
    }
}
