/*
 * Gives screens a handle on UploadService through getInstance. Each request is wrapped as a
 * ServiceTask and passed to execute. If a live IUploadService is bound, execute runs the task at
 * once; otherwise it queues the task and starts a single bind. When the connection arrives, the
 * callback is registered and the queue is replayed in arrival order. Service callbacks arrive off
 * the main thread and are reposted to the main looper, where every registered UpdateStateListener
 * receives them.
 */
package jp.quatenex.pick.android.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.service.IUploadService;
import jp.quatenex.pick.android.service.IUploadServiceCallback;
import jp.quatenex.pick.android.service.UploadService;

/**
 * 화면 쪽에서 UploadService 를 사용하기 위한 싱글톤.
 * 서비스에 바인드하고, 연결 전의 요청은 연결될 때까지 보관했다가 순서대로 실행한다.
 * 서비스의 상태 변경은 메인 스레드에서 등록된 UpdateStateListener 들에게 전달한다.
 */
public class UploadLocalProvider {
	private static final LogObject LOG = new LogObject("UploadLocalProvider");

	/** UploadState.State 의 상태 값 (UploadState, UploadManager) */
	private static final int STATE_FLUSHED = 0;
	/**
	 * These are the state codes changeState can receive. A code not listed here still reaches
	 * updateState, but it triggers no specific callback.
	 */
	private static final int STATE_COMPLETED = 2;
	private static final int STATE_BEGIN = 3;
	private static final int STATE_FAILED = 4;
	private static final int STATE_ADDED = 5;
	private static final int STATE_DELETED = 6;

	public interface UpdateStateListener {
		void updateState(UploadState uploadState);

		void added(int id);

		void deleted(int id);

		void flushed();

		void begin(int id);

		void completed(int id);

		void failed(int id);

		void progress(int id, int progress);

		void notifyMessage(int id, String message);
	}

	public interface GetResultListener {
		void result(Object object);
	}

	/**
	 * getInstance replaces this whenever the application context differs from the one the instance
	 * captured.
	 */
	private static UploadLocalProvider instance;

	/** One client per application: a new application (a new process) binds afresh. */
	public static synchronized UploadLocalProvider getInstance() {
		if (instance == null || instance.context != PickApplication.getContext()) {
			instance = new UploadLocalProvider();
		}
		return instance;
	}

	/**
	 * Captured once per instance. getInstance compares it by reference to decide whether to build
	 * a new one.
	 */
	private final Context context = PickApplication.getContext();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<UpdateStateListener> listeners = new ArrayList<UpdateStateListener>();
	/**
	 * Holds the tasks that arrived while no live service was bound, in arrival order. Guarded by
	 * this object's lock.
	 */
	private final List<ServiceTask> pendingTasks = new ArrayList<ServiceTask>();
	private IUploadService service;
	/**
	 * True from the bind call until a connect or disconnect, so repeated requests during that
	 * window start only one bind.
	 */
	private boolean binding;

	private interface ServiceTask {
		void run(IUploadService service) throws RemoteException;
	}

	private UploadLocalProvider() {
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LOG.debug("UploadLocalProvider.onServiceConnected()");
			List<ServiceTask> tasks;
			// Only the hand-over of the queue happens under the lock. The tasks run after the lock
			// is released, and execute takes the lock again for each one.
			synchronized (UploadLocalProvider.this) {
				binding = false;
				service = IUploadService.Stub.asInterface(binder);
				// With no interface, the queue stays intact and binding is already false, so the
				// next execute starts a fresh bind.
				if (service == null) {
					return;
				}
				tasks = new ArrayList<ServiceTask>(pendingTasks);
				pendingTasks.clear();
			}
			try {
				// A failed registration is only logged, and the queued tasks still run.
				service.register(callback);
			} catch (RemoteException e) {
				LOG.warn(e);
			}
			for (ServiceTask task : tasks) {
				// Each task goes back through execute, which checks the binder again. A task whose
				// service has died by then is queued anew and triggers a rebind.
				execute(task);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LOG.debug("UploadLocalProvider.onServiceDisconnected()");
			synchronized (UploadLocalProvider.this) {
				// Clearing both lets the next execute start a new bind instead of waiting on one.
				service = null;
				binding = false;
			}
		}
	};

	/** 서비스가 살아있는지 확인하고, 연결되어 있지 않으면 다시 바인드한다. */
	public void ping() {
		// A null task only triggers the liveness check and, when needed, a bind. Nothing is
		// queued.
		execute(null);
	}

