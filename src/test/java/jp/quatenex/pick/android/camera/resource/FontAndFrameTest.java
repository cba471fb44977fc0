/*
 * Checks the font and frame business objects against a local stub resource server that is started
 * before each test and stopped after it. The font test takes one font through listing, a download
 * by the download service, a refresh that shows it as downloaded, and a cancel that removes it
 * again. The frame tests read the frame list once with the server running and once after stopping
 * it, when the bundled list is expected instead. Bo instances mostly come from the shared bean
 * container, and Listener records load callbacks so assertions can run right after load returns.
 */
package jp.quatenex.pick.android.camera.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBo;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.FrameBo;
import jp.quatenex.pick.android.camera.resource.bo.FrameBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.Frame;
import jp.quatenex.pick.android.camera.resource.model.LocaledDownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.FontDownloadService;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Font catalogue and downloaded fonts; the frame list with its bundled fallback. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FontAndFrameTest {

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
     * Records load callbacks: loaded counts every onDataLoaded call and errors keeps each
     * exception in the order it arrives, so a test can assert both how often data came and that
     * nothing failed.
     */
    static class Listener implements OnLoadListener {
        int loaded;
        final List<Exception> errors = new ArrayList<>();

        public void onDataLoaded() {
            loaded++;
        }

        public void onException(Exception e) {
            errors.add(e);
        }
    }

    static List<String> names(List<LocaledFont> fonts) {
        List<String> names = new ArrayList<>();
        for (LocaledFont f : fonts) {
            names.add(f.getEnglishFontName());
        }
        return names;
    }

    static List<String> downloadedNames(List<LocaledDownloadedFont> fonts) {
        List<String> names = new ArrayList<>();
        for (LocaledDownloadedFont f : fonts) {
            names.add(f.getEnglishFontName());
        }
        return names;
    }

    /** The server's font is listed, downloads as a font file, then counts as downloaded until cancelled. */
    @Test
    public void fontListsDownloadsAndIsRemoved() throws Exception {
        FontOverviewBo bo = BeanContainerImpl.instance().getBean(FontOverviewBo.class);
        Listener listener = new Listener();
        bo.load(listener);
        // This is checked straight after load returns, so the test expects the load to have
        // finished or failed by then.
        assertTrue(listener.errors.isEmpty());
        LocaledFont font = bo.getContainer().listWithEngLang.get(0);
        assertEquals("Plain", font.getEnglishFontName());

        // Results are keyed by font id. A concurrent map lets the listener record results while
        // the test thread reads them inside waitFor.
        final Map<Long, ResultType> results = new ConcurrentHashMap<>();
        FontDownloadService service = BeanContainerImpl.instance().getBean(FontDownloadService.class);
        service.registerListener(new DownloadListener() {
            public void onResult(long id, ResultType result, Exception e) {
                results.put(id, result);
            }

            public void onProgress(long id, int value) {
            }
        });
        service.download(font);
        // The wait needs both a result and isDownloading false, so the service is fully done with
        // this id, not just reporting, before the list is refreshed.
        ResourceTestSetup.waitFor(() -> results.containsKey(font.getId()) && !service.isDownloading(font.getId()));
        assertEquals(ResultType.SUCCESS, results.get(font.getId()));

        // refresh re-reads the container so the stored font appears in downloadedListWithEngLang.
        // A font file longer than zero shows that the download wrote data.
        bo.refresh(new Listener());
        List<LocaledDownloadedFont> downloaded = bo.getContainer().downloadedListWithEngLang;
        assertEquals(1, downloaded.size());
        assertTrue(downloaded.get(0).getFontFile().length() > 0);

        // cancelDownload is called on a font that has finished downloading, and the refresh that
        // follows must show the downloaded list empty again.
        BeanContainerImpl.instance().getBean(DownloadedFontBo.class).cancelDownload(font.getId());
        bo.refresh(new Listener());
        assertTrue(bo.getContainer().downloadedListWithEngLang.isEmpty());
    }

    static List<String> frameNames(FrameBo bo) {
        List<String> names = new ArrayList<>();
        for (Frame f : bo.getList()) {
            names.add(f.getName());
        }
        return names;
    }

    /** The frame list the decoration screen reads comes from the server's catalogue (stubs/resource/frames.json). */
    @Test
    public void frameListComesFromServer() {
        FrameBo bo = BeanContainerImpl.instance().getBean(FrameBo.class);
        Listener listener = new Listener();
        bo.load(listener);
        assertEquals(1, listener.loaded);
        assertEquals(java.util.Arrays.asList("stub_white", "stub_black", "stub_wide"), frameNames(bo));
        // Index 2 is stub_wide, the third name above. Its stretch margin comes from the catalogue
        // with left equal to 16.
        assertEquals(16, bo.getList().get(2).stretchMargin.left);
    }

    /** Without the server the bundled frame list is used. */
    @Test
    public void frameListFallsBackToBundledAsset() {
        // The server is stopped first, so the remote catalogue cannot be reached. A fresh
        // FrameBoImpl on the application, not the container's bean, then reports one load and no
        // errors with the two bundled frames.
        server.stop();
        FrameBo bo = new FrameBoImpl(RuntimeEnvironment.getApplication());
        Listener listener = new Listener();
        bo.load(listener);
        assertEquals(1, listener.loaded);
        assertTrue(listener.errors.isEmpty());
        assertEquals(java.util.Arrays.asList("simple_white", "simple_black"), frameNames(bo));
    }
}
