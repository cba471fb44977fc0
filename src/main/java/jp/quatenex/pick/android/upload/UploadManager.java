/*
 * Queues image posts for background upload and sends them one at a time on a worker thread.
 * Construction restores the saved queue state from the upload directory, drops entries whose
 * stored object file is gone and deletes stored files that no entry refers to. Callers add work
 * with upload(), which records an entry and wakes the worker; begin() must run first so the worker
 * exists. The worker takes the in-progress entry or the first waiting one, posts it through
 * PostAPI with up to two tries, and after each success calls flush(), which empties the queue only
 * when every entry has finished.
 */
package jp.quatenex.pick.android.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.nhncorp.nelo2.android.NeloLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.util.StringUtils;

public class UploadManager {

    public final static String TAG = "UploadManager";
    private final static LogObject LOG = new LogObject(TAG);

    /**
     * Next id handed out by reserveId(); seeded in the constructor from the last saved entry so
     * new ids follow the stored ones.
     */
    private static AtomicInteger uniqueId;
    private static final int ID_BASE_START = 1;

    /**
     * Event name, messages and custom field keys for the Nelo error reports sent by commit() and
     * callApi().
     */
    public static final String NELO_ERROR_CODE = "background upload";
    public static final String NELO_ERROR_UPLOAD_FAIL_MESSAGE = "fail to upload a post";
    public static final String NELO_ERROR_RETRY_MESSAGE = "retry to upload a post";
    public static final String NELO_PICK_STATUS = "pickStatus";
    public static final String NELO_PICK_ERROR = "pickError";

    private UploadState uploadState;
    private Handler mainHandler = null;

    private UploadThread uploadThread = null;
    private CallApiListener callApiListener = new CallApiListener();
    /**
     * Number of posting attempts per commit(); only the last attempt may show an error toast.
     */
    private static final int MAX_TRY_COUNT = 2;
    /**
     * Attempt counter for the current commit(), reset at its start and advanced by each retry
     * wait.
     */
    private int retryCount = 0;

    UploadState.CallbackChangeListener callbackChangeListener = null;
    /**
     * Released once by the worker when run() starts, so begin() returns only after the thread is
     * running. It is never reset, so a begin() after end() does not wait.
     */
    CountDownLatch ensureThreadRun = new CountDownLatch(1);

    /**
     * Order matters: initUniqueId() reads the entries left after initUploadState() has loaded and
     * pruned the saved state.
     */
    public UploadManager(Context context, Handler handler) {
        mainHandler = handler;

        initUploadState();
        initUniqueId();
    }

    public void setCallbackChange(UploadState.CallbackChangeListener callActivity) {
        callbackChangeListener = callActivity;
        uploadState.setCallbackChange(callActivity);
    }

