/*
 * Starts screens directly with the extras they read and follows each job through the test server:
 * editing a feed post and attaching a file, sending and resending a CEO notice, and adding,
 * viewing and updating an enquiry. The helpers find rows and fields by their text or hint rather
 * than by position, and pick bottom-sheet items by label. Before checking results they wait until
 * the server has recorded the expected request. The effect on the server is confirmed by reopening
 * a screen or by reading server.data().
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.CEOLogin.create_notification.CreateNotification;
import com.zennolix.activities.addenquiry.AddEnquiry;
import com.zennolix.activities.addenquiry.ViewUpdateEnquiry;
import com.zennolix.activities.edit.EditAlmanacScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.models.LogMedia;
import com.zennolix.models.Notice;
import com.zennolix.networkOperations.PostingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.almanac.updates.AlmanacUpdatesFragment;
import app.storage.StorageLocation;

/**
 * Screens that nothing in the app starts yet, each started with the extras its code reads:
 * editing a post (EditAlmanacScreen with the "almanac" DetailsScreen gets), the CEO's notices
 * (CreateNotification), adding an enquiry (AddEnquiry) and viewing / updating one
 * (ViewUpdateEnquiry with "enquiry_id").
 */
public class StartedScreensJobsTest extends AppTestBase {

    // ---- helpers ----

    private static RecyclerView loadedFeed(HomeScreen home) throws Exception {
        // Menu 1 opens the updates feed; it counts as loaded once refreshing has stopped and at
        // least one row is shown.
        AlmanacUpdatesFragment feed = openMenu(home, 1, AlmanacUpdatesFragment.class);
        RecyclerView list = feed.getView().findViewById(R.id.updates);
        waitFor(() -> !feed.getSwipeRefreshLayout().isRefreshing() && list.getChildCount() > 0);
        return laidOut(list);
    }

