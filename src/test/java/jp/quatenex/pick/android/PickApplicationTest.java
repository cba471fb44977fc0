/*
 * Starts the real application with a settings file in place and checks what its onCreate set up:
 * the beans it registered, the API and image servers read from the file, and a resize URL built on
 * the configured image server. The file is written before RuntimeEnvironment.getApplication() is
 * first called. Under LazyApplication ON, that call is what creates the application and runs its
 * onCreate.
 */
package jp.quatenex.pick.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.api.helper.PickBaseApi;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.PickAppConfigLoader;
import jp.quatenex.pick.android.helper.activity.ActivityStackManager;
import jp.quatenex.pick.android.helper.cache.CacheProxy;

/** Application start: the real onCreate with a settings file in place. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PickApplicationTest {
    /**
     * Placed in the root of external storage under the loader's default name, where the
     * application looks for it when it starts.
     */
    private final File config = new File(Environment.getExternalStorageDirectory(), PickAppConfigLoader.DEFAULT_CONFIG_FILE_NAME);

    @Test
    public void onCreateRegistersBeansAndTakesTheServerSetting() throws Exception {
        try (Writer w = new FileWriter(config)) {
            // Selects the beta server and points both hosts at port 9 on the loopback address, so
            // no request leaves the machine.
            w.write("api_server = beta\napi_server_host = http://127.0.0.1:9\nmig_server_host = http://127.0.0.1:9\n");
        }

        // This first access creates the application and runs onCreate, after the file above
        // exists.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PickApplication);
        assertSame(app, PickApplication.getContext());

        // Each bean below must have been registered by onCreate.
        BeanContainer container = BeanContainerImpl.instance();
        assertNotNull(container.getBean(DBContainer.class));
        assertNotNull(container.getBean(StampOverviewBo.class));
        assertNotNull(container.getBean(LibraryStrategy.class));
        assertNotNull(container.getBean(ActivityStackManager.class));
        assertNotNull(container.getBean(CacheProxy.class));
        // Both the API server and the object server come from api_server_host in the file.
        assertEquals("http://127.0.0.1:9", PickBaseApi.serverType.getApiServer());
        assertEquals("http://127.0.0.1:9", PickBaseApi.serverType.getObsServer());
        // The resize URL is built on the mig host from the file; the message shows the whole URL
        // if the prefix check fails.
        String resized = ImageUrlBuilder.buildMig("http://example.com/a.jpg", 0, 0, 100, 100, false, false);
        assertTrue(resized, resized.startsWith("http://127.0.0.1:9/mig?"));
    }
}
