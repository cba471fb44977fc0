package jp.quatenex.pick.android.activity.setting;

/**
 * 기본 사진 변경 페이지
 * 
 */
public class SettingPhotographActivity extends BaseSettingActivity {
}
