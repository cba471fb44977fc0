/*
 * Base settings screen that closes itself whenever it resumes without a logged-in session, keeps
 * its options menu hidden, and offers a debug dialog built from the application object's text. The
 * dialog's text can be long-pressed to copy it with a brief highlight, and its share button passes
 * the same string on to TextHelper.share.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.helper.TextHelper;

public class BaseSettingActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a logout made while another screen was on top closes this
        // one as soon as the user comes back to it.
        if(LoginFacade.isLogined() == false){
            finish();
        }
    }

    @Override
    protected void restore() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown, so the information_menu case
        // below only runs if a subclass shows a menu.
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.information_menu: {
                showConfigInfoDialog();
            }
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    protected void showConfigInfoDialog(){
        View debugInfo = getLayoutInflater().inflate(R.layout.debug_info, null);
        final TextView debugText = (TextView) debugInfo.findViewById(R.id.debug_info_text);
        debugText.setText(PickApplication.getPickApplication().toString());
        // The string is captured once, when the dialog is built, so copy and share both use the
        // text as it was at that moment.
        final String debugString = debugText.getText().toString();
        debugText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                debugText.setBackgroundResource(R.drawable.name_pressed);
                TextHelper.copy(BaseSettingActivity.this, debugString, R.string.text_copy);
                // The pressed highlight is cleared 500 ms later; any failure while clearing it is
                // only logged.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            debugText.setBackgroundResource(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
                // Returning false leaves the long click unconsumed, so the view's own long-click
                // handling still runs after the copy.
                return false;
            }
        });

        new AlertDialog.Builder(this)
        .setView(debugInfo)
        .setNegativeButton(R.string.close, null)
        .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TextHelper.share(BaseSettingActivity.this, debugString);
            }
        }).show();
    }
}
