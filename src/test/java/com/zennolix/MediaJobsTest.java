/*
 * Drives the gallery, school information and live streaming screens end to end, starting from a
 * login against the in-process test server. Each test either runs on the server's default demo
 * data or edits the live JSON under media/demo before logging in, so that the first fetch a screen
 * makes already sees the change. The helpers albums and channels open a menu and return only once
 * its first content is on screen, so tests can read and tap rows right away. Results are checked
 * through visible views, the activities and intents that Robolectric records as started, and the
 * server's request log.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.fragments.livestreaming.FullViewStreaming;
import com.zennolix.fragments.livestreaming.StreamChannel;
import com.zennolix.player.PlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.gallery.GalleryFragment;
import app.schoolinfo.SchoolInfoFragment;

/** The media jobs (gallery, school information, live streaming), each reached from the app's start. */
public class MediaJobsTest extends AppTestBase {

    /**
     * Returns the live "demo" object, not a copy, so a put or remove here changes what the server
     * answers on every later request.
     */
    private JSONObject demoMedia() throws Exception {
        return server.data().getJSONObject("media").getJSONObject("demo");
    }

    /**
     * Counts exact matches of one request string in the server's log. For example, a count of 2
     * for "GET eView" means one reload after the initial channel fetch.
     */
    private static long count(java.util.List<String> requests, String request) {
        return requests.stream().filter(request::equals).count();
    }

    // ---- gallery ----

