/*
 * Empty subclass of BaseSettingActivity that adds no behavior of its own.
 */
package jp.quatenex.pick.android.activity.setting;

public class SettingSavePhotoActivity extends BaseSettingActivity {
}
