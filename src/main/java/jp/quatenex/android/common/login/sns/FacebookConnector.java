/*
 * Facebook login that the host activity drives by forwarding each lifecycle call, the activity
 * result and the saved state to the matching method.
 */
package jp.quatenex.android.common.login.sns;

import android.content.Intent;
import android.os.Bundle;

/**
 * Facebook ログイン。Activity のライフサイクルを受け取る。
 */
public interface FacebookConnector {

    void login();

    void logout();

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);
}
