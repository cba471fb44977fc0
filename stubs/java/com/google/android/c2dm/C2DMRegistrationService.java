package com.google.android.c2dm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

/**
 * Stands in for the device's C2DM (cloud to device messaging) push service. It takes the
 * registration requests an app starts (com.google.android.c2dm.intent.REGISTER / UNREGISTER, with
 * the app's PendingIntent in "app" and the "sender") and answers them, as the push service does,
 * with a com.google.android.c2dm.intent.REGISTRATION broadcast to that app: a new
 * "registration_id", "unregistered", or "error" when the request names no app or sender.
 * Messages are not pushed from anywhere; a caller sends com.google.android.c2dm.intent.RECEIVE
 * itself.
 */
public class C2DMRegistrationService extends Service {
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            PendingIntent app = intent.getParcelableExtra("app");
            String packageName = app != null ? app.getCreatorPackage() : null;
            Intent reply = new Intent(ACTION_REGISTRATION);
            if (packageName == null) {
                reply.putExtra("error", "INVALID_PARAMETERS");
                packageName = getPackageName();
            } else if (ACTION_REGISTER.equals(intent.getAction())) {
                String sender = intent.getStringExtra("sender");
                if (sender == null || sender.isEmpty()) {
                    reply.putExtra("error", "INVALID_SENDER");
                } else {
                    reply.putExtra("registration_id", "c2dm-" + UUID.randomUUID());
                }
            } else if (ACTION_UNREGISTER.equals(intent.getAction())) {
                reply.putExtra("unregistered", packageName);
            }
            reply.setPackage(packageName);
            reply.addCategory(packageName);
            sendBroadcast(reply);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
