package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.stub.PickApiServer;

/** Find friends from the main screen: a nickname search lists the user the server knows. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendFragmentActivityTest {
    private PickUiTestSupport servers;
    private UserProfile sora;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        sora = new UserProfileAPI().getUserProfileInformation(PickApiServer.userHashOf("sora"));
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void nicknameSearchListsTheUser() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.search_friends).performClick();
        final SearchFriendFragmentActivity search = PickUiTestSupport.next(main, SearchFriendFragmentActivity.class);

        // it opens on the LINE tab; the Pick tab searches by nickname
        search.findViewById(R.id.search_pick_friend).performClick();
        PickUiTestSupport.waitFor(() -> search.findViewById(R.id.find_friend_edit_text) != null);
        EditText edit = (EditText) search.findViewById(R.id.find_friend_edit_text);
        edit.setText(sora.userNick);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        PickUiTestSupport.waitFor(() -> PickUiTestSupport.findText(search.findViewById(R.id.refreshable_list), sora.userNick) != null);
    }
}