	private void execute(ServiceTask task) {
		IUploadService current;
		synchronized (this) {
			current = service;
			// A dead binder is dropped here, so the task is queued and a rebind starts rather than
			// calling into a dead service.
			if (current != null && !current.asBinder().isBinderAlive()) {
				service = current = null;
			}
			if (current == null) {
				if (task != null) {
					pendingTasks.add(task);
				}
				if (!binding) {
					binding = true;
					UploadService.bindService(context, connection);
				}
				return;
			}
		}
		// Runs outside the lock. A RemoteException is logged and the task is not queued again.
		if (task != null) {
			try {
				task.run(current);
			} catch (RemoteException e) {
				LOG.warn(e);
			}
		}
	}

	/**
	 * 업로드 할 글과 이미지를 파일로 저장하고 서비스의 업로드 큐에 넣는다.
	 */
	public void uploadEx(final PostWrite postWrite, final Bitmap bitmap) {
		execute(new ServiceTask() {
			@Override
			public void run(IUploadService service) throws RemoteException {
				// The reserved id is used both inside the object and to name its file. If the path
				// is null or saving fails, the service is never asked to upload.
				int id = service.reserveId();
				UploadObject uploadObject = new UploadObject(id, postWrite, bitmap);
				String path = UploadUtils.getUploadObjectPathFile(id);
				if (path != null && uploadObject.save(path)) {
					service.uploadEx(path);
				} else {
					LOG.warn("UploadLocalProvider.uploadEx() - fail to save " + path);
				}
			}
		});
	}

	/** 진행 중이던(또는 실패한) 업로드를 다시 시도한다. */
	public void retry() {
		// Passes id 0 with initProgress false to the two-argument form, which hands both to the
		// service unchanged.
		retry(0, false);
	}

	public void retry(final int id, final boolean initProgress) {
		execute(new ServiceTask() {
			@Override
			public void run(IUploadService service) throws RemoteException {
				service.retry(id, initProgress);
			}
		});
	}

	public void remove(final int id) {
		execute(new ServiceTask() {
			@Override
			public void run(IUploadService service) throws RemoteException {
				service.remove(id);
			}
		});
	}

	/** 모든 업로드 아이템 삭제 (로그아웃) */
	public void clear() {
		execute(new ServiceTask() {
			@Override
			public void run(IUploadService service) throws RemoteException {
				service.clear();
			}
		});
	}

	public void getUploadState(final GetResultListener listener) {
		execute(new ServiceTask() {
			@Override
			public void run(IUploadService service) throws RemoteException {
				final UploadState uploadState = service.getUploadState();
				// The remote call runs wherever execute runs the task. Only the result is posted
				// to the main thread, and it is dropped when the listener is null.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.result(uploadState);
						}
					}
				});
			}
		});
	}

	public void addUpdataDataListener(UpdateStateListener listener) {
		synchronized (listeners) {
			// Null and duplicate listeners are ignored. Every call also pings, so adding a
			// listener starts a bind when none exists.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		ping();
	}

	public void removeUpdateDataListener(UpdateStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Dispatch loops over this copy, so a listener can add or remove listeners inside its callback
	 * without disturbing the loop.
	 */
	private List<UpdateStateListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<UpdateStateListener>(listeners);
		}
	}

	private final IUploadServiceCallback callback = new IUploadServiceCallback.Stub() {
		@Override
		public void changeState(final UploadState uploadState, final int id, final int state) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Each listener first gets the callback for a known code, then updateState
					// with the full state. For example, code 3 with id 7 calls begin(7) and then
					// updateState.
					for (UpdateStateListener listener : copyListeners()) {
						switch (state) {
							case STATE_FLUSHED:
								listener.flushed();
								break;
							case STATE_COMPLETED:
								listener.completed(id);
								break;
							case STATE_BEGIN:
								listener.begin(id);
								break;
							case STATE_FAILED:
								listener.failed(id);
								break;
							case STATE_ADDED:
								listener.added(id);
								break;
							case STATE_DELETED:
								listener.deleted(id);
								break;
							default:
								break;
						}
						listener.updateState(uploadState);
					}
				}
			});
		}

		@Override
		public void changeProgress(UploadState uploadState, final int id, final int progress) {
			// Progress and messages go only to their own callbacks. The uploadState argument is
			// not passed on to listeners.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (UpdateStateListener listener : copyListeners()) {
						listener.progress(id, progress);
					}
				}
			});
		}

		@Override
		public void notifyMessage(UploadState uploadState, final int id, final String message) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (UpdateStateListener listener : copyListeners()) {
						listener.notifyMessage(id, message);
					}
				}
			});
		}
	};
}
