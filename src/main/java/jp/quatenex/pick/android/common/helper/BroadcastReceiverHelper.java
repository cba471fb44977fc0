package jp.quatenex.pick.android.common.helper;

import android.content.BroadcastReceiver;
import android.content.Context;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Wraps unregisterReceiver, which throws for a receiver that is not registered.
 */
public class BroadcastReceiverHelper {

    public static final LogObject LOG = new LogObject("njapp");

    /**
     * Exceptions, including one for unregistering twice, are logged and ignored.
     */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            LOG.warn(e);
        }
    }
}
