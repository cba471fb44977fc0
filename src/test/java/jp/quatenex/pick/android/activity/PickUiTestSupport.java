package jp.quatenex.pick.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import jp.quatenex.pick.android.api.PickServerFixture;
import jp.quatenex.pick.android.common.helper.CustomAsyncTask;
import jp.quatenex.pick.android.share.model.Twitter;


/**
 * The stand-in API server with a logged-in user (the social-core part's PickServerFixture, which
 * points the app at it through its settings file), and waits for the screens' background work.
 */
public final class PickUiTestSupport {
    public PickServerFixture fixture;

    /** Starts the server and configures the app; call in @Before. */
    public static PickUiTestSupport start() throws Exception {
        PickUiTestSupport s = new PickUiTestSupport();
        // Creating the fixture starts the server. Each test that calls start gets its own server.
        s.fixture = new PickServerFixture();
        return s;
    }

    /** Connects a Twitter account on the device, as the app keeps it after its sign-in. */
    public static void connectTwitter(Context context, String accessToken) {
        // The service callback is empty because only the account as saved to storage matters to
        // the screens.
        Twitter account = new Twitter(context, service -> { });
        account.setAccessToken(accessToken);
        account.setAccessTokenSecret("secret");
        account.save();
    }

    /** Logs in as the user the stand-in knows by this token. */
    public void logIn(Context context, String token) {
        fixture.login(context, token);
    }

    /**
     * Stops the server once the screens' background requests have ended and their results have
     * run, so that none ends against a stopped server while a later test starts.
     */
    public void stop() {
        waitForBackgroundTasks();
        // The order matters: stopping first would let requests still in flight end against a
        // closed server.
        fixture.stop();
    }

    /** Runs the main looper until the screens' background requests have ended and their results have run. */
    public static void waitForBackgroundTasks() {
        // getActiveCount and getQueue exist only on ThreadPoolExecutor, so CustomAsyncTask's pool
        // must be one or this cast throws.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CustomAsyncTask.THREAD_POOL_EXECUTOR;
        // After 10 s it stops waiting without failing, so a stuck task cannot hang stop().
        long end = System.currentTimeMillis() + 10000;
        do {
            // Each round lets the workers run for 10 ms and then runs what they posted to the main
            // looper. A posted result may start another task, which the next round then waits for.
            LockSupport.parkNanos(10000000L);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        // This runs results posted by the last task after the pool has emptied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Unlike waitForBackgroundTasks, this fails with an AssertionError after 10 s. A condition
        // that already holds returns at once, without moving the clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The real sleep lets background threads move on. The idle then runs their posted
            // results.
            Thread.sleep(10);
            // the clock moves with the wait, so the screen's layout passes (frame callbacks) run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Opens the screen the activity started last, from the intent it started it with. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A null intent means nothing was started, and the message then reads "started null".
        // getNextStartedActivity consumes the intent, so calling this twice expects two starts.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent + ", not " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether a shown TextView of the activity holds the text. */
    public static boolean showsText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** Whether a shown TextView under the view holds the text. */
    public static boolean showsText(View view, String text) {
        return findText(view, text) != null;
    }

    /** The first EditText under the view. */
    public static View findEditor(View view) {
        // Visibility is not checked here, unlike findText.
        if (view instanceof android.widget.EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findEditor(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Finds the first visible TextView under the view whose text contains the given text,
     * searching depth-first. Returns null if there is none.
     */
    public static TextView findText(View view, String text) {
        // Both INVISIBLE and GONE skip the whole subtree, because a hidden parent hides its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
