/*
 * Builds the broadcast action names and extra key for failed font downloads and retry requests,
 * each action prefixed with the app's package base name.
 */
package jp.quatenex.pick.android.camera.resource.service;

import jp.quatenex.pick.android.camera.common.receiver.ConfigurableReceiverHelper;

public class FontDownloadServiceHelper {
	public static final String EXTRA_NAME = "localedFont";

	public static String getFailBroadcastMsg() {
		return ConfigurableReceiverHelper.getPackageBaseName() + ".fontDownloadService.FAILED";
	}

	public static String getRetryBroadcastMsg() {
		return ConfigurableReceiverHelper.getPackageBaseName() + ".fontDownloadService.RETRY";
	}
}
