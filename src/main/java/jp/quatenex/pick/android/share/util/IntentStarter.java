/*
 * Static helpers that launch activities. They open the sharing settings detail screen, send an
 * image URI to two fixed external components, and open a store page or a URL with fallbacks. Most
 * entry points have empty bodies and start nothing.
 */
package jp.quatenex.pick.android.share.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.share.activity.SharingSettingsDetailActivity;

public class IntentStarter {
	
	private static final String LINE_CLASS = "jp.quatenex.line.android.activity.selectchat.SelectChatActivity";
	private static final String PICK_CLASS = "jp.quatenex.pick.android.activity.PostCommitActivity";
	
	private IntentStarter() {}
	
	public static void startSettingsActivity(Context context) {
	}

	public static void startBasicSettingsActivity(Context context) {
	}

	public static void startCameraSettingsActivity(Context context) {
	}

	public static void startSettingsDetailActivity(Context context) {
		Intent i = new Intent(context, SharingSettingsDetailActivity.class);
		context.startActivity(i);
	}

	public static void startSaveSettingsActivity(Context context) {
	}

	public static void startHelpSettingsActivity(Context context) {
	}

	public static void startSpeicalThanksActivity(Context context) {
	}

	public static void startSerialNumberActivity(Context context) {
	}

	public static void startCaptionActivity(Activity activity, String caption, int inputLength) {
	}

	/**
	 * The ActivityNotFoundException thrown when the target component is not installed is not
	 * caught here. It reaches the caller, who must handle it.
	 */
	public static void startLineActivity(Activity activity, Uri uri) throws Exception {
		createLineIntentAndStartLineActivity(activity, uri);
	}
	
	/**
	 * The component is set explicitly, so the ACTION_SEND intent goes only to LINE_CLASS in
	 * package jp.quatenex.line.android, never to a chooser. The result returns to the activity's
	 * onActivityResult with request code 101.
	 */
	private static void createLineIntentAndStartLineActivity(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setComponent(new ComponentName("jp.quatenex.line.android", LINE_CLASS));
		activity.startActivityForResult(intent,
				101);
	}

	public static void startPickActivity(Activity activity, Uri uri) throws Exception {
		createPickIntentAndStartPickActivity(activity, uri);
	}	

	/**
	 * This is the same explicit ACTION_SEND as the method above, aimed at PICK_CLASS in package
	 * jp.quatenex.pick, with request code 103.
	 */
	private static void createPickIntentAndStartPickActivity(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setComponent(new ComponentName("jp.quatenex.pick", PICK_CLASS));
		activity.startActivityForResult(intent,
				103);
	}	

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. If no app
	 * handles the market: scheme, the same id is opened as the store's web details page in a
	 * browser.
	 */
	public static void startMarketDetailActivity(Context context, String marketId) {
		Uri uri = Uri.parse("market://details?id=" + marketId);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			startBorwserWithUrl(context, "https://play.google.com/store/apps/details?id=" + marketId);
		}
	}

	/**
	 * Any failure to start the view intent, including no browser being installed, shows a toast
	 * instead of propagating.
	 */
	public static void startBorwserWithUrl(Context context, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			context.startActivity(i);
		} catch (Exception e) {
			CustomToastHelper.show(R.string.failed_to_open_browser);
		}
	}

	public static void startBBSNoticeActivity(Activity activity) {
	}
	
	public static void startCameraActivity(Activity owner) {
	}
}
