package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;

/** The launcher: the main screen lists the posts the server has, in its hot pick section. */
@RunWith(RobolectricTestRunner.class)
public class MainFrameFragmentActivityTest {
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "hana");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void mainScreenListsPostsFromTheServer() throws Exception {
        new PostAPI().postText(0, 0, "morning at the harbour", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);

        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();

        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(main, "morning at the harbour"));
    }
}
