package jp.quatenex.pick.android.common.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Wraps unregisterReceiver, which throws for a receiver that is not registered, and registers
 * receivers for the app's own broadcasts.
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

    /**
     * Registers a receiver for broadcasts the app sends itself; from Android 13 on, other apps
     * cannot reach it.
     */
    public static void registerReceiverNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