    private RecyclerView albums(HomeScreen home) throws Exception {
        // The cast makes the test fail at once if menu 9 opens anything other than the gallery.
        GalleryFragment gallery = (GalleryFragment) openMenu(home, 9, Fragment.class);
        RecyclerView list = gallery.getView().findViewById(R.id.updates);
        // Returning only after a row is bound lets callers read and click child views without a
        // further wait.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void galleryAlbumOpensItsPhotos() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        RecyclerView list = albums(home);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Annual Day", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("3 photos", ((TextView) first.findViewById(R.id.count)).getText().toString());
        // Robolectric records started activities but does not launch them, so the intent is taken
        // from the shadow and the screen is opened by hand.
        first.performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowImages.class.getName(), intent.getComponent().getClassName());
        ShowImages images = open(ShowImages.class, intent);
        assertEquals("1 / 3", ((TextView) images.findViewById(R.id.tvImageCounter)).getText().toString());
        assertEquals(View.VISIBLE, images.findViewById(R.id.ivShareImage).getVisibility());
        // The album's video plays on a tap.
        ViewPager pager = images.findViewById(R.id.imagesPager);
        // In this album the video is the page at index 2. Idling the main looper lets the pager
        // build that page's views before the loop searches them.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // Clicks every pager child that has a click listener, because the child index the pager
        // gives the video page is not fixed.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).hasOnClickListeners())
                pager.getChildAt(i).performClick();
        Intent play = shadowOf(images).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://demo.school-portal.example/media/gallery/71/dance.mp4", play.getStringExtra("path"));
    }

    @Test
    public void emptyAlbumShowsServerMessageAndOpensNothing() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        RecyclerView list = albums(home);
        // Child 1 is the second album, which has no photos, so the tap yields the server's
        // snackbar message and no started activity.
        list.getChildAt(1).performClick();
        waitFor(() -> snackbarText(home) != null);
        assertEquals("No photos have been added to this album yet.", snackbarText(home));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void ceoGalleryComesFromTheCurrentSchool() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        RecyclerView list = albums(home);
        assertEquals("Annual Day", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void schoolWithoutAlbumsShowsEmptyView() throws Exception {
        // Empties the album list before login so that the very first gallery fetch returns
        // nothing.
        demoMedia().put("albums", new JSONArray());
        HomeScreen home = loginToHome("staff", "staff123");
        GalleryFragment gallery = (GalleryFragment) openMenu(home, 9, Fragment.class);
        View empty = gallery.getView().findViewById(R.id.llEmptyView);
        // Waiting on the request as well as on visibility ties the check to the fetch having been
        // answered, not only to the view's state.
        waitFor(() -> server.requests().contains("GET gallery") && empty.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.no_images_posted_for_gallery),
                ((TextView) gallery.getView().findViewById(R.id.tvNoRecord)).getText().toString());
    }

    // ---- school information ----

    @Test
    public void schoolInfoShowsTextAndSlidesImages() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        SchoolInfoFragment info = (SchoolInfoFragment) openMenu(home, 10, Fragment.class);
        TextView description = info.getView().findViewById(R.id.description);
        // The description stays empty until the response is bound, so its length is the sign that
        // loading is done.
        waitFor(() -> description.getText().length() > 0);
        assertTrue(description.getText().toString().startsWith("Demo Public School was founded in 1998."));
        ViewPager pager = info.getView().findViewById(R.id.viewpager);
        // The four images give four pager pages and one bullet view per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((LinearLayout) info.getView().findViewById(R.id.bulletsLay)).getChildCount());
        // Five seconds of virtual time on the main looper are enough for the slider to advance by
        // itself from page 0 to page 1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void schoolWithoutInfoShowsServerMessage() throws Exception {
        // With school_info removed the server answers with a message instead of content, and the
        // pager adapter is expected to hold no pages.
        demoMedia().remove("school_info");
        HomeScreen home = loginToHome("staff", "staff123");
        SchoolInfoFragment info = (SchoolInfoFragment) openMenu(home, 10, Fragment.class);
        waitFor(() -> snackbarText(home) != null);
        assertEquals("School information has not been added yet.", snackbarText(home));
        assertEquals(0, ((ViewPager) info.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    // ---- live streaming, full-screen stream ----

    private Fragment channels(HomeScreen home) throws Exception {
        // Menu 11 opens the streaming screen. The filter label becomes visible once the channel
        // list has loaded, so callers wait on it.
        Fragment streaming = openMenu(home, 11, Fragment.class);
        View filter = streaming.getView().findViewById(R.id.tvFilter);
        waitFor(() -> filter.getVisibility() == View.VISIBLE);
        return streaming;
    }

    @Test
    public void staffPlaysChannelAndExpandsItToFullScreen() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        View view = channels(home).getView();
        assertEquals("Class 1 - A(Basic)", ((TextView) view.findViewById(R.id.tvFilter)).getText().toString());
        view.findViewById(R.id.ivPlay).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivExpand).getVisibility());

        view.findViewById(R.id.ivExpand).performClick();
        // Expanding starts FullViewStreaming with the channel as a parcelable under "CHANNEL" and
        // pauses inline play, which is why the play button shows again.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(FullViewStreaming.class.getName(), intent.getComponent().getClassName());
        StreamChannel sent = intent.getParcelableExtra("CHANNEL");
        assertEquals("Class 1 - A(Basic)", sent.toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivPlay).getVisibility());

        FullViewStreaming full = open(FullViewStreaming.class, intent);
        // A back press finishes with a result intent that carries the same channel. Feeding it to
        // the home screen through receiveResult with RESULT_CANCELED runs its result handling,
        // which resumes inline play.
        full.onBackPressed();
        assertTrue(full.isFinishing());
        Intent back = shadowOf(full).getResultIntent();
        assertEquals("Class 1 - A(Basic)", back.getParcelableExtra("CHANNEL").toString());
        shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, back);
        // The channel comes back and plays on inline.
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivExpand).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ivPlay).getVisibility());
    }

    @Test
    public void parentSeesChildsChannelWithTodaysLimitUsedUp() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        View view = channels(home).getView();
        assertEquals("Class 2 - A(Basic)", ((TextView) view.findViewById(R.id.tvFilter)).getText().toString());
        // For this parent the play tap yields the daily-limit snackbar, and expand stays hidden
        // because playback never starts.
        view.findViewById(R.id.ivPlay).performClick();
        waitFor(() -> snackbarText(home) != null);
        assertEquals(home.getString(R.string.your_today_limit_exceed), snackbarText(home));
        assertEquals(View.GONE, view.findViewById(R.id.ivExpand).getVisibility());
    }

    @Test
    public void refusedChannelListShowsServerMessage() throws Exception {
        // With live_streaming false the channel list is refused: the message lands in tvNoRecord,
        // the empty view shows and the filter stays hidden.
        demoMedia().put("live_streaming", false);
        HomeScreen home = loginToHome("staff", "staff123");
        View view = openMenu(home, 11, Fragment.class).getView();
        TextView message = view.findViewById(R.id.tvNoRecord);
        waitFor(() -> message.getText().toString().equals("Live streaming is not enabled for your school."));
        assertEquals(View.VISIBLE, view.findViewById(R.id.llEmptyView).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.tvFilter).getVisibility());
    }

    @Test
    public void usedUpTimeStopsPlayerAndReloadsChannels() throws Exception {
        // Sets the first channel's used_minutes entry under key "2" to 29 before login, so that
        // the channel has little viewing time left.
        demoMedia().getJSONArray("channels").getJSONObject(0).getJSONObject("used_minutes").put("2", 29);
        HomeScreen home = loginToHome("staff", "staff123");
        View view = channels(home).getView();
        view.findViewById(R.id.ivPlay).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivExpand).getVisibility());
        // After 61 seconds of virtual time the player stops on its own and the channel list is
        // fetched a second time, which makes the count of "GET eView" reach 2.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        waitFor(() -> count(server.requests(), "GET eView") == 2);
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivPlay).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ivExpand).getVisibility());
    }
}
