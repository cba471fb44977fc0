/*
 * Verifies the stamp catalogue load against the stub server, both through the container's
 * StampOverviewBo and through fresh StampOverviewApiImpl instances. The server records each
 * request line, and overviewRequests keeps only the overview GETs, so tests can count them and
 * check the ETag each one carried. The cases cover the parsed catalogue content, a conditional
 * reload answered with 304, a new client reusing the cached answer, and the error path once the
 * server is stopped.
 */
package jp.quatenex.pick.android.camera.resource;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.resource.api.StampOverviewApiImpl;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.SaleType;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StampCatalogueTest {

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
     * Counts onDataLoaded calls and keeps every reported exception. Assertions follow load
     * directly, so each load is expected to finish before it returns.
     */
    static class Listener implements OnLoadListener {
        int loaded;
        List<Exception> errors = new ArrayList<>();

        @Override
        public void onDataLoaded() {
            loaded++;
        }

        @Override
        public void onException(Exception e) {
            errors.add(e);
        }
    }

    /**
     * Keeps only the recorded requests that start with the overview path, in the order the server
     * logged them.
     */
    private List<String> overviewRequests() {
        List<String> list = new ArrayList<>();
        for (String r : server.requests) {
            if (r.startsWith("GET /api/stamp/overview")) {
                list.add(r);
            }
        }
        return list;
    }

    /** The shop catalogue loads from the server into the overview Bo the screens fetch. */
    @Test
    public void loadsCategoriesSectionsAndPrices() {
        StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
        Listener listener = new Listener();

        assertTrue(bo.load(listener));

        // The Bo tells the listener when the store list arrives and again when the load ends.
        assertTrue(listener.loaded > 0);
        assertTrue(listener.errors.isEmpty());
        StampOverviewContainer container = bo.getContainer();
        // The category is looked up by its id. Section 1002 inside it is paid, carries its store
        // product id, and has never been downloaded.
        StampCategory character = container.getCategoryById("CHARACTER");
        assertNotNull(character);
        StampSectionSummary paid = character.getSectionSummary(1002);
        assertEquals(SaleType.PAID, paid.saleType);
        assertEquals("stamp_1002", paid.productId);
        assertFalse(paid.getSectionMeta().isDownloaded());
        // The stub catalogue has seven section summaries across all categories.
        assertEquals(7, container.getSectionSummaryMap().size());
        // AUTO sections come with their stamps, whose images live on the download host.
        assertTrue(container.getStampById("hello1").getImageUrl().startsWith(server.downloadUrl() + "stamp/1003/"));
    }

    /** A second load sends the ETag it got and keeps the data when the server answers 304. */
    @Test
    public void reloadSendsEtagAndKeepsData() {
        StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
        bo.load(new Listener());
        Listener second = new Listener();

        bo.load(second);

        List<String> requests = overviewRequests();
        // There must be exactly two overview requests. The assertions treat a request line ending
        // in " null" as one sent without an ETag, so only the second request is conditional.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).endsWith(" null"));
        assertFalse(requests.get(1).endsWith(" null"));
        assertTrue(second.errors.isEmpty());
        // There are still seven summaries after the 304, so the Bo kept what the first load
        // parsed.
        assertEquals(7, bo.getContainer().getSectionSummaryMap().size());
    }

    /** A fresh client reads the cached answer first, then only revalidates it with its ETag. */
    @Test
    public void cachedAnswerServesNewClient() {
        // This first instance only fills the cache, and its listener is ignored.
        new StampOverviewApiImpl().load(new Listener());
        StampOverviewApiImpl api = new StampOverviewApiImpl();
        Listener listener = new Listener();

        api.load(listener);

        assertEquals(1, listener.loaded);
        assertTrue(api.isLoaded());
        assertNotNull(api.getEtag());
        List<String> requests = overviewRequests();
        // The last overview request ends with the ETag the new instance holds, so it sent that
        // value instead of asking without one.
        assertTrue(requests.get(requests.size() - 1).endsWith(api.getEtag()));
    }

    /** Without a reachable server and without a cache the listener hears the error. */
    @Test
    public void unreachableServerReportsError() {
        // The server is stopped before any load in this test, so the fresh client gets no answer:
        // no load and exactly one error are expected.
        server.stop();
        Listener listener = new Listener();

        new StampOverviewApiImpl().load(listener);

        assertEquals(0, listener.loaded);
        assertEquals(1, listener.errors.size());
    }
}
