/*
 * Settings screen that adds nothing to BaseSettingActivity's behavior.
 */
package jp.quatenex.pick.android.activity.setting;

public class SettingDecoActivity extends BaseSettingActivity {

}