    /**
     * Starts the worker only if none exists and blocks until it is running; a call while a worker
     * exists does nothing. An interrupt during the wait is printed and ignored.
     */
    public void begin() {
        if (null == uploadThread) {
            uploadThread = new UploadThread();
            uploadThread.start();
            try {
                ensureThreadRun.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the worker to stop and forgets it; a later begin() creates a new thread.
     */
    public void end() {
        if (null != uploadThread) {
            uploadThread.end();
            uploadThread = null;
        }
    }

    /**
     * State is kept in a file named UploadState inside the upload directory; after loading,
     * ensureUploadState() reconciles it with the files actually present.
     */
    private void initUploadState() {
        String pathFile;
        File path = UploadUtils.getUploadPath();

        pathFile = path.getAbsolutePath() + "/UploadState";

        uploadState = new UploadState();
        uploadState.setPathFile(pathFile);
        uploadState.load();

        ensureUploadState();
    }

    /**
     * Example: if the last saved entry has id 5, the next reserved id is 6; with no entries it
     * starts at 1. Only the last entry of the list is consulted.
     */
    private void initUniqueId() {
        int base = 0;
        List<UploadState.State> list = uploadState.getStateList();
        if (null != list && list.size() > 0) {
            UploadState.State state = list.get(list.size()-1);
            if (null != state) {
                base = state.getId();
            }
        }

        uniqueId = new AtomicInteger(base + ID_BASE_START);
    }

    private void ensureUploadState() {
        try
        {
            List<UploadState.State> reserveList = new ArrayList<UploadState.State>();

            // uploadState에 있는 state 파일이 존재 여부를 확인해서
            // 원본 바운드 객체 파일이 없는 경우, 해당 state 정보를 제거
            for (UploadState.State state : uploadState.getStateList())
            {
                String path = UploadUtils.getUploadObjectPathFile(state.getId());
                File file = new File(path);
                boolean valid = (file.exists() && file.isFile());
                if (false == valid) {
                    reserveList.add(state);
                    uploadState.removeList(state);
                }
            }

            for (UploadState.State state : reserveList) {
                uploadState.removeList(state);
            }
            reserveList.clear();

            // 실제 파일을 대상으로 원본 바운드 객체 중에서
            // 존재하지 않는 id 존재시 파일 삭제
            File path = UploadUtils.getUploadPath();
            File [] files = path.listFiles();
            if (null != files) {
                for (File file : files) {
                    String strId = file.getName();
                    // Only names that are numeric once "s" is removed are considered, so other
                    // files in the directory are never deleted here. Integer.valueOf runs on the
                    // stripped name.
                    if (file.exists() && file.isFile() && true == StringUtils.isNumber(strId.replace("s", ""))) {
                        int id = Integer.valueOf(strId.replace("s", ""));
                        if (false == uploadState.contains(id)) {
                            file.delete();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Saving runs even when reconciliation threw part way; auto-save is enabled only
        // afterwards, so the pruning itself is written by this one save.
        uploadState.save();
        uploadState.enableAutoSave(true);
    }

    /**
     * Returns null when the file at path cannot be loaded as an UploadObject.
     */
    private UploadObject useExistUploadObject(String path) {
        LOG.debug(String.format("UploadManager.useExistUploadObject(%s)", path));

        UploadObject obj = new UploadObject();
        if (false == obj.load(path)) {
            obj = null;
        }

        return obj;
    }

    /**
     * An id of 0 never loads. The result of load() is not checked; an id still at its default 0
     * marks a failed load and yields null.
     */
    private UploadObject loadUploadObject(int id) {
        LOG.debug(String.format("UploadManager.loadUploadObject(%d)", id));

        UploadObject upload = null;
        if (0 != id) {
            String pathFile = UploadUtils.getUploadObjectPathFile(id);
            if (null != pathFile) {
                upload = new UploadObject();
                upload.load(pathFile);
                if (0 == upload.id) {
                    upload = null;
                }
            }
        }
        return upload;
    }

    /**
     * An id of 0 cancels whatever post is in progress; any other id cancels only if it matches the
     * in-progress entry. The cancel flag is exposed to PostAPI through isCanceled() and also
     * checked by commit() after a failed attempt.
     */
    private void cancelCallApi(int id) {
        UploadState.State progressState = uploadState.getProgressState();
        if (null != progressState) {
            if (0 == id || id == progressState.getId()) {
                callApiListener.cancel();
            }
        }
    }

    /**
     * Loads a prepared upload object from path, records a queue entry with a thumbnail made from
     * its bitmap and wakes the worker. Returns the object's id, or 0 when the file could not be
     * loaded. Requires begin() to have run, since the worker is notified directly.
     */
    public synchronized int upload(String path) {
        int id = 0;

        UploadObject obj = useExistUploadObject(path);
        if (null != obj) {
        	id = obj.id;
            Bitmap bitmap = obj.getMakeBitmap();
            uploadState.addList(id, UploadUtils.getMakeThumbnailPath(id, bitmap));

            uploadThread.notifyForUpload();

            // The bitmap is decoded here only for the thumbnail call, so its pixels are freed
            // right away.
            bitmap.recycle();
        }

        return id;
    }

    /**
     * Cancels the post if this entry is in progress, drops the entry and deletes both its object
     * file and its thumbnail.
     */
    public synchronized void remove(int id) {
        UploadState.State state = uploadState.find(id);
        if (null != state) {
            cancelCallApi(id);
            uploadState.removeList(state);

            String path = UploadUtils.getUploadObjectPathFile(id);
            if (null != path) {
                File file = new File(path);
                file.delete();
            }

            path = state.getThumbnailPath();
            if (null != path) {
                File file = new File(path);
                file.delete();
            }

            // State 3 is set by commit() while posting and 4 after all tries failed; in both the
            // worker may be waiting on this entry, so it is woken to move on.
            switch (state.getState()) {
                case 3:
                case 4:
                    uploadThread.notifyForUpload();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An id of 0 selects the entry currently in progress. For entries in state 3 or 4, showERROR
     * resets progress to 0 before the worker is woken; entries in state 1 only wake the worker;
     * other states are left alone.
     */
    public synchronized void retry(int id, boolean showERROR) {
        UploadState.State state = null;

        if (0 == id) {
            state = uploadState.getProgressState();
        } else {
            state = uploadState.find(id);
        }

        if (null != state) {
            switch (state.getState()) {
                case 4:
                case 3:
                    if (true == showERROR) {
                        uploadState.setProgress(state, 0);
                    }
                    // fall through
                case 1:
                    uploadThread.notifyForUpload();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empties the queue only when every entry is in state 2, which commit() sets after a
     * successful post; one entry in any other state makes it return unchanged. Example: states [2,
     * 2] are removed with their files, while [2, 3] stays as is.
     */
    public synchronized void flush() {
        List<UploadState.State> list = uploadState.getStateList();
        if (null == list || 0 == list.size()) {
            return;
        }

        List<UploadState.State> flushList = new ArrayList<UploadState.State>();
        for (UploadState.State state : list) {
            if (2 == state.getState()) {
                flushList.add(state);
            } else {
                return;
            }
        }

        cancelCallApi(0);
        uploadState.removeAll();

        for (UploadState.State state : flushList) {
            String path = UploadUtils.getUploadObjectPathFile(state.getId());
            if (null != path) {
                File file = new File(path);
                file.delete();
            }

            path = state.getThumbnailPath();
            if (null != path) {
                File file = new File(path);
                file.delete();
            }
        }
    }

    /**
     * Unlike flush(), removes every entry and its files regardless of state, cancelling any post
     * in progress first.
     */
    public synchronized void clear() {
        List<UploadState.State> list = uploadState.getStateList();
        if (null == list || 0 == list.size()) {
            return;
        }

        cancelCallApi(0);
        uploadState.removeAll();

        for (UploadState.State state : list) {
            String path = UploadUtils.getUploadObjectPathFile(state.getId());
            if (null != path) {
                File file = new File(path);
                file.delete();
            }

            path = state.getThumbnailPath();
            if (null != path) {
                File file = new File(path);
                file.delete();
            }
        }
    }

    /**
     * Returns the current value and then advances it, so with the counter at 6 successive calls
     * return 6, then 7.
     */
    public synchronized int reserveId(){
        return uniqueId.getAndIncrement();
    }

    public synchronized UploadState getUploadState() {
        return uploadState;
    }

    /**
     * Returns null when no entry has this id.
     */
    public synchronized String getThumbnailPath(int id) {
        String path = null;

        UploadState.State state = uploadState.find(id);
        if (null != state) {
            path = state.getThumbnailPath();
        }

        return path;
    }

    public synchronized void setTag(String key, String value) {
    }

    public synchronized String getTag(String key) {
        return null;
    }

    /**
     * Worker that handles one queue entry per loop pass and otherwise sleeps on a latch until
     * notifyForUpload() or end() wakes it.
     */
    private class UploadThread extends Thread {
        private volatile boolean run = true;

        private CountDownLatch latch;
        private boolean pending = false;
        /**
         * Reason for the last failed attempt, stored on the entry by commit(); stays empty for an
         * unauthorized failure.
         */
        private String lastErrorMessage = "";

        @Override
        public void run() {
            LOG.debug("UploadManager$UploadThread.run()");
            ensureThreadRun.countDown();

            while (run) {

                UploadState.State state = prepareUploadState();

                // No entry, or one with a non-positive id, means nothing to do, so the worker
                // sleeps until notified.
                if (null == state || state.getId() <= 0) {
                    waitForUpload();
                } else {
                    UploadObject objectBound = loadUploadObject(state.getId());
                    if (null == objectBound) {
                        // The stored object could not be loaded, so the entry is dropped and the
                        // loop moves on to the next one.
                        uploadState.removeList(state);
                    } else {
                        boolean success = commit(state, objectBound);
                        if (true == success) {
                            flush();
                        } else {
                            // After a failed commit the entry is left in state 4 and the worker
                            // sleeps until another call wakes it.
                            waitForUpload();
                        }
                    }
                }
            }
        }

        /**
         * An entry reported by getProgressState() is taken before the first waiting one.
         */
        private UploadState.State prepareUploadState() {

            UploadState.State state = uploadState.getProgressState();
            if (null == state) {
                state = uploadState.getFirstWaitState();
            }
            LOG.debug(String.format("UploadManager.prepareUploadState(%d)", null != state ? state.getId() : 0));

            return state;
        }

        /**
         * Returns true when the post succeeded, was cancelled, or the entry was removed during a
         * retry wait. A missing login stops before posting. Each failed try is followed by a wait
         * of up to 10 s; example with MAX_TRY_COUNT 2: try 0 fails silently, waits, try 1 may show
         * a toast, waits, then the entry gets progress 0, state 4 and lastErrorMessage.
         */
        private boolean commit(UploadState.State state, UploadObject objectBound) {
            LOG.debug("UploadManager.commit()");

            boolean success = false;
            uploadState.setState(state, 3);

            retryCount = 0;

            while (MAX_TRY_COUNT > retryCount) {

    			boolean isLoggedIn = LoginFacade.isLogined();

	            if (!isLoggedIn) {
	                lastErrorMessage = UnauthorizedException.class.getSimpleName();
	                break;
	            }

                boolean showException = false;
                // Only the final attempt may show an error toast, so a failure on the first try
                // stays silent.
                if (MAX_TRY_COUNT-1 == retryCount) {
                    showException = true;
                }

                if (true == callApi(state, objectBound, showException)) {
                    LOG.debug("UploadManager.callApi() success");

                    uploadState.setProgress(state, 100);
                    uploadState.setState(state, 2);

                    success = true;
                    break;

                }

                // A cancelled post counts as success so the entry is not marked failed and the
                // worker moves on.
                if (true == callApiListener.isCanceled()) {
                    success = true;
                    break;
                } else {
                    // The wait ends early when notifyForUpload() is called, as remove() does; the
                    // contains() check below then detects a removed entry.
                    retrySleep(retryCount++ );

                    // 강제 stop
                    if (false == uploadState.contains(state.getId())) {
                        success = true;
                        break;
                    }

                    if (false == success) {
						// Network type of the active connection, or -1 when there is none, is
						// attached to the retry report.
						int status = -1;
						ConnectivityManager connectivityManager = (ConnectivityManager) PickApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
						if (activeNetworkInfo != null) {
							status = activeNetworkInfo.getType();
						}

                        if (!isNeloDisable()) {
                            NeloLog.putCustomMessage(NELO_PICK_STATUS, String.valueOf(status));
                            NeloLog.error(NELO_ERROR_CODE, NELO_ERROR_RETRY_MESSAGE);
                            NeloLog.flush();
                            NeloLog.removeCustomMessage(NELO_PICK_STATUS);
                        }
                	}
                }
            }

            if (false == success) {
                // progress 수행시 예외가 발생했다면 다시 진행할 수 있도록 초기화
                uploadState.setProgress(state, 0);
                uploadState.setState(state, 4);
                uploadState.setMessage(state, lastErrorMessage);
            }

            return success;
        }
        
        /**
         * Waits up to 10 000 ms, returning early if the worker is notified.
         */
        private void retrySleep(final int count){
        	// retry at fixed interval 10 sec
        	        	
        	final int SLEEP_TIME = 1000 * 10; 
        	waitForUpload(SLEEP_TIME);
        	return;
        }

        /**
         * Posts the entry's PostWrite with the rebuilt bitmap and returns true when PostAPI
         * returns a post or the server reports a duplicate post. Other failures set
         * lastErrorMessage from the status code or exception class; an unauthorized failure
         * instead notifies the callback listener. The bitmap is freed in every case.
         */
        private boolean callApi(UploadState.State state,  UploadObject objectBound,  boolean showException) {
            LOG.debug("UploadManager.callApi()");

            boolean success = false;

            PostWrite postWrite = objectBound.postWrite;
            Bitmap bitmap = objectBound.getMakeBitmap();

            try {
                lastErrorMessage = "";

                PostAPI postAPI = new PostAPI();
                Post post = postAPI.postImage(postWrite, bitmap, callApiListener.prepare(state));
                if (post != null) {
                    success = true;
                }

            } catch (Exception e2) {
                LOG.debug(String.format("UploadManager.callApi() - Exception %s", e2.getMessage()));

                // parameter : media 로 업로드 하고자 하는 이미지 파일을 가르키고 있으면
                // 해당 파일을 저장하고
                if (null != postWrite.media) {
                    String path = UploadUtils.getUploadObjectPathFile(objectBound.id);
                    objectBound.save(path);
                }

                if(e2 instanceof InvalidStatusCodeExceptionEx) {
	                InvalidStatusCodeExceptionEx exp =(InvalidStatusCodeExceptionEx)e2;
					ErrorCode ec = ErrorCode.valueOf(exp.actualCode);
					switch(ec) {
						case CODE_DUPLICATE_POST: // 중복 포스팅
							success = true;
							break;
						default:
							lastErrorMessage =String.valueOf(exp.actualCode);
							break;
					}
	            }
                else if(e2 instanceof InvalidStatusCodeException) // common api exception
	            {
	                InvalidStatusCodeException exp =(InvalidStatusCodeException)e2;

	                 lastErrorMessage =String.valueOf(exp.actualCode);
	            }
				else if (e2 instanceof UnauthorizedException) { // 로그인하지 않넌 유저
					if (callbackChangeListener != null){
						callbackChangeListener.changeState(uploadState, 0, 7);
					}
				} else {
	        	    lastErrorMessage = e2.getClass().getSimpleName();
	            }

                // Shown only on the last attempt and not for a duplicate post, which counts as
                // success.
                if (true == showException && false == success) {
                    final Exception e3 = e2;
                    // UI Thread For Toast

                    mainHandler.post(new Runnable(){
                        public void run() {
                            ToastUx.showExceptionError(e3);
                        }
                    });
                }

                if(false == success) {

    				// The report joins the stored message with the exception text and adds the
    				// network type (-1 without a connection); both custom fields are removed after
    				// the flush, keeping them to this report.
    				String pickError = lastErrorMessage + " " + e2.getMessage();
    				int status = -1;
    				Context context = PickApplication.getContext();
    				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    				NetworkInfo info = manager.getActiveNetworkInfo();
    				if (info != null) {
    					status = info.getType();
    				}

                    if (!isNeloDisable()) {
                        NeloLog.putCustomMessage(NELO_PICK_ERROR, pickError);
                        NeloLog.putCustomMessage(NELO_PICK_STATUS, String.valueOf(status));
                        NeloLog.error(NELO_ERROR_CODE, NELO_ERROR_UPLOAD_FAIL_MESSAGE);
                        NeloLog.flush();
                        NeloLog.removeCustomMessage(NELO_PICK_ERROR);
                        NeloLog.removeCustomMessage(NELO_PICK_STATUS);
                    }
    			}
            } finally {
                // Only the decoded bitmap is freed; the stored bytes in objectBound remain for the
                // next attempt.
                if (null != bitmap) {
                    bitmap.recycle();
                }
            }

            return success;
        }

        private void waitForUpload() {
            waitForUpload(-1);
        }

        /**
         * A sleep of -1 waits without limit; any other value is a timeout in milliseconds.
         * Interrupts are printed and treated as a wake-up.
         */
        private void waitForUpload(long sleep) {
            LOG.debug(String.format("UploadManager.waitForUpload(%d)", sleep));

            try {
                // The latch is replaced under the same lock that notifyForUpload() uses. A notify
                // that arrives before this point is kept as pending, and the wait returns at once.
                synchronized (this) {
                    if (pending) {
                        pending = false;
                        return;
                    }
                    latch = new CountDownLatch(1);
                }
                if(-1 == sleep) {
                    latch.await();
                } else {
                    latch.await(sleep, TimeUnit.MILLISECONDS);
                }
                // Cleared after waking so the notify that ended this wait does not also cut short
                // the next one.
                synchronized (this) {
                    pending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Marks pending and releases any current latch, so the worker wakes whether it is already
         * waiting or just about to wait.
         */
        public void notifyForUpload() {
            LOG.debug("UploadManager.notifyForUpload()");

            synchronized (this) {
            	  pending = true;
            	  if(null != latch) {
                    latch.countDown();
            	  }
            }
        }

        /**
         * run is volatile and the notify wakes a sleeping worker, so the loop exits at its next
         * check; a post already running is not interrupted here.
         */
        public void end() {
            run = false;
            notifyForUpload();
        }
    }


    /**
     * Carries PostAPI progress and cancellation to the queue entry being posted; one instance is
     * reused for every post.
     */
    private class CallApiListener implements PostAPI.PostListener {
        private UploadState.State state;
        private volatile boolean cancel = false;

        /**
         * Called before each post: binds the entry that receives progress and clears any earlier
         * cancel.
         */
        public PostAPI.PostListener prepare(UploadState.State state) {
            this.state = state;
            cancel = false;
            return this;
        }

        public void cancel() {
            cancel = true;
        }

        /**
         * Example: 500 of 2000 bytes sent gives 25. Progress only increases and is capped at 99
         * here, so 100 is set only by commit() after the post returns. A total of 0 reports 0.
         */
        @Override
        public void onProgressPost(long total, long send) {
            if(null != state) {
                int progress = 0;
                if(0 == total) {
                    progress = 0;
                } else {
                    progress = (int)(100 * send / total);
                }
                if(progress >= 100) {
                	uploadState.setProgress(state, 99);
                }
                else if(state.getProgress() < progress) {
                    uploadState.setProgress(state, progress);
                }
            }
        }

        @Override
        public boolean isCanceled() {
            return cancel;
        }

    }

	/**
	 * Reads the neloDisable flag from the logged-in user's cached profile; returns false when not
	 * logged in, when no user hash or cached profile exists, or when any exception occurs.
	 */
	public boolean isNeloDisable() {

		boolean retVal = false;

		try {
			boolean isLogin = LoginFacade.isLogined();
			if (true == isLogin) {
				String userHash = UserProfileHelper.getUserHash();
				if (TextUtils.isEmpty(userHash) == false) {
					UserProfile loginUserProfile = UserProfileHelper.loadUserProfileInCache(userHash);
					if (loginUserProfile != null) {
						retVal = loginUserProfile.neloDisable;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retVal;
	}
}
