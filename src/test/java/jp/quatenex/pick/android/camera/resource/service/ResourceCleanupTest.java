package jp.quatenex.pick.android.camera.resource.service;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.reflect.Field;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.android.common.container.BeanContainerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import jp.quatenex.common.android.image.PlatformUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A my-stamp deleted from the history is reserved, and the camera's resource cleaner removes its files. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCleanupTest {

    @Before
    public void setUp() throws Exception {
        // MyStampHelper keeps the dao of the first application it met; this test's application is a new one.
        Field inited = MyStampHelper.class.getDeclaredField("inited");
        inited.setAccessible(true);
        // With inited back at false, initOnce below binds to this test's application again.
        inited.set(null, false);
    }

    /**
     * Counts entries not starting with "." only. A missing or unreadable folder (listFiles null)
     * counts 0.
     */
    private static int count(File dir) {
        File[] files = dir.listFiles();
        int n = 0;
        for (File f : files == null ? new File[0] : files) {
            n += f.getName().startsWith(".") ? 0 : 1;
        }
        return n;
    }

    @Test
    public void reservedMyStampIsCleanedUpByTheCleaner() throws Exception {
        MyStampHelper.initOnce();
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        assertTrue(MyStampHelper.saveToFileCache(new SafeBitmap(bitmap, "mystamp_1"), true));
        File dir = new File(PlatformUtils.getFilesDirIntelligently(), MyStampHelper.MY_STAMP_DIR);
        // Saving one my-stamp leaves two visible files in the folder.
        assertEquals(2, count(dir));

        // Deleting from the stamp grid keeps the files and reserves the name.
        MyStampHelper.deleteHistory(HistoryType.MYSTAMP_PHOTO, "mystamp_1", false);
        final DBContainer db = BeanContainerImpl.instance().getBean(DBContainer.class);
        // The reservation is written in the background, so it is polled.
        ResourceTestSetup.waitFor(() -> db.cleanUpReservedMyStampDao.getList().size() == 1);
        assertEquals(2, count(dir));

        // The camera runs the cleaner on its first preview surface.
        new ResourceCleanerService().run();
        // The cleaner removes files in the background. Both the files and the reservation must be
        // gone.
        ResourceTestSetup.waitFor(() -> count(dir) == 0);
        assertTrue(db.cleanUpReservedMyStampDao.getList().isEmpty());
    }
}
