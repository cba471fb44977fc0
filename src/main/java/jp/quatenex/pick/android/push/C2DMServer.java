/*
 * Sends register and unregister requests to the push service as explicit service intents, and the
 * answer returns later as a broadcast handled by C2DMReceiver. register carries the sender id from
 * resources and is throttled; unregister is neither.
 */
package jp.quatenex.pick.android.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;

public class C2DMServer {

	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
    private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";
    private static final String EXTRA_SENDER = "sender";
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

    /**
     * Minimum gap, in milliseconds, between accepted register() calls.
     */
    private static final int LIMIT_GAP = 5000;

    /**
     * Static, so the throttle is shared by every C2DMServer instance; its starting value of 0 lets
     * the first call through.
     */
    private static long c2dmRegisterTime = 0L;

    private static final LogObject LOG = new LogObject("c2dm");

    private final Context context;

    public C2DMServer(Context context) {
        this.context = context;
    }

    public void register() {
    	LOG.info("C2DM.register()");
    	long currentTime = System.currentTimeMillis();
    	// Example: if the last accepted call was at t=10,000 ms, a call at 13,000 gives 3,000 <
    	// 5,000 and is dropped, while one at 15,000 gives 5,000 and is sent. Dropped calls are not
    	// retried.
    	if (currentTime - c2dmRegisterTime < LIMIT_GAP) {
    		LOG.info("C2DM.register() - date gap under 5 sec");
    		return;
    	}
    	c2dmRegisterTime = System.currentTimeMillis();

        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        registrationIntent.setPackage(PUSH_SERVICE_PACKAGE);
        // The PendingIntent in the "app" extra identifies the requesting app to the push service;
        // its empty Intent carries no data.
        PendingIntent appIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, appIntent);
		String sender = context.getResources().getString(R.string.GCM_SENDER);
		registrationIntent.putExtra(EXTRA_SENDER, sender);
        context.startService(registrationIntent);
    }
    
    public void unregister() {
        Intent registrationIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
        registrationIntent.setPackage(PUSH_SERVICE_PACKAGE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, pendingIntent);
        context.startService(registrationIntent);
    }
}
