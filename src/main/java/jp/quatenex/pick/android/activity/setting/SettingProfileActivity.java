/*
 * Screen for viewing and editing the signed-in user's profile settings. On each onStart,
 * loadProfileData fetches the profile through UserProfileAPI in a background task and stores it in
 * profileData. showProfileData then fills in the image, nickname, introduction, gender, birthday,
 * blood type, country, residence and language rows. Tapping a row opens either a dialog or another
 * activity. A dialog builds a partial UserProfile holding only hash, nick and the changed detail
 * fields, and sends it through updateProfileData. An activity's result is copied into profileData
 * in onActivityResult. Each successful load, update, delete or upload replaces profileData with
 * the profile the server returned and redraws the screen; the saved instance state carries
 * profileData across recreation.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.DefaultAsyncCommand;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.common.util.GraphicUtils;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.LanguageHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.image.ProfileImageUploadHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.profile.UserBirthDay;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.model.domain.profile.UserResidence;
import jp.quatenex.pick.android.model.type.BloodType;
import jp.quatenex.pick.android.model.type.GenderType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.JapanStringUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Implements ErrorView so ExceptionViewHelper can draw load errors into exception_layout and hand
 * unauthorized responses back through onUnauthorizedException.
 */
public class SettingProfileActivity extends BaseSettingActivity implements ExceptionViewHelper.ErrorView {

    /**
     * Area tag sent first with the NStatHelper events of this screen; the refresh menu item is the
     * one event here that uses a different tag.
     */
    private static final String AREA_CODE = "set_prf";
    //
    public static final int REQ_WRITE_PROFILE = 100;
    /**
     * Request codes that onActivityResult matches; a REQ_ACTIVITY_HISTORY result is read into
     * blindActivityHistory, a REQ_LANGUAGE result into showLanguage and languageCodeList.
     */
    public static final int REQ_ACTIVITY_HISTORY = 101;
    public static final int REQ_LANGUAGE = 102;

    /**
     * Extra keys that the child activities are expected to put in their result intents;
     * onActivityResult reads them back under these exact names.
     */
    public static final String INTENT_WRITE_PROFILE = "modifiedIntroduction";
    public static final String INTENT_LANGUAGE_SHOW = "modifiedLanguageShow";
    public static final String INTENT_LANGUAGE_LIST = "modifiedLanguageList";
    public static final String INTENT_ACTIVITY_HISTORY = "modifiedActivityHistory";

    /**
     * Residence code given to the "none" row of the country dialog. When the profile holds this
     * code the country hint is hidden, it may not be combined with showing the residence, and
     * changeCountry sends the name "Country" with it.
     */
    public static final int ENG_LOCALE_BASE_CODE = 1000;

    /**
     * Kept as a field so the OK listener of the date dialog reads the picker inflated by the most
     * recent showDatePickerDialog call.
     */
    private DatePicker datePicker;
    private ImageView userProfileImage;
    private FadeInOnUniqueImageLoadListener profileImageLoadListener;
    private ProfileImageUploadHelper imageUploadHelper;
    /**
     * Pixel size from the dimension resource, passed to ImageUrlBuilder so the thumbnail URL is
     * built for the size the image view displays.
     */
    private int profileImageRawSize;
    private LanguageHelper langHelper;
    private ViewGroup settingsLayout;

    /**
     * State of the currently open country dialog: the checked row and whether the user moved off
     * the initial row. showCountryDialog resets both on each opening and its OK button reads them.
     */
    private int selectedCountryPosition;
    private boolean changedCountryPosition;

    /**
     * Last profile returned by the server, or restored from saved state; null until the first load
     * succeeds. The click handlers that open dialogs check it for null first.
     */
    private UserProfile profileData;

    /**
     * Reads back the profile stored under "userProfile" by onSaveInstanceState; a null bundle
     * (first launch) leaves profileData untouched. It runs from onCreate so that onStart already
     * sees the old profile, keeping the layout visible and letting restoreBitmap draw the image
     * while the reload runs.
     */
    private final static void restoreProfileData(Bundle savedInstanceState, SettingProfileActivity activity) {
        if (savedInstanceState != null) {
            activity.profileData = (UserProfile) savedInstanceState.getSerializable("userProfile");
        }
    }

    /**
     * 활성화
     * @param context
     */
    public static void startActivity(final Context context) {
        // Starts the screen with no extras; everything it shows is fetched from the server or
        // restored from saved state.
        Intent intent = new Intent(context, SettingProfileActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore must come before initCameraHelper at the end of onCreate, which seeds the upload
        // helper from profileData when it is present.
        restoreProfileData(savedInstanceState, this);

        setContentView(R.layout.setting_profile);

        // Hidden by loadProfileData while there is no profile at all, and shown again once one
        // arrives.
        settingsLayout = (ViewGroup) findViewById(R.id.settings_layout);

        TitleHelper.setTitleText(this, getResources().getString(R.string.setting_profile));
        // Single listener reused for every profile image load on this screen, both from
        // restoreBitmap and from showProfileData.
        profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146,
                R.drawable.list_profile_box_160x160_default);
        profileImageRawSize = getResources().getDimensionPixelSize(R.dimen.setting_profile_profile_image_size);

        langHelper = new LanguageHelper(this);
        userProfileImage = (ImageView) findViewById(R.id.setting_profile_image);

        // Creates the upload helper before onStart and onActivityResult can use it.
        initCameraHelper();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reload runs every time the screen becomes visible. The load is asynchronous, so
        // restoreBitmap first draws the image of any restored profile, and the fresh data replaces
        // it when the task finishes.
        loadProfileData();
        restoreBitmap();
    }

