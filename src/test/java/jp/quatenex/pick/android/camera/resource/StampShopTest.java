/*
 * Robolectric tests of the stamp shop, run against a local resource server that is started before
 * each test and stopped after it. openShop starts the shop through ImageActionHelper.chooseStamp
 * from a plain host activity, waits for the wanted tab's spec and selects it. openKirakiraGrid
 * then builds the grid screen from that tab's content intent. Each later screen (section detail,
 * download, order) is built from the intent the previous screen started, read from its shadow.
 * Outcomes are checked in the stamp overview bean and the section-meta database, and reordering is
 * done by sending raw touch events to the list.
 */
package jp.quatenex.pick.android.camera.resource;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.SectionDownloadActivity;
import jp.quatenex.pick.android.camera.activity.StampShopGridActivity;
import jp.quatenex.pick.android.camera.activity.StampShopSectionDetailActivity;
import jp.quatenex.pick.android.camera.activity.StampShopSectionOrderActivity;
import jp.quatenex.pick.android.camera.activity.StampShopTabActivity;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.common.widget.RoundedColorDrawable;
import jp.quatenex.pick.android.helper.image.ImageActionHelper;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stamp shop, opened the way the app opens it, against the stand-in resource server. The
 * host's TabHost does not run child activities, so each tab's screen is started from the intent
 * the shop gives its tab.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StampShopTest {

    /**
     * The server is created fresh for each test and stopped in tearDown, so a failing test does
     * not leave it serving the next one.
     */
    CameraResourceServer server;

    @Before
    public void setUp() throws Exception {
        server = ResourceTestSetup.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    StampShopTabActivity openShop(StampTabType tab) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // chooseStamp starts the shop from the host. The started intent is checked to target the
        // tab activity before the shop is built from it.
        ImageActionHelper.chooseStamp(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(StampShopTabActivity.class.getName(), intent.getComponent().getClassName());
        StampShopTabActivity shop = Robolectric.buildActivity(StampShopTabActivity.class, intent).setup().get();
        final ShadowTabHost tabs = shadowOf(shop.getTabHost());
        // Tab specs appear only after the catalogue has loaded. Clicking earlier could find no
        // tab, so the test waits for the wanted tag first.
        ResourceTestSetup.waitFor(() -> tabs.getSpecByTag(tab.toString()) != null);
        shop.findViewById(tab.getViewId()).performClick();
        // Comparing the current tab tag confirms that the click really selected the tab.
        assertEquals(tab.toString(), shop.getTabHost().getCurrentTabTag());
        return shop;
    }

    /** The KIRAKIRA tab's grid screen, started from the intent the shop gives the tab, with its rows loaded. */
    static StampShopGridActivity openKirakiraGrid(StampShopTabActivity shop) throws Exception {
        // The content intent comes from the spec tagged KIRAKIRA, whichever tab is currently
        // selected.
        Intent gridIntent = shadowOf(shadowOf(shop.getTabHost()).getSpecByTag("KIRAKIRA")).getContentAsIntent();
        StampShopGridActivity grid = Robolectric.buildActivity(StampShopGridActivity.class, gridIntent).setup().get();
        final ListView list = grid.findViewById(R.id.stamp_grid);
        // The test waits until the adapter has at least one row, because the rows load
        // asynchronously from the server.
        ResourceTestSetup.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return grid;
    }

    /** Shop tab → section row → section detail → download: the section ends up downloaded. */
    @Test
    public void browsesSectionAndDownloadsIt() throws Exception {
        StampShopTabActivity shop = openShop(StampTabType.HISTORY);
        // the catalogue's sections are new, so their tabs carry the NEW mark
        View kirakiraNewMark = ((ViewGroup) shop.findViewById(R.id.normal_tab).getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, kirakiraNewMark.getVisibility());
        shop.findViewById(R.id.normal_tab).performClick();
        StampShopGridActivity grid = openKirakiraGrid(shop);
        ListView list = grid.findViewById(R.id.stamp_grid);

        // the first section's row of representative stamps, with its download button
        View row = null;
        // Walks the adapter positions until a row has a download button. Header rows have none and
        // are skipped, and the search relies on at least one section row existing.
        for (int i = 0; row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            row = v.findViewById(R.id.download_btn) != null ? v : null;
        }
        final View downloadBtn = row.findViewById(R.id.download_btn);
        // The download button is shown only once the section's state is known, so the test waits
        // for it before clicking.
        ResourceTestSetup.waitFor(() -> downloadBtn.getVisibility() == View.VISIBLE);
        downloadBtn.performClick();

        Intent detailIntent = shadowOf(grid).getNextStartedActivity();
        StampShopSectionDetailActivity detail = Robolectric.buildActivity(StampShopSectionDetailActivity.class, detailIntent).setup().get();
        final View[] page = new View[1];
        ResourceTestSetup.waitFor(() -> {
            ListView l = detail.findViewById(R.id.section_detail_list);
            // page[0] keeps the first page's view built by the lambda, so it can be used after
            // waiting. Any null along the way simply means the test keeps polling.
            return l != null && l.getAdapter() != null && (page[0] = l.getAdapter().getView(0, null, l)) != null;
        });
        assertEquals("Sparkles", ((TextView) page[0].findViewById(R.id.stamp_download_detail_name)).getText().toString());
        Button download = page[0].findViewById(R.id.download_btn);
        // The label being the plain download string marks the section as not yet downloaded before
        // the click.
        assertEquals(detail.getString(R.string.download), download.getText().toString());
        download.performClick();

        Intent downloadIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(SectionDownloadActivity.class.getName(), downloadIntent.getComponent().getClassName());
        // Building the download screen starts the download. Success is judged from the stored meta
        // of section 1001, not from that screen.
        Robolectric.buildActivity(SectionDownloadActivity.class, downloadIntent).setup();
        ResourceTestSetup.waitFor(() -> {
            SectionMeta meta = meta(1001);
            // meta can be null before the section's row is stored, which counts as not done yet.
            return meta != null && meta.isDownloaded();
        });
    }

    /** Opaque white is a section colour like any other: its stamps get the rounded backing too. */
    @Test
    public void whiteSectionKeepsItsColourBehindItsStamps() throws Exception {
        ListView list = openKirakiraGrid(openShop(StampTabType.KIRAKIRA)).findViewById(R.id.stamp_grid);
        View icon = null;
        for (int i = 0; icon == null; i++) {
            StampShopGridAdapter.GridRowItem item = (StampShopGridAdapter.GridRowItem) list.getAdapter().getItem(i);
            View row = list.getAdapter().getView(i, null, list);
            // Only a row belonging to section 1004 that has a stamp image counts, so its header
            // row and other sections' rows are passed over.
            if (item.section != null && item.section.getSectionId() == 1004 && row.findViewById(R.id.grid_item_image) != null) {
                icon = row.findViewById(R.id.grid_item_image);
            }
        }
        assertTrue(icon.getBackground() instanceof RoundedColorDrawable);
    }

    /** The edit button opens the order screen with the tab's sections; done stores the new order. */
    @Test
    public void reordersSectionsOfTab() throws Exception {
        StampShopTabActivity shop = openShop(StampTabType.KIRAKIRA);
        shop.findViewById(R.id.edit_btn).performClick();
        Intent orderIntent = shadowOf(shop).getNextStartedActivity();
        assertEquals(StampShopSectionOrderActivity.class.getName(), orderIntent.getComponent().getClassName());

        // visible() attaches the window so that the list lays out child views, which getChildAt
        // below depends on.
        StampShopSectionOrderActivity order = Robolectric.buildActivity(StampShopSectionOrderActivity.class, orderIntent).setup().visible().get();
        ListView list = order.findViewById(R.id.section_order_list);
        // The test waits until every adapter row has a laid-out child, so that children 1 and 2
        // exist.
        ResourceTestSetup.waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        // the info row heads the list; the two KIRAKIRA sections follow in the overview's order
        assertEquals(3, list.getAdapter().getCount());
        String first = ((TextView) list.getChildAt(1).findViewById(R.id.section_order_main_text)).getText().toString();
        String second = ((TextView) list.getChildAt(2).findViewById(R.id.section_order_main_text)).getText().toString();
        Button done = order.findViewById(R.id.done_btn);
        // Done stays disabled until the order actually changes.
        assertFalse(done.isEnabled());

        dragSecondOntoFirst(list);

        assertTrue(done.isEnabled());
        done.performClick();
        ResourceTestSetup.waitFor(order::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        // After the drag, the section named second should come first. For example, if the list
        // showed A then B, B must end up with a smaller sectionIndex than A.
        long firstId = sectionId(second), secondId = sectionId(first);
        assertTrue(meta(firstId).sectionIndex < meta(secondId).sectionIndex);
    }

    /** A new order survives the order screen being recreated, as on rotation. */
    @Test
    public void reorderSurvivesRecreation() throws Exception {
        StampShopTabActivity shop = openShop(StampTabType.KIRAKIRA);
        shop.findViewById(R.id.edit_btn).performClick();
        ActivityController<StampShopSectionOrderActivity> controller = Robolectric.buildActivity(
                StampShopSectionOrderActivity.class, shadowOf(shop).getNextStartedActivity()).setup().visible();
        ListView list = controller.get().findViewById(R.id.section_order_list);
        ResourceTestSetup.waitFor(() -> list.getChildCount() == list.getAdapter().getCount());
        String second = ((TextView) list.getChildAt(2).findViewById(R.id.section_order_main_text)).getText().toString();
        dragSecondOntoFirst(list);

        // Recreation rebuilds the screen from its saved state. The restored row is read through
        // the adapter's getView rather than from a laid-out child.
        StampShopSectionOrderActivity order = controller.recreate().get();
        ListView restored = order.findViewById(R.id.section_order_list);
        View row = restored.getAdapter().getView(1, null, restored);
        assertEquals(second, ((TextView) row.findViewById(R.id.section_order_main_text)).getText().toString());
        // Done still being enabled shows that the changed-order state came through recreation as
        // well.
        assertTrue(order.findViewById(R.id.done_btn).isEnabled());
    }

    /** Drags the second section by its handle onto the first one. */
    static void dragSecondOntoFirst(ListView list) {
        // Child 2 is the second section's row. The drag starts from its handle, because the drag
        // starts there.
        View handle = list.getChildAt(2).findViewById(R.id.section_order_drag_icon);
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Coordinates are made relative to the list, because events dispatched to it are in its
        // own space. For example, a 40x40 handle at window (600, 420) in a list at (0, 200) gives
        // x = 620 and fromY = 240.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float fromY = at[1] - listAt[1] + handle.getHeight() / 2f;
        // The drop point is 2 px below the first section row's top, just inside that row.
        float toY = list.getChildAt(1).getTop() + 2;
        long t = android.os.SystemClock.uptimeMillis();
        // All three events share the down time t: a down, a single move straight to the target,
        // and an up there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /**
     * Finds a section's id by its display name in the overview container's summaries. If names
     * repeat, the first one in the map's iteration order wins. If none matches, it fails with the
     * missing name as the message.
     */
    static long sectionId(String name) {
        StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
        for (jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary s : bo.getContainer().getSectionSummaryMap().values()) {
            if (s.name.equals(name)) {
                return s.id;
            }
        }
        throw new AssertionError(name);
    }

    static SectionMeta meta(long id) {
        // A new DBContainer is opened for each call and closed in finally, even when the lookup
        // throws.
        DBContainer db = new DBContainer();
        try {
            return db.stampSectionMetaDao.get(id);
        } finally {
            db.close();
        }
    }
}
