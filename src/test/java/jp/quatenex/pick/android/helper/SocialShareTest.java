/*
 * Calls SocialHelper.twitterShareLink from a bare Activity, then checks both the listener's
 * outcome and the request the stub server recorded. The listener appends to a list that the test
 * polls from its own thread while pumping the main looper, so callbacks posted there can run. Up
 * to 400 rounds of 25 ms give about ten seconds before the assertion fails.
 */
package jp.quatenex.pick.android.helper;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.api.PickServerFixture;

/** Sharing a link to Twitter through the server, as the share input dialog does. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SocialShareTest {
    /**
     * Stub server plus login; its server keeps each share request it receives as JSON in shares.
     */
    private PickServerFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new PickServerFixture();
        fixture.login(RuntimeEnvironment.getApplication(), "alice");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void twitterShareReachesTheServerWithTokenLinkAndText() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> results = new ArrayList<String>();
        SocialHelper.twitterShareLink(activity, "token", "secret", "look at this", "http://pick.example/post/1",
                new SocialHelper.OnResultListener() {
                    public void onSucceed() { results.add("ok"); }
                    public void onFail(String errorMessage) { results.add("fail " + errorMessage); }
                }, true, false);
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Comparing the list's string form checks at once that exactly one callback ran and that
        // it was onSucceed; a failure shows its message in the assertion.
        assertEquals("[ok]", results.toString());
        // Each field sent is checked against the argument it came from, with the SNS type coded as
        // tw.
        JsonObject shared = fixture.server.shares.get(0);
        assertEquals("tw", shared.get("snsTypeCode").getAsString());
        assertEquals("token", shared.get("accessToken").getAsString());
        assertEquals("secret", shared.get("accessTokenSecret").getAsString());
        assertEquals("http://pick.example/post/1", shared.get("url").getAsString());
        assertEquals("look at this", shared.get("text").getAsString());
    }
}
