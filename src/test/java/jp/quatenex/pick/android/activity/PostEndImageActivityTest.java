/*
 * Drives the post detail screen and the screens it opens under Robolectric, against servers that
 * PickUiTestSupport starts in setUp and stops in tearDown. Each case starts logged in and with one
 * image post uploaded through PostAPI: a 640x480 red bitmap captioned sunset. The map case also
 * posts a second, located post over raw HTTP. A case builds an activity from an intent and waits,
 * by idling the main looper, until server data shows. It then acts on views and picks up the next
 * screen through PickUiTestSupport.next or the shadow's started intents, checking what that screen
 * shows or what the server now holds.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.imagefactory.provider.TaskManager;
import com.google.android.maps.MapView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jp.quatenex.pick.android.model.domain.post.Location;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;

/** A photo post: tapped in its detail it opens full screen; a post's place, sent by another client, opens on the map; its author modifies its caption from the detail's more button. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostEndImageActivityTest {
    /**
     * Handle on the started servers; its fixture's server port also gives the raw HTTP request in
     * the map case its address.
     */
    private PickUiTestSupport servers;
    /**
     * The post uploaded in setUp; its postId opens the detail screen and its media is handed
     * straight to the image viewer.
     */
    private Post post;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        // The login comes before the upload below, which goes to the same servers.
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Apart from the type and caption, the arguments are zeros, empty lists, null and false;
        // the returned Post carries the postId and media the cases use.
        post = new PostAPI().postImage(new PostWrite(PostType.IMAGE, 0, 0, "sunset", new ArrayList<BaseUser>(), false,
                new ArrayList<Tag>(), null, false), photo, null);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * Sends a down and an up event at the view's local point (5,5), 50 ms apart, so a handler on
     * the touch path sees a full tap, which performClick would not deliver. It then advances the
     * paused main looper 500 ms so posted click work and short animations run.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Depth-first search, in child order, for the first ImageView that holds a drawable; it
     * returns null when none has one yet, which the wait below keeps polling on.
     */
    private static ImageView shownImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = shownImage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappedPhotoOpensFullScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostEndActivity.class);
        intent.putExtra("postId", post.postId);
        // setup() runs create, start, resume and visible; the post loads afterwards, so the case
        // waits for its caption to appear.
        final PostEndActivity detail = Robolectric.buildActivity(PostEndActivity.class, intent).setup().get();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(detail, "sunset"));

        // The whole media area is tapped with real touch events, not performClick.
        tap(detail.findViewById(R.id.media_layout));
        final PostEndImageActivity image = PickUiTestSupport.next(detail, PostEndImageActivity.class);
        // the enter animation ends on the pager, whose page shows the photo from the server
        PickUiTestSupport.waitFor(() -> image.findViewById(R.id.post_animview).getVisibility() == View.GONE
                && shownImage(image.findViewById(R.id.end_image_viewpager)) != null);
        // One post with one photo gives a pager with exactly one page.
        assertEquals(1, ((ViewPager) image.findViewById(R.id.end_image_viewpager)).getAdapter().getCount());
    }

    @Test
    public void closedViewerLeavesNoImageTaskListenerBehind() throws Exception {
        // Reads TaskManager's static listener list by reflection; get(null) works because the
        // field is static, and the list object read here is the one measured again after destroy.
        java.lang.reflect.Field field = TaskManager.class.getDeclaredField("onTaskListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(null);
        int before = listeners.size();
        // The viewer is opened directly with the extras it reads, the post's media and a source
        // rectangle, skipping the detail screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostEndImageActivity.class);
        intent.putExtra("mediaModel", post.media);
        intent.putExtra("imageRect", new Rect(0, 0, 100, 100));

        // Runs the full lifecycle to destroy; the count matches only if whatever listener the
        // viewer added is gone by then.
        Robolectric.buildActivity(PostEndImageActivity.class, intent).setup().pause().stop().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void placeOpensOnTheMapOnlyWhereTheMapsLibraryIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location place = new Location();
        // 35.6 degrees is 35600000 in microdegrees, the value the map centre is checked against
        // below.
        place.latitude = 35.6;
        place.longitude = 139.7;
        place.spotTitle = "Tokyo Tower";
        // The map screen must display this distance text, which shows the location reached it.
        place.locationInListInfo = "1.2km";

        // the app's post screen sends no place: another client posts one with its place
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + servers.fixture.server.getPort() + "/post2").openConnection();
        // Sends a Cookie header carrying the same user name that setUp logged in with.
        other.setRequestProperty("Cookie", "NJID_AUT=mio");
        // setDoOutput makes the connection send a body, which for HttpURLConnection turns the
        // request into a POST.
        other.setDoOutput(true);
        JsonObject sent = new JsonObject();
        sent.addProperty("postText", "at the tower");
        // Gson writes the Location's fields by name, so the body holds postText plus a location
        // object.
        sent.add("location", new Gson().toJsonTree(place));
        other.getOutputStream().write(sent.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request and returns the reply; the new post's id sits
        // under result.postId.
        JsonObject placed = JsonParser.parseString(new String(other.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        Intent detailIntent = new Intent(app, PostEndActivity.class);
        detailIntent.putExtra("postId", placed.getAsJsonObject("result").get("postId").getAsLong());
        final PostEndActivity detail = Robolectric.buildActivity(PostEndActivity.class, detailIntent).setup().get();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(detail, "Tokyo Tower"));
        // Clears intents started while the detail loaded, so the next check sees only what the
        // click starts.
        shadowOf(detail).clearNextStartedActivities();

        PickUiTestSupport.findText(detail.getWindow().getDecorView(), "Tokyo Tower").performClick();
        // With the maps shared library not yet registered, the click starts nothing.
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Registers the library name with the shadow package manager; after this, the same click
        // opens the map.
        shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.google.android.maps");
        PickUiTestSupport.findText(detail.getWindow().getDecorView(), "Tokyo Tower").performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The started intent is replayed into a real map activity to check what it received.
        PostMapDetailActivity map = Robolectric.buildActivity(PostMapDetailActivity.class, intent).setup().get();
        assertTrue(PickUiTestSupport.showsText(map, "1.2km"));
        MapView mapView = (MapView) map.findViewById(R.id.map);
        assertEquals(35600000, mapView.getMapCenter().getLatitudeE6());
        // Exactly one overlay sits on the map for the single place.
        assertEquals(1, mapView.getOverlays().size());
    }

    @Test
    public void authorModifiesTheCaptionFromTheDetailsMoreButton() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostEndActivity.class);
        open.putExtra("postId", post.postId);
        final PostEndActivity end = Robolectric.buildActivity(PostEndActivity.class, open).setup().get();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(end, "sunset"));

        // On the author's own post, the more button leads to the edit screen.
        end.findViewById(R.id.more_btn).performClick();
        final PostCommitActivity commit = PickUiTestSupport.next(end, PostCommitActivity.class);
        EditText editor = (EditText) commit.findViewById(R.id.write_editor);
        // The editor opens prefilled with the current caption.
        assertEquals("sunset", editor.getText().toString());
        editor.setText("sunset over the bay");
        commit.findViewById(R.id.post_btn).performClick();

        // The edit screen finishing marks the end of the update before the checks.
        PickUiTestSupport.waitFor(() -> commit.isFinishing());
        // Checks both the server copy, fetched again, and the Post handed back in the result
        // intent under postModel.
        assertEquals("sunset over the bay", new PostAPI().getPost(post.postId, null).postText);
        assertEquals("sunset over the bay", ((Post) shadowOf(commit).getResultIntent().getSerializableExtra("postModel")).postText);
    }
}
