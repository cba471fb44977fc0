/*
 * Shows and edits which kinds of push notification the server sends to this device, along with the
 * local sound and vibrate options for them. On start, on menu refresh and after login,
 * getPushSetting fetches the server's settings for the stored registration id on a background
 * task. If that call throws, it uses the copy kept by Device instead, and it then copies the
 * values into seven toggles. Tapping any of those toggles sends all seven states back to the
 * server, and on failure the tapped toggle is flipped back. The sound and vibrate rows are shown
 * only while at least one notification kind is on, and showSoundLayout recomputes this after every
 * change.
 */
package jp.quatenex.pick.android.activity.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.PushAPI;
import jp.quatenex.pick.android.asynchronous.DefaultAsyncCommand;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.model.domain.push.PushApiResult;
import jp.quatenex.pick.android.model.domain.push.PushSetting;
import jp.quatenex.pick.android.model.domain.push.PushSettingItem;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.push.C2DMFacade;
import jp.quatenex.pick.android.push.C2DMServer;
import jp.quatenex.pick.android.push.Device;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.sound.SoundProvider;
import jp.quatenex.pick.android.sound.SoundUtility;

public class SettingPushActivity extends BaseSettingActivity implements ExceptionViewHelper.ErrorView {
    /**
     * Log tag used only when the server fetch in getPushSetting throws.
     */
    private static final LogObject LOG = new LogObject("c2dm");
    /**
     * Category passed with every NStatHelper event on this screen except the refresh menu event,
     * which uses its own.
     */
    private static final String AREA_CODE = "set_psh";

    /**
     * Built at construction with this activity. It supplies the registration id, the vibrate flag
     * and the locally kept push settings, and it stores the vibrate choice.
     */
    private final Device device = new Device(this);
    /**
     * Container of the whole settings form. It stays hidden while loading and after a failed load,
     * and its visibility decides whether the error view is shown.
     */
    private ViewGroup settingsLayout;
    private ToggleButton followToggle;
    private ToggleButton favoriteToggle;
    private ToggleButton pickToggle;
    private ToggleButton commentToggle;
    private ToggleButton pointToggle;
    private ToggleButton dmToggle;
    private ToggleButton friendToggle;
    /**
     * Shown and hidden together with the sound and vibrate rows by showSoundLayout.
     */
    private View soundInfo;
    private ViewGroup soundLayout;
    private ViewGroup vibrateLayout;
    private ToggleButton soundToggle;
    private ToggleButton vibrateToggle;

