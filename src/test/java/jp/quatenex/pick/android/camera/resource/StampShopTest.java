package jp.quatenex.pick.android.camera.resource;

import android.app.Activity;
import android.content.Intent;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.activity.StampShopGridActivity;
import jp.quatenex.pick.android.camera.activity.StampShopTabActivity;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.helper.image.ImageActionHelper;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import android.widget.ListView;
import android.view.View;
import jp.quatenex.pick.android.camera.activity.StampShopSectionDetailActivity;
import jp.quatenex.pick.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stamp shop screens, opened the way the app opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StampShopTest {

    CameraResourceServer server;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = ResourceTestSetup.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shopShowsCatalogueTabs() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageActionHelper.chooseStamp(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(StampShopTabActivity.class.getName(), intent.getComponent().getClassName());

        StampShopTabActivity shop = Robolectric.buildActivity(StampShopTabActivity.class, intent).setup().get();
        final StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
        final ShadowTabHost tabs = shadowOf(shop.getTabHost());
        ResourceTestSetup.waitFor(() -> tabs.getSpecByTag("CHARACTER") != null);
        assertFalse(bo.isContainerEmpty());

        shop.selectTab(StampTabType.CHARACTER);
        assertEquals("CHARACTER", shop.getTabHost().getCurrentTabTag());
        Intent gridIntent = shadowOf(tabs.getSpecByTag("CHARACTER")).getContentAsIntent();
        StampShopGridActivity grid = Robolectric.buildActivity(StampShopGridActivity.class, gridIntent).setup().get();
        final ListView list = grid.findViewById(R.id.stamp_grid);
        ResourceTestSetup.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("DBG rows=" + list.getAdapter().getCount());
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            System.out.println("DBG row " + i + " " + v.getClass().getSimpleName() + " " + (v.findViewById(R.id.download_btn) != null));
            if (v.findViewById(R.id.download_btn) != null && row == null) {
                row = v;
            }
        }
        final View downloadBtn = row.findViewById(R.id.download_btn);
        ResourceTestSetup.waitFor(() -> downloadBtn.getVisibility() == View.VISIBLE);
        downloadBtn.performClick();
        Intent detailIntent = shadowOf(grid).getNextStartedActivity();
        System.out.println("DBG " + detailIntent + " " + detailIntent.getExtras());
        StampShopSectionDetailActivity detail = Robolectric.buildActivity(StampShopSectionDetailActivity.class, detailIntent).setup().get();
        final ListView detailList = detail.findViewById(R.id.section_detail_list);
        ResourceTestSetup.waitFor(() -> detailList != null && detailList.getAdapter() != null);
        for (int i = 0; i < detailList.getAdapter().getCount(); i++) {
            View v = detailList.getAdapter().getView(i, null, detailList);
            System.out.println("DBG detail row " + i + " " + v.getClass().getSimpleName());
        }
        ResourceTestSetup.waitFor(() -> false);
    }
}
