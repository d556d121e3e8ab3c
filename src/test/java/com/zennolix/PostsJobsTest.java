package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.creation.AddMoreImage;
import com.zennolix.activities.creation.CreateHomework;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.fragments.diary.FragmentDiary;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.fragments.homework.FragmentHomework;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;
import com.zennolix.networkOperations.EditDiaryService;
import com.zennolix.networkOperations.PostingService;
import com.zennolix.principal.homework.FragmentSelectClassSection;
import com.zennolix.pdf.PDFViewer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.almanac.db.AlmanacDatabase;
import app.almanac.updates.AlmanacUpdatesFragment;
import app.fenrotra.activity.presenter.AlmanacView;
import app.storage.StorageLocation;

/**
 * The posts jobs from the app's start: the Updates feed (menu 1), Homework (menu 4), writing
 * homework with attachments through the posting service and S3, the Diary (menu 24) and its edit
 * service, deleting posts, opening a post (read mark) and the PDF viewer for links in posts.
 */
public class PostsJobsTest extends AppTestBase {

    /**
     * A minimal PDF whose page tree lists two pages. It is written and compared as ISO-8859-1 so
     * that each character is exactly one byte, and the viewer test expects the title "1 of 2".
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] >> endobj\n"
            + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n%%EOF\n";

    // ---- helpers ----

    private static Fragment screen(HomeScreen home, int menuId) {
        // Idling runs the fragment transaction that selectMenu queued, so findFragmentById returns
        // the new screen and not the previous one.
        home.selectMenu(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The rows' titles as shown (event rows show their title in tvTitle). */
    private static List<String> titles(RecyclerView list) {
        // Rows without R.id.title fall back to tvTitle. A row with neither view would throw a
        // NullPointerException here.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title == null)
                title = list.getChildAt(i).findViewById(R.id.tvTitle);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static RecyclerView loadedList(Fragment fragment) throws Exception {
        RecyclerView list = fragment.getView().findViewById(R.id.updates);
        // Needs a fragment that implements AlmanacView. Because it also waits for at least one
        // row, it suits only screens that are expected to show rows.
        waitFor(() -> !((AlmanacView) fragment).getSwipeRefreshLayout().isRefreshing() && list.getChildCount() > 0);
        return list;
    }

    /**
     * Matches by prefix on the title, or on the description for rows without a title. The first
     * visible match wins, and an AssertionError naming the title is thrown when no row matches.
     */
    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView view = row.findViewById(R.id.title);
            if (view == null)
                view = row.findViewById(R.id.description);
            if (view != null && view.getText().toString().startsWith(title))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** The address of the first image that the ShowImages screen started by this intent shows. */
    private static String imageShown(Intent intent) {
        assertEquals(ShowImages.class.getName(), intent.getComponent().getClassName());
        // The "gallery" extra is a serializable list of string maps, and the image address is the
        // image_name of entry 0.
        return ((List<HashMap<String, String>>) intent.getSerializableExtra("gallery")).get(0).get("image_name");
    }

    /**
     * Scans school 0's activities by id and returns null once the activity is gone, which the
     * delete tests assert.
     */
    private JSONObject activity(int id) throws Exception {
        JSONArray activities = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++)
            if (activities.getJSONObject(i).getInt("id") == id)
                return activities.getJSONObject(i);
        return null;
    }

    /**
     * The server appends new activities, so the tests read the post just stored from the end of
     * the array.
     */
    private JSONObject lastActivity() throws Exception {
        JSONArray activities = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("activities");
        return activities.getJSONObject(activities.length() - 1);
    }

    /**
     * Appends a school-wide notice with session 2, type 1, class section 0, sender 1, and empty
     * read_by and media.
     */
    private void addNotice(int id, String title, String description, String created) throws Exception {
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("activities").put(new JSONObject()
                .put("id", id).put("session_id", 2).put("type_id", 1).put("class_section_id", 0).put("sender_id", 1)
                .put("active", true).put("title", title).put("description", description).put("created_date", created)
                .put("read_by", new JSONArray()).put("media", new JSONArray()));
    }