    @Override
    public void onBackPressed() {
        // Logs the back press and finishes directly instead of calling the superclass handler.
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole profile so a recreated activity can show it before the reload
        // completes; restoreProfileData reads the same key.
        outState.putSerializable("userProfile", profileData);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreProfileData(savedInstanceState, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the upload helper first so it can react to its own image requests;
        // the branches below only act on this class's request codes.
        if (imageUploadHelper != null) {
            imageUploadHelper.activityResult(requestCode, resultCode, intent);
        }

        // Results are ignored when no profile has loaded, since they are written into profileData.
        // The values only update the local copy; no server request is made here.
        if (resultCode == Activity.RESULT_OK && profileData != null) {
            if (requestCode == REQ_WRITE_PROFILE) {
                profileData.profile = intent.getStringExtra(INTENT_WRITE_PROFILE);

            } else if (requestCode == REQ_ACTIVITY_HISTORY) {
                profileData.userProfileDetail.blindActivityHistory = intent.getBooleanExtra(INTENT_ACTIVITY_HISTORY, false);

            } else if (requestCode == REQ_LANGUAGE) {
                profileData.userProfileDetail.showLanguage = intent.getBooleanExtra(INTENT_LANGUAGE_SHOW, false);
                profileData.userProfileDetail.languageCodeList = intent.getStringArrayListExtra(INTENT_LANGUAGE_LIST);

                // Only the language hint is redrawn right away, using the same rule as
                // showProfileData: hidden when no first language name is found, otherwise shown
                // with that name.
                TextView languageHint = (TextView) findViewById(R.id.language_hint);
                String languageName = langHelper.getFirstLanguageName(profileData.userProfileDetail.languageCodeList);
                if (StringUtils.isEmpty(languageName)) {
                    languageHint.setVisibility(View.GONE);
                } else {
                    languageHint.setText(languageName);
                    languageHint.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates a menu whose only item is refresh; onMenuItemSelected handles it and still
        // passes every item on to the superclass.
        getMenuInflater().inflate(R.menu.refresh_only_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu:
                // This event goes out under the "hdm" area tag rather than AREA_CODE.
                NStatHelper.sendEvent("hdm", "refresh");
                onRefreshByMenu();
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onUnauthorizedException() {
        // Unauthorized responses are handed to the shared ActivityHelper handling.
        ActivityHelper.onUnauthorizedException(this);
    }

    @Override
    public ViewGroup getErrorViewGroup() {
        return (ViewGroup) findViewById(R.id.exception_layout);
    }

    /**
     * Builds the upload helper with the CROP_ONLY strategy and the nick and hash cached by
     * UserProfileHelper. The listener raises the title bar's running-job counter when an upload
     * starts and lowers it on both success and failure, so the counter stays balanced. A
     * successful upload replaces profileData and redraws the screen.
     */
    private void initCameraHelper() {
        String userNick = UserProfileHelper.getUserNick();
        String userHash = UserProfileHelper.getUserHash();
        imageUploadHelper = new ProfileImageUploadHelper(this, AlbumToCropChannel.StrategyType.CROP_ONLY, userNick, userHash);
        imageUploadHelper.setListener(new ProfileImageUploadHelper.UploadListener() {

            @Override
            public void onPreExecute(Uri imageUri) {
                TitleHelper.incrementRunningJob();
            }

            @Override
            public void onSuccess(UserProfile profile) {
                TitleHelper.decrementRunningJob();
                //성공한 경우 최신값으로 바꾸기위해 받아온 프로필 정보로 바로 설정한다.
                profileData = profile;
                showProfileData();
            }

            @Override
            public void onFailed() {
                TitleHelper.decrementRunningJob();
                ToastUx.show(R.string.exception_temporal);
            }
        });
        // Seeds the helper only when a restored profile exists; otherwise the first successful
        // loadProfileData sets it.
        if (profileData != null) {
            imageUploadHelper.setUserProfile(profileData);
        }
    }

    @Override
    public void onRefreshByMenu() {
        loadProfileData();
    }

    @Override
    public boolean isRefreshableByMenu() {
        return true;
    }

    /**
     * Left empty, so a successful login does not trigger any reload from this screen.
     */
    @Override
    public void onRefreshWhenLoginSucceeded() {
    }

    /**
     * Draws just the profile image, using the same call as showProfileData; it does nothing until
     * both the image view and a profile exist.
     */
    private void restoreBitmap() {
        if (userProfileImage == null || profileData == null) {
            return;
        }

        ImageFactory.loadImageSmall(hashCode(),
                ImageUrlBuilder.buildValidUrl(profileData.getValidMediaImageThumbnailUrl(), profileImageRawSize),
                userProfileImage, profileImageLoadListener);
    }

    /**
     * Requires a non-null profileData, which it reads right away. Each optional row follows the
     * same pattern: show the hint with its text when a value is set, otherwise hide it.
     */
    private void showProfileData() {
        ImageFactory.loadImageSmall(hashCode(),
                ImageUrlBuilder.buildValidUrl(profileData.getValidMediaImageThumbnailUrl(), profileImageRawSize),
                userProfileImage, profileImageLoadListener);

        TextView userNickText = (TextView) findViewById(R.id.setting_profile_nick);
        userNickText.setText(profileData.userNick);

        TextView introductionTextView = (TextView) findViewById(R.id.introduction_textview);
        // A blank introduction falls back to the placeholder string resource instead of showing an
        // empty line.
        if (!StringUtils.isBlank(profileData.profile)) {
            introductionTextView.setText(profileData.profile);
        } else {
            introductionTextView.setText(R.string.setting_profile_introduction);
        }

        View blindImage = findViewById(R.id.blind_profile_image);
        // The two blind flags toggle overlay views; they do not hide the underlying image or text.
        if (profileData.blindProfileImage) {
            blindImage.setVisibility(View.VISIBLE);
        } else {
            blindImage.setVisibility(View.GONE);
        }

        View blind = findViewById(R.id.blind_profile);
        if (profileData.blindProfile) {
            blind.setVisibility(View.VISIBLE);
        } else {
            blind.setVisibility(View.GONE);
        }

        final UserProfileDetail userDetail = profileData.userProfileDetail;
        // Without a detail object, all the detail rows keep whatever state they had before.
        if (userDetail != null) {
            TextView genderHint = (TextView) findViewById(R.id.gender_hint);
            int genderDescriptionStrId = userDetail.genderType.getDescriptionStrId();
            // A type whose description is type_none counts as unset and hides the hint; the blood
            // row below uses the same test.
            if (genderDescriptionStrId != R.string.type_none) {
                genderHint.setText(getResources().getString(genderDescriptionStrId));
                genderHint.setVisibility(View.VISIBLE);

            } else {
                genderHint.setVisibility(View.GONE);
            }

            TextView birthHint = (TextView) findViewById(R.id.birth_hint);
            final UserBirthDay userBirthDay = userDetail.birthDay;
            if (userBirthDay != null) {
                final SimpleDateFormat dateFormat;
                // A blinded birthday is shown without the year. For example, year 1990, month 3,
                // day 5 is shown as "03/05" when blinded and as "1990/03/05" otherwise.
                if (userDetail.blindBirthDay) {
                    dateFormat = new SimpleDateFormat("MM/dd");
                } else {
                    dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                }
                // The Date constructor used here takes the year minus 1900 and a zero-based month,
                // so month 3 becomes index 2 and year 1990 becomes 90.
                Date date = new Date(userBirthDay.year - 1900, userBirthDay.month - 1, userBirthDay.day, 0, 0);
                birthHint.setText(dateFormat.format(date));
                birthHint.setVisibility(View.VISIBLE);

            } else {
                birthHint.setVisibility(View.GONE);
            }

            TextView bloodHint = (TextView) findViewById(R.id.blood_hint);
            int bloodDescriptionStrId = userDetail.bloodType.getDescriptionStrId();
            if (bloodDescriptionStrId != R.string.type_none) {
                bloodHint.setText(getResources().getString(bloodDescriptionStrId));
                bloodHint.setVisibility(View.VISIBLE);

            } else {
                bloodHint.setVisibility(View.GONE);
            }

            TextView countryHint = (TextView) findViewById(R.id.country_hint);
            ViewGroup residenceLayout = (ViewGroup) findViewById(R.id.residence);
            TextView residenceHint = (TextView) findViewById(R.id.residence_hint);
            // The residence code decides the layout: codes accepted by isJapanese show a fixed
            // "Japan" country hint plus the residence row, and all other codes show the server's
            // residence name and hide the residence row.
            boolean japaneseUser = JapanStringUtils.isJapanese(userDetail.residence.code);
            if (japaneseUser) {
                countryHint.setVisibility(View.VISIBLE);
                countryHint.setText("Japan");

                // Visibility is changed only when it differs from the wanted state; the
                // non-Japanese branch below uses the same guard.
                if (residenceLayout.getVisibility() != View.VISIBLE) {
                    residenceLayout.setVisibility(View.VISIBLE);
                }

                // Codes 0 and 1062 both show the none label. Any other code is looked up as the
                // string resource named country_<code>; for example, code 7 reads the resource
                // "country_7".
                if (userDetail.residence.code == 0 || userDetail.residence.code == 1062) {
                    residenceHint.setText(R.string.type_none);

                } else {
                    final Resources res = getResources();
                    String residenceKey = String.format(Locale.US, "country_%d", userDetail.residence.code);
                    int stringKey = res.getIdentifier(residenceKey, "string", getPackageName());
                    residenceHint.setText(res.getString(stringKey));
                }

            } else {
                // The none row of the country dialog stores ENG_LOCALE_BASE_CODE, so that code
                // hides the country hint instead of showing the placeholder name.
                if (userDetail.residence.code == ENG_LOCALE_BASE_CODE) {
                    countryHint.setVisibility(View.GONE);
                } else {
                    countryHint.setVisibility(View.VISIBLE);
                    countryHint.setText(userDetail.residence.name);
                }
                if (residenceLayout.getVisibility() != View.GONE) {
                    residenceLayout.setVisibility(View.GONE);
                }
            }

            TextView languageHint = (TextView) findViewById(R.id.language_hint);
            String languageName = langHelper.getFirstLanguageName(userDetail.languageCodeList);
            if (StringUtils.isEmpty(languageName)) {
                languageHint.setVisibility(View.GONE);
            } else {
                languageHint.setText(languageName);
                languageHint.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadProfileData() {
        // The layout is hidden only when nothing is loaded yet; during a refresh the old data
        // stays on screen.
        if (profileData == null) {
            settingsLayout.setVisibility(View.GONE);
        }
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {

            UserProfile lastUserProfile;

            @Override
            public boolean executeExceptionSafely() {
                UserProfileAPI api = new UserProfileAPI();
                // Passes the user hash when logged in, otherwise null. The command reports success
                // only when the API returned a profile.
                lastUserProfile = api.getUserProfileInformation(LoginFacade.isLogined() ? LoginFacade.getUserHash() : null);
                return lastUserProfile != null;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (result) {
                    // On success the new profile replaces the old one, is shown and seeds the
                    // upload helper. On failure profileData keeps its previous value.
                    profileData = lastUserProfile;
                    settingsLayout.setVisibility(View.VISIBLE);
                    showProfileData();
                    imageUploadHelper.setUserProfile(lastUserProfile);
                }

                // After a failed first load profileData is still null, so the layout is hidden and
                // showError is told that nothing is displayed.
                boolean isEmpty = (profileData == (null));
                if (isEmpty) {
                    settingsLayout.setVisibility(View.GONE);
                }

                // Called on every outcome, together with the exception if there was one and the
                // empty flag.
                ExceptionViewHelper.showError(SettingProfileActivity.this, ExceptionViewHelper.ViewType.EMPTY_PERSON, e, isEmpty);
            }
        });
        // Only the load task is made cancelable; the update and delete tasks are not.
        task.setCancelable(true);
        task.execute();
    }

    /**
     * The request carries only the fields being changed. On success the full profile the server
     * returns replaces profileData, seeds the upload helper, redraws the screen and is saved to
     * the UserProfileHelper cache. On failure nothing local changes.
     */
    private void updateProfileData(final UserProfile updateProfile) {
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new DefaultAsyncCommand() {

            UserProfile updateProfileData;

            @Override
            public boolean executeExceptionSafely() {
                UserProfileAPI api = new UserProfileAPI();
                updateProfileData = api.modifyUserProfile(updateProfile);
                return updateProfileData != null;
            }

            @Override
            public void onSucceeded() {
                profileData = updateProfileData;
                imageUploadHelper.setUserProfile(updateProfileData);
                showProfileData();
                UserProfileHelper.saveUserProfileInCache(profileData);
            }
        });
        task.execute();
    }

    /**
     * Same success path as updateProfileData, but the server call removes the profile image for
     * the given hash.
     */
    private void deleteProfileImage(final String userHash) {
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new DefaultAsyncCommand() {

            UserProfile updateProfileData;

            @Override
            public boolean executeExceptionSafely() {
                UserProfileAPI api = new UserProfileAPI();
                updateProfileData = api.deleteUserProfileImage(userHash);
                return updateProfileData != null;
            }

            @Override
            public void onSucceeded() {
                profileData = updateProfileData;
                imageUploadHelper.setUserProfile(updateProfileData);
                showProfileData();
                UserProfileHelper.saveUserProfileInCache(profileData);
            }
        });
        task.execute();
    }

    public void onClickProfileImage(View v) {
        // The menu offers a delete entry only when the profile already has a proxy thumbnail URL;
        // otherwise the plain camera and album array is used.
        boolean isSupportDelete = false;

        NStatHelper.sendEvent(AREA_CODE, "profileimage");
        if (profileData != null) {
            isSupportDelete = (profileData != null && StringUtils.isNotBlank(profileData.mediaImageProxyThumbnailUrl));
            if (isSupportDelete) {
                showPhotoDialog(R.array.setting_introduction_photo_support_delete);
            } else {
                showPhotoDialog(R.array.setting_introduction_photo);
            }
        }
    }

    public void onClickIntroduction(View v) {
        NStatHelper.sendEvent(AREA_CODE, "selfintroduction");
        if (profileData != null) {
            // Passes the current hash, nick and profile; the edited introduction comes back in
            // onActivityResult under REQ_WRITE_PROFILE.
            SettingWriteProfileActivty.startActivityForResult(this, profileData.userHash, profileData.userNick, profileData,
                    REQ_WRITE_PROFILE);
        }
    }

    public void onClickGender(View v) {
        NStatHelper.sendEvent(AREA_CODE, "sex");
        if (profileData != null) {
            // The dialog preselects the row at the enum's ordinal, so the rows of
            // setting_introduction_gender are expected to follow GenderType's declaration order.
            int checkedPosition = profileData.userProfileDetail.genderType.ordinal();
            showDialog(getResources().getString(R.string.setting_profile_gender),
                    R.array.setting_introduction_gender, checkedPosition);
        }
    }

    public void onClickBirth(View v) {
        NStatHelper.sendEvent(AREA_CODE, "birthday");
        if (profileData != null) {
            showDatePickerDialog(getResources().getString(R.string.setting_profile_birth));
        }
    }

    @Deprecated
    public void onClickBlood(View v) {
        NStatHelper.sendEvent(AREA_CODE, "bloodtype");
        if (profileData != null) {
            // Same ordinal-to-row rule as gender, here between BloodType and
            // setting_introduction_blood.
            int checkedPosition = profileData.userProfileDetail.bloodType.ordinal();
            showDialog(getResources().getString(R.string.setting_profile_blood),
                    R.array.setting_introduction_blood, checkedPosition);
        }
    }

    public void onClickCountry(View v) {
        NStatHelper.sendEvent(AREA_CODE, "place");
        if (profileData != null) {
            // Builds "name|code" entries for the country dialog, with a none row carrying
            // ENG_LOCALE_BASE_CODE first. Every code that isJapanese accepts is collapsed to 1062,
            // so all of them preselect the same row.
            final Resources res = getResources();
            int code = profileData.userProfileDetail.residence.code;

            if (JapanStringUtils.isJapanese(code)) {
                code = 1062;
            }

            final int arrayId = R.array.setting_introduction_country_key;
            final List<String> countryList = new ArrayList<String>();
            final List<String> countryNameList = getCountryNameList(arrayId);
            final List<String> countryCodeList = getCountryCodeList(arrayId);

            // 노출설정안함(none)
            countryList.add(0, res.getString(R.string.type_none) + "|" + ENG_LOCALE_BASE_CODE);

            String countryCode;
            int selectedPosition = 0;
            // The name and code lists come from the same key array, so index location refers to
            // the same country in both.
            final int countryCodeListSize = countryCodeList.size();
            for (int location = 0; location < countryCodeListSize; location++) {
                countryCode = countryCodeList.get(location);
                String countryItem = countryNameList.get(location) + "|" + countryCode;
                countryList.add(countryItem);

                // Codes from getCountryCodeList have already lost their prefix, so indexOf gives
                // -1 and substring(0) keeps the whole string, for example "7". A matching row is
                // offset by one for the none row; if nothing matches, the selection stays 0, which
                // is the none row.
                if (Integer.parseInt(countryCode.substring(countryCode.indexOf("_") + 1)) == code) {
                    selectedPosition = location + 1;  // 노출설정안함(none) + 1
                }
            }

            showCountryDialog(getResources().getString(R.string.setting_profile_residence),
                    countryList.toArray(new String[0]), selectedPosition);
        }
    }

    public void onClickResidence(View v) {
        NStatHelper.sendEvent(AREA_CODE, "placejapan");
        // Builds the residence list the same way, but its none row carries code 0 and the entry
        // with code "48" is left out of the list.
        if (profileData != null) {
            final Resources res = getResources();
            int code = profileData.userProfileDetail.residence.code;

            final int arrayId = R.array.setting_introduction_residence_key;
            final List<String> countryList = new ArrayList<String>();
            final List<String> countryNameList = getCountryNameList(arrayId);
            final List<String> countryCodeList = getCountryCodeList(arrayId);

            // 노출설정안함(none)
            countryList.add(0, res.getString(R.string.type_none) + "|0");

            String countryCode;
            int selectedPosition = 0;
            final int countryCodeListSize = countryCodeList.size();
            for (int location = 0; location < countryCodeListSize; location++) {
                countryCode = countryCodeList.get(location);
                // A skipped entry adds no row; the selection index below is still computed from
                // location + 1.
                if ("48".equals(countryCode)) {
                    continue;
                }
                String countryItem = countryNameList.get(location) + "|" + countryCode;
                countryList.add(countryItem);

                // The current residence code is compared directly here, with no collapsing,
                // because this list holds the residence codes themselves.
                if (Integer.parseInt(countryCode.substring(countryCode.indexOf("_") + 1)) == code) {
                    selectedPosition = location + 1;  // 노출설정안함(none) + 1
                }
            }

            showResidenceDialog(getResources().getString(R.string.setting_profile_residence),
                    countryList.toArray(new String[0]), selectedPosition);
        }
    }

    public void onClickLanguage(View v) {
        // Opens the language settings; the chosen languages and visibility return through
        // onActivityResult under REQ_LANGUAGE.
        SettingLanguageActivity.startActivityForResult(this, profileData, REQ_LANGUAGE);
    }

    //==================================================================================================
    // Utility
    //==================================================================================================    

    private List<String> getCountryCodeList(int keyArrayId) {
        // Strips each key up to and including its first underscore, in place in the array that
        // getStringArray returned. For example, "country_7" becomes "7", and a key without an
        // underscore stays whole. The returned list is backed by that array and aligned by index
        // with getCountryNameList for the same array id.
        final Resources res = getResources();
        final String[] countryKeyArray = res.getStringArray(keyArrayId);
        final int countryKeySize = countryKeyArray.length;

        for (int location = 0; location < countryKeySize; location++) {
            String countryKey = countryKeyArray[location];
            countryKeyArray[location] = countryKey.substring(countryKey.indexOf("_") + 1);
        }

        return Arrays.asList(countryKeyArray);
    }

    private List<String> getCountryNameList(int keyArrayId) {
        // Each key in the array is itself the name of a string resource; it is resolved through
        // getIdentifier and read in array order, so the names line up with getCountryCodeList.
        final List<String> countryNameList = new ArrayList<String>();

        final Resources res = getResources();
        final String packageName = getPackageName();
        final String[] countryKeyArray = res.getStringArray(keyArrayId);

        for (String key : countryKeyArray) {
            // Looks up the string resource id from the key text, within this package's resources.
            int stringKey = res.getIdentifier(key, "string", packageName);
            countryNameList.add(res.getString(stringKey));
        }

        return countryNameList;
    }

    //==================================================================================================
    // Dialog Processing
    //==================================================================================================

    /** 프로필사진 디얼로그 */
    private void showPhotoDialog(int arrayId) {
        // The tapped label is matched against resource strings rather than by index, so one
        // listener serves both arrays, with and without the delete entry. Delete opens a
        // confirmation first and then calls deleteProfileImage with the current hash.
        final String[] strArray = getResources().getStringArray(arrayId);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strArray);
        final AlertDialog dialog = new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String selectedString = strArray[which];
                if (!StringUtils.isBlank(selectedString)) {
                    Resources res = getResources();
                    // Camera and album requests are started by the upload helper, whose results
                    // come back through onActivityResult.
                    if (selectedString.equals(res.getString(R.string.setting_profile_camera))) {
                        imageUploadHelper.captureImage();


                    } else if (selectedString.equals(res.getString(R.string.setting_profile_album))) {
                        imageUploadHelper.chooseImage();


                    } else if (selectedString.equals(res.getString(R.string.setting_coverimage_delete))) {
                        new AlertDialogFragment.Builder(SettingProfileActivity.this)
                                .setTitle(R.string.delete)
                                .setMessage(R.string.setting_coverimage_delete_confirm)
                                .setPositiveButton(R.string.delete,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                deleteProfileImage(profileData.userHash);
                                            }
                                        }, true).setNegativeButton(R.string.close, null)
                                .show();
                    }
                }
            }
        }).setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    /** 성별/혈액형 디얼로그 */
    private void showDialog(String title, final int arrayId, int checkedItem) {
        // The labels are read so that changeProfileStatus receives both the chosen text and its
        // index. There is no OK button: a tap applies the choice at once and closes the dialog.
        final String[] strArray = getResources().getStringArray(arrayId);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(arrayId, checkedItem, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        changeProfileStatus(arrayId, strArray[which], which);
                        DialogHelper.dismissSafe(dialog);
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    /** 여권국가/거주지표시 디얼로그 */
    @SuppressWarnings("deprecation")
    private void showCountryDialog(String title, final String[] countryArray, final int selectedPosition) {
        // Builds the country dialog from a custom view with a toggle for showing the residence and
        // a list of "name|code" rows. The adapter draws the check mark from its own selected
        // position, and the item listener keeps that position and selectedCountryPosition in step.
        final CountryListAdapter countryAdapter = new CountryListAdapter(this, countryArray);
        countryAdapter.setSelectedPosition(selectedPosition);

        View contentView = getLayoutInflater().inflate(R.layout.setting_country_dialog, null);
        final ToggleButton showResidence = (ToggleButton) contentView.findViewById(R.id.show_residence_btn);
        final ListView countryListView = (ListView) contentView.findViewById(R.id.setting_country_listview);
        // Reset on each opening so that a tap left over from an earlier dialog cannot mark the
        // country as changed.
        changedCountryPosition = false;
        selectedCountryPosition = selectedPosition;

        showResidence.setChecked(profileData.userProfileDetail.showResidence);
        // The toggle may only be on while a country is selected: tapping it while the none row
        // (position 0) is selected turns it straight back off.
        showResidence.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                NStatHelper.sendEvent(AREA_CODE, "countrybadge");
                if (selectedCountryPosition == 0) {
                    showResidence.setChecked(false);
                }
            }
        });
        countryListView.setAdapter(countryAdapter);
        countryListView.setSelection(selectedPosition);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the visible children are unchecked; rows that scroll back into view are
                // redrawn from the adapter's selected position.
                int count = parent.getChildCount();
                for (int i = 0; i < count; i++) {
                    CheckedTextView child = (CheckedTextView) parent.getChildAt(i);
                    child.setChecked(false);
                }
                CheckedTextView check = (CheckedTextView) view;
                check.toggle();

                if (position != selectedCountryPosition) {
                    // Moving to a different row turns the toggle on for a real country and off for
                    // the none row.
                    showResidence.setChecked(position != 0);
                    changedCountryPosition = true;
                    selectedCountryPosition = position;
                    countryAdapter.setSelectedPosition(position);
                }
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(contentView)
                .setInverseBackgroundForced(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Entries are "name|code", and the pipe is escaped because split takes a
                        // regular expression. For example, the none row splits into its label and
                        // "1000".
                        String[] countryInfo = countryArray[selectedCountryPosition].split("\\|");
                        final int code;
                        // A parsed code of 0 is sent as 1062, the same rule
                        // ResidenceDialogClickListener applies.
                        if (Integer.parseInt(countryInfo[1]) == 0) {
                            code = 1062;
                        } else {
                            code = Integer.parseInt(countryInfo[1]);
                        }
                        // 국가를 선택하지 않고 노출하는 것은 허용하지 않는다
                        if (code == ENG_LOCALE_BASE_CODE && showResidence.isChecked()) {
                            // The toast leaves the dialog open so the user can pick a country or
                            // turn off the toggle.
                            ToastUx.show(R.string.setting_profile_country_noselect);
                        } else {
                            changeCountry(countryInfo[0], code, changedCountryPosition, showResidence.isChecked());
                            DialogHelper.dismissSafe(dialog);
                        }
                    }
                }).create();
        dialog.show();
    }

    /** 여권국가/거주지표시 디얼로그 */
    @SuppressWarnings("deprecation")
    private void showResidenceDialog(String title, final String[] countryArray, final int selectedPosition) {
        // The residence dialog applies a choice as soon as a row is tapped, through
        // ResidenceDialogClickListener; the adapter only draws the rows.
        final ResidenceDialogClickListener clickListener = new ResidenceDialogClickListener(countryArray);
        final CountryListAdapter dialogAdapter = new CountryListAdapter(this, countryArray);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setSingleChoiceItems(dialogAdapter, selectedPosition, clickListener)
                .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    protected void changeCountry(String selectedName, int selectedCode, boolean updateCountry, boolean showCountry) {
        // Sends a request only when the code or the show flag differs from the current profile, so
        // confirming an unchanged dialog makes no server call.
        final UserProfile updateProfile = new UserProfile();
        updateProfile.userHash = profileData.userHash;
        updateProfile.userNick = profileData.userNick;

        if(selectedCode != profileData.userProfileDetail.residence.code
            || showCountry != profileData.userProfileDetail.showResidence) {
            updateProfile.userProfileDetail = new UserProfileDetail();
            // When the row did not change, the current residence object itself is reused, so the
            // name assigned below is also written into profileData's residence before the server
            // replies.
            if (updateCountry) {
                updateProfile.userProfileDetail.residence = new UserResidence();
                updateProfile.userProfileDetail.residence.code = selectedCode;

            } else {
                updateProfile.userProfileDetail.residence = profileData.userProfileDetail.residence;
            }
            updateProfile.userProfileDetail.showResidence = showCountry;

            // The none code is sent with the fixed name "Country" instead of the placeholder
            // label.
            if (selectedCode == ENG_LOCALE_BASE_CODE) {
                updateProfile.userProfileDetail.residence.name = "Country";
            } else {
                updateProfile.userProfileDetail.residence.name = selectedName;
            }
            updateProfileData(updateProfile);
        }
    }

    /** 성별/혈액형처리 */
    private void changeProfileStatus(int arrayId, final String selectStr, int position) {
        // Compares the chosen label with the label of the current value and returns without a
        // request when they match. Otherwise only the matching field is set on a fresh detail
        // object and sent.
        final UserProfile updateProfile = new UserProfile();
        updateProfile.userHash = profileData.userHash;
        updateProfile.userNick = profileData.userNick;
        updateProfile.userProfileDetail = new UserProfileDetail();

        if (arrayId == R.array.setting_introduction_gender) {
            // The comparison uses the resource text of the current enum's description, so it
            // relies on the array labels being the same strings as those descriptions.
            String currentGender = getResources().getString(profileData.userProfileDetail.genderType.getDescriptionStrId());
            if (currentGender.equals(selectStr)) {
                return;
            }

            updateProfile.userProfileDetail.genderType = getGenderType(selectStr);

        } else if (arrayId == R.array.setting_introduction_blood) {
            String currentBlood = getResources().getString(profileData.userProfileDetail.bloodType.getDescriptionStrId());
            if (currentBlood.equals(selectStr)) {
                return;
            }

            updateProfile.userProfileDetail.bloodType = getBloodType(selectStr);
        }

        updateProfileData(updateProfile);
    }

    private GenderType getGenderType(final String selectStr) {
        // Maps a label back to the enum; any label other than the male and female strings,
        // including the none label, gives NONE.
        GenderType genderType = GenderType.NONE;
        if (selectStr.equals(getResources().getString(R.string.gender_type_male))) {
            genderType = GenderType.MALE;

        } else if (selectStr.equals(getResources().getString(R.string.gender_type_female))) {
            genderType = GenderType.FEMALE;
        }

        return genderType;
    }

    private BloodType getBloodType(final String selectStr) {
        // The none label maps to NONE, and any label not listed here falls through to UNKNOWN.
        BloodType bloodType = BloodType.UNKNOWN;
        if (selectStr.equals(getResources().getString(R.string.type_none))) {
            bloodType = BloodType.NONE;

        } else if (selectStr.equals(getResources().getString(R.string.blood_type_a))) {
            bloodType = BloodType.A;

        } else if (selectStr.equals(getResources().getString(R.string.blood_type_b))) {
            bloodType = BloodType.B;

        } else if (selectStr.equals(getResources().getString(R.string.blood_type_o))) {
            bloodType = BloodType.O;

        } else if (selectStr.equals(getResources().getString(R.string.blood_type_ab))) {
            bloodType = BloodType.AB;
        }

        return bloodType;
    }

    private void showDatePickerDialog(String title) {
        // The dialog starts at the stored birthday, or at today's date when none is stored; the
        // toggle starts from the current blind flag.
        View pickerView = getLayoutInflater().inflate(R.layout.setting_date_picker, null);
        final ToggleButton blindBirthDayBtn = (ToggleButton) pickerView.findViewById(R.id.blind_birth_btn);
        blindBirthDayBtn.setChecked(profileData.userProfileDetail.blindBirthDay);

        UserBirthDay currentBirthDay = profileData.userProfileDetail.birthDay;
        if (currentBirthDay == null) {
            currentBirthDay = new UserBirthDay();
            currentBirthDay.year = Calendar.getInstance().get(Calendar.YEAR);
            currentBirthDay.month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            currentBirthDay.day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        }
        datePicker = (DatePicker) pickerView.findViewById(R.id.date_picker);
        // DatePicker months are zero-based while UserBirthDay stores 1 to 12, so the month is
        // reduced by one here and raised by one when read back.
        datePicker.init(currentBirthDay.year, currentBirthDay.month - 1, currentBirthDay.day, null);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(pickerView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        datePicker.clearChildFocus(getCurrentFocus());

                        UserProfile updateProfile = new UserProfile();
                        updateProfile.userHash = profileData.userHash;
                        updateProfile.userNick = profileData.userNick;
                        updateProfile.userProfileDetail = new UserProfileDetail();
                        UserBirthDay updateBirthDay = new UserBirthDay();

                        // The request holds only the new birthday and blind flag, besides the hash
                        // and nick.
                        updateBirthDay.year = datePicker.getYear();
                        updateBirthDay.month = datePicker.getMonth() + 1;
                        updateBirthDay.day = datePicker.getDayOfMonth();
                        updateProfile.userProfileDetail.birthDay = updateBirthDay;
                        updateProfile.userProfileDetail.blindBirthDay = blindBirthDayBtn.isChecked();

                        // Both dates are formatted as yyyyMMdd and compared as integers; because
                        // year, month and day appear in descending significance, integer order
                        // matches date order. A day after today gives a larger number and is
                        // rejected.
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                        final int systemDate = Integer.valueOf(dateFormat.format(new Date()));

                        final Calendar cal = Calendar.getInstance();
                        cal.set(updateBirthDay.year, updateBirthDay.month - 1, updateBirthDay.day);
                        cal.set(Calendar.MILLISECOND, 0);
                        final int updateDate = Integer.valueOf(dateFormat.format(cal.getTime()));

                        // A future date shows a toast and keeps the dialog open; today and earlier
                        // dates are sent.
                        if (updateDate > systemDate) {
                            ToastUx.show(R.string.setting_profile_birth_error);
                        } else {
                            updateProfileData(updateProfile);
                            DialogHelper.dismissSafe(dialog);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    private final class CountryListAdapter extends ArrayAdapter<String> {

        /**
         * The built-in single-choice row layout is inflated here without choice mode, so the check
         * state comes only from selectedPosition in getView.
         */
        private static final int LAYOUT_RES = android.R.layout.simple_list_item_single_choice;

        private final LayoutInflater inflater;

        /**
         * Index of the row drawn as checked; set by the dialogs, and 0 (the first row) by default.
         */
        private int selectedPosition;
        @SuppressWarnings("hiding")
        private String[] listArray;

        /**
         * Keeps its own reference to the array so getView can split each entry and show only the
         * name part.
         */
        public CountryListAdapter(Context context, String[] listArray) {
            super(context, LAYOUT_RES, listArray);
            selectedPosition = 0;

            this.inflater = LayoutInflater.from(context);
            this.listArray = listArray;
        }

        public void setSelectedPosition(final int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView textView;
            // New rows get a minimum height of 48 dp and no font padding, and keep their text view
            // in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(LAYOUT_RES, null);
                textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);

                textView.setMinHeight(GraphicUtils.dipsToPixels(48.0f));
                textView.setIncludeFontPadding(false);

                convertView.setTag(textView);

            } else {
                textView = (CheckedTextView) convertView.getTag();
            }

            // Only the name before the pipe is shown; the code after it is read by the click
            // handlers.
            String[] countryInfo = listArray[position].split("\\|");
            textView.setText(countryInfo[0]);

            if (selectedPosition == position) {
                textView.setChecked(true);

            } else {
                textView.setChecked(false);
            }

            return convertView;
        }

    }

    /**
     * Applies a residence choice as soon as it is tapped, looking the entry up in the same
     * "name|code" array the dialog shows.
     */
    private final class ResidenceDialogClickListener implements DialogInterface.OnClickListener {

        private String[] countryArray;

        public ResidenceDialogClickListener(String[] countryArray) {
            this.countryArray = countryArray;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Splits the tapped entry on the escaped pipe into name and code.
            String[] countryInfo = countryArray[which].split("\\|");

            // none(0) 선택 시 코드 1062 로 보낸다
            final int code;
            if (Integer.parseInt(countryInfo[1]) == 0) {
                code = 1062;
            } else {
                code = Integer.parseInt(countryInfo[1]);
            }

            // Always passes updateCountry as true so a new residence object carries the code, and
            // keeps the current showResidence flag unchanged.
            changeCountry(countryInfo[0], code, true, profileData.userProfileDetail.showResidence);
            DialogHelper.dismissSafe(dialog);
        }
    }
}
