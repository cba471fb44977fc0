/*
 * Runs a direct-message screen against the local stub servers. setUp logs in as sora, requests
 * sora's profile, then logs in as mio, who does the sending. open() starts from the main activity
 * and returns the DmDetailActivity it launches for sora. Each test types into the send field and
 * taps send, then reads the conversation back from the server through DmAPI.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.DmAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.dm.DirectMessage;
import jp.quatenex.pick.stub.PickApiServer;

/** A direct-message conversation: a message reaches the partner and shows; a blank one is not sent. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DmDetailActivityTest {
    private PickUiTestSupport servers;
    /**
     * The user hash the stub server gives sora; it names the conversation partner both in the
     * screen's intent and in the API query.
     */
    private final String soraHash = PickApiServer.userHashOf("sora");

    @Before
    public void setUp() throws Exception {
        // Started fresh for every test and stopped in tearDown.
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        // Requested while logged in as sora, before switching to mio.
        new UserProfileAPI().getUserProfileInformation(soraHash);
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private DmDetailActivity open() {
        // The main activity is what opens the DM screen; next() returns the DmDetailActivity it
        // started.
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        DmDetailActivity.startActivity(main, "sora", soraHash);
        return PickUiTestSupport.next(main, DmDetailActivity.class);
    }

    private List<DirectMessage> conversation() {
        // Reads the first page of the conversation with sora from the server.
        return new DmAPI().getEachUserDmList(soraHash, 0).list;
    }

    @Test
    public void messageReachesThePartnerAndShows() throws Exception {
        final DmDetailActivity dm = open();
        ((EditText) dm.findViewById(R.id.send_edit)).setText("see you at noon");
        dm.findViewById(R.id.send_button).performClick();

        // Waits until the sent text appears on screen.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(dm, "see you at noon"));
        // The server stored the message exactly as typed.
        assertEquals("see you at noon", conversation().get(0).messageText);
    }

    @Test
    public void blankMessageIsNotSent() throws Exception {
        final DmDetailActivity dm = open();
        ((EditText) dm.findViewById(R.id.send_edit)).setText("  ");
        dm.findViewById(R.id.send_button).performClick();
        PickUiTestSupport.waitFor(() -> true);

        // The server holds no message, so the blank text was never sent.
        assertTrue(conversation().isEmpty());
    }
}