    /**
     * Shared by the seven notification toggles, and the view id picks which toggle handleToggle
     * may revert. ToggleButton flips its checked state before it calls the click listener, so the
     * state read later is already the user's new choice.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final int id = view.getId();
            switch (id) {
                case R.id.push_follow_btn:
                    handleToggle(followToggle);
                    break;
                case R.id.push_favorite_btn:
                    handleToggle(favoriteToggle);
                    break;
                case R.id.push_pick_btn:
                    handleToggle(pickToggle);
                    break;
                case R.id.push_comment_btn:
                    handleToggle(commentToggle);
                    break;
                case R.id.push_point_btn:
                    handleToggle(pointToggle);
                    break;
                case R.id.push_dm_btn:
                    handleToggle(dmToggle);
                    break;
                case R.id.push_friend_btn:
                    handleToggle(friendToggle);
                    break;
            }
        }

        // Applies the new state optimistically: the sound rows are updated at once, then a
        // non-cancelable task sends the full set of seven flags rather than only the changed one.
        // On failure only the tapped toggle is reverted.
        private void handleToggle(final ToggleButton toggleButton) {
            NStatHelper.sendEvent(AREA_CODE, "onoff");
            showSoundLayout();
            final ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(SettingPushActivity.this, new DefaultAsyncCommand() {
                // Kept so that onSucceeded hands C2DMFacade exactly the values that were sent.
                PushSettingItem pushSettingItem;

                @Override
                public boolean executeExceptionSafely() {
                    final String registrationId = device.getRegistrationId();
                    // Without a registration id the server cannot be addressed, so the call is
                    // skipped and false is returned.
                    if (TextUtils.isEmpty(registrationId)) {
                        return false;
                    }
                    pushSettingItem = new PushSettingItem(false);
                    // Each server field mirrors one toggle: comment maps to feedback, point to
                    // pointed, dm to directMessage and friend to friendJoin.
                    pushSettingItem.follow = followToggle.isChecked();
                    pushSettingItem.favorite = favoriteToggle.isChecked();
                    pushSettingItem.pick = pickToggle.isChecked();
                    pushSettingItem.feedback = commentToggle.isChecked();
                    pushSettingItem.pointed = pointToggle.isChecked();
                    pushSettingItem.directMessage = dmToggle.isChecked();
                    pushSettingItem.friendJoin = friendToggle.isChecked();

                    PushAPI pushAPI = new PushAPI();
                    PushApiResult result = pushAPI.setPushSetting(registrationId, pushSettingItem);
                    // A null result and an unsuccessful one are treated alike.
                    if (result == null || !result.isSuccess()) {
                        return false;
                    }
                    return true;
                }

                @Override
                public void onSucceeded() {
                    // The accepted settings are passed to C2DMFacade only after the server reports
                    // success.
                    C2DMFacade c2dmFacade = new C2DMFacade(SettingPushActivity.this);
                    c2dmFacade.updatePushStatus(pushSettingItem);
                }

                @Override
                public void onFailed() {
                    // Reverting and then recomputing keeps the sound rows consistent. With all
                    // kinds off, turning follow on shows the rows, and a failed save flips follow
                    // back off and hides them again.
                    toggleButton.toggle();
                    showSoundLayout();
                }

                @Override
                public void onException(final Exception e, final String errorMessage) {
                    // Same rollback as onFailed, for a thrown exception.
                    toggleButton.toggle();
                    showSoundLayout();
                }
            });
            task.setCancelable(false);
            task.execute();
        }

    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_push);

        TitleHelper.setTitleText(this, getResources().getString(R.string.setting_push));

        // Every lookup and listener must be in place before onStart calls getPushSetting, which
        // writes to these fields.
        settingsLayout = (ViewGroup) findViewById(R.id.settings_layout);
        followToggle = (ToggleButton) findViewById(R.id.push_follow_btn);
        followToggle.setOnClickListener(onClickListener);
        favoriteToggle = (ToggleButton) findViewById(R.id.push_favorite_btn);
        favoriteToggle.setOnClickListener(onClickListener);
        pickToggle = (ToggleButton) findViewById(R.id.push_pick_btn);
        pickToggle.setOnClickListener(onClickListener);
        commentToggle = (ToggleButton) findViewById(R.id.push_comment_btn);
        commentToggle.setOnClickListener(onClickListener);
        pointToggle = (ToggleButton) findViewById(R.id.push_point_btn);
        pointToggle.setOnClickListener(onClickListener);
        dmToggle = (ToggleButton) findViewById(R.id.push_dm_btn);
        dmToggle.setOnClickListener(onClickListener);
        friendToggle = (ToggleButton) findViewById(R.id.push_friend_btn);
        friendToggle.setOnClickListener(onClickListener);
        soundInfo = findViewById(R.id.setting_sound_info);
        soundLayout = (ViewGroup) findViewById(R.id.setting_sound_layout);
        vibrateLayout = (ViewGroup) findViewById(R.id.setting_vibrate_layout);
        soundToggle = (ToggleButton) findViewById(R.id.sound_btn);
        // The new sound state comes from the stored preference, not from the button. If
        // SoundProvider reports it enabled, enable becomes false, the sound is switched off and
        // the button unchecked. If it is disabled, enable becomes true and the notice dialog
        // appears. setChecked then forces the button to match what was stored.
        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(AREA_CODE, "push_sound");
                SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
                boolean enable = true;
                if (soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_PUSH_NOTIFICATION)) {
                    enable = false;
                }
                SoundUtility.enableSound(getApplicationContext(), SoundProvider.TYPE.TYPE_PUSH_NOTIFICATION, enable);
                soundToggle.setChecked(enable);
                if (true == enable) {
                    popupAlertDialog();
                }
            }
        });

        vibrateToggle = (ToggleButton) findViewById(R.id.vibrate_btn);
        // Unlike sound, vibrate trusts the button's already-flipped checked state and writes it
        // straight to Device.
        vibrateToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(AREA_CODE, "push_vibrate");
                boolean enable = vibrateToggle.isChecked();
                device.setVibrate(enable);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every start, so returning to the screen re-reads the server values instead of
        // keeping what was shown before.
        getPushSetting();
    }

    @Override
    public void onBackPressed() {
        // The event is sent before the default back handling runs.
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        super.onBackPressed();
    }

    @Override
    public void onUnauthorizedException() {
        // Delegated to ActivityHelper's shared handling of an unauthorized error.
        ActivityHelper.onUnauthorizedException(this);
    }

    @Override
    public ViewGroup getErrorViewGroup() {
        // Container in which ExceptionViewHelper places its error view.
        return (ViewGroup) findViewById(R.id.exception_layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the item is absent, so this relies on onCreateOptionsMenu
        // having inflated refresh_only_menu, which holds refresh_menu.
        final MenuItem refreshMenu = menu.findItem(R.id.refresh_menu);
        refreshMenu.setVisible(true);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_only_menu, menu);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_menu:
                // Uses the "hdm" category instead of AREA_CODE, and the item still falls through
                // to super after the refresh.
                NStatHelper.sendEvent("hdm", "refresh");
                onRefreshByMenu();
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onRefreshByMenu() {
        // Same reload path as onStart.
        getPushSetting();
    }

    @Override
    public boolean isRefreshableByMenu() {
        return true;
    }

    @Override
    public void onRefreshWhenLoginSucceeded() {
        // Re-fetches the settings after a successful login.
        getPushSetting();
    }

    private void showSoundLayout() {
        // The sound and vibrate rows only matter while some notification kind is on, so show is
        // true if any of the seven toggles is checked.
        boolean show = followToggle.isChecked() || favoriteToggle.isChecked() || pickToggle.isChecked() || commentToggle.isChecked() || pointToggle.isChecked()
                || dmToggle.isChecked() || friendToggle.isChecked();

        if (true == show) {
            TransitionHelper.setVisibility(soundInfo, View.VISIBLE, null);
            TransitionHelper.setVisibility(soundLayout, View.VISIBLE, null);
            TransitionHelper.setVisibility(vibrateLayout, View.VISIBLE, null);

            // The sound and vibrate toggles are refreshed from stored preferences only while the
            // rows are visible. While hidden, they keep whatever state they last had.
            SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
            boolean enable = soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_PUSH_NOTIFICATION);
            soundToggle.setChecked(enable);

            enable = device.isEnableVibrate();
            vibrateToggle.setChecked(enable);
        } else {
            TransitionHelper.setVisibility(soundInfo, View.GONE, null);
            TransitionHelper.setVisibility(soundLayout, View.GONE, null);
            TransitionHelper.setVisibility(vibrateLayout, View.GONE, null);
        }
    }

    private void getPushSetting() {
        // Hidden first so that a stale form is not shown during loading or after a failure.
        TransitionHelper.setVisibility(settingsLayout, View.GONE, null);

        final String registrationId = device.getRegistrationId();
        // With no registration id yet, registration is started and the user is told the settings
        // could not be loaded. OK closes the screen, so a later visit checks for an id again.
        if (TextUtils.isEmpty(registrationId)) {
            C2DMServer c2dmServer = new C2DMServer(this);
            c2dmServer.register();

            DialogInterface.OnClickListener handleRegister = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            };
            new AlertDialogFragment.Builder(this, false).setMessage(R.string.alert_message_preference_load_fail)
                    .setPositiveButton(R.string.ok, handleRegister).show();
            return;
        }

        final ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            PushSettingItem pushSettingItem;

            @Override
            public boolean executeExceptionSafely() {
                PushSetting pushSetting = null;
                try {
                    PushAPI api = new PushAPI();
                    pushSetting = api.getPushSetting(registrationId);
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                    pushSetting = new PushSetting();
                    pushSetting.pushSetting = device.getPushSettingItem();
                }
                pushSettingItem = pushSetting.pushSetting;
                return pushSettingItem != null;
            }

            @Override
            public void onResult(final boolean result, final Exception lastException) {
                // The form is shown only when an item was loaded.
                TransitionHelper.setVisibility(settingsLayout, result ? View.VISIBLE : View.GONE, null);

                if (result) {
                    followToggle.setChecked(pushSettingItem.follow);
                    favoriteToggle.setChecked(pushSettingItem.favorite);
                    pickToggle.setChecked(pushSettingItem.pick);
                    commentToggle.setChecked(pushSettingItem.feedback);
                    pointToggle.setChecked(pushSettingItem.pointed);
                    dmToggle.setChecked(pushSettingItem.directMessage);
                    friendToggle.setChecked(pushSettingItem.friendJoin);
                    // Called after all seven toggles are set, because it reads them to decide
                    // whether the sound rows are visible.
                    showSoundLayout();
                }

                // The last argument is true exactly when the form is hidden, which happens only
                // when no item was loaded.
                ExceptionViewHelper.showError(SettingPushActivity.this, ExceptionViewHelper.ViewType.EMPTY_NEWS,
                        lastException, settingsLayout.getVisibility() == View.GONE ? true : false);
            }
        });
        // Cancelable, unlike the save task in handleToggle.
        task.setCancelable(true);
        task.execute();
    }

    private void popupAlertDialog() {
        // Fixed notice shown each time the push sound is switched on.
        new AlertDialogFragment.Builder(this, false).setMessage(R.string.setting_sound_on_alert).setSimplePositiveButton().show();
    }
}
