package jp.quatenex.pick.android.common.helper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * An AsyncTask of its own, the same on every OS version: doInBackground runs on the executor given
 * (a shared thread pool for execute and executeMutiThreaded, one shared worker thread for
 * executeSingleThreaded), the other callbacks on the main thread. A task runs once. When the
 * executor refuses the task, onRejected is called instead of any other callback.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> implements RejectionAware {

    /**
     * The pool keeps 5 threads. It makes more, up to 128, only once the 10-slot queue is full.
     * With 128 running and 10 waiting, execute is refused and onRejected runs.
     */
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    /**
     * Threads above the five core ones end after one idle second.
     */
    private static final int KEEP_ALIVE_SECONDS = 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Both executors share this factory, so the numbers count threads of either kind.
            return new Thread(r, "CustomAsyncTask #" + count.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(10);

    /** The shared thread pool. */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);

    /** The shared worker thread: tasks given to it run one at a time in the order given. */
    public static final Executor SINGLE_THREAD_EXECUTOR = getNewSingleThreadExecutor();

    private static Handler handler;

    private final WorkerRunnable<Params, Result> worker;
    private final FutureTask<Result> future;

    private volatile AsyncTask.Status status = AsyncTask.Status.PENDING;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    /**
     * @return a new executor with one worker thread, running what it is given in order
     */
    public static ExecutorService getNewSingleThreadExecutor() {
        return Executors.newSingleThreadExecutor(THREAD_FACTORY);
    }

    /**
     * Made on first use; synchronized so two worker threads cannot each make a handler. The main
     * looper puts every posted callback on the main thread.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public CustomAsyncTask() {
        worker = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Set before doInBackground, so done() knows the result is posted here and does
                // not post it a second time.
                taskInvoked.set(true);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                return postResult(doInBackground(params));
            }
        };

        future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                    // done() runs after call() returns or throws, or when the future is cancelled.
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                    // Interrupted while waiting for our own result: nothing to deliver.
                } catch (ExecutionException e) {
                    // Rethrown on the worker thread; no main-thread callback follows.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Cancelled before call() began: finish gets null, so onCancelled(null) runs.
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    private void postResultIfNotInvoked(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private Result postResult(final Result result) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                finish(result);
            }
        });
        return result;
    }

    public final AsyncTask.Status getStatus() {
        return status;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Called on the calling thread when the executor refuses the task.
     */
    @Override
    public void onRejected() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Cancels the task: onPostExecute will not be called, onCancelled will be once
     * doInBackground has returned (or at once, when it has not started).
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Set before the future is cancelled, so finish sees the task as cancelled whichever way
        // it is reached. A cancel that comes after doInBackground returned but before finish runs
        // still turns onPostExecute into onCancelled.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return future.get(timeout, unit);
    }

    /** Runs the task on the shared thread pool. */
    public final CustomAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /** Runs the task on the shared thread pool. */
    public final CustomAsyncTask<Params, Progress, Result> executeMutiThreaded(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /** Runs the task on the shared worker thread, after the tasks given to it before. */
    public final CustomAsyncTask<Params, Progress, Result> executeSingleThreaded(Params... params) {
        return executeOnExecutor(SINGLE_THREAD_EXECUTOR, params);
    }

    /**
     * Runs the task on the given executor; onPreExecute runs first, on the calling thread.
     *
     * @throws IllegalStateException when the task is running or has run
     */
    public final CustomAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        if (status != AsyncTask.Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Set before onPreExecute, so a second execute from inside it throws.
        status = AsyncTask.Status.RUNNING;

        onPreExecute();

        // Set before the executor can start call(), which reads them.
        worker.params = params;
        try {
            exec.execute(future);
        } catch (RejectedExecutionException e) {
            // onPreExecute has already run; no other callback will, and the task cannot be run
            // again.
            status = AsyncTask.Status.FINISHED;
            onRejected();
        }

        return this;
    }

    /**
     * Hands values to onProgressUpdate on the main thread, unless the task is cancelled.
     */
    protected final void publishProgress(final Progress... values) {
        // Checked only when publishing: progress already posted is still delivered after a cancel.
        if (!isCancelled()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        // Set after the callback, so getStatus still reads RUNNING inside onPostExecute and
        // onCancelled.
        status = AsyncTask.Status.FINISHED;
    }

    private abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] params;
    }
}
