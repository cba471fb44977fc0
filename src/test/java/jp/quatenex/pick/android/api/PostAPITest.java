/*
 * Runs the post, pick, news, profile and link-shortening API classes against a local PickApiServer
 * that PickServerFixture starts and names in the settings file. Each test gets a new fixture, and
 * so a new server with no posts, logged in as "alice". Tests that need a second user call login
 * again with "bob", which replaces the stored cookie and user hash. After each test, tearDown
 * stops the server and deletes the settings file, so no posts, picks or addresses carry over to
 * the next test.
 */
package jp.quatenex.pick.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.NewsListContainer;
import jp.quatenex.pick.android.model.domain.news.News;
import jp.quatenex.pick.android.model.type.NewsType;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.model.type.StatusType;

/** The API layer against the stand-in server: post and feed, paging, error envelope, 401, ETag. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostAPITest {
    /**
     * Rebuilt for every test in setUp, so each test talks to a server on its own free port.
     */
    private PickServerFixture fixture;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Must come before getApplication: with lazy application loading the application is only
        // created there and reads the settings file then, so the file has to hold this server's
        // address already.
        fixture = new PickServerFixture();
        context = RuntimeEnvironment.getApplication();
        // Every test starts as "alice"; the server maps the token to a user, so "alice" and "bob"
        // are two distinct accounts.
        fixture.login(context, "alice");
    }

    @After
    public void tearDown() {
        // Deleting the settings file along with stopping the server keeps the next test from
        // reaching a port that is closed.
        fixture.stop();
    }

    /**
     * Posts text carrying a single tag named by the caller, with an empty user list; the other
     * arguments are the same in every test, so posts differ only in text and tag.
     */
    private Post post(String text, String tag) {
        Tag t = new Tag();
        t.tagName = tag;
        return new PostAPI().postText(0, 0, text, new ArrayList<BaseUser>(), false, Arrays.asList(t), null, false);
    }

    @Test
    public void postedTextComesBackInTheNewFeed() {
        Post posted = post("hello", "cat");
        // The server hands back the stored post with the id it assigned.
        assertTrue(posted.postId > 0);

        // Compare id 0 asks for the first page, newest first, with up to 20 entries.
        ListContainer<Post> feed = new PostAPI().getPostList(ListType.ALL_NEW_PICK, null, 0, 0, 20);
        Post first = feed.list.get(0);
        assertEquals(posted.postId, first.postId);
        assertEquals("hello", first.postText);
        assertEquals(PostType.TEXT, first.postType);
        assertEquals(StatusType.RELEASE, first.status);
        assertEquals("cat", first.tags.get(0).tagName);
        // The count is 1 only because the server was created for this test and holds no other
        // posts.
        assertEquals(1, feed.totalCount);
    }

    @Test
    public void feedPagesFollowCompareId() {
        post("one", "a");
        post("two", "a");
        Post newest = post("three", "a");

        PostAPI api = new PostAPI();
        // Three posts and a page size of 2: page 1 holds "three" then "two", and hasNext says more
        // remain.
        ListContainer<Post> page1 = api.getPostList(ListType.ALL_NEW_PICK, null, 0, 0, 2);
        assertEquals(2, page1.list.size());
        assertTrue(page1.hasNext);
        assertEquals(newest.postId, page1.list.get(0).postId);

        // The id of the oldest post on page 1 ("two") becomes the compare id, so page 2 holds the
        // posts older than it: only "one", with nothing after it.
        long last = page1.list.get(1).getId();
        ListContainer<Post> page2 = api.getPostList(ListType.ALL_NEW_PICK, null, 0, last, 2);
        assertEquals(1, page2.list.size());
        assertFalse(page2.hasNext);
        assertEquals("one", page2.list.get(0).postText);
    }

    @Test
    public void userListHasAnEntryPerUserWithTheirLatestPosts() {
        post("one", "a");
        post("two", "a");
        // From here on posts belong to bob; alice's two posts stay on the server.
        fixture.login(context, "bob");
        post("bob's", "a");

        // One entry per user, not per post; bob posted last, so his entry comes first.
        ListContainer<Post> users = new PostAPI().getPostList(ListType.ALL_USER_NEW_PICK, null, 0, 0, 20);
        assertEquals(2, users.list.size());
        Post bob = users.list.get(0);
        assertEquals("bob's", bob.latestPostList.get(0).postText);
        Post alice = users.list.get(1);
        // Alice's latest posts come newest first, "two" before "one", and each carries her nick.
        assertEquals(2, alice.latestPostList.size());
        assertEquals("two", alice.latestPostList.get(0).postText);
        assertEquals(alice.userNick, alice.latestPostList.get(1).userNick);
    }

    @Test
    public void errorEnvelopeBecomesExceptionWithItsCode() {
        Post posted = post("pick me", "a");
        fixture.login(context, "bob");
        PickAPI pickAPI = new PickAPI();
        // Bob picking alice's post for the first time succeeds and returns a result.
        assertNotNull(pickAPI.setPick(posted.postId));
        try {
            // Picking the same post again makes the server answer with an error envelope, which
            // PickAPI raises with the envelope's code in actualCode.
            pickAPI.setPick(posted.postId);
            fail("second pick must fail");
        } catch (InvalidStatusCodeExceptionEx e) {
            assertEquals(ErrorCode.CODE_ALREADY_PICKED_POST.code, e.actualCode);
        }
    }

    @Test
    public void pickBecomesNewsForThePostsOwner() {
        Post posted = post("pick me", "a");
        fixture.login(context, "bob");
        new PickAPI().setPick(posted.postId);
        // Read while still logged in as bob, so the nick is the picker's, to compare with the news
        // item's author.
        String bobNick = new UserProfileAPI().getUserProfileInformation(null).userNick;
        // News belongs to the post's owner, so the test switches back to alice before reading it.
        fixture.login(context, "alice");

        NewsListContainer news = new NewsAPI().getNewsList(NewsAPI.DEFAULT_NEWS_ID);
        assertEquals(1, news.list.size());
        News item = news.list.get(0);
        assertEquals(NewsType.PICK, item.newsType);
        assertEquals(posted.postId, item.postId);
        assertEquals(bobNick, item.createUserNick);
        // Alice has not read the news yet, so the single item counts as unconfirmed.
        assertEquals(1, news.unconfirmedNewsCount);
    }

    @Test
    public void loggedOutCallsAreUnauthorized() {
        // Clears the stored cookie and user hash, so the calls below go out with no login.
        fixture.logout(context);
        // checked before sending: friends lists need the login cookie
        try {
            new PostAPI().getPostList(ListType.FRIENDS_NEW_PICK, null, 0, 0, 20);
            fail("friends feed needs a login");
        } catch (UnauthorizedException expected) {
        }
        // answered by the server: error code 401 in the envelope
        try {
            new PickAPI().setPick(1L);
            fail("pick needs a login");
        } catch (UnauthorizedException expected) {
        }
    }

    @Test
    public void shareLinkIsShortenedByTheServer() {
        // The short link is built on the API server address from the settings file, followed by
        // "/s/".
        String shortUrl = new InfraAPI().getShortUrl("http://pick.example/user/1");
        assertTrue(shortUrl, shortUrl.startsWith(jp.quatenex.pick.android.api.helper.PickBaseApi.serverType.getApiServer() + "/s/"));
        // Asking again for the same long link gives the same short link, not a new one.
        assertEquals(shortUrl, new InfraAPI().getShortUrl("http://pick.example/user/1"));
    }

    @Test
    public void unchangedListAnswers304WithItsETag() {
        post("cached", "a");
        HashMap<String, String> etags = new HashMap<String, String>();
        PostAPI api = new PostAPI();
        // The API fills this map with the ETag of each list it receives and sends it back on the
        // next identical request.
        api.useEtag(etags);
        assertEquals(1, api.getPostList(ListType.ALL_NEW_PICK, null, 0, 0, 20).list.size());
        // One list fetched, so exactly one ETag is stored.
        assertEquals(1, etags.size());
        try {
            // The same request now carries the stored ETag; the list is unchanged, so the server
            // answers 304, which the API raises as NotModifiedException.
            api.getPostList(ListType.ALL_NEW_PICK, null, 0, 0, 20);
            fail("same list must be not modified");
        } catch (NotModifiedException expected) {
        }
        // A new post changes the list, so the same request with the old ETag gets a full answer
        // holding both posts.
        post("new one", "a");
        assertEquals(2, api.getPostList(ListType.ALL_NEW_PICK, null, 0, 0, 20).list.size());
    }
}
