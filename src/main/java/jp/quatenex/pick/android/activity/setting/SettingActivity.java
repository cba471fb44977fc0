/*
 * Settings home screen whose click handlers each log an analytics event under AREA_CODE and then
 * open the matching settings screen, dialog or store page. Every resume asks LineNotice for
 * unified notices. The callback shows the unread board count and stores appInfoData, comparing its
 * version with the installed one to toggle the new-version badge. The version row reuses that
 * stored data to pick an update or plain dialog, and its taps are counted toward opening a test
 * screen. A long press on the row opens the inherited debug dialog.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.bbshelp.BBSHelpSettingInfo;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.activity.BBSHelpActivityEx;
import jp.quatenex.pick.android.activity.PickAccountActivity;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;
import jp.quatenex.pick.android.helper.BBSHelpHelper;
import jp.quatenex.pick.android.helper.LocaleHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.share.util.IntentStarter;
import jp.quatenex.pick.android.test.TestActivity;
import jp.quatenex.pick.android.util.DeviceUtils;

public class SettingActivity extends BaseSettingActivity {

    public static final String PREFERENCE_FILE_NAME = "preferenceSettings";

    /**
     * Service id passed to the help screen in onClickHelp.
     */
    public static final String BBS_HELP_SERVICE_ID = "pick";
    /**
     * Area prefix sent with every analytics event raised from this screen.
     */
    static final String AREA_CODE = "set_hom";

    private ImageView newNewsView;
    private ImageView newVersionView;
    private TextView newsCounterView;
    private ScrollView scrollView;
    private TextView versionInfoView;
    private ViewGroup versionLayout;

    /**
     * Receives the result of the request made in onResume; when result is false nothing is
     * touched, so the badges keep whatever state they had.
     */
    private LineNoticeCallback<UnifiedNotices> lineNoticeCallback = new LineNoticeCallback<UnifiedNotices>() {
        @Override
        public void onResult(boolean result, NoticeCallbackResult<UnifiedNotices> callbackResult) {
            if (result) {
                UnifiedNotices unifiedResult = callbackResult.getData();
                // Each part of the unified result has its own success flag, so a failed count
                // leaves the counter as it was while app info can still be applied.
                if (unifiedResult.newCountResult) {
                    BoardNewCount newCount = unifiedResult.newCount;
                    int count = newCount.getNewCount();
                    if (count > 0) {
                        newsCounterView.setText(String.valueOf(count));
                        newsCounterView.setVisibility(View.VISIBLE);
                        newNewsView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the counter's space in the layout, while the badge is
                        // removed entirely with GONE.
                        newsCounterView.setVisibility(View.INVISIBLE);
                        newNewsView.setVisibility(View.GONE);
                    }
                }

                if (unifiedResult.appInfoResult) {
                    // Kept for onClickVersion and the version dialogs; until the first successful
                    // app-info result it stays null and those do nothing.
                    appInfoData = unifiedResult.appInfo;
                    boolean needUpdate = false;
                    // A numeric version code is preferred, e.g. installed 41 against server "42"
                    // sets needUpdate. Without one, the version names are compared as strings
                    // ignoring case, e.g. "1.2" against "1.3" sets it.
                    if (StringUtils.isEmpty(appInfoData.versionCode) == false) {
                        int currentAppVersionCode = DeviceUtils.getAppVersionCode();
                        // Integer.valueOf throws NumberFormatException if the server code is not a
                        // plain integer.
                        int serverAppVersionCode = Integer.valueOf(appInfoData.versionCode);

                        if (currentAppVersionCode < serverAppVersionCode) {
                            needUpdate = true;
                        }
                    } else {
                        String currentAppVersionName = DeviceUtils.getAppVersionName();
                        String serverAppVersionName = appInfoData.version;

                        if (currentAppVersionName.compareToIgnoreCase(serverAppVersionName) < 0) {
                            needUpdate = true;
                        }
                    }
                    // The badge shows only when the server version is newer than the installed
                    // one.
                    int visibility = View.VISIBLE;
                    if (false == needUpdate) {
                        visibility = View.GONE;
                    }
                    newVersionView.setVisibility(visibility);
                }
            }
        }
    };

    private AppInfoData appInfoData = null;
    /**
     * Starts this screen so the caller is notified through onActivityResult with the given request
     * code.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the close, so the layout below is still inflated and wired
        // before the activity goes away.
        if(LoginFacade.isLogined() == false){
            finish();
        }
        setContentView(R.layout.setting_main);

        scrollView = (ScrollView) findViewById(R.id.scroller);
        versionInfoView = (TextView) findViewById(R.id.setting_version_info);
        newVersionView = (ImageView) findViewById(R.id.setting_version_new);
        newsCounterView = (TextView) findViewById(R.id.setting_news_number);
        newNewsView = (ImageView) findViewById(R.id.setting_news_new);
        versionLayout = (ViewGroup) findViewById(R.id.version_layout);

        TitleHelper.setTitleText(this, getString(R.string.settings));

        // Returning true consumes the long press, so the row's normal click (and its tap counting)
        // does not also fire.
        versionLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showConfigInfoDialog();
                return true;
            }
        });

        // The installed version name is shown directly; the server's version only affects the
        // badge and dialogs.
        versionInfoView.setText(DeviceUtils.getAppVersionName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-fetched on every resume so the badges reflect changes made while other screens were
        // on top.
        LineNotice.getNotices(true, lineNoticeCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onClickTitleBar(View v) {
        // Tapping the title bar jumps the settings list back to the top.
        scrollView.scrollTo(0, 0);
    }

    public void onClickFindFriend(View v) {
        NStatHelper.sendEvent(AREA_CODE, "friendssearch");
        SearchFriendFragmentActivity.startActivity(this);
    }

    public void onClickProfile(View v) {
        NStatHelper.sendEvent(AREA_CODE, "profile");
        SettingProfileActivity.startActivity(this);
    }

    public void onClickPrivacy(View view) {
        NStatHelper.sendEvent(AREA_CODE, "privacy");
        SettingPrivacyGroupActivity.startActivity(this);
    }

    public void onClickHomeSetting(View v) {
        NStatHelper.sendEvent(AREA_CODE, "mypage");
        SettingMyActivity.startActivity(this);
    }

    public void onClickExternalService(View v) {
        NStatHelper.sendEvent(AREA_CODE, "connect");
        IntentStarter.startSettingsDetailActivity(this);
    }

    public void onClickPush(View v) {
        NStatHelper.sendEvent(AREA_CODE, "push");
        startActivity(new Intent(this, SettingPushActivity.class));
    }

    public void onClickAccount(View v) {
        NStatHelper.sendEvent(AREA_CODE, "account");
        startActivity(new Intent(this, PickAccountActivity.class));
    }

    public void onClickVersion(View v) {
        NStatHelper.sendEvent(AREA_CODE, "versioninfo");
        // Repeats the callback's comparison against the stored data. With no data yet no dialog
        // appears, but the badge flag and tap counting below still run.
        if (appInfoData != null) {
            boolean needUpdate = false;

            if (StringUtils.isEmpty(appInfoData.versionCode) == false) {
                int currentAppVersionCode = DeviceUtils.getAppVersionCode();
                int serverAppVersionCode = Integer.valueOf(appInfoData.versionCode);

                if (currentAppVersionCode < serverAppVersionCode) {
                    needUpdate = true;
                }
            } else {
                String currentAppVersionName = DeviceUtils.getAppVersionName();
                String serverAppVersionName = appInfoData.version;

                if (currentAppVersionName.compareToIgnoreCase(serverAppVersionName) < 0) {
                    needUpdate = true;
                }
            }


            if (true == needUpdate) {
                showVersionUpdateDialog();
            } else {
                showVersionNormalDialog();
            }
        }
        MainFrameFragmentActivity.setCheckNewBadge(true);
        // Counted on every tap of the version row, whether or not a dialog was shown.
        popup();
    }

    public void onClickNews(View v) {
        NStatHelper.sendEvent(AREA_CODE, "infomation");
        LineNotice.showBoard("notice");
        MainFrameFragmentActivity.setCheckNewBadge(true);
    }

    public void onClickHelp(View v) {
        NStatHelper.sendEvent(AREA_CODE, "help");

        // The help screen gets this app's service id, current locale, server phase, header styling
        // and the loader's debug flag.
        BBSHelpSettingInfo info = new BBSHelpSettingInfo();
        info.setServiceId(BBS_HELP_SERVICE_ID);
        info.setLocale(LocaleHelper.getLocale());
        info.setPhase(BBSHelpHelper.getServer());
        info.setHeaderBg(R.drawable.pattern_title_bg);
        info.setHeaderTextColor("FFFFFF");
        info.setTest(PickApplication.getPickApplication().getLoader().getDebug());
        BBSHelpActivityEx.startActivity(this, info);
    }

    public void onClickLegal(View v) {
        NStatHelper.sendEvent(AREA_CODE, "legal");
        startActivity(new Intent(this, SettingLegalNoticeActivity.class));
    }

    public void onClickRate(View v) {
        NStatHelper.sendEvent(AREA_CODE, "review");
        // Opens this app's own store listing through the market: scheme, built from the running
        // package name.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        startActivity(marketIntent);
    }

    public void onClickLineCameraIntro(View v) {
        NStatHelper.sendEvent(AREA_CODE, "linecamera");
        new AlertDialogFragment.Builder(this).setMessage(R.string.setting_line_camera_desc).setPositiveButton(R.string.button_see_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Links to a fixed package's store page rather than this app's.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.quatenex.linecamera.android"));
                        startActivity(marketIntent);
                    }
                }
                )
                .setSimpleNegativeButton()
                .show();
    }

    public void onClickSound(View v) {
        NStatHelper.sendEvent(AREA_CODE, "soundeffect");
        startActivity(new Intent(this, SettingSoundActivity.class));
    }

    public void onClickBlock(View v) {
        NStatHelper.sendEvent(AREA_CODE, "block");
        startActivity(new Intent(this, SettingBlockActivity.class));
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        super.onBackPressed();
    }

    /**
     * Shows the server version in the message; formatting with Locale.US keeps the digits
     * unlocalized.
     */
    private void showVersionUpdateDialog() {
        if (appInfoData != null) {
            new AlertDialogFragment.Builder(this, true)
                    .setMessage(String.format(Locale.US, getString(R.string.version_check_popup_update_message), appInfoData.version))
                    .setPositiveButton(R.string.version_check_popup_update_btn_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri;
                            // If the stored link cannot be parsed, the tap does nothing beyond
                            // logging.
                            try {
                                uri = Uri.parse(appInfoData.marketAppLink);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // Among the activities able to handle the link, if the Play Store
                                // app is present the intent is pinned to it, so the link opens
                                // there rather than in a chooser or browser; otherwise the intent
                                // stays open to any handler.
                                List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

                                for (int i = 0, size = list.size(); i < size; ++i) {
                                    ResolveInfo resolveInfo = list.get(i);

                                    if (resolveInfo.activityInfo.packageName != null
                                            && resolveInfo.activityInfo.packageName.equalsIgnoreCase("com.android.vending")) {
                                        intent.setPackage("com.android.vending");
                                        break;
                                    }
                                }
                                // NEW_TASK lets the store open in its own task; failures to start
                                // are only logged.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.version_check_popup_update_btn_later, null)
                    .show();
        }
    }

    /**
     * The plain dialog shows the installed version name and a single confirm button.
     */
    private void showVersionNormalDialog() {
        if (appInfoData != null) {
            new AlertDialogFragment.Builder(this, true)
                    .setMessage(String.format(Locale.US, getString(R.string.version_check_popup_check_message), DeviceUtils.getAppVersionName()))
                    .setSimplePositiveButton()
                    .show();
        }
    }

    /**
     * Length in milliseconds of the tap window counted from its first tap.
     */
    private final int POPUP_INTERVAL = 5000;
    /**
     * Taps counted in the current window; reset to zero by the delayed runnable or after the test
     * screen opens.
     */
    private int popup = 0;

    // Opens the test screen after more than 10 taps within the interval.
    private void popup(){
        // Only the first tap of a window schedules the reset, so the window runs 5000 ms from that
        // tap, not from the latest one; e.g. eleven taps inside five seconds open TestActivity on
        // the eleventh.
        if(popup == 0){
            versionLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popup = 0;
                }
            }, POPUP_INTERVAL);
        }
        popup++;
        if(popup > 10){
            // Resets at once so the next run starts fresh; the reset already scheduled still fires
            // later and zeroes any taps made in between.
            popup = 0;
            Intent intent = new Intent(this, TestActivity.class);
            startActivity(intent);
        }
    }
}
