/*
 * Exercises stamp section downloads end to end against the stub server. A section detail is loaded
 * and handed to the download service, and the outcome is read from the files unpacked on disk and
 * from the section metadata in the database. Results and progress arrive through a listener into
 * maps the test shares, keyed by section id, and download polls the main looper until the service
 * is done. One case forces a version with no matching zip to show that a failure leaves no
 * directory behind, and one loads an unknown id to check the error type.
 */
package jp.quatenex.pick.android.camera.resource;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.helper.ZipSectionHelper;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionDetail;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.camera.resource.service.StampSectionDownloadService;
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
public class SectionDownloadTest {

    CameraResourceServer server;
    /**
     * These maps hold the latest result and the latest progress value for each section id, written
     * by the listener that download registers. They are concurrent maps because the test thread
     * reads them while polling.
     */
    final Map<Long, ResultType> results = new ConcurrentHashMap<>();
    final Map<Long, Integer> progress = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        server = ResourceTestSetup.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Loads a detail with the flag set to true and turns any reported exception into an
     * AssertionError. The error array is read right after load, so this relies on load reporting
     * before it returns.
     */
    StampSectionDetail loadDetail(long id) {
        final StampSectionDetailBoImpl bo = new StampSectionDetailBoImpl();
        final Exception[] error = new Exception[1];
        bo.load(id, true, new OnLoadListener() {
            public void onDataLoaded() {
            }

            public void onException(Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        return bo.getSectionDetail();
    }

    /**
     * Registers a new listener on every call and starts the download. It then polls until a result
     * for this id exists and the service no longer lists the id as downloading, so the returned
     * value is final.
     */
    ResultType download(StampSectionDetail detail) throws Exception {
        StampSectionDownloadService service = BeanContainerImpl.instance().getBean(StampSectionDownloadService.class);
        service.registerListener(new DownloadListener() {
            public void onResult(long sectionId, ResultType result, Exception e) {
                results.put(sectionId, result);
            }

            public void onProgress(long sectionId, int value) {
                progress.put(sectionId, value);
            }
        });
        service.download(detail);
        final long id = detail.getId();
        ResourceTestSetup.waitFor(() -> results.containsKey(id) && !service.isDownloading(id));
        return results.get(id);
    }

    /**
     * Opens its own DBContainer and closes it in finally, even when get throws, so no lookup
     * leaves the container open.
     */
    static SectionMeta meta(long id) {
        DBContainer db = new DBContainer();
        try {
            return db.stampSectionMetaDao.get(id);
        } finally {
            db.close();
        }
    }

    /** A section's detail loads, its zip downloads and unpacks, and the DB marks it downloaded. */
    @Test
    public void downloadsAndUnpacksSection() throws Exception {
        StampSectionDetail detail = loadDetail(1001);
        assertEquals(3, detail.stamps.size());
        assertEquals(1, detail.version);

        assertEquals(ResultType.SUCCESS, download(detail));

        // A last recorded progress value of 100 for section 1001 shows that the progress ran to
        // its end.
        assertEquals(Integer.valueOf(100), progress.get(1001L));
        File dir = ZipSectionHelper.getSectionDir(1001, ResourceType.STAMP);
        for (Stamp stamp : detail.stamps) {
            assertTrue(ZipSectionHelper.exists(dir, stamp.getImageUrl()));
            assertTrue(ZipSectionHelper.exists(dir, stamp.getThumbImageUrl()));
        }
        SectionMeta meta = meta(1001);
        assertNotNull(meta);
        // The raw status is checked, not only getDownloadStatus, and isDirValidIfDownloaded ties
        // that status to the unpacked directory.
        assertEquals(DownloadStatus.DOWNLOADED, meta.getRawDownloadStatus());
        assertTrue(meta.isDirValidIfDownloaded());
    }

    /** A zip of another version than the detail names is not there: the download fails, nothing stays. */
    @Test
    public void wrongVersionFailsAndLeavesNothing() throws Exception {
        StampSectionDetail detail = loadDetail(1002);
        detail.version = 99;

        assertEquals(ResultType.FAILED, download(detail));

        File dir = ZipSectionHelper.getSectionDir(1002, ResourceType.STAMP);
        assertFalse(dir.exists());
        // listFiles returns null when the parent directory does not exist, and that counts as zero
        // files. Either way, no partial section directory or other file may remain beside it.
        File[] left = dir.getParentFile().listFiles();
        assertEquals(0, left == null ? 0 : left.length);
    }

    /** An unknown section is reported as not accessible. */
    @Test
    public void unknownSectionIsNotAccessible() {
        // A one-element array holds the error because an anonymous class can only capture
        // effectively final locals. It is read right after load returns.
        final Exception[] error = new Exception[1];
        new StampSectionDetailBoImpl().load(4242, true, new OnLoadListener() {
            public void onDataLoaded() {
            }

            public void onException(Exception e) {
                error[0] = e;
            }
        });
        assertTrue(error[0] instanceof NotAccessibelSectionException);
    }
}
