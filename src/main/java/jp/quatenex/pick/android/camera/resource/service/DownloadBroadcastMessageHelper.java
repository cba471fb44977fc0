/*
 * Shows a retry-or-cancel dialog when a download of any resource type fails. The constructor
 * builds one filter holding every ResourceType's fail action, and register and unregister bracket
 * the time the receiver listens. On a fail broadcast, the detail is kept in sectionDetail and its
 * type is found by class. The dialog's retry button then broadcasts that type's retry action with
 * the detail, for the matching download service to receive.
 */
package jp.quatenex.pick.android.camera.resource.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.common.helper.BroadcastReceiverHelper;

public class DownloadBroadcastMessageHelper {
	final static LogObject LOG = new LogObject("njapp");
	/**
	 * Any failure reading the extra or building the dialog is only logged.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			try {
				sectionDetail = (AbstractSectionDetail) intent
						.getSerializableExtra(SectionDownloadServiceHelper.EXTRA_NAME);

				showSectionDownloadFailDialog();

			} catch (Exception e) {
				LOG.warn(e);

			}
		}

	};
	private Context context;
	private AbstractSectionDetail sectionDetail;
	private IntentFilter intentFilter;

	/**
	 * The context is cast to Activity when the dialog is built, so it has to be one.
	 */
	public DownloadBroadcastMessageHelper(Context context) {
		this.context = context;

		intentFilter = new IntentFilter();
		for (ResourceType each : ResourceType.values()) {
			intentFilter
					.addAction(SectionDownloadServiceHelper.getFailBroadcastMsg(each));
		}

	}

	public void register() {
		context.registerReceiver(broadcastReceiver, intentFilter);
	}

	public void unregister() {
		BroadcastReceiverHelper.unregisterReceiverSafely(context,
				broadcastReceiver);
	}

	private ResourceType determineResourceType() {

		if (sectionDetail != null) {
			for (ResourceType each : ResourceType.values()) {
				// Returns the first type whose section detail class accepts the object; a null
				// detail or no match gives null, and then no dialog is shown.
				if ((each.clazz.sectionDetail)
						.isInstance(sectionDetail)) {
					return each;
				}
			}
		}
		return null;
	}

	private void showSectionDownloadFailDialog() {
		final ResourceType resourceType = determineResourceType();
		// Captured so that retry sends the detail that opened this dialog, even if another failure
		// replaces the field first.
		final AbstractSectionDetail detail = sectionDetail;
		if (resourceType == null)
			return;
		CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(
				(Activity) context);

		dialog.setMessage(
				String.format(context.getString(resourceType.string.downloadFail),
						sectionDetail.name))
				.setPositiveButton(R.string.download_retry,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									final int which) {

								Intent intent = new Intent(
										SectionDownloadServiceHelper.getRetryBroadcastMsg(resourceType));
								intent.putExtra(
										SectionDownloadServiceHelper.EXTRA_NAME,
										(Parcelable) detail);
								context.sendBroadcast(intent);
								// Either button clears the field once the user answers.
								sectionDetail = null;
							}
						})
				.setNegativeButton(R.string.download_cancel_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									final int which) {
								sectionDetail = null;
							}
						}).show();
	}

}