    /** Teacher: Homework menu, tap the class, and open the homework screen it starts. */
    private CreateHomework openHomeworkOfClass(String className) throws Exception {
        // Logs in afresh as the teacher, and returns only after the progress bar hides, meaning
        // the class's homework has loaded.
        HomeScreen home = loginToHome("teacher", "teacher123");
        Fragment fragment = screen(home, 4);
        RecyclerView list = fragment.getView().findViewById(R.id.updates);
        rowTitled(list, className).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        CreateHomework create = open(CreateHomework.class, intent);
        waitFor(() -> create.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        return create;
    }

    /**
     * Runs the posting service the screen started, as Android would: on the service's own thread,
     * with its own copy of the intent.
     */
    private static void runPostingService(Activity from) throws Exception {
        // Writing the started intent to a Parcel and reading it back gives the service its own
        // Intent object, as it would get after crossing processes.
        Parcel parcel = Parcel.obtain();
        shadowOf(from).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent service = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(PostingService.class.getName(), service.getComponent().getClassName());
        // create() attaches the service without running its work, which is run separately below.
        PostingService posting = Robolectric.buildIntentService(PostingService.class, service).create().get();
        // onHandleIntent is protected on IntentService, so it is looked up on that class and made
        // accessible before it is invoked.
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        // Running the work off the main thread keeps the main looper free for callbacks the
        // service posts, and the test waits until the thread has ended. Checked reflection errors
        // are rethrown as unchecked because a Runnable cannot throw them.
        Thread worker = new Thread(() -> {
            try {
                work.invoke(posting, service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        worker.start();
        waitFor(() -> !worker.isAlive());
    }

    /** The screen lists a new post 100 ms after handing it to the service. */
    private static void letPostJoinList() {
        // 150 ms of virtual time clears the 100 ms delay with some margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private static void tapLink(TextView text, String url) {
        // The text must already be a Spanned with URL spans, otherwise the cast throws. If several
        // spans carry the same url, the last one's start is kept.
        Spanned spanned = (Spanned) text.getText();
        int start = -1;
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class))
            if (span.getURL().equals(url))
                start = spanned.getSpanStart(span);
        assertTrue("link " + url, start >= 0);
        Layout layout = text.getLayout();
        // Looks up the line that holds a character two places into the link, so the chosen line is
        // one the link occupies.
        int line = layout.getLineForOffset(start + 2);
        int lineX = (int) layout.getLineLeft(line);
        // Steps right one pixel at a time until the offset under x lies past the link's first
        // character, which puts x inside the link. For a link starting at offset 14, it stops at
        // the first x whose offset is 15 or more.
        while (layout.getOffsetForHorizontal(line, lineX) <= start)
            lineX++;
        // Layout coordinates exclude padding, so the total padding is added to turn them into view
        // coordinates. y is the middle of the line.
        float x = lineX + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP at the same point 50 ms later forms a tap, which the TextView's
        // touch handling turns into a click on the link.
        text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ---- Updates feed ----

    @Test
    public void parentUpdatesShowChildClassAndSchoolPostsNewestFirst() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        Fragment fragment = screen(home, 1);
        assertTrue(fragment instanceof AlmanacUpdatesFragment);
        RecyclerView list = loadedList(fragment);
        // Expected order, newest first: the child's two homework posts, the class notice, then the
        // two school-wide posts.
        assertEquals(List.of("Science: colour the worksheet.", "Maths: page 12, sums 1 to 10.",
                "Parent-teacher meeting on Saturday at 10 AM.", "Winter vacation", "Annual sports day"), titles(list));
        TextView subTitle = list.getChildAt(0).findViewById(R.id.subTitle);
        assertTrue(subTitle.getText().toString().endsWith("1 Attachment"));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.llEmptyView).getVisibility());
    }

    @Test
    public void eventFilterListsEventsOnly() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        Fragment fragment = screen(home, 1);
        loadedList(fragment);
        fragment.getView().findViewById(R.id.ivFilter).performClick();
        // The filter opens a PopupWindow. The "Event" item is found by its label, not its
        // position, and picking it makes the fragment request the events endpoint.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = firstListView(popup.getContentView());
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals("Event"))
                shadowOf(items).performItemClick(i);
        waitFor(() -> server.requests().contains("GET v1/activity/events"));
        RecyclerView list = loadedList(fragment);
        assertEquals(List.of("Annual sports day"), titles(list));
        assertEquals("Event", ((TextView) fragment.getView().findViewById(R.id.tvFilter)).getText().toString());
    }

    @Test
    public void dateRangeFilterListsPostsOfThoseDays() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        Fragment fragment = screen(home, 1);
        loadedList(fragment);
        fragment.getView().findViewById(R.id.ivDate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        MaterialCalendarView calendar = dialog.findViewById(R.id.calendarView);
        // Selects 10 to 12 December inclusive. The three posts dated in that range remain, and
        // tvFilter shows the type on one line and the range on the next.
        calendar.selectRange(CalendarDay.from(2024, Calendar.DECEMBER, 10), CalendarDay.from(2024, Calendar.DECEMBER, 12));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list still holds its old rows when the filter is applied, so the wait is on the
        // filtered size of 3 and not only on rows being present.
        waitFor(() -> ((AlmanacView) fragment).getAlmanacList().size() == 3);
        assertEquals(List.of("Maths: page 12, sums 1 to 10.", "Parent-teacher meeting on Saturday at 10 AM.", "Winter vacation"),
                titles(loadedList(fragment)));
        assertEquals("All\nDate range: 2024-12-10--2024-12-12",
                ((TextView) fragment.getView().findViewById(R.id.tvFilter)).getText().toString());
    }

    @Test
    public void ceoFeedListsEveryClassOfTheSchool() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment fragment = screen(home, 1);
        loadedList(fragment);
        assertTrue(server.requests().contains("GET v1/activity/ceo_activity"));
        List<String> classes = new ArrayList<>();
        for (Almanac almanac : ((AlmanacView) fragment).getAlmanacList())
            classes.add(almanac.className + "-" + almanac.sectionName);
        // A row with empty class and section names gives "-", as the two school-wide posts do.
        assertEquals(List.of("Class 2-A", "Class 1-A", "Class 2-A", "Class 2-A", "-", "Class 1-B", "-"), classes);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Adds 20 notices dated 1 to 20 November, older than the posts staff already see. The
        // first page holds 15, and the scroll loads the rest for 24 in all. Since the list is
        // newest first, "Notice 1" sits at index 23.
        for (int i = 1; i <= 20; i++)
            addNotice(300 + i, "", "Notice " + i, String.format("2024-11-%02d 08:00:00", i));
        HomeScreen home = loginToHome("staff", "staff123");
        Fragment fragment = screen(home, 1);
        RecyclerView list = loadedList(fragment);
        List<Almanac> shown = ((AlmanacView) fragment).getAlmanacList();
        assertEquals(15, shown.size());
        list.scrollToPosition(14);
        list.scrollBy(0, 50);
        waitFor(() -> shown.size() == 24);
        assertEquals("Notice 1", shown.get(23).getDescription());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.downLoader).getVisibility());
    }

    @Test
    public void refusedFeedShowsServerMessageAndEmptyView() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        // After login, the parent's children are set to [502] only, so the feed request is refused
        // with "Student not found.", the list stays empty and the empty view shows.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(3)
                .put("children", new JSONArray().put(502));
        Fragment fragment = screen(home, 1);
        waitFor(() -> "Student not found.".equals(snackbarText(home)));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.llEmptyView).getVisibility());
        assertEquals(0, ((AlmanacView) fragment).getAlmanacList().size());
    }

    // ---- Homework ----

    @Test
    public void parentHomeworkListsChildHomeworkOnly() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        Fragment fragment = screen(home, 4);
        assertTrue(fragment instanceof FragmentHomework);
        RecyclerView list = loadedList(fragment);
        assertEquals(List.of("Science: colour the worksheet.", "Maths: page 12, sums 1 to 10."), titles(list));
    }

    @Test
    public void teacherHomeworkListsOwnClassesAndOpensClassHomework() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        Fragment fragment = screen(home, 4);
        RecyclerView list = fragment.getView().findViewById(R.id.updates);
        // Only pending main-thread work is run before the class rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Class 1-A", "Class 2-A"), titles(list));
        rowTitled(list, "Class 2-A").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateHomework.class.getName(), intent.getComponent().getClassName());
    }

    // ---- writing homework, posting service ----

    @Test
    public void teacherPostsHomeworkToTheClass() throws Exception {
        CreateHomework create = openHomeworkOfClass("Class 2-A");
        // Class 2-A starts with two homework posts, so the new post lands at index 2.
        assertEquals(2, create.almanacs.size());
        assertEquals("Maths: page 12, sums 1 to 10.", create.almanacs.get(0).getDescription());
        ((TextView) create.findViewById(R.id.msg)).setText("Hindi: write five sentences.");
        // Sending lists the post locally first. letPostJoinList must run before the service so
        // that index 2 exists to be watched.
        create.findViewById(R.id.send).performClick();
        letPostJoinList();
        runPostingService(create);
        Almanac posted = create.almanacs.get(2);
        waitFor(() -> posted.getStatus() == 1);
        JSONObject stored = lastActivity();
        assertEquals("Hindi: write five sentences.", stored.getString("description"));
        // The stored class section 13 and type 3 are the same values the local store is queried
        // with in the attachment test.
        assertEquals(13, stored.getInt("class_section_id"));
        assertEquals(3, stored.getInt("type_id"));
        assertTrue(stored.getBoolean("active"));
        assertEquals("", ((TextView) create.findViewById(R.id.msg)).getText().toString());
        RecyclerView rows = create.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // After a successful send the row's reupload button is hidden.
        assertEquals(View.GONE, rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.reupload).getVisibility());
    }

    /** A PDF worksheet on the device, as the file picker hands it over. */
    private static LogMedia worksheet(Activity activity) throws Exception {
        // Writes the PDF into the app's files directory and describes it as a local media item of
        // type 4 with the PDF mime type, as the picker would deliver it.
        File file = new File(activity.getFilesDir(), "worksheet.pdf");
        Files.write(file.toPath(), PDF.getBytes(StandardCharsets.ISO_8859_1));
        LogMedia media = new LogMedia();
        media.setStorageLocation(StorageLocation.LOCAL);
        media.setMediaType(4);
        media.setMimeType("application/pdf");
        media.setFilePath(file.getAbsolutePath());
        media.setFileName(file.getName());
        media.setFileType("pdf");
        return media;
    }

    @Test
    public void attachedFileIsUploadedToS3AndPostedWithItsAddress() throws Exception {
        CreateHomework create = openHomeworkOfClass("Class 2-A");
        // Handing over a selected file opens AddMoreImage, where the file can be reviewed and more
        // media added.
        create.onSelectedMedia(new ArrayList<>(List.of(worksheet(create))));
        Intent review = shadowOf(create).getNextStartedActivity();
        assertEquals(AddMoreImage.class.getName(), review.getComponent().getClassName());
        // On the review screen a photo from the camera joins the file.
        AddMoreImage more = open(AddMoreImage.class, review);
        // Permissions are granted first, so that the camera tap goes to the chooser dialog instead
        // of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        more.findViewById(R.id.ivAddCamera).performClick();
        ListView options = firstListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Picks chooser option 0. The camera intent it starts is then answered with a 64x48 JPEG
        // written to the cache and returned as a file URI.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        File photo = new File(create.getCacheDir(), "capture.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(more).receiveResult(shadowOf(more).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((TextView) more.findViewById(R.id.etAddMoreDescription)).setText("Worksheet for the weekend.");
        more.findViewById(R.id.tvAddMoreSend).performClick();
        // Forwards AddMoreImage's result code and intent to CreateHomework, as if the review
        // screen had returned.
        shadowOf(create).receiveResult(review, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        letPostJoinList();
        runPostingService(create);
        waitFor(() -> create.almanacs.get(create.almanacs.size() - 1).getStatus() == 1);

        String key = server.s3().keys().stream().filter(k -> k.startsWith("demo/Files/")).findFirst().get();
        // The PDF's key under demo/Files/ has the form 3_<digits>.pdf, and the posted file_name is
        // the server's /udteschool/ address followed by that key. The photo goes under
        // demo/Images/IMG_.
        assertTrue(key, key.matches("demo/Files/3_\\d+\\.pdf"));
        assertEquals(PDF, new String(server.s3().get(key), StandardCharsets.ISO_8859_1));
        JSONObject stored = lastActivity();
        assertEquals("Worksheet for the weekend.", stored.getString("description"));
        JSONObject file0 = stored.getJSONArray("media").getJSONObject(0);
        assertEquals("http://127.0.0.1:" + server.port() + "/udteschool/" + key, file0.getString("file_name"));
        assertEquals("worksheet.pdf", file0.getString("media_name"));
        assertEquals(4, file0.getInt("media_type"));
        JSONObject file1 = stored.getJSONArray("media").getJSONObject(1);
        assertEquals(1, file1.getInt("media_type"));
        assertTrue(file1.getString("file_name"), file1.getString("file_name").contains("/demo/Images/IMG_"));
        ArrayList<Almanac> unsent = new ArrayList<>();
        // Querying the local store with 3, 13 and 3 returns nothing, so a sent post leaves no
        // unsent copy behind.
        AlmanacDatabase.getInstance(create).loadAlmanacs(unsent, 3, 13, 3);
        assertEquals(0, unsent.size());
    }

    @Test
    public void fileWhoseUploadWasDeniedGoesOutWhenThePostIsSentAgain() throws Exception {
        CreateHomework create = openHomeworkOfClass("Class 2-A");
        create.onSelectedMedia(new ArrayList<>(List.of(worksheet(create))));
        Intent review = shadowOf(create).getNextStartedActivity();
        AddMoreImage more = open(AddMoreImage.class, review);
        more.findViewById(R.id.tvAddMoreSend).performClick();
        shadowOf(create).receiveResult(review, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        letPostJoinList();
        server.s3().deniedPuts = 1;
        runPostingService(create);
        Almanac posted = create.almanacs.get(create.almanacs.size() - 1);
        waitFor(() -> posted.getStatus() == -1);

        // laidOut makes sure the view holder of the last row, the failed post, exists before its
        // reupload button is tapped.
        laidOut(create.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(create.almanacs.size() - 1)
                .itemView.findViewById(R.id.reupload).performClick();
        runPostingService(create);
        waitFor(() -> posted.getStatus() == 1);
        // The retried upload's object is read from the first key in the store and must hold the
        // PDF bytes unchanged.
        String key = server.s3().keys().get(0);
        assertEquals(PDF, new String(server.s3().get(key), StandardCharsets.ISO_8859_1));
        assertEquals("http://127.0.0.1:" + server.port() + "/udteschool/" + key,
                lastActivity().getJSONArray("media").getJSONObject(0).getString("file_name"));
    }

    @Test
    public void refusedPostIsMarkedFailedAndCanBeSentAgain() throws Exception {
        CreateHomework create = openHomeworkOfClass("Class 2-A");
        // users[2] is the teacher. Limiting the teacher's class_section_ids to [11] after the
        // screen has opened makes the server refuse the add for Class 2-A. The original array is
        // kept so it can be restored before the retry.
        JSONObject teacher = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(2);
        JSONArray assigned = teacher.getJSONArray("class_section_ids");
        teacher.put("class_section_ids", new JSONArray().put(11));
        ((TextView) create.findViewById(R.id.msg)).setText("Hindi: write five sentences.");
        create.findViewById(R.id.send).performClick();
        letPostJoinList();
        runPostingService(create);
        Almanac posted = create.almanacs.get(2);
        // Also waiting for the add request ties the -1 status to the server's refusal.
        waitFor(() -> posted.getStatus() == -1 && server.requests().contains("POST v1/activity/add"));
        RecyclerView rows = create.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        View reupload = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.reupload);
        assertEquals(View.VISIBLE, reupload.getVisibility());
        ArrayList<Almanac> unsent = new ArrayList<>();
        AlmanacDatabase.getInstance(create).loadAlmanacs(unsent, 3, 13, 3);
        // The refused post stays in the local store with status -1, and the server keeps no copy
        // of it.
        assertEquals(-1, unsent.get(0).getStatus());
        assertFalse(lastActivity().optString("description").equals("Hindi: write five sentences."));

        teacher.put("class_section_ids", assigned);
        // With the assignment restored, reupload starts the service again, and the same post
        // object reaches status 1.
        reupload.performClick();
        runPostingService(create);
        waitFor(() -> posted.getStatus() == 1);
        assertEquals("Hindi: write five sentences.", lastActivity().getString("description"));
    }

    // ---- menu 4 of the staff roles ----

    @Test
    public void staffPicksAClassAndPostsHomeworkThatItsParentSees() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // For staff, menu 4 opens a class picker instead of the homework list.
        RecyclerView classes = laidOut(openMenu(home, 4, FragmentSelectClassSection.class).getView().findViewById(R.id.updates));
        assertEquals(List.of("Class 1-A", "Class 1-B"), titles(classes));
        rowTitled(classes, "Class 1-A").performClick();
        CreateHomework create = open(CreateHomework.class, shadowOf(home).getNextStartedActivity());
        waitFor(() -> create.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        ((TextView) create.findViewById(R.id.msg)).setText("Drawing: a tree in your garden.");
        create.findViewById(R.id.send).performClick();
        letPostJoinList();
        runPostingService(create);
        waitFor(() -> create.almanacs.get(create.almanacs.size() - 1).getStatus() == 1);

        // Diya (Class 1-A) is the parent's first child, so the one the parent's screens show.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(3)
                .put("children", new JSONArray().put(502).put(501));
        // Menu 1000 signs out. The Login screen it starts is opened and used to sign in as the
        // parent, whose homework then shows the new post above the existing one.
        home.selectMenu(1000);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Login login = open(Login.class, shadowOf(home).getNextStartedActivity());
        HomeScreen parentHome = open(HomeScreen.class, signIn(login, "demo", "parent", "parent123"));
        RecyclerView homework = loadedList(openMenu(parentHome, 4, FragmentHomework.class));
        assertEquals(List.of("Drawing: a tree in your garden.", "English: learn the poem on page 20."), titles(homework));
    }

    // ---- menu 24 Diary ----

    @Test
    public void diaryEntryWrittenThenEditedShowsTheEdit() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        FragmentDiary diary = openMenu(home, 24, FragmentDiary.class);
        // Waiting for the first load to finish keeps the empty diary from racing with the new
        // entry.
        waitFor(() -> !diary.getSwipeRefreshLayout().isRefreshing());
        diary.getView().findViewById(R.id.ivCreate).performClick();
        CreateHomework create = open(CreateHomework.class, shadowOf(home).getNextStartedActivity());
        waitFor(() -> create.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        ((TextView) create.findViewById(R.id.msg)).setText("Assembly at 8:30 tomorrow.");
        create.findViewById(R.id.send).performClick();
        letPostJoinList();
        runPostingService(create);
        RecyclerView list = diary.getView().findViewById(R.id.updates);
        waitFor(() -> diary.getAlmanacList().size() == 1 && !diary.getSwipeRefreshLayout().isRefreshing());
        assertEquals(List.of("Assembly at 8:30 tomorrow."), titles(laidOut(list)));

        // The entry object is kept, because a reload replaces it and the later wait looks for a
        // different object.
        Almanac written = diary.getAlmanacList().get(0);
        View editIcon = rowTitled(list, "Assembly").findViewById(R.id.ivEdit);
        assertEquals(View.VISIBLE, editIcon.getVisibility());
        editIcon.performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        AddMoreImage review = open(AddMoreImage.class, edit);
        ((TextView) review.findViewById(R.id.etAddMoreDescription)).setText("Assembly at 9:00 tomorrow.");
        review.findViewById(R.id.tvAddMoreSend).performClick();
        // The review screen's result goes to the home activity that hosts the diary, which starts
        // EditDiaryService. The service is run synchronously here.
        shadowOf(home).receiveResult(edit, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        Intent service = shadowOf(home).getNextStartedService();
        Robolectric.buildIntentService(EditDiaryService.class, service).create().handleIntent();
        waitFor(() -> diary.getAlmanacList().size() == 1 && diary.getAlmanacList().get(0) != written
                && !diary.getSwipeRefreshLayout().isRefreshing());
        assertEquals(List.of("Assembly at 9:00 tomorrow."), titles(laidOut(list)));
        // The edit keeps the entry's id and replaces its description on the server.
        assertEquals(written.getId(), lastActivity().getInt("id"));
        assertEquals("Assembly at 9:00 tomorrow.", lastActivity().getString("description"));
    }

    @Test
    public void refusedDiaryEditShowsFailureAndKeepsTheEntry() throws Exception {
        // Adds diary entry 120 dated 2024-12-14 before login, so it is the diary's only row.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("activities").put(new JSONObject()
                .put("id", 120).put("session_id", 2).put("type_id", 9).put("class_section_id", 0).put("sender_id", 1)
                .put("active", true).put("title", "").put("description", "Fee dates for January.")
                .put("created_date", "2024-12-14 09:00:00").put("read_by", new JSONArray()).put("media", new JSONArray()));
        HomeScreen home = loginToHome("staff", "staff123");
        FragmentDiary diary = openMenu(home, 24, FragmentDiary.class);
        RecyclerView list = loadedList(diary);
        Almanac shown = diary.getAlmanacList().get(0);
        rowTitled(laidOut(list), "Fee dates").findViewById(R.id.ivEdit).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        // Builds the review screen's result by hand with an empty image list, the new description
        // and log_id 120.
        shadowOf(home).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("images", new ArrayList<LogMedia>())
                .putExtra("description", "Fee dates for February.").putExtra("log_id", 120));
        Robolectric.buildIntentService(EditDiaryService.class, shadowOf(home).getNextStartedService()).create().handleIntent();
        waitFor(() -> diary.getAlmanacList().size() == 1 && diary.getAlmanacList().get(0) != shown
                && !diary.getSwipeRefreshLayout().isRefreshing());
        // The edit is refused: the data_saving_failed snackbar shows, and the reloaded row keeps
        // the January text.
        assertEquals(home.getString(R.string.data_saving_failed), snackbarText(home));
        assertEquals(List.of("Fee dates for January."), titles(laidOut(list)));
    }

    // ---- delete ----

    @Test
    public void teacherDeletesOwnPostFromTheFeed() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        Fragment fragment = screen(home, 1);
        RecyclerView list = loadedList(fragment);
        // The teacher's delete icon shows only on some rows, and on "Winter vacation" it is
        // hidden.
        assertEquals(View.GONE, rowTitled(list, "Winter vacation").findViewById(R.id.ivDelete).getVisibility());
        View row = rowTitled(list, "Parent-teacher meeting");
        row.findViewById(R.id.ivDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests().contains("POST v1/activity/activityDelete"));
        List<Almanac> shown = ((AlmanacView) fragment).getAlmanacList();
        // The feed drops from 6 rows to 5, and activity 105 no longer exists on the server.
        waitFor(() -> shown.size() == 5);
        assertNull(activity(105));
        for (Almanac almanac : shown)
            assertFalse(almanac.getDescription().startsWith("Parent-teacher meeting"));
    }

    @Test
    public void refusedDeleteShowsMessageAndKeepsRow() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        Fragment fragment = screen(home, 1);
        RecyclerView list = loadedList(fragment);
        rowTitled(list, "Parent-teacher meeting").findViewById(R.id.ivDelete).performClick();
        // Changing the sender after the dialog opens but before confirming makes the server refuse
        // the delete. The toast shows, 6 rows remain and activity 105 stays.
        activity(105).put("sender_id", 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "You can delete only your own posts.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, ((AlmanacView) fragment).getAlmanacList().size());
        assertNotNull(activity(105));
    }

    @Test
    public void teacherDeletesHomeworkOnTheClassScreen() throws Exception {
        CreateHomework create = openHomeworkOfClass("Class 2-A");
        RecyclerView rows = create.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is activity 102, the Maths post. Deleting it leaves only the Science post.
        View delete = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> create.almanacs.size() == 1);
        assertNull(activity(102));
        assertEquals("Science: colour the worksheet.", create.almanacs.get(0).getDescription());
    }

    // ---- open a post, read mark ----

    @Test
    public void openingUnreadPostShowsDetailsAndMarksItRead() throws Exception {
        // Copies activity 107's media onto activity 102, so that the opened post has an
        // attachment.
        activity(102).put("media", activity(107).getJSONArray("media"));
        HomeScreen home = loginToHome("parent", "parent123");
        Fragment fragment = screen(home, 1);
        RecyclerView list = loadedList(fragment);
        TextView title = rowTitled(list, "Maths: page 12").findViewById(R.id.title);
        // Unread titles are dark_gray. Once the server records reader id 4, idling 250 ms lets the
        // row redraw in gray_767676.
        assertEquals(ContextCompat.getColor(home, R.color.dark_gray), title.getCurrentTextColor());
        rowTitled(list, "Maths: page 12").performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsScreen.class.getName(), details.getComponent().getClassName());
        assertEquals("Maths: page 12, sums 1 to 10.", ((Almanac) details.getSerializableExtra("almanac")).getDescription());
        JSONArray readBy = activity(102).getJSONArray("read_by");
        waitFor(() -> readBy.toString().equals("[4]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        title = rowTitled(list, "Maths: page 12").findViewById(R.id.title);
        assertEquals(ContextCompat.getColor(home, R.color.gray_767676), title.getCurrentTextColor());

        // The attachment opens full screen from its tile and from its download icon.
        DetailsScreen screen = open(DetailsScreen.class, details);
        View tile = laidOut(screen.findViewById(R.id.rvDetailMedia)).getChildAt(0);
        tile.performClick();
        assertEquals("https://demo.school-portal.example/files/worksheet.jpg", imageShown(shadowOf(screen).getNextStartedActivity()));
        // The download icon needs storage permissions. With them granted, it opens the same image
        // as the tile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tile.findViewById(R.id.ivDownload).performClick();
        assertEquals("https://demo.school-portal.example/files/worksheet.jpg", imageShown(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void openingReadPostSendsNoReadMark() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        RecyclerView list = loadedList(screen(home, 1));
        // This post is already read, so opening it must send no read mark. Opening the unread
        // "Winter vacation" sends one, and the total of one read_status POST proves the first tap
        // sent none.
        rowTitled(list, "Parent-teacher meeting").performClick();
        assertEquals(DetailsScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        rowTitled(list, "Winter vacation").performClick();
        JSONArray readBy = activity(101).getJSONArray("read_by");
        waitFor(() -> readBy.length() == 1);
        assertEquals(1, server.requests().stream().filter(r -> r.equals("POST activity/read_status")).count());
    }

    // ---- PDF viewer ----

    @Test
    public void pdfLinkInPostOpensTheViewer() throws Exception {
        server.s3().put("demo/Files/holidays.pdf", PDF.getBytes(StandardCharsets.ISO_8859_1), "application/pdf");
        String url = "http://127.0.0.1:" + server.port() + "/udteschool/demo/Files/holidays.pdf";
        addNotice(400, "Holidays", "Holiday list: " + url, "2024-12-14 08:00:00");
        HomeScreen home = loginToHome("parent", "parent123");
        RecyclerView list = loadedList(screen(home, 1));
        tapLink(list.getChildAt(0).findViewById(R.id.subTitle), url);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        PDFViewer viewer = open(PDFViewer.class, intent);
        androidx.appcompat.widget.Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        // "1 of 2" matches the two pages in the PDF's page tree.
        waitFor(() -> "1 of 2".equals(String.valueOf(toolbar.getTitle())));
    }

    @Test
    public void missingPdfShowsFetchFailed() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        String url = "http://127.0.0.1:" + server.port() + "/udteschool/demo/Files/gone.pdf";
        // Opens the viewer directly on a key that was never stored. The expected result is the
        // "Fetching failed" toast while the activity stays open.
        PDFViewer viewer = open(PDFViewer.class, new Intent(home, PDFViewer.class).putExtra("url", url));
        waitFor(() -> "Fetching failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(viewer.isFinishing());
    }
}
