/*
 * Activity base that calls the private setLoginLocale hook on every resume, after the superclass
 * onResume.
 */
package jp.quatenex.android.common.login;

import android.app.Activity;

public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();    
        setLoginLocale();
    }

    private void setLoginLocale () {
    }
}