    /**
     * Matches a prefix of the title view's text and skips rows that have no title view. It fails
     * with an AssertionError rather than returning null, so a missing row stops the test at this
     * point.
     */
    private static View rowStarting(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Picks the item shown as text in the bottom sheet the screen opened. */
    private static void pick(String item) {
        // It reads the most recent dialog, so it must be called straight after the tap that opens
        // the sheet.
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        for (int i = 0; i < sheet.getCount(); i++)
            if (sheet.getItemAtPosition(i).toString().equals(item)) {
                // performItemClick on the shadow fires the list's item-click listener, as a tap on
                // that row would.
                shadowOf(sheet).performItemClick(i);
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** The enquiry screens close 300 ms after a successful reply. */
    private void closesAfterReply(Activity screen, String request) throws Exception {
        // Once the request is recorded, the main looper is moved on 300 ms so the delayed finish
        // runs before isFinishing is checked.
        waitFor(() -> server.requests().contains(request));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen.isFinishing());
    }

    private JSONArray enquiries() throws Exception {
        // This is the server-side enquiry list for school demo; the tests read it to see what the
        // app sent.
        return server.data().getJSONObject("enquiries").getJSONObject("demo").getJSONArray("enquiries");
    }

    private static ViewUpdateEnquiry openEnquiry(HomeScreen home, int id) throws Exception {
        // The id goes into the intent as a String, the form in which ViewUpdateEnquiry reads
        // "enquiry_id".
        ViewUpdateEnquiry view = open(ViewUpdateEnquiry.class, new Intent(home, ViewUpdateEnquiry.class).putExtra("enquiry_id", id + ""));
        waitFor(() -> view.findViewById(R.id.mLoadingContent).getVisibility() == View.GONE);
        // Both field lists are laid out so that field() can walk their child rows.
        laidOut(view.findViewById(R.id.mFiledsView));
        laidOut(view.findViewById(R.id.mOtherFiledsView));
        return view;
    }

    /** The field of the details screen whose hint is the label. */
    private static EditText field(ViewUpdateEnquiry view, String label) {
        // The main field list is searched before the other one, and the first field whose hint
        // equals the label is returned. String.valueOf turns a null hint into "null" instead of
        // throwing.
        for (int list : new int[]{R.id.mFiledsView, R.id.mOtherFiledsView}) {
            RecyclerView rows = view.findViewById(list);
            for (int i = 0; i < rows.getChildCount(); i++) {
                EditText field = rows.getChildAt(i).findViewById(R.id.edtField);
                if (label.equals(String.valueOf(field.getHint())))
                    return field;
            }
        }
        throw new AssertionError("no field " + label);
    }

    // ---- edit a post ----

    @Test
    public void editedPostShowsItsNewTextAndFileInTheFeed() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        // Tapping the post starts the details screen, and the extras from that intent, including
        // "almanac", are copied into the edit screen's intent.
        rowStarting(loadedFeed(home), "Parent-teacher meeting").performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        EditAlmanacScreen edit = open(EditAlmanacScreen.class, new Intent(home, EditAlmanacScreen.class).putExtras(details));
        EditText description = edit.findViewById(R.id.description);
        assertTrue(description.isFocusableInTouchMode());
        description.setText("Parent-teacher meeting moved to Sunday at 11 AM.");
        File file = new File(edit.getFilesDir(), "agenda.pdf");
        // A minimal PDF header and end marker are written as ISO-8859-1, so the bytes go to disk
        // exactly as written and the attachment is a real local file.
        Files.write(file.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        // A local media item with media type 4 and file type "pdf" is built for that file and
        // handed to the screen through onSelectedMedia, as the media picker would.
        LogMedia media = new LogMedia();
        media.setStorageLocation(StorageLocation.LOCAL);
        media.setMediaType(4);
        media.setFilePath(file.getAbsolutePath());
        media.setFileName(file.getName());
        media.setFileType("pdf");
        edit.onSelectedMedia(new ArrayList<>(List.of(media)));

        // Update does not post directly; it starts PostingService. The test runs that
        // IntentService's handleIntent itself, so the upload and the post finish before the screen
        // is checked.
        edit.findViewById(R.id.tvUpdate).performClick();
        Intent service = shadowOf(edit).getNextStartedService();
        assertEquals(PostingService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(PostingService.class, service).create().handleIntent();
        waitFor(edit::isFinishing);
        // The edit screen finishes with RESULT_OK once posting succeeds.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The reloaded feed shows the post under its new text, and its subtitle ends with the
        // attachment count.
        View row = rowStarting(loadedFeed(home), "Parent-teacher meeting moved to Sunday at 11 AM.");
        assertTrue(text(row, R.id.subTitle).endsWith("1 Attachment"));
        // The media file name stored for post 105 must be the test server's address for the first
        // uploaded key, so the upload comes before the post that refers to it.
        String url = "http://127.0.0.1:" + server.port() + "/udteschool/" + server.s3().keys().get(0);
        JSONArray activities = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++)
            if (activities.getJSONObject(i).getInt("id") == 105)
                assertEquals(url, activities.getJSONObject(i).getJSONArray("media").getJSONObject(0).getString("file_name"));
    }

    // ---- CEO notices ----

    private static CreateNotification openNotices(HomeScreen home) throws Exception {
        // The notices screen is ready once its progress bar is gone.
        CreateNotification notices = open(CreateNotification.class, new Intent(home, CreateNotification.class));
        waitFor(() -> notices.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        return notices;
    }

    /** Writes the notice, picks the school in the dialog and sends it. */
    private static void send(CreateNotification notices, String text) {
        ((EditText) notices.findViewById(R.id.edtMsg)).setText(text);
        // Send opens a school chooser; the first school is ticked and the positive button confirms
        // it.
        notices.findViewById(R.id.ivSend).performClick();
        AlertDialog schools = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = schools.getListView();
        // The list gets a freshly built row view for position 0, because performItemClick needs a
        // view to pass to the listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        schools.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The status text sits in the tvTime view; position 0 is the notice just sent.
     */
    private static String status(CreateNotification notices, int position) {
        RecyclerView list = laidOut(notices.findViewById(R.id.mRecyclerView));
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.tvTime);
    }

    @Test
    public void sentNoticeIsListedAsSentAndShowsInTheSchoolFeed() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        CreateNotification notices = openNotices(home);
        // The CEO starts with no notices, so the one sent becomes the only entry.
        assertTrue(notices.getNotices().isEmpty());
        send(notices, "School reopens on 6 January.");
        waitFor(() -> "Sent".equals(status(notices, 0)));
        // The message box is cleared once the notice is sent.
        assertEquals("", ((EditText) notices.findViewById(R.id.edtMsg)).getText().toString());

        List<String> listed = new ArrayList<>();
        // A fresh screen lists the notices as fetched again, which shows the notice was kept and
        // not only shown locally.
        for (Notice notice : openNotices(home).getNotices())
            listed.add(notice.getDescription());
        assertEquals(List.of("School reopens on 6 January."), listed);

        // Menu 1000 leads to Login; the parent then signs in and should see the notice in the
        // school feed.
        home.selectMenu(1000);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Login login = open(Login.class, shadowOf(home).getNextStartedActivity());
        HomeScreen parentHome = open(HomeScreen.class, signIn(login, "demo", "parent", "parent123"));
        rowStarting(loadedFeed(parentHome), "School reopens on 6 January.");
    }

    @Test
    public void failedNoticeCanBeSentAgain() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        CreateNotification notices = openNotices(home);
        JSONObject ceo = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(0);
        // The CEO's role_id on the server is changed to 2 so that the send fails; it is set back
        // to 100 before the resend, so the second attempt succeeds.
        ceo.put("role_id", 2);
        send(notices, "School reopens on 6 January.");
        waitFor(() -> "Failed".equals(status(notices, 0)));
        RecyclerView list = laidOut(notices.findViewById(R.id.mRecyclerView));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivResend).getVisibility());

