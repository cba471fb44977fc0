/*
 * On each resume, reads from SoundProvider the chosen sound names for the pick, follow and
 * favorite actions and the on/off state of the list-refresh and camera-button sounds, and shows
 * them. Each of the three action rows opens SoundUtility's selection dialog, and on confirm it
 * re-reads the name from the provider. The two toggles flip the stored state. The same notice
 * dialog appears after a change that enables a sound or leaves an action with a non-zero sound id.
 */
package jp.quatenex.pick.android.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.sound.SoundProvider;
import jp.quatenex.pick.android.sound.SoundUtility;

/**
 * 소리 환경설정 화면
 * 
 */
public class SettingSoundActivity extends BaseSettingActivity {

    /**
     * Category sent with each NStatHelper event from this screen.
     */
    private static final String AREA_CODE = "set_snd";

    /**
     * Views filled in onResume. The toggles are overwritten there, so their checked state comes
     * from SoundProvider.
     */
    TextView pickSoundText;
    TextView followSoundText;
    TextView favoriteSoundText;
    ToggleButton refreshSountBtn;
    ToggleButton cameraSoundBtn;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_sound);

        pickSoundText = (TextView) findViewById(R.id.setting_sound_pick_text);
        followSoundText = (TextView) findViewById(R.id.setting_sound_follow_text);
        favoriteSoundText = (TextView) findViewById(R.id.setting_sound_favorite_text);
        refreshSountBtn = (ToggleButton) findViewById(R.id.setting_sound_refresh_btn);
        cameraSoundBtn = (ToggleButton) findViewById(R.id.setting_sound_camera_btn);

        TitleHelper.setTitleText(this, getString(R.string.setting_pick_sound));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume rather than onCreate, so values changed while the screen was hidden are
        // shown when it returns.
        SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
        pickSoundText.setText(soundProvider.getSoundName(SoundProvider.TYPE.TYPE_ACTION_PICK));
        followSoundText.setText(soundProvider.getSoundName(SoundProvider.TYPE.TYPE_ACTION_FOLLOW));
        favoriteSoundText.setText(soundProvider.getSoundName(SoundProvider.TYPE.TYPE_ACTION_FAVORITE));
        refreshSountBtn.setChecked(soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_LIST_REFRESH));
        cameraSoundBtn.setChecked(soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_CAMERA_BUTTON));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is sent after super.onBackPressed, the reverse of the push screen's order.
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute needs. The row text
     * is updated only on the positive button, and the negative callback does nothing.
     */
    public void onClickSoundPick(View v) {
        NStatHelper.sendEvent(AREA_CODE, "pick");
        SoundUtility.selectSoundDialog(this, SoundProvider.TYPE.TYPE_ACTION_PICK,
                getString(R.string.setting_sound_pick), new SoundUtility.OnDlgClickListener() {

                    @Override
                    public void onClickPositiveButton() {
                        SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
                        // The name is re-read from the provider after the dialog closes rather
                        // than taken from the dialog.
                        pickSoundText.setText(soundProvider.getSoundName(SoundProvider.TYPE.TYPE_ACTION_PICK));
                        // The notice is shown only when the stored id for this type is non-zero.
                        if (soundProvider.getSoundId(SoundProvider.TYPE.TYPE_ACTION_PICK) != 0) {
                            popupAlertDialog(R.string.setting_sound_pick);
                        }
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }
                });
    }

    /**
     * Same flow as onClickSoundPick for the follow sound, with event "follow".
     */
    public void onClickSoundFollow(View v) {
        NStatHelper.sendEvent(AREA_CODE, "follow");
        SoundUtility.selectSoundDialog(this, SoundProvider.TYPE.TYPE_ACTION_FOLLOW,
                getString(R.string.setting_sound_follow), new SoundUtility.OnDlgClickListener() {

                    @Override
                    public void onClickPositiveButton() {
                        SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
                        followSoundText.setText(soundProvider.getSoundName(SoundProvider.TYPE.TYPE_ACTION_FOLLOW));
                        if (soundProvider.getSoundId(SoundProvider.TYPE.TYPE_ACTION_FOLLOW) != 0) {
                            popupAlertDialog(R.string.setting_sound_follow);
                        }
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }
                });
    }

    /**
     * Same flow for the favorite sound, whose event is named "bookmark".
     */
    public void onClickSoundFavorite(View v) {
        NStatHelper.sendEvent(AREA_CODE, "bookmark");
        SoundUtility.selectSoundDialog(this, SoundProvider.TYPE.TYPE_ACTION_FAVORITE,
                getString(R.string.setting_sound_favorite), new SoundUtility.OnDlgClickListener() {

                    @Override
                    public void onClickPositiveButton() {
                        SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
                        favoriteSoundText.setText(soundProvider.getSoundName(SoundProvider.TYPE.TYPE_ACTION_FAVORITE));
                        if (soundProvider.getSoundId(SoundProvider.TYPE.TYPE_ACTION_FAVORITE) != 0) {
                            popupAlertDialog(R.string.setting_sound_favorite);
                        }
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }

                });
    }

    /**
     * The new state is the inverse of the stored one, not of the button. If the refresh sound is
     * on, enable becomes false, "refreshoff" is sent, the button is unchecked and no notice
     * appears. If it is off, the reverse happens, plus the notice.
     */
    public void onClickSoundRefresh(View v) {
        SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
        boolean enable = true;
        if (soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_LIST_REFRESH)) {
            enable = false;
        }
        NStatHelper.sendEvent(AREA_CODE, true == enable ? "refreshon" : "refreshoff");
        SoundUtility.enableSound(getApplicationContext(), SoundProvider.TYPE.TYPE_LIST_REFRESH, enable);
        refreshSountBtn.setChecked(enable);
        if (true == enable) {
            popupAlertDialog(R.string.setting_sound_refresh);
        }
    }

    /**
     * Same inversion for the camera-button sound, with "cameraon" and "cameraoff" events.
     */
    public void onClickSoundCamera(View v) {
        SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
        boolean enable = true;
        if (soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_CAMERA_BUTTON)) {
            enable = false;
        }
        NStatHelper.sendEvent(AREA_CODE, true == enable ? "cameraon" : "cameraoff");
        SoundUtility.enableSound(getApplicationContext(), SoundProvider.TYPE.TYPE_CAMERA_BUTTON, enable);
        cameraSoundBtn.setChecked(enable);
        if (true == enable) {
            popupAlertDialog(R.string.setting_sound_camera_btn);
        }
    }

    /**
     * Shows the setting_sound_on_alert notice with a single positive button.
     */
    private void popupAlertDialog(int idRes) {
        new AlertDialogFragment.Builder(this, false).setMessage(R.string.setting_sound_on_alert).setSimplePositiveButton().show();
    }
}
