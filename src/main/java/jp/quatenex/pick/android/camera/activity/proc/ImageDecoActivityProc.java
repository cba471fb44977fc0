/*
 * Subclass of ImageDecoActivity that ties a PreloadDecoServiceHelper to the activity lifecycle: it
 * requests a delayed bind once the parent has finished onCreate and unbinds in onDestroy.
 */
package jp.quatenex.pick.android.camera.activity.proc;

import android.os.Bundle;

import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoServiceHelper;

public class ImageDecoActivityProc extends ImageDecoActivity {

    PreloadDecoServiceHelper preloadDecoServiceHelper = new PreloadDecoServiceHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preloadDecoServiceHelper.bindDelayed();
    }

    @Override
    protected void onDestroy() {
        // Unbinding runs before the parent's teardown, the mirror of onCreate, where binding runs
        // after the parent's setup.
        preloadDecoServiceHelper.unbind();
        super.onDestroy();
    }

}
