// Stand-in for the Facebook Android SDK 3 (com.facebook): ties the active Session to an
// activity's lifecycle and hands it the login screen's results.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes resume, pause and login results on to the active Session. Its onCreate and
 * onSaveInstanceState do nothing here, whereas the SDK's helper creates or restores the active
 * session and saves it.
 */
public class UiLifecycleHelper {

    private final Activity activity;

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                session.openForRead(null);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
