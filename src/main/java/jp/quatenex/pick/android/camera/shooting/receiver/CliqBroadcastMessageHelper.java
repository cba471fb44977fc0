/*
 * Bridges an external shutter-press broadcast to the camera UI. When the receiver gets the press
 * action, it fires view.onClickShot if the camera reports it is ready to shoot and broadcasts an
 * acknowledgement; otherwise it broadcasts a not-ready reply. Nothing is received until register
 * is called, and the caller should call unregister before the context goes away.
 */
package jp.quatenex.pick.android.camera.shooting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.ReadableCamera;
import jp.quatenex.pick.android.camera.shooting.view.CameraControlView;
import jp.quatenex.pick.android.common.helper.BroadcastReceiverHelper;

public class CliqBroadcastMessageHelper {

	public static final LogObject LOG = new LogObject("njapp");

	// Public Broadcast Message
	static final String CLIQ_BROADCAST_MSG = "org.smardi.cliqr.shutter_press";
	static final String CLIQ_BROADCAST_ACK_MSG = "org.smardi.cliqr.shtter_ok";
	static final String CLIQ_BROADCAST_NOT_READY_MSG = "org.smardi.cliqr.shutter_not_ready";
	private Context context;

	private CameraControlView view;
	private IntentFilter intentFilter;
	private ReadableCamera cameraModel;

	/**
	 * Registered without a Handler, so onReceive runs on the main thread, where calling into the
	 * view is allowed.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			LOG.info("onReceive intent " + broadcastIntent);
			// The readiness check stops a press from triggering a shot while the camera cannot
			// take one; the sender gets the not-ready reply instead.
			if (cameraModel.isReadyToShot()) {
				view.onClickShot();
				context.sendBroadcast(new Intent(CLIQ_BROADCAST_ACK_MSG));
			} else {
				context.sendBroadcast(new Intent(CLIQ_BROADCAST_NOT_READY_MSG));
			}
		}
	};

	/**
	 * Only stores collaborators and builds a filter for the press action; the receiver stays
	 * inactive until register.
	 */
	public CliqBroadcastMessageHelper(Context context, CameraControlView view, ReadableCamera cameraModel) {
		this.context = context;
		this.view = view;
		this.cameraModel = cameraModel;

		intentFilter = new IntentFilter();
		intentFilter.addAction(CLIQ_BROADCAST_MSG);
	}

	/**
	 * Delegates to BroadcastReceiverHelper with the same receiver instance that register
	 * installed.
	 */
	public void unregister() {
		BroadcastReceiverHelper.unregisterReceiverSafely(context, broadcastReceiver);
	}

	public void register() {
		context.registerReceiver(broadcastReceiver, intentFilter);
	}
}
