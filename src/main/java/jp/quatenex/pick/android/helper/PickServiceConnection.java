/*
 * Binds to the pick service through an implicit action intent and forwards operate and query calls
 * to its binder interface once connected. The system's connect and disconnect callbacks set or
 * clear the shared interface reference and notify the listener. The two callbacks and operate and
 * query all synchronize on this object, so a call never sees a half-updated reference. Until
 * connected, operate does nothing and query returns null.
 */
package jp.quatenex.pick.android.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import jp.quatenex.pick.android.service.IPickService;

public class PickServiceConnection implements ServiceConnection {
	private static final String TAG = "PickServiceConnection";

	private IPickService iPickService = null;
	private OnConnectedListener onConnectedListener = null;

	public interface OnConnectedListener {
		void onConnected(IPickService iPickService);

		void onDisconnected();
	}

	public PickServiceConnection(OnConnectedListener onConnectedListener) {
		this.onConnectedListener = onConnectedListener;
	}

	/**
	 * A SecurityException from binding is logged, and the connection simply stays unconnected.
	 */
	public void begin(Context context) {
		try {
			Intent intent = new Intent("jp.quatenex.pick.android.service.action.PICK_SERVICE");
			context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException ex) {
			Log.w(TAG, ex.getMessage());
		}
	}

	/**
	 * Should follow a begin on the same context, because Android rejects unbinding a connection
	 * that was never bound.
	 */
	public void end(Context context) {
		context.unbindService(this);
	}

	@Override
	public synchronized void onServiceConnected(ComponentName className, IBinder service) {
		iPickService = IPickService.Stub.asInterface(service);

		if (onConnectedListener != null) {
			onConnectedListener.onConnected(iPickService);
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName className) {
		iPickService = null;

		if (onConnectedListener != null) {
			onConnectedListener.onDisconnected();
		}
	}

	public synchronized void operate(int operationType) {
		try {
			if (iPickService != null) {
				iPickService.operate(operationType, null);
			}
		} catch (RemoteException ex) {
			Log.w(TAG, ex.getMessage());
		}
	}

	/**
	 * Returns null both when not connected and when the remote call fails.
	 */
	public synchronized String query(int queryType) {
		String result = null;

		try {
			if (iPickService != null) {
				result = iPickService.query(queryType, null);
			}
		} catch (RemoteException ex) {
			Log.w(TAG, ex.getMessage());
		}

		return result;
	}
}
