/*
 * Runs the upload queue in a service that clients both start and bind to. onCreate tries a
 * background login, builds an UploadManager on a main-thread Handler and listens for connectivity.
 * RemoteBinder forwards each client call to a private method that delegates to the manager. The
 * manager reports state, progress and messages through callbackChangeListener, which broadcasts
 * them to the client callbacks held in mCallbacks. register, unregister and each broadcast share
 * one lock.
 */
package jp.quatenex.pick.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginBackgroundListener;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.upload.UploadManager;
import jp.quatenex.pick.android.upload.UploadState;
import jp.quatenex.pick.android.util.NetworkUtils;

public class UploadService extends Service {
	public static final String TAG = "UploadService";
	private static final LogObject LOG = new LogObject("UploadService");
	private UploadManager uploadManager;
	private Handler mainHandler = null;

	/**
	 * A SecurityException is logged, not thrown, so callers get no failure signal.
	 */
	public static void startService(Context context) {
		LOG.debug("UploadService.startService()");
		try {
			Intent serviceIntent = new Intent(context, UploadService.class);
			context.startService(serviceIntent);
		} catch (SecurityException e) {
			LOG.warn(e);
		}
	}

	/**
	 * Starting before binding keeps the service alive after the last client unbinds, until
	 * stopService is called.
	 */
	public static void bindService(Context context, ServiceConnection conn) {
		LOG.debug("UploadService.bindService()");
		try {
			Intent serviceIntent = new Intent(context, UploadService.class);
			context.startService(serviceIntent);
			context.bindService(serviceIntent, conn, BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			LOG.warn(e);
		}
	}

	public static void stopService(Context context) {
		LOG.debug("UploadService.stopService");
		try {
			Intent serviceIntent = new Intent(context, UploadService.class);
			context.stopService(serviceIntent);
		} catch (SecurityException e) {
			LOG.warn(e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.debug("UploadService.onCreate()");
		// Login runs before the manager is created. loginBackground gets empty listeners, so its
		// outcome is not waited on.
		checkLogin();
		// onCreate runs on the main thread, so this Handler posts to the main looper.
		mainHandler = new Handler();
		uploadManager = new UploadManager(this, mainHandler);
		uploadManager.setCallbackChange(callbackChangeListener);
		uploadManager.begin();

		registerReceiver(this.networkConnectivityReceiver,
						 new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Does nothing unless a saved account loads and is valid.
	 */
	private void checkLogin() {
		final PersistentLoginAccount account = new PersistentLoginAccount(this);
		account.load();
		if (account.isValid()) {
			LoginBackgroundListener loginBackgroundListener = new LoginBackgroundListener() {
				@Override
				public void onLogin() {
				}

				@Override
				public void onFail() {
				}
			};
			LoginFacade.loginBackground(this, loginBackgroundListener);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.debug("UploadService.onStartCommand()");
		// Starting does no work of its own; everything happens in onCreate and through the binder.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		LOG.debug("UploadService.onBind()");
		return mRemoteBinder;
	}

	@Override
	public void onDestroy() {
		LOG.debug("UploadService.onDestroy()");
		unregisterReceiver(this.networkConnectivityReceiver);
		// The listener is detached before end(), so anything the manager reports through it
		// afterwards no longer reaches clients. kill then drops all registered callbacks.
		uploadManager.setCallbackChange(null);
		uploadManager.end();
		mCallbacks.kill();
		super.onDestroy();
	}

	/**
	 * Each method runs on a binder thread, so calls into uploadManager can come from several
	 * threads at once.
	 */
	private class RemoteBinder extends IUploadService.Stub {
		@Override
		public void register(IUploadServiceCallback callback)
				throws RemoteException {
			UploadService.this.register(callback);
		}

		@Override
		public void unregister(IUploadServiceCallback callback)
				throws RemoteException {
			UploadService.this.unregister(callback);
		}

		@Override
		public void uploadEx(String uploadObjectPath) throws RemoteException {
			UploadService.this.upload(uploadObjectPath);
		}

		@Override
		public void remove(int uploadRequestId) throws RemoteException {
			UploadService.this.remove(uploadRequestId);
		}

		@Override
		public void retry(int uploadRequestId, boolean initProgress) throws RemoteException {
			UploadService.this.retry(uploadRequestId, initProgress);
		}

		@Override
		public void flush() throws RemoteException {
			UploadService.this.flush();
		}

		@Override
		public void clear() throws RemoteException {
			UploadService.this.clear();
		}

		@Override
		public int reserveId() throws RemoteException {
			return UploadService.this.reserveId();
		}

		@Override
		public int uploadExSync(String uploadObjectPath) throws RemoteException {
			return UploadService.this.upload(uploadObjectPath);
		}

		@Override
		public UploadState getUploadState() throws RemoteException {
			return UploadService.this.getUploadState();
		}

		@Override
		public String getThumbnailPath(int postId) throws RemoteException {
			return UploadService.this.getThumbnailPath(postId);
		}

		@Override
		public void setTag(String uploadObjectPath, String tag) throws RemoteException {
			UploadService.this.setTag(uploadObjectPath, tag);
		}

		@Override
		public String getTag(String uploadObjectPath) throws RemoteException {
			return UploadService.this.getTag(uploadObjectPath);
		}
	}

	/**
	 * Client callbacks. RemoteCallbackList drops a callback when its client process dies.
	 */
	private final RemoteCallbackList<IUploadServiceCallback> mCallbacks = new RemoteCallbackList<IUploadServiceCallback>();
	private final RemoteBinder mRemoteBinder = new RemoteBinder();

	/**
	 * Each method locks on this listener, the same lock that register and unregister take, because
	 * RemoteCallbackList allows only one broadcast at a time. A RemoteException from one callback
	 * ends delivery of that event, so later callbacks miss it, while finishBroadcast still runs in
	 * finally.
	 */
	UploadState.CallbackChangeListener callbackChangeListener = new UploadState.CallbackChangeListener() {
		@Override
		public void changeState(UploadState uploadState, int postId,
				int uploadErrorcode) {
			synchronized (callbackChangeListener) {
				try {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						IUploadServiceCallback callback = mCallbacks.getBroadcastItem(i);
						try {
							callback.changeState(uploadState, postId, uploadErrorcode);
						} catch (RemoteException e) {
							e.printStackTrace();
							return;
						}
					}
				} finally {
					mCallbacks.finishBroadcast();
				}
			}
		}

		@Override
		public void changeProgress(UploadState uploadState, int postId,
				int progress) {
			synchronized (callbackChangeListener) {
				try {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						IUploadServiceCallback callback = mCallbacks.getBroadcastItem(i);
						try {
							callback.changeProgress(uploadState, postId, progress);
						} catch (RemoteException e) {
							e.printStackTrace();
							return;
						}
					}
				} finally {
					mCallbacks.finishBroadcast();
				}
			}
		}

		@Override
		public void notifyMessage(UploadState uploadState, int postId,
				String message) {
			synchronized (callbackChangeListener) {
				try {
					final int N = mCallbacks.beginBroadcast();
					for (int i = 0; i < N; i++) {
						IUploadServiceCallback callback = mCallbacks.getBroadcastItem(i);
						try {
							callback.notifyMessage(uploadState, postId, message);
						} catch (RemoteException e) {
							e.printStackTrace();
							return;
						}
					}
				} finally {
					mCallbacks.finishBroadcast();
				}
			}
		}
	};

	/**
	 * A null callback is ignored. The lock keeps the list from changing during a broadcast.
	 */
	private void register(IUploadServiceCallback callback) {
		LOG.debug("UploadService.register()");
		synchronized (callbackChangeListener) {
			if (callback != null) mCallbacks.register(callback);
		}
	}

	private void unregister(IUploadServiceCallback callback) {
		LOG.debug("UploadService.unregister()");
		synchronized (callbackChangeListener) {
			if (callback != null) mCallbacks.unregister(callback);
		}
	}

	/**
	 * Passes the manager's int result straight back to the client.
	 */
	private int upload(String postInfoJSON) {
		LOG.debug("UploadService.upload(String uploadObjectPath)");
		return uploadManager.upload(postInfoJSON);
	}

	private void remove(int uploadRequestId) {
		LOG.debug(String.format("UploadService.remove(%d)", uploadRequestId));
		uploadManager.remove(uploadRequestId);
	}

	private void retry(int uploadRequestId, boolean initProgress) {
		LOG.debug(String.format("UploadService.retry(%d)", uploadRequestId));
		uploadManager.retry(uploadRequestId, initProgress);
	}

	private void flush() {
		LOG.debug("UploadService.flush()");
		uploadManager.flush();
	}

	private void clear() {
		LOG.debug("UploadService.clear()");
		uploadManager.clear();
	}

	private int reserveId() {
		int uploadRequestId = uploadManager.reserveId();
		LOG.debug(String.format("UploadService.reserveId(%d)", uploadRequestId));
		return uploadRequestId;
	}

	private UploadState getUploadState() {
		return uploadManager.getUploadState();
	}

	/**
	 * Whenever connectivity comes back, calls retry with request id 0 and initProgress false.
	 * Losing the network does nothing.
	 */
	private BroadcastReceiver networkConnectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.debug("n" + "UploadService$NetworkConnectivityReceiver.onReceive");

			if (NetworkUtils.isNetworkAvailable(context)) {
				retry(0, false);
			}
		}
	};

	private String getThumbnailPath(int postId) {
		LOG.debug("UploadService.getThumbnail()");
		return uploadManager.getThumbnailPath(postId);
	}

	private void setTag(String postInfoJSON, String tag) {
		uploadManager.setTag(postInfoJSON, tag);
	}

	private String getTag(String postInfoJSON) {
		return uploadManager.getTag(postInfoJSON);
	}

}
