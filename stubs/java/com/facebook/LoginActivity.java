// Stand-in for the Facebook Android SDK 3 (com.facebook): its login screen. There is no Facebook
// sign-in service here: the screen asks for the Facebook account and its "Log in" answers RESULT_OK
// with an access token that names the account (as the SNS accounts of the stand-ins are named by
// their tokens); backing out answers RESULT_CANCELED. Session.onActivityResult reads the extras below.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LoginActivity extends Activity {

    public static final String EXTRA_APPLICATION_ID = "com.facebook.LoginActivity.applicationId";
    public static final String EXTRA_PERMISSIONS = "com.facebook.LoginActivity.permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_EXPIRES_IN = "expires_in";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        final EditText account = new EditText(this);
        account.setHint("Facebook account");
        Button login = new Button(this);
        login.setText("Log in");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = account.getText().toString().trim();
                if (name.length() > 0) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, "fb-" + name));
                    finish();
                }
            }
        });
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(account);
        screen.addView(login);
        setContentView(screen);
    }
}
