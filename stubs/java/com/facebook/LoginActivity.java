// Stand-in for the Facebook Android SDK 3 (com.facebook): its login screen. There is no Facebook
// sign-in service here, so the screen closes at once without a token (RESULT_CANCELED). The real
// screen returns RESULT_OK with the extras below, which Session.onActivityResult reads.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

    public static final String EXTRA_APPLICATION_ID = "com.facebook.LoginActivity.applicationId";
    public static final String EXTRA_PERMISSIONS = "com.facebook.LoginActivity.permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES_IN = "expires_in";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
