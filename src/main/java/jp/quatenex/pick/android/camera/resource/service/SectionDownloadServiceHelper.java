/*
 * Builds the failed and retry broadcast action names for each ResourceType by joining the package
 * base name, the type's urlPath and a fixed suffix. It also defines the extra key that carries the
 * section detail.
 */
package jp.quatenex.pick.android.camera.resource.service;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.common.receiver.ConfigurableReceiverHelper;

public class SectionDownloadServiceHelper {

	public static final String EXTRA_NAME = "SectionDetail";

	public static String getFailBroadcastMsg(ResourceType resourceType) {
		return getBaseMsg(resourceType) + ".sectionDownloadService.FAILED";
	}

	public static String getRetryBroadcastMsg(ResourceType resourceType) {
		return getBaseMsg(resourceType) + ".sectionDownloadService.RETRY";
	}

	private static String getBaseMsg(ResourceType resourceType) {
		return ConfigurableReceiverHelper.getPackageBaseName() + "." + resourceType.urlPath;
	}

}
