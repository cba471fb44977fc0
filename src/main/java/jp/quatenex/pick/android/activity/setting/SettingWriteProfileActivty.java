/*
 * Presents an editor for the user's profile introduction and returns the saved text to the screen
 * that launched it. The caller starts it with startActivityForResult, which packs the user hash,
 * nick and current profile into intent extras. onCreate reads those extras back and prefills the
 * editor, whose watcher keeps a countdown of remaining characters. On confirm, unchanged text just
 * closes the screen. Changed text is sent through UserProfileAPI in a progress task, and on
 * success the text from the returned profile is passed back under "modifiedIntroduction" with
 * RESULT_OK.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.DefaultAsyncCommand;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class SettingWriteProfileActivty extends BaseSettingActivity {

    /**
     * Starting value of the counter and the threshold for the warning toast; the watcher only
     * displays the count and warns, it does not truncate the text.
     */
    static final int LIMIT_TEXT_LENGTH = 100;
    
    /**
     * Extra keys shared by startActivityForResult and onCreate, so both sides must use the same
     * constants.
     */
    static final String PARAM_USER_HASH = "userHash";
    static final String PARAM_USER_NICK = "userNick";
    static final String PARAM_PROFILE = "profile";

    private String userHash;
    private String userNick;
    private EditText editText;
    private UserProfile profile;
    private TextView limitedTextView;

    /**
     * The result arrives in the owner's onActivityResult under requestCode; the profile goes in as
     * an extra and is read back with getSerializableExtra.
     */
    public static void startActivityForResult(Activity owner, String userHash, String userNick, UserProfile profile, int requestCode) {
        Intent intent = new Intent(owner, SettingWriteProfileActivty.class);
        intent.putExtra(PARAM_USER_HASH, userHash);
        intent.putExtra(PARAM_USER_NICK, userNick);
        intent.putExtra(PARAM_PROFILE, profile);
        owner.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_write_profile);
        userHash = getIntent().getStringExtra(PARAM_USER_HASH);
        userNick = getIntent().getStringExtra(PARAM_USER_NICK);
        // profile must not be null: initEditText, onClickConfirmBtn and the update task all
        // dereference it without a check.
        profile = (UserProfile) getIntent().getSerializableExtra(PARAM_PROFILE);
        initEditText();
        TitleHelper.setTitleText(this, getString(R.string.introduction));
    }

    private void initEditText() {
        limitedTextView = (TextView) findViewById(R.id.write_counter);
        limitedTextView.setText(String.valueOf(LIMIT_TEXT_LENGTH));
        editText = (EditText) findViewById(R.id.write_edit);
        editText.addTextChangedListener(new DefaultTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The remaining count can go negative: 103 characters shows -3, and a toast
                // appears on every change once the count reaches 0 or less.
                int writableLength = LIMIT_TEXT_LENGTH - s.length();
                limitedTextView.setText(String.valueOf(writableLength));
                if (writableLength <= 0)
                    ToastUx.show(String.format(Locale.US, getString(R.string.setting_write_profile_to_long), LIMIT_TEXT_LENGTH));
            }
        });

        // The text is set after the watcher is attached, so the counter updates right away; a
        // 40-character introduction shows 60.
        String introduction = profile.profile;
        editText.setText(introduction);
        // Puts the cursor after the existing text; a null introduction leaves the field empty and
        // needs no selection.
        if (introduction != null)
            editText.setSelection(introduction.length());
    }

    public void onClickConfirmBtn(View v) {
        final String currentText = editText.getText().toString();
        // Text rejected by StringUtils.validateText keeps the screen open with no further feedback
        // from this method.
        if (!StringUtils.validateText(currentText)) {
            return;
        }

        // Unchanged text closes the screen without setResult, so the caller sees the default
        // RESULT_CANCELED.
        if (TextUtils.equals(currentText, profile.profile)) {
            finish();
            return;
        }

        changeIntroductionStatus(currentText);
    }

    private void changeIntroductionStatus(final String currentText) {
        final ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new DefaultAsyncCommand() {

            private UserProfile userProfile;

            public boolean executeExceptionSafely() {
                // The request carries only the hash, the nick, the new text and the existing
                // blindActivityHistory. The return value reports whether the API gave back a
                // profile.
                if (!currentText.equals(profile.profile)) {
                    UserProfile updateProfile = new UserProfile();
                    updateProfile.userHash = userHash;
                    updateProfile.userNick = userNick;
                    updateProfile.userProfileDetail = new UserProfileDetail();
                    // profile.userProfileDetail must be non-null here, or this line throws inside
                    // the task.
                    updateProfile.userProfileDetail.blindActivityHistory = profile.userProfileDetail.blindActivityHistory;
                    updateProfile.profile = currentText;
                    UserProfileAPI api = new UserProfileAPI();
                    userProfile = api.modifyUserProfile(updateProfile);
                    return userProfile != null;
                }
                return false;
            }

            public void onSucceeded() {
                Intent intent = new Intent();
                // The value sent back is the profile text returned by the API, not currentText.
                intent.putExtra("modifiedIntroduction", userProfile.profile);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        task.execute();
    }

    @Override
    public void onUnauthorizedException() {
        // Session-expiry handling is delegated to ActivityHelper.
        ActivityHelper.onUnauthorizedException(this);
    }
}
