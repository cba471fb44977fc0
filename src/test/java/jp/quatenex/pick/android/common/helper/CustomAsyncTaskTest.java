/*
 * Pins down the behaviour of CustomAsyncTask and the helpers built on it. It covers the order and
 * threads of callbacks, single execution, cancellation, refusal by an executor, how a command's
 * result reaches onResult, and one-after-another running on a single thread. Each case records
 * what its callbacks see into a list and compares the list's string form, so the exact order of
 * entries is part of every assertion. Callbacks arrive through the Robolectric main looper, so
 * runMainUntil pumps that looper while background threads finish, giving up after 5 seconds.
 */
package jp.quatenex.pick.android.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import android.os.AsyncTask;
import android.os.Looper;

import jp.quatenex.pick.android.common.exception.CancelledException;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;

/**
 * The rules of the application's own AsyncTask that its tasks rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomAsyncTaskTest {

    /**
     * Synchronized because worker threads and the main thread both append to it. JUnit builds a
     * new instance for each test method, so cases don't share it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** Runs the main looper until the condition holds (or 5 seconds pass). */
    private static void runMainUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // idle runs only what is already due on the main looper. The short sleep gives the worker
        // thread time to post its next callback before the next pass.
        final long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The condition is checked again after the loop, so reaching the deadline fails the case
        // instead of passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void callbacksRunInOrderWithTheBackgroundWorkOffTheMainThread() throws Exception {
        // The test runs on the main looper's thread under Robolectric, so comparing with this
        // thread tells whether a callback ran on the main thread.
        final Thread main = Thread.currentThread();
        final CustomAsyncTask<String, Integer, String> task = new CustomAsyncTask<String, Integer, String>() {
            @Override
            protected void onPreExecute() {
                events.add("pre " + (Thread.currentThread() == main));
            }

            @Override
            protected String doInBackground(String... params) {
                events.add("background " + (Thread.currentThread() == main) + " " + params[0]);
                // The expected list shows that progress published from the worker reaches
                // onProgressUpdate before onPostExecute.
                publishProgress(50);
                return params[0] + "!";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                events.add("progress " + values[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                events.add("post " + (Thread.currentThread() == main) + " " + result);
            }
        };
        task.execute("x");
        // The status is already RUNNING when execute returns, before the looper has been pumped.
        assertEquals(AsyncTask.Status.RUNNING, task.getStatus());
        runMainUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals("[pre true, background false x, progress 50, post true x!]", events.toString());

        // A second execute on a finished task must throw IllegalStateException.
        try {
            task.execute("again");
            fail("a task runs only once");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aCancelledTaskReportsOnCancelledInsteadOfOnPostExecute() throws Exception {
        // The latch makes sure doInBackground is already sleeping when cancel is called, so
        // cancel(true) interrupts a running task rather than one that never started.
        final CountDownLatch started = new CountDownLatch(1);
        final CustomAsyncTask<Void, Void, String> task = new CustomAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                started.countDown();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // The expected list needs isCancelled to be true already when the interrupt
                    // lands.
                    events.add("interrupted " + isCancelled());
                }
                // This return value still reaches onCancelled as its argument, and onPostExecute
                // is never called.
                return "late";
            }

            @Override
            protected void onPostExecute(String result) {
                events.add("post");
            }

            @Override
            protected void onCancelled(String result) {
                events.add("cancelled " + result);
            }
        };
        task.execute();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // cancel returns true because the task hasn't finished yet.
        assertTrue(task.cancel(true));
        runMainUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertEquals("[interrupted true, cancelled late]", events.toString());
    }

    @Test
    public void aRefusedTaskIsToldThroughOnRejected() throws Exception {
        // An executor that throws for every command, so execution can't even be queued.
        final Executor refusing = command -> {
            throw new RejectedExecutionException();
        };
        final List<String> dbEvents = new ArrayList<String>();
        final DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
            @Override
            protected boolean executeDbWork() {
                dbEvents.add("work");
                return true;
            }

            @Override
            protected void onSucceeded() {
                dbEvents.add("succeeded");
            }

            @Override
            protected void onFailed() {
                dbEvents.add("failed");
            }
        };
        dbTask.executeOnExecutor(refusing);
        // No looper is pumped, so the refusal is handled before executeOnExecutor returns:
        // onFailed runs, executeDbWork never runs, and the status is FINISHED.
        assertEquals("[failed]", dbEvents.toString());
        assertEquals(AsyncTask.Status.FINISHED, dbTask.getStatus());

        // A serial task reports a refusal to its command once, as a failure.
        final List<String> results = new ArrayList<String>();
        final HandySerialAsyncTaskEx serial = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                results.add("ran");
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // e is the RejectedExecutionException itself, so its simple name is recorded
                // together with the false result.
                results.add(result + " " + e.getClass().getSimpleName());
            }
        });
        serial.executeOnExecutor(refusing);
        // onResult runs once, before executeOnExecutor returns, and the command body never runs.
        assertEquals("[false RejectedExecutionException]", results.toString());
    }

    @Test
    public void handyTasksHandTheCommandsResultOrExceptionToOnResult() throws Exception {
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                // The exception isn't thrown out of the task: it reaches onResult along with
                // false.
                throw new java.io.IOException("offline");
            }

            @Override
            public void onResult(boolean result, Exception e) {
                results.add(result + " " + e.getMessage());
            }
        }).execute();
        runMainUntil(() -> results.size() == 1);
        assertEquals("false offline", results.get(0));

        // Cancelling a serial task before it runs reports a CancelledException, once.
        final CountDownLatch release = new CountDownLatch(1);
        // The first task holds the executor's single thread until release counts down, so the
        // queued task is still waiting when it is cancelled.
        final Executor single = SerialAsyncTask.getNewSingleThreadedExecutor();
        single.execute(() -> {
            try {
                // The wait is capped at 5 seconds, so the thread is freed even if the test fails
                // before release.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that a throwing await clears.
                Thread.currentThread().interrupt();
            }
        });
        final List<Object> serialResults = Collections.synchronizedList(new ArrayList<Object>());
        final HandySerialAsyncTaskEx queued = new HandySerialAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                serialResults.add("ran");
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                serialResults.add(result);
                serialResults.add(e);
            }
        });
        queued.executeOnExecutor(single);
        // cancel(false) doesn't interrupt anything. The task is cancelled while still queued
        // behind the blocker.
        queued.cancel(false);
        release.countDown();
        runMainUntil(() -> queued.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(2, serialResults.size());
        // assertSame with Boolean.FALSE requires the same cached instance that autoboxing false
        // gives.
        assertSame(Boolean.FALSE, serialResults.get(0));
        assertTrue(serialResults.get(1) instanceof CancelledException);
        assertFalse(serialResults.contains("ran"));
    }

    @Test
    public void singleThreadedTasksRunOneAfterAnotherInOrder() throws Exception {
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        final List<CustomAsyncTask<Void, Void, Void>> tasks = new ArrayList<CustomAsyncTask<Void, Void, Void>>();
        // Three tasks are queued one after another through executeSingleThreaded. Their start and
        // end entries can only come out unmixed if each task runs after the previous one ends.
        for (int i = 0; i < 3; i++) {
            final int n = i;
            final CustomAsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    order.add("start " + n);
                    threads.add(Thread.currentThread());
                    order.add("end " + n);
                    return null;
                }
            };
            tasks.add(task);
            task.executeSingleThreaded();
        }
        // Waiting for the last task is enough, since the tasks run strictly in order.
        runMainUntil(() -> tasks.get(2).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("[start 0, end 0, start 1, end 1, start 2, end 2]", order.toString());
        // The first and third tasks ran on the same thread, and that thread isn't the test's own
        // thread.
        assertSame(threads.get(0), threads.get(2));
        assertNotSame(Thread.currentThread(), threads.get(0));
    }
}
