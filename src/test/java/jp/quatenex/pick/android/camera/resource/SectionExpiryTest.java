/*
 * Checks the expiry rules of SectionMeta on in-memory objects only, with a plain Application and
 * no server. Each meta is built with a download date a given number of days back and a number of
 * available days.
 */
package jp.quatenex.pick.android.camera.resource;

import android.app.Application;

import java.util.Date;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** When a downloaded section with limited days warns, expires and is taken away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionExpiryTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal keeps the whole product in long
     * arithmetic.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    static SectionMeta meta(DownloadStatus status, long downloadedDaysAgo, int availableDays) {
        // The extra 1000 ms puts the date just past the whole-day mark, so, for example, 31 days
        // back is strictly more than 31 days before now.
        return new SectionMeta(77, ResourceType.STAMP, status, new Date(System.currentTimeMillis() - downloadedDaysAgo * DAY - 1000), availableDays);
    }

    @Test
    public void expiryFollowsAvailableDaysAndGracePeriod() {
        SectionMeta fresh = meta(DownloadStatus.DOWNLOADED, 3, 30);
        assertFalse(fresh.needToShowExpireWarnning());
        assertFalse(fresh.needToExpire());

        SectionMeta due = meta(DownloadStatus.DOWNLOADED, 31, 30);
        assertTrue(due.needToExpire());
        assertFalse(due.isReallyExpired());
        assertEquals(DownloadStatus.DOWNLOADED, due.getDownloadStatus());

        // With 30 available days, a section downloaded 31 days ago is due but kept, and one
        // downloaded 38 days ago is gone. The grace period therefore ends somewhere between those
        // two points.
        SectionMeta gone = meta(DownloadStatus.DOWNLOADED, 38, 30);
        assertTrue(gone.isReallyExpired());
        assertEquals(DownloadStatus.NOT_DOWNLOADED, gone.getDownloadStatus());

        // Once marked expired it still warns but is not expired again.
        SectionMeta marked = meta(DownloadStatus.DOWNLOADED_BUT_EXPIRED, 31, 30);
        assertTrue(marked.needToShowExpireWarnning());
        assertFalse(marked.needToExpire());
    }

    @Test
    public void unlimitedOrNotDownloadedNeverExpires() {
        // Zero available days with 1000 days elapsed never expires, so zero means no limit here.
        assertFalse(meta(DownloadStatus.DOWNLOADED, 1000, 0).isReallyExpired());
        assertFalse(meta(DownloadStatus.NOT_DOWNLOADED, 1000, 30).needToShowExpireWarnning());
    }
}
