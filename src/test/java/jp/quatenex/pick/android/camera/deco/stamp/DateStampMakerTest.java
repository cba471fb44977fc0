/*
 * Loads the stamp overview from a stub CameraResourceServer and takes the "date1" stamp.
 * DateTimeStampMaker then makes that stamp for a fixed date. The made bitmap reaches the test
 * through the extra listener registered for an ImageView on the "stampOrigImageDownloaderListener"
 * bean, and the test polls until it arrives. One pixel per glyph is then compared with the font
 * strip colour of the expected cell.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener;
import jp.quatenex.pick.stub.CameraResourceServer;

/**
 * The server's date stamp "date1" lays out "mm/dd" from a 13-cell font strip whose cell k is
 * coloured (20k, 100, 255 - 20k): a date is drawn as the cells of its digits, in place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DateStampMakerTest {

    @Test
    public void theDateIsDrawnWithItsDigitCells() throws Exception {
        CameraResourceServer server = ResourceTestSetup.startServer();
        try {
            // The load listener ignores both success and failure. The stamp is looked up right
            // after load returns.
            StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
            bo.load(new OnLoadListener() {
                public void onDataLoaded() {
                }

                public void onException(Exception e) {
                }
            });
            Stamp stamp = bo.getContainer().getStampById("date1");
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            // the grid hears of the made stamp as this AUTO stamp's downloader listener tells it
            SafeBitmap[] made = new SafeBitmap[1];
            BeanContainerImpl.instance().getBean("stampOrigImageDownloaderListener", ImageDownloaderSimpleListener.class)
                    .setExtraListener(view, new ImageDownloaderSimpleListener.OnLoadCompletedListener() {
                        public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
                            made[0] = safeBitmap;
                        }

                        public void onPreReserved(boolean isFileCacheReady) {
                        }

                        public void onBeginOfTask() {
                        }
                    });
            // The listener is keyed by this same view, which is how the maker's result is routed
            // to it.
            new DateTimeStampMaker().make(view, stamp, new DateTimeProperties(2014, 12, 25));
            ResourceTestSetup.waitFor(() -> made[0] != null);
            // mm at x 8 and 18, '/' at 28, dd at 38 and 48
            int[] cells = {1, 2, 11, 2, 5};
            for (int i = 0; i < cells.length; i++) {
                // Sample x is 8 + 10i, giving 8, 18, 28, 38 and 48, all on row 32.
                assertEquals("glyph " + i, Color.rgb(20 * cells[i], 100, 255 - 20 * cells[i]), made[0].getBitmap().getPixel(8 + 10 * i, 32));
            }
        } finally {
            // Runs even when an assertion fails, so the stub server never outlives the test.
            server.stop();
        }
    }
}
