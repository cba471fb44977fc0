/*
 * Lets the user edit the five language slots and the show-language toggle of a profile passed in
 * through the intent, then saves them to the server. initData pads the code list to five entries,
 * initView binds the slot views, and displayLanguage fills each hint from a code through
 * LanguageHelper. Tapping a slot opens a single-choice dialog whose pick is written into that
 * slot's hint unless another slot already shows it. Confirm turns the hint texts back into codes
 * and, if isChanged finds a difference, sends them through UserProfileAPI on an async task. On
 * success the result is cached and returned to the caller, and the screen finishes.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.DefaultAsyncCommand;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.LanguageHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;

public class SettingLanguageActivity extends BaseSettingActivity implements ExceptionViewHelper.ErrorView {
    /**
     * Area code sent with every NStatHelper event from this screen.
     */
    private static String AREA_CODE = "set_lng";

    /**
     * Slot indices that match the five row layouts; onClickLanguageText maps a row's view id to
     * one of them.
     */
    private static int LANGUAGE1 = 0;
    private static int LANGUAGE2 = 1;
    private static int LANGUAGE3 = 2;
    private static int LANGUAGE4 = 3;
    private static int LANGUAGE5 = 4;
    /**
     * Fixes both the length the code list is padded to and the size of the hint array.
     */
    private static int MAX_LANGUAGE_COUNT = 5;

    /**
     * Each hint shows the language name picked for its slot, and confirm reads these texts to
     * build the new code list.
     */
    TextView[] hint = new TextView[MAX_LANGUAGE_COUNT];
    ToggleButton showLanguageBtn;

    private UserProfile profileData;

    private String language;
    private String noSelect;

    LanguageHelper langHelper;

    /**
     * The caller gets RESULT_OK with the extras "modifiedLanguageShow" and "modifiedLanguageList"
     * only after a save succeeds.
     */
    public static void startActivityForResult(Activity owner, UserProfile profileData, int reqCode) {
        Intent intent = new Intent(owner, SettingLanguageActivity.class);
        intent.putExtra("userProfile", profileData);
        owner.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_language);
        langHelper = new LanguageHelper(this);
        language = getResources().getString(R.string.setting_profile_language);
        noSelect = getString(R.string.type_none);
        TitleHelper.setTitleText(this, language);
        // initData and initView must both run before displayLanguage, which reads the padded list
        // and writes into the hint views.
        initData();
        initView();
        displayLanguage();

    }

    private void initData() {
        // Requires the caller to pass a profile whose userProfileDetail is not null, since it is
        // dereferenced right after.
        profileData = (UserProfile)getIntent().getSerializableExtra("userProfile");

        // language 배열 채우기
        if(profileData.userProfileDetail.languageCodeList == null) {
            profileData.userProfileDetail.languageCodeList = new ArrayList<String>();
            for(int i = 0; i < MAX_LANGUAGE_COUNT; i++) {
                profileData.userProfileDetail.languageCodeList.add("0");
            }
        } else if(profileData.userProfileDetail.languageCodeList.size() < MAX_LANGUAGE_COUNT){
            int missingCount = MAX_LANGUAGE_COUNT - profileData.userProfileDetail.languageCodeList.size();
            for(int i = 0; i < missingCount; i++){
                profileData.userProfileDetail.languageCodeList.add("0");
            }
        }
    }

    private void initView() {
        showLanguageBtn = (ToggleButton) findViewById(R.id.language_display_btn);
        ((TextView) findViewById(R.id.setting_language_text1)).setText(language + "1");
        ((TextView) findViewById(R.id.setting_language_text2)).setText(language + "2");
        ((TextView) findViewById(R.id.setting_language_text3)).setText(language + "3");
        ((TextView) findViewById(R.id.setting_language_text4)).setText(language + "4");
        ((TextView) findViewById(R.id.setting_language_text5)).setText(language + "5");

        // Replaces the array allocated by the field initializer with a new one before filling it.
        hint = new TextView[MAX_LANGUAGE_COUNT];
        hint[0] = (TextView) findViewById(R.id.setting_language_hint1);
        hint[1] = (TextView) findViewById(R.id.setting_language_hint2);
        hint[2] = (TextView) findViewById(R.id.setting_language_hint3);
        hint[3] = (TextView) findViewById(R.id.setting_language_hint4);
        hint[4] = (TextView) findViewById(R.id.setting_language_hint5);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the edited profile so it can be restored when the activity is recreated.
        outState.putSerializable("userProfile", profileData);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate, so this replaces the copy that initData read from the intent.
            profileData = (UserProfile) savedInstanceState.getSerializable("userProfile");
        }
    }

    @Override
    public void onUnauthorizedException() {
        ActivityHelper.onUnauthorizedException(this);
    }
    
    @Override
    public ViewGroup getErrorViewGroup() {
        return (ViewGroup) this.findViewById(R.id.exception_layout);
    }

    @Override
    public void onBackPressed() {

        // Asks for confirmation only when isChanged finds a difference, so leaving with no edits
        // closes at once.
        if (isChanged()) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogHelper.dismissSafe(dialog);
                    // Quitting from the dialog finishes without calling setResult, so the caller
                    // gets no modified data.
                    finish();
                }
            };

            new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_highlight_to_quit_editing).setMessage(
                    R.string.setting_coverimage_quit_confirm)
                    .setPositiveButton(R.string.dialog_highlight_to_quit_editing, positiveListener, true).setNegativeButton(
                            R.string.close, null).show();
        } else {
            finish();
        }
    }

    /**
     * Reports a change as soon as the toggle differs from the stored flag. Otherwise it converts
     * each hint text to a code and compares it with the stored code at the same index. A slot
     * beyond the stored list counts as unchanged only when its code is "0"; for example, with 3
     * stored codes, slots 4 and 5 must map to "0" to return false.
     */
    private boolean isChanged() {

        // Stays true so that every early return inside the loop reports a change.
        boolean ret = true;

        if (showLanguageBtn.isChecked() == profileData.userProfileDetail.showLanguage) {

            if(profileData.userProfileDetail.languageCodeList == null){
                return false;
            }

            int languageSize = profileData.userProfileDetail.languageCodeList.size(); // 기존 텍스트
            int languageCount = Math.min(MAX_LANGUAGE_COUNT, hint.length);            // 새로 조사할 count
            for (int i = 0; i < languageCount; i++) {
                String newCode = langHelper.getLanguageCode(hint[i].getText().toString());
                if(i < languageSize){
                    String oldCode = profileData.userProfileDetail.languageCodeList.get(i);
                    if (!oldCode.equals(newCode)) {
                        return ret;
                    }
                }else{
                    if("0".equals(newCode) == false){
                        return ret;
                    }
                }
            }
            ret = false;
        }

        return ret;
    }

    /**
     * Compares the picked name with the text of every slot, including the one being edited, so
     * re-picking a slot's current language also counts as a duplicate. The noSelect entry is never
     * a duplicate, so any number of slots can be cleared.
     */
    private boolean isDuplicated(String newLanguageName) {
        boolean ret = false;
        if (newLanguageName.equals(noSelect) == false) {
            for (int i = 0; i < MAX_LANGUAGE_COUNT; i++) {
                String oldLanguagename = hint[i].getText().toString();
                if (newLanguageName.equals(oldLanguagename)) {
                    ret = true;

                    return ret;
                }
            }
        }

        return ret;
    }

    public void onClickShowLanguageBtn(View view) {

        // The toggle has already flipped when this runs; it only logs the new state, and the value
        // is read later at confirm time.
        if(showLanguageBtn.isChecked()){
            NStatHelper.sendEvent(AREA_CODE, "on");
        } else {
            NStatHelper.sendEvent(AREA_CODE, "off");
        }
    }

    public void onClickConfirmBtn(View v) {
        NStatHelper.sendEvent(AREA_CODE, "confirmbutton");
        // Builds the codes in slot order from what the hints show, not from profileData.
        ArrayList<String> newLanguageCodeList = new ArrayList<String>();
        int languageCount = Math.min(MAX_LANGUAGE_COUNT, hint.length);
        for (int i = 0; i < languageCount; i++) {
            newLanguageCodeList.add(langHelper.getLanguageCode(hint[i].getText().toString()));
        }
        boolean showLanguage = showLanguageBtn.isChecked();
        // changeLangugae runs isChanged itself, so a confirm with no edits just closes the screen.
        changeLangugae(newLanguageCodeList, showLanguage);
    }

    public void onClickLanguageText(View v) {
        if (profileData != null) {
            int languageIndex = -1;
            int checkedPosition = 0;

            int viewId = v.getId();
            if (viewId == R.id.setting_language_layout1) {
                languageIndex = LANGUAGE1;
                NStatHelper.sendEvent(AREA_CODE, "lang1");
            } else if (viewId == R.id.setting_language_layout2) {
                languageIndex = LANGUAGE2;
                NStatHelper.sendEvent(AREA_CODE, "lang2");
            } else if (viewId == R.id.setting_language_layout3) {
                languageIndex = LANGUAGE3;
                NStatHelper.sendEvent(AREA_CODE, "lang3");
            } else if (viewId == R.id.setting_language_layout4) {
                languageIndex = LANGUAGE4;
                NStatHelper.sendEvent(AREA_CODE, "lang4");
            } else if (viewId == R.id.setting_language_layout5) {
                languageIndex = LANGUAGE5;
                NStatHelper.sendEvent(AREA_CODE, "lang5");
            }
            // Preselects the dialog item whose text equals the slot's current hint; a blank or
            // unmatched hint leaves item 0 checked.
            String[] strArray = getResources().getStringArray(R.array.setting_introduction_language);
            if (languageIndex >= 0 && languageIndex < MAX_LANGUAGE_COUNT && hint[languageIndex].getText() != null) {
                String currentName = hint[languageIndex].getText().toString();
                for (int i = 0; i < strArray.length; i++) {
                    if (strArray[i].equals(currentName)) {
                        checkedPosition = i;
                        break;
                    }
                }
                if (checkedPosition == -1) {
                    checkedPosition = 0;
                }
            }
            showDialog(language, languageIndex, R.array.setting_introduction_language, checkedPosition);
        }
    }

    private void showDialog(final String title, final int languageIndex, int arrayId, int checkedItem) {
        final String[] strArray = getResources().getStringArray(arrayId);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On a duplicate the dialog stays open, so the user can choose another item.
                if (isDuplicated(strArray[which]) == false) {
                    changeDisplayLanguage(languageIndex, strArray[which], which);
                    DialogHelper.dismissSafe(dialog);
                } else {
                    ToastUx.show(R.string.setting_profile_language_duplicate);
                }
            }
        };
        new AlertDialog.Builder(this).setSingleChoiceItems(arrayId, checkedItem, clickListener).setNegativeButton(R.string.cancel,
                null).setCancelable(true).show();
    }

    //********************** 최초 VIEW화면 표시  ***********************//

    private void displayLanguage() {

        // Shows the stored flag; isChanged later compares the toggle against this same stored
        // value.
        showLanguageBtn.setChecked(profileData.userProfileDetail.showLanguage);
        List<String> languageCodeList = profileData.userProfileDetail.languageCodeList;
        if(languageCodeList != null){
            for(int i = 0; i < MAX_LANGUAGE_COUNT  && i < languageCodeList.size(); i++){
                String languageName = langHelper.getLanguageName(languageCodeList.get(i));
                // The which argument is not read by changeDisplayLanguage, so 0 is passed here.
                changeDisplayLanguage(i, languageName, 0);
            }
        }
    }

    private void changeDisplayLanguage(int languageIndex, String newLanguageName, int which) {

        // Choosing the noSelect entry blanks the slot instead of showing that text.
        if (noSelect.equals(newLanguageName)) {
            hint[languageIndex].setText("");
        } else {
            if (languageIndex < MAX_LANGUAGE_COUNT && languageIndex >= 0) {
                hint[languageIndex].setText(newLanguageName);
            }
        }
    }

    //********************** 확인버튼 클릭시 개인정보 언어 변경  ***********************//

    protected void changeLangugae(ArrayList<String> languageCodeList, boolean showLanguage) {

        // Acts only on a list of exactly five codes, which onClickConfirmBtn always builds because
        // the hint array has five entries.
        if(languageCodeList != null && languageCodeList.size() == MAX_LANGUAGE_COUNT){

            // With nothing changed, it closes without a network call and without setting a result.
            if (isChanged() == false) {
                finish();
                return;
            }

            // Sends only the hash, the nick and a new detail that carries the language fields;
            // other profile fields keep the defaults of the new object.
            UserProfile updateProfile = new UserProfile();
            updateProfile.userHash = profileData.userHash;
            updateProfile.userNick = profileData.userNick;
            updateProfile.userProfileDetail = new UserProfileDetail();
            updateProfile.userProfileDetail.languageCodeList = languageCodeList;
            updateProfile.userProfileDetail.showLanguage = showLanguage;

            updateProfileData(updateProfile);
        }

    }

    private void updateProfileData(final UserProfile updateProfile) {
        //Network
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new DefaultAsyncCommand() {
            // Carries the server response from the background call over to onSucceeded.
            UserProfile updateProfileData;

            @Override
            public boolean executeExceptionSafely() {
                UserProfileAPI api = new UserProfileAPI();
                updateProfileData = api.modifyUserProfile(updateProfile);
                // A null response returns false, which signals failure to the task.
                if (updateProfileData == null) {
                    return false;
                }
                return true;
            }

            @Override
            public void onSucceeded() {
                // The server's returned profile replaces the local one, so the extras below carry
                // what the server stored.
                profileData = updateProfileData;
                UserProfileHelper.saveUserProfileInCache(profileData);
                Intent intent = new Intent();
                intent.putExtra("modifiedLanguageShow", profileData.userProfileDetail.showLanguage);
                // putStringArrayListExtra needs an ArrayList, so any other List type is copied
                // into one first.
                if(profileData.userProfileDetail.languageCodeList instanceof ArrayList<?>){
                    intent.putStringArrayListExtra("modifiedLanguageList", (ArrayList<String>)profileData.userProfileDetail.languageCodeList);
                }else{
                    ArrayList<String> languageCodeList = new ArrayList<String>(profileData.userProfileDetail.languageCodeList);

                    intent.putStringArrayListExtra("modifiedLanguageList", languageCodeList);
                }
                setResult(Activity.RESULT_OK, intent);
                ToastUx.show(R.drawable.alert_icon_check02, R.string.post_publish);
                finish();
            }
        });
        task.execute();
    }
}
