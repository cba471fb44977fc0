/*
 * A lifecycle companion that an activity calls from its own callbacks. It logs each callback when
 * AppConfig.isDebug() is true, and it creates a DownloadBroadcastMessageHelper in onCreate. That
 * helper is registered in onResume and unregistered in onPause only when the constructor flag asks
 * for it.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.app.Activity;
import android.os.Bundle;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.resource.service.DownloadBroadcastMessageHelper;

public class BaseActivityHelper {
    public static final LogObject LOG = new LogObject("njapp");
    
    private final Activity owner;
    /**
     * When false, the broadcast helper is still created but is never registered or unregistered.
     */
    private boolean useDownloadBroadcastHelper;
    protected DownloadBroadcastMessageHelper downloadBroadcastHelper;
    
    public BaseActivityHelper(Activity owner, boolean useDownloadBroadcastHelper) {
        this.owner = owner;
        this.useDownloadBroadcastHelper = useDownloadBroadcastHelper;
    }
    
    public void onCreate() {
        if (AppConfig.isDebug()) {
            LOG.info("=== onCreate " + owner);
        }
        
        // onCreate must run before onResume and onPause, which use this helper when the flag is
        // set.
        downloadBroadcastHelper = new DownloadBroadcastMessageHelper(owner);
    }

    public void onPause() {
        if (AppConfig.isDebug()) {
            LOG.debug("=== onPause " + owner);
        }
        if (useDownloadBroadcastHelper) {
            downloadBroadcastHelper.unregister();
        }
    }

    public void onResume() {
        if (AppConfig.isDebug()) {
            LOG.debug("=== onResume " + owner);
        }
        
        // Clears the shared animating flag on every resume, so a flag left raised does not carry
        // into the resumed screen.
        AnimatingAwareHelper.setAnimating(false);
        
        if (useDownloadBroadcastHelper) {
            downloadBroadcastHelper.register();
        }
    }
    
    public void onSaveInstanceState(Bundle outState) {
        if (AppConfig.isDebug()) {
            LOG.debug("=== onSaveInstanceState " + owner);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (AppConfig.isDebug()) {
            LOG.debug("=== onRestoreInstanceState " + owner);
        }
    }

    public void onDestroy() {
        if (AppConfig.isDebug()) {
            LOG.info("=== onDestroy " + owner);
        }
    }
}