        ceo.put("role_id", 100);
        // Tapping a failed row asks whether to resend, and the positive button sends it again.
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Sent".equals(status(notices, 0)));
        // Once the notice is sent, the resend icon is hidden again.
        assertEquals(View.GONE, laidOut(notices.findViewById(R.id.mRecyclerView)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.ivResend).getVisibility());
    }

    // ---- enquiries ----

    @Test
    public void addedEnquiryIsOpenedByItsIdUpdatedAndKept() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        AddEnquiry add = open(AddEnquiry.class, new Intent(home, AddEnquiry.class));
        // A wait with a condition already true gives the form's start-up work a turn before the
        // first tap.
        waitFor(() -> true);
        add.findViewById(R.id.enquiryPurpose).performClick();
        pick("New admission");
        // Choosing the "New admission" purpose reveals the student section of the form.
        assertEquals(View.VISIBLE, add.findViewById(R.id.studentLay).getVisibility());
        add.findViewById(R.id.gender).performClick();
        PopupWindow genders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Gender is chosen from a popup list; position 1 is the option later stored as Female.
        shadowOf(firstListView(genders.getContentView())).performItemClick(1);
        ((EditText) add.findViewById(R.id.fName)).setText("Mohan Lal");
        ((EditText) add.findViewById(R.id.sName)).setText("Priya Lal");
        ((EditText) add.findViewById(R.id.mobile)).setText("9811100009");
        ((EditText) add.findViewById(R.id.email)).setText("mohan.lal@example.com");
        ((EditText) add.findViewById(R.id.address)).setText("22 Lake Road, Delhi");
        add.findViewById(R.id.classSection).performClick();
        pick("Class 1 - B");
        add.findViewById(R.id.enquiryType).performClick();
        pick("Warm");
        add.findViewById(R.id.sourceType).performClick();
        pick("Website");
        add.findViewById(R.id.submit).performClick();
        // Submit posts to enquiry/add.json, and the screen closes after the reply.
        closesAfterReply(add, "POST enquiry/add.json");
        // The new enquiry is the last entry in the server's list, and the class section picked
        // above is stored as id 12.
        JSONObject added = enquiries().getJSONObject(enquiries().length() - 1);
        assertEquals("Female", added.getString("gender"));
        assertEquals("12", added.getString("class_section_id"));

        // The enquiry is reopened by the id the server gave it, which checks that the add stored
        // it under that id.
        ViewUpdateEnquiry view = openEnquiry(home, added.getInt("id"));
        assertEquals("Priya Lal", field(view, "Student name").getText().toString());
        assertEquals("Warm", field(view, "Enquiry type").getText().toString());
        field(view, "Address").setText("7 Hill View, Delhi");
        view.findViewById(R.id.tvUpdate).performClick();
        // The update posts to enquiry/enquiryUpdate, and the screen closes after the server's
        // confirmation.
        closesAfterReply(view, "POST enquiry/enquiryUpdate");
        assertEquals("Enquiry updated successfully.", ShadowToast.getTextOfLatestToast());

        view = openEnquiry(home, added.getInt("id"));
        // After reopening, the address shows the updated value and the source still holds the
        // value chosen when the enquiry was added.
        assertEquals("7 Hill View, Delhi", field(view, "Address").getText().toString());
        assertEquals("Website", field(view, "Source").getText().toString());
    }

    @Test
    public void emptyRequiredFieldIsRefused() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        ViewUpdateEnquiry view = openEnquiry(home, 1);
        // The required mobile field is cleared and the request count is noted, so the test can
        // show that no request is sent.
        field(view, "Mobile number").setText("");
        int requests = server.requests().size();
        view.findViewById(R.id.tvUpdate).performClick();
        assertEquals("Mobile number is required", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.requests().size());
        assertFalse(view.isFinishing());
        // The server's copy of enquiry 1 still has its original mobile number.
        assertEquals("9811100001", enquiries().getJSONObject(0).getString("mobile_no"));
    }
}
