/*
 * Keeps the device's push state in one SharedPreferences file: the registration id, a master push
 * flag, seven category flags and a vibrate flag. The file is opened with the mode from
 * PreferencesUtils on every call. Every setter commits synchronously, and those returning boolean
 * pass through commit()'s result. A missing key reads as an empty id, push off, and every category
 * and vibrate on. notifyMessage hands a payload to NotificationUtils for display.
 */
package jp.quatenex.pick.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;
import jp.quatenex.pick.android.model.domain.push.PushSettingItem;
import jp.quatenex.pick.android.util.PreferencesUtils;

public class Device {

	public static final String PICK_SERVICE_PREF_NAME = "PICK_SERVICE_PREF";

	private static final String GCM_REGISTRATION_ID = "GCM_REGISTRATIONID";

	private static final String PUSH_SETTING_ENABLE = "pushSettingEnable";
	private static final String PUSH_SETTING_ITEM_FOLLOW = "pushSettingItemFollow";
	private static final String PUSH_SETTING_ITEM_FAVORITE = "pushSettingItemFavorite";
	private static final String PUSH_SETTING_ITEM_PICK = "pushSettingItemPick";
	private static final String PUSH_SETTING_ITEM_FEEDBACK = "pushSettingItemFeedback";
	private static final String PUSH_SETTING_ITEM_POINTED = "pushSettingItemPointed";
	private static final String PUSH_SETTING_ITEM_FRIENDJOIN = "pushSettingItemFriendJoin";
	private static final String PUSH_SETTING_ITEM_DIRECTMESSAGE = "pushSettingItemDirectMessage";
	private static final String PUSH_SETTING_ITEM_VIBRATE = "pushSettingItem_Vibrate";

	private final Context context;

	public Device(Context context) {
		this.context = context;
	}

	public void notifyMessage(PushBadgePayload payload) {
		NotificationUtils notificationUtils = new NotificationUtils(context);
		notificationUtils.pushNotification(payload);
	}

	/**
	 * Returns "" rather than null when no id is stored, and C2DMFacade treats that as not
	 * registered.
	 */
	public String getRegistrationId() {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		String registrationId = pref.getString(GCM_REGISTRATION_ID, "");
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(GCM_REGISTRATION_ID, registrationId);
		editor.commit();
	}

	/**
	 * Stores an empty string instead of removing the key, and readers get the same "" either way.
	 */
	public void clearRegistrationId() {
		setRegistrationId("");
	}

	public boolean isPushEnable() {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		// Defaults to false, so push stays off until a setting sync or a user change turns it on.
		boolean isPushOn = pref.getBoolean(PUSH_SETTING_ENABLE, false);
		return isPushOn;
	}

	public boolean setPushEnable(boolean isEnable) {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PUSH_SETTING_ENABLE, isEnable);
		return editor.commit();
	}

	public PushSettingItem getPushSettingItem() {
		int mode = PreferencesUtils.getMode();
		// Starts from PushSettingItem(false), then overwrites each category from preferences with
		// true as the default, so a file without these keys reads as all categories on.
		PushSettingItem pushSetting = new PushSettingItem(false); 
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		pushSetting.follow = pref.getBoolean(PUSH_SETTING_ITEM_FOLLOW, true);
		pushSetting.favorite = pref.getBoolean(PUSH_SETTING_ITEM_FAVORITE, true);
		pushSetting.pick = pref.getBoolean(PUSH_SETTING_ITEM_PICK, true);
		pushSetting.feedback = pref.getBoolean(PUSH_SETTING_ITEM_FEEDBACK, true);
		pushSetting.pointed = pref.getBoolean(PUSH_SETTING_ITEM_POINTED, true);
		pushSetting.friendJoin = pref.getBoolean(PUSH_SETTING_ITEM_FRIENDJOIN, true);
		pushSetting.directMessage = pref.getBoolean(PUSH_SETTING_ITEM_DIRECTMESSAGE, true);
		return pushSetting;
	}
	
	/**
	 * Writes only the seven category flags and touches neither the master push flag nor vibrate;
	 * pushSetting must be non-null.
	 */
	public boolean setPushSettingItem(PushSettingItem pushSetting) {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PUSH_SETTING_ITEM_FOLLOW, pushSetting.follow);
		editor.putBoolean(PUSH_SETTING_ITEM_FAVORITE, pushSetting.favorite);
		editor.putBoolean(PUSH_SETTING_ITEM_PICK, pushSetting.pick);
		editor.putBoolean(PUSH_SETTING_ITEM_FEEDBACK, pushSetting.feedback);
		editor.putBoolean(PUSH_SETTING_ITEM_POINTED, pushSetting.pointed);
		editor.putBoolean(PUSH_SETTING_ITEM_FRIENDJOIN, pushSetting.friendJoin);
		editor.putBoolean(PUSH_SETTING_ITEM_DIRECTMESSAGE, pushSetting.directMessage);
		return editor.commit();
	}

	public boolean isEnableVibrate() {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		// Vibrate defaults to true and is stored apart from the category item, so
		// setPushSettingItem never changes it.
		boolean isVibrate = pref.getBoolean(PUSH_SETTING_ITEM_VIBRATE, true);
		return isVibrate;
	}

	public boolean setVibrate(boolean isVibrate) {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PUSH_SETTING_ITEM_VIBRATE, isVibrate);
		return editor.commit();
	}

	/**
	 * editor.clear() removes every key in the file, not only the category flags. The registration
	 * id, the push flag and vibrate go too, so afterwards every read returns its default: empty
	 * id, push off, and categories and vibrate on.
	 */
	public void clearPushSettingItem() {
		int mode = PreferencesUtils.getMode();
		SharedPreferences pref = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

}
