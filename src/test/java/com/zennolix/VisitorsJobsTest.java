/*
 * Exercises school events (menu 8), verification documents (menu 12), the visitor register (menu
 * 25) with its OTP search and verification, and the add-visitor form, each after a fresh login
 * against the test server. layout measures a screen or dialog at a fixed size so that
 * RecyclerViews create row views, and rows reads one text from each row shown. The tests reach
 * server data through school(), visitorsArea(), documentIds() and visitor(id), and paging tests
 * add records before login so that the first page is full. Camera capture is simulated: the test
 * registers a camera activity, writes a JPEG where the form asked, and delivers RESULT_OK. The
 * FileProvider root cache and the external storage directory are static state shared between
 * tests, so they are reset before each capture and after each test.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.fragments.edoc.FragmentEDoc;
import com.zennolix.fragments.visitor.AddVisitorDetail;
import com.zennolix.fragments.visitor.VisitorFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.fragments.events.EventsFragment;
import app.storage.StoragePaths;

/**
 * Menu targets reached from the app's start: school events (menu 8), the staff's verification
 * documents (menu 12), the visitor register with its OTP check (menu 25) and the add-visitor form
 * it opens.
 */
public class VisitorsJobsTest extends AppTestBase {

    /**
     * This runs after every test, because the cache is a static field and would otherwise carry
     * into the next test's captures.
     */
    @After
    public void forgetFileProviderRoots() throws Exception {
        // takePhoto points them at this test's capture folder.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    // ---- helpers ----

    /** Lays the screen out as a frame would, so lists create their rows. */
    private static void layout(Activity activity) {
        // The decor view is measured with EXACTLY 720 by 1280 and laid out at that size, so each
        // RecyclerView binds as many rows as fit; the rows are read only after this pass.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Lays a dialog's window out, so its list creates its rows. */
    private static void layout(AlertDialog dialog) {
        // The same pass for a dialog at 600 by 1000; the OTP results list sits in its own window,
        // which the home layout does not reach.
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 1000);
    }

    /** The texts of the view with this id in each shown row of the list. */
    private static List<String> rows(RecyclerView list, int textId) {
        // Only attached children are read, so a list longer than the screen gives just its shown
        // rows. A row without that id, or whose view is not a TextView, throws.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    private JSONObject school() throws Exception {
        // The first seeded school; its activities feed both events and posts.
        return server.data().getJSONArray("schools").getJSONObject(0);
    }

    private JSONObject visitorsArea() throws Exception {
        return server.data().getJSONObject("visitors").getJSONObject("demo");
    }

    private List<Integer> documentIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        JSONArray documents = visitorsArea().getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++)
            ids.add(documents.getJSONObject(i).getInt("id"));
        return ids;
    }

    /**
     * The visitor is found by visitor_id, not by position. The result is null when no visitor
     * matches, so a chained getInt then throws a NullPointerException.
     */
    private JSONObject visitor(int id) throws Exception {
        JSONArray visitors = visitorsArea().getJSONArray("visitors");
        for (int i = 0; i < visitors.length(); i++)
            if (visitors.getJSONObject(i).getInt("visitor_id") == id)
                return visitors.getJSONObject(i);
        return null;
    }

    // ---- menu 8: events ----

    private static RecyclerView loadedEvents(HomeScreen home, EventsFragment events) throws Exception {
        // Events count as loaded once the swipe-refresh indicator stops; the home screen is then
        // laid out so that the rows exist.
        RecyclerView list = events.getView().findViewById(R.id.updates);
        waitFor(() -> !events.getSwipeRefreshLayout().isRefreshing());
        layout(home);
        return list;
    }

    @Test
    public void parentSeesSchoolEventsWithTheirDates() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        EventsFragment events = openMenu(home, 8, EventsFragment.class);
        RecyclerView list = loadedEvents(home, events);
        // Events are fetched with a GET of v1/activity/events.
        assertTrue(server.requests().contains("GET v1/activity/events"));
        assertEquals(List.of("Annual sports day"), rows(list, R.id.tvTitle));
        View row = list.getChildAt(0);
        // The event date 2025-01-20 is shown three ways: the day 20, month and year as Jan-2025,
        // and the full date.
        assertEquals("20", text(row, R.id.tvDayInMonth));
        assertEquals("Jan-2025", text(row, R.id.tvMonth));
        assertEquals("2025-01-20", text(row, R.id.tvDate));
        assertEquals(View.GONE, events.getView().findViewById(R.id.llEmptyView).getVisibility());
    }

    @Test
    public void ceoEventsComeFromTheEventsListOfTheChosenSchool() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        // The CEO home screen requests ceo_activity on its own. The test waits for that request
        // and counts from there, so the only new request from opening events must be the events
        // list.
        waitFor(() -> server.requests().contains("GET v1/activity/ceo_activity"));
        int before = server.requests().size();
        EventsFragment events = openMenu(home, 8, EventsFragment.class);
        RecyclerView list = loadedEvents(home, events);
        assertEquals(List.of("Annual sports day"), rows(list, R.id.tvTitle));
        assertEquals(List.of("GET v1/activity/events"), server.requests().subList(before, server.requests().size()));
    }

    /** Events for the whole school in session 2, created a day apart from this day of December. */
    private void addEvents(int count) throws Exception {
        // Worked example: for count 16 the ids run 600 to 615, and the created dates run from
        // 2024-11-30 (Event 1) down to 2024-11-15 (Event 16), so Event 1 is the newest added. The
        // day is 30 - i, so count must stay at 30 or below for valid dates.
        JSONArray activities = school().getJSONArray("activities");
        for (int i = 0; i < count; i++)
            activities.put(new JSONObject().put("id", 600 + i).put("session_id", 2).put("type_id", 6)
                    .put("class_section_id", 0).put("sender_id", 1).put("active", true).put("title", "")
                    .put("description", "Event " + (i + 1)).put("event_start_date", "2025-02-01")
                    .put("event_date", "2025-02-01")
                    .put("created_date", String.format("2024-11-%02d 10:00:00", 30 - i))
                    .put("read_by", new JSONArray()).put("media", new JSONArray()));
    }

    @Test
    public void eventsLoadTheNextPageAtTheEndOfTheList() throws Exception {
        addEvents(16);
        HomeScreen home = loginToHome("parent", "parent123");
        EventsFragment events = openMenu(home, 8, EventsFragment.class);
        RecyclerView list = loadedEvents(home, events);
        // The first page holds 15 events: the seeded event first, then Event 1 to Event 14, so
        // position 14 is Event 14.
        assertEquals(15, events.getAlmanacList().size());
        assertEquals("Event 14", events.getAlmanacList().get(14).description);

        // Scrolling far past the end makes the fragment ask for the next page; that page brings
        // Event 15 and 16, giving 16 added + 1 seeded = 17.
        list.scrollBy(0, 100000);
        waitFor(() -> events.getAlmanacList().size() == 17);
        assertEquals("Event 15", events.getAlmanacList().get(15).description);
        assertEquals("Event 16", events.getAlmanacList().get(16).description);
        // The loader at the bottom of the list is hidden again once the page has arrived.
        assertEquals(View.GONE, events.getView().findViewById(R.id.downLoader).getVisibility());
    }

    @Test
    public void noEventsShowTheEmptyView() throws Exception {
        // Every activity with type_id 6, the type addEvents uses for events, is removed. The loop
        // runs backwards so that each removal does not shift the indexes still to be visited.
        JSONArray activities = school().getJSONArray("activities");
        for (int i = activities.length() - 1; i >= 0; i--)
            if (activities.getJSONObject(i).getInt("type_id") == 6)
                activities.remove(i);
        HomeScreen home = loginToHome("staff", "staff123");
        EventsFragment events = openMenu(home, 8, EventsFragment.class);
        loadedEvents(home, events);
        assertTrue(events.getAlmanacList().isEmpty());
        assertEquals(View.VISIBLE, events.getView().findViewById(R.id.llEmptyView).getVisibility());
    }

    // ---- menu 12: verification documents ----

    private static RecyclerView loadedDocuments(HomeScreen home, FragmentEDoc edoc) throws Exception {
        // Documents count as loaded once pbEdoc is gone, and the list is taken after layout so
        // that it has rows.
        waitFor(() -> edoc.getView().findViewById(R.id.pbEdoc).getVisibility() == View.GONE);
        layout(home);
        return edoc.getView().findViewById(R.id.rvEdoc);
    }

    private static void confirm() {
        // This confirms whatever AlertDialog opened last, so it must follow the tap that opened
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void staffSeeTheirDocumentsOpenOneAndDeleteOne() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        FragmentEDoc edoc = openMenu(home, 12, FragmentEDoc.class);
        RecyclerView list = loadedDocuments(home, edoc);
        // The staff user has two documents, both dated 03 Jun 2024.
        assertEquals(List.of("Aadhaar card", "Degree certificate"), rows(list, R.id.tvDocType));
        assertEquals(List.of("03 Jun 2024", "03 Jun 2024"), rows(list, R.id.tvDate));
        // Only the management picks other staff.
        assertEquals(View.GONE, edoc.getView().findViewById(R.id.tvEdocStaff).getVisibility());

        // View on the second row starts ShowImages with a "gallery" extra, a list of maps; the
        // first map's image_name holds that document's file address.
        list.getChildAt(1).findViewById(R.id.tvView).performClick();
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowImages.class.getName(), shown.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> gallery = (ArrayList<HashMap<String, String>>) shown.getSerializableExtra("gallery");
        assertEquals("https://udteschool.s3.ap-south-1.amazonaws.com/demo/eDoc/degree_2.jpg", gallery.get(0).get("image_name"));

        // Deleting the first row removes document 201 from the server, drops its row from the
        // list, and shows the server's message in a toast.
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        confirm();
        waitFor(() -> edoc.getDocuments().size() == 1);
        layout(home);
        assertEquals(List.of("Degree certificate"), rows(list, R.id.tvDocType));
        assertEquals("Document deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(documentIds().contains(201));
    }

    @Test
    public void deletingADocumentThatIsGoneKeepsTheRowAndTellsWhy() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        FragmentEDoc edoc = openMenu(home, 12, FragmentEDoc.class);
        RecyclerView list = loadedDocuments(home, edoc);
        // The server loses the first document after the list has loaded, so the row is still shown
        // when delete is tapped.
        visitorsArea().getJSONArray("documents").remove(0);
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        confirm();
        // Delete goes out as a GET of verification_documents/delete_document; because the server
        // refuses it, both rows stay and its message is shown.
        waitFor(() -> server.requests().contains("GET verification_documents/delete_document"));
        assertEquals("Document not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, edoc.getDocuments().size());
    }

    @Test
    public void ceoPicksAStaffMemberToSeeTheirDocuments() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        FragmentEDoc edoc = openMenu(home, 12, FragmentEDoc.class);
        loadedDocuments(home, edoc);
        TextView staff = edoc.getView().findViewById(R.id.tvEdocStaff);
        // For the CEO the staff picker appears, but there are no documents until a staff member is
        // chosen.
        waitFor(() -> staff.getVisibility() == View.VISIBLE);
        assertTrue(edoc.getDocuments().isEmpty());
        assertEquals(View.VISIBLE, edoc.getView().findViewById(R.id.llEmptyView).getVisibility());

        staff.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < picker.getListView().getCount(); i++)
            names.add(picker.getListView().getItemAtPosition(i).toString());
        // The picker lists the school's four staff members in the seeded order.
        assertEquals(List.of("Anita Verma", "Sunil Mehta", "Pooja Nair", "Vikram Rao"), names);
        // Choosing position 1 loads that staff member's documents; the test waits for the progress
        // bar and then for the single document.
        shadowOf(picker.getListView()).performItemClick(1);
        RecyclerView list = loadedDocuments(home, edoc);
        waitFor(() -> edoc.getDocuments().size() == 1);
        layout(home);
        // The picker text now shows the chosen name, and the empty view is hidden.
        assertEquals("Sunil Mehta", staff.getText().toString());
        assertEquals(List.of("Police verification"), rows(list, R.id.tvDocType));
        assertEquals(View.GONE, edoc.getView().findViewById(R.id.llEmptyView).getVisibility());
    }

    // ---- menu 25: visitor register ----

    private static RecyclerView loadedVisitors(HomeScreen home, VisitorFragment register) throws Exception {
        // The register counts as loaded once the swipe-refresh indicator stops.
        waitFor(() -> !register.getSwipeRefreshLayout().isRefreshing());
        layout(home);
        return register.getView().findViewById(R.id.rvVisitors);
    }

    @Test
    public void staffSeeTheVisitorRegisterNewestFirst() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        VisitorFragment register = openMenu(home, 25, VisitorFragment.class);
        RecyclerView list = loadedVisitors(home, register);
        // Visitors are listed newest first, and each row shows whether the visitor is verified.
        assertEquals(List.of("Kavita Sharma", "Ramesh Gupta", "Arjun Das"), rows(list, R.id.tvName));
        assertEquals(List.of("Not verified", "Verified", "Verified"), rows(list, R.id.tvStatus));
        // The first row shows only its date, while the two others show a date followed by an in
        // and out time range.
        assertEquals(List.of("13 Dec 2024", "12 Dec 2024 09:40 am - 10:05 am", "10 Dec 2024 02:00 pm - 02:20 pm"),
                rows(list, R.id.tvVisitTime));
        assertEquals("Meet the class teacher", text(list.getChildAt(0), R.id.tvPurpose));
        assertEquals(View.GONE, register.getView().findViewById(R.id.llEmptyView).getVisibility());
    }

    /** Visitors of 1..count December at noon; the newest is "Visitor {count}". */
    private void addVisitors(int count) throws Exception {
        // Worked example: for count 14 the ids run 101 to 114, the mobile numbers end 01 to 14,
        // and the visiting dates run 2024-11-01 to 2024-11-14 at noon. Each visitor is marked
        // verified and has no out time.
        JSONArray visitors = visitorsArea().getJSONArray("visitors");
        for (int i = 1; i <= count; i++)
            visitors.put(new JSONObject().put("visitor_id", 100 + i).put("session_id", 2).put("name", "Visitor " + i)
                    .put("mobile_no", "90000000" + String.format("%02d", i)).put("address", "Delhi")
                    .put("purpose", "Admission").put("contact_person", "Office").put("to_role_id", -16)
                    .put("to_user_id", 0).put("class_section_id", 0).put("card_id", JSONObject.NULL)
                    .put("photo", "").put("documents", "")
                    .put("visiting_date", String.format("2024-11-%02d 12:00:00", i))
                    .put("in_time", "12:00 PM").put("out_time", JSONObject.NULL).put("otp", "")
                    .put("is_verified", 1).put("created_by", 2));
    }

    @Test
    public void visitorRegisterLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        addVisitors(14);
        HomeScreen home = loginToHome("staff", "staff123");
        VisitorFragment register = openMenu(home, 25, VisitorFragment.class);
        RecyclerView list = loadedVisitors(home, register);
        // The first page holds 15 of the 14 + 3 = 17 visitors: the three seeded ones, then Visitor
        // 14 down to Visitor 3 at position 14.
        assertEquals(15, register.getVisitors().size());
        assertEquals("Visitor 3", register.getVisitors().get(14).name);

        list.scrollBy(0, 100000);
        // The second page brings the last two, Visitor 2 and Visitor 1.
        waitFor(() -> register.getVisitors().size() == 17);
        assertEquals("Visitor 2", register.getVisitors().get(15).name);
        assertEquals("Visitor 1", register.getVisitors().get(16).name);

        // A short page ends the paging.
        int asked = server.requests().size();
        // The second page held 2 entries, fewer than 15, so a further scroll must not add any
        // recorded request.
        list.scrollBy(0, 100000);
        waitFor(() -> true);
        assertEquals(asked, server.requests().size());
    }

    /** Opens the OTP dialog from the screen's menu and searches for the OTP. */
    private AlertDialog searchOtp(HomeScreen home, String otp) throws Exception {
        // Options menu item 1 opens the OTP dialog; the search button sends the OTP entered.
        shadowOf(home).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etOtp)).setText(otp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search is a GET of visitors/getOtpVisitors. The dialog is returned still open so
        // that its results list can be read.
        waitFor(() -> server.requests().contains("GET visitors/getOtpVisitors"));
        return dialog;
    }

    @Test
    public void visitorWithAnOtpIsFoundAndVerified() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        VisitorFragment register = openMenu(home, 25, VisitorFragment.class);
        loadedVisitors(home, register);
        AlertDialog otpDialog = searchOtp(home, "4417");
        // One visitor matches, and the match is shown in the dialog's own list, which needs its
        // own layout pass.
        assertEquals(1, register.getOtpVisitors().size());
        RecyclerView found = otpDialog.findViewById(R.id.rvOtpVisitors);
        layout(otpDialog);
        assertEquals(List.of("Kavita Sharma"), rows(found, R.id.tvName));
        assertEquals(List.of("Not verified"), rows(found, R.id.tvStatus));

        // Tapping the match opens a confirm dialog titled with the visitor's name and showing the
        // mobile number and visit date on two lines.
        found.getChildAt(0).performClick();
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kavita Sharma", ((TextView) verify.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("9876500002\n13 Dec 2024", ((TextView) verify.findViewById(android.R.id.message)).getText().toString());
        // Confirming closes the dialog, and the server's visitor 2 then has is_verified 1 and
        // verified_by 2.
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !verify.isShowing());
        assertEquals("Visitor verified successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, visitor(2).getInt("is_verified"));
        assertEquals(2, visitor(2).getInt("verified_by"));
    }

    @Test
    public void unknownOtpShowsTheServersMessage() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        VisitorFragment register = openMenu(home, 25, VisitorFragment.class);
        loadedVisitors(home, register);
        AlertDialog otpDialog = searchOtp(home, "0000");
        // For an unknown OTP the server's message is shown, the dialog stays open and the fragment
        // keeps no matches.
        assertEquals("No visitor found with this OTP.", ShadowToast.getTextOfLatestToast());
        assertTrue(otpDialog.isShowing());
        assertTrue(register.getOtpVisitors().isEmpty());
    }

    @Test
    public void verifyingAVisitorAlreadyInKeepsTheDialogAndTellsWhy() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        VisitorFragment register = openMenu(home, 25, VisitorFragment.class);
        loadedVisitors(home, register);
        AlertDialog otpDialog = searchOtp(home, "5821");
        RecyclerView found = otpDialog.findViewById(R.id.rvOtpVisitors);
        layout(otpDialog);
        found.getChildAt(0).performClick();
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Verification is a GET of visitors/verifiedUser. When the server refuses it, the confirm
        // dialog stays open with its button still clickable, so the user can try again.
        waitFor(() -> server.requests().contains("GET visitors/verifiedUser"));
        assertEquals("This visitor is already verified.", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isShowing());
        assertTrue(verify.getButton(AlertDialog.BUTTON_POSITIVE).isClickable());
    }

    // ---- add a visitor ----

    /** Opens the add-visitor form from the register's menu, as the register starts it. */
    private AddVisitorDetail openForm(HomeScreen home, ShadowActivity.IntentForResult[] started) throws Exception {
        // The register is opened first, because options menu item 2 comes from the register's
        // menu. The intent started for a result is stored in started[0], so that a test can later
        // deliver a result to the home screen.
        VisitorFragment register = openMenu(home, 25, VisitorFragment.class);
        loadedVisitors(home, register);
        shadowOf(home).clickMenuItem(2);
        started[0] = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AddVisitorDetail.class.getName(), started[0].intent.getComponent().getClassName());
        AddVisitorDetail form = open(AddVisitorDetail.class, started[0].intent);
        // The form is ready once its loading view is gone.
        waitFor(() -> form.findViewById(R.id.loading).getVisibility() == View.GONE);
        return form;
    }

    /** Taps the entry with this title in the popup menu shown last; returns the titles it offered. */
    private static List<String> pickFromPopup(String title) {
        // Every title is collected before the tap. If the title is missing, indexOf gives -1 and
        // that index is passed to performItemClick.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItemAtPosition(i).toString());
        shadowOf(items).performItemClick(titles.indexOf(title));
        return titles;
    }

    /** Taps the entry with this title in the class sheet; returns the titles it offered. */
    private static List<String> pickFromSheet(String title) {
        // The class sheet is the most recent dialog, found by its mBottomList id.
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItemAtPosition(i).toString());
        shadowOf(items).performItemClick(titles.indexOf(title));
        return titles;
    }

    /**
     * Depth-first search of the popup's content for the first ListView, returning null when there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Takes the visitor's photo with the camera the form asks for. */
    private static void takePhoto(AddVisitorDetail form) throws Exception {
        // The form must start the photo capture with request code 2222, which capture asserts.
        capture(form, R.id.tvTakePhoto, 2222);
    }

    /** Takes a picture with the camera the form asks for when the view with this id is tapped. */
    private static void capture(AddVisitorDetail form, int viewId, int requestCode) throws Exception {
        // The camera and storage permissions are granted first so that the form goes straight to
        // the camera request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so that the capture intent
        // resolves to a target.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The app keeps its capture folder per process (made from the storage of the test that ran
        // first) and FileProvider its roots per process; here both are made to agree for this test.
        ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.captureDir).getParentFile().toPath());
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        // The tap must come after the storage and cache changes so that the output URI the form
        // builds points into StoragePaths.captureDir.
        form.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(requestCode, capture.requestCode);
        // The picture is written where the form asked, using the last path segment of the
        // EXTRA_OUTPUT URI as its file name inside the capture folder.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(StoragePaths.captureDir, output.getLastPathSegment());
        // An 80 by 60 green image, saved as JPEG at quality 90, gives the form a real picture to
        // read.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, because the form reads the picture from the file it
        // chose.
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    private static void type(AddVisitorDetail form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Fills in the visitor's own details and photo, saves, and waits until the form is cleared. */
    private void save(AddVisitorDetail form, String name) throws Exception {
        // The form counts as saved once the name box has been emptied.
        type(form, R.id.name, name);
        type(form, R.id.mobile, "9811122233");
        type(form, R.id.address, "Karol Bagh, Delhi");
        type(form, R.id.purpose, "Meeting");
        takePhoto(form);
        form.findViewById(R.id.tvSave).performClick();
        waitFor(() -> ((TextView) form.findViewById(R.id.name)).length() == 0);
    }

    @Test
    public void visitorAddedAtTheDeskIsUploadedStoredAndListed() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // A one-element array lets openForm hand back the intent it started for a result.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AddVisitorDetail form = openForm(home, started);
        type(form, R.id.name, "Neha Kapoor");
        type(form, R.id.mobile, "9811122233");
        type(form, R.id.address, "Karol Bagh, Delhi");
        type(form, R.id.purpose, "Admission enquiry");
        type(form, R.id.cardId, "V-07");
        form.findViewById(R.id.tvContactTo).performClick();
        // The contact-to popup offers these three roles; Staff is picked.
        assertEquals(List.of("Student", "Staff", "Official"), pickFromPopup("Staff"));
        form.findViewById(R.id.tvClassSection).performClick();
        // For a staff contact the class sheet starts with All Classes.
        assertEquals(List.of("All Classes", "Class 1 - A", "Class 1 - B"), pickFromSheet("All Classes"));
        form.findViewById(R.id.tvStudentStaff).performClick();
        // The people list is fetched with a GET of visitors/getUserList after the class is chosen.
        // "Other" comes first, then the school's staff.
        waitFor(() -> server.requests().contains("GET visitors/getUserList"));
        assertEquals(List.of("Other", "Anita Verma", "Sunil Mehta", "Pooja Nair", "Vikram Rao"), pickFromPopup("Sunil Mehta"));
        takePhoto(form);
        String photoName = ((TextView) form.findViewById(R.id.tvTakePhoto)).getText().toString();
        // The photo's file name must match this pattern; the name shown in tvTakePhoto is also
        // used in the upload key.
        assertTrue(photoName, photoName.matches("Anita_Verma_\\d+\\.jpg"));

        form.findViewById(R.id.tvSave).performClick();
        // The visitor is saved once POST visitors.json is recorded and the upload progress bar is
        // hidden.
        waitFor(() -> server.requests().contains("POST visitors.json")
                && form.findViewById(R.id.pbUploading).getVisibility() == View.GONE);
        assertEquals("Visitor added successfully.", ShadowToast.getTextOfLatestToast());
        // After saving, the form is cleared, photo included, ready for the next visitor.
        assertEquals("", ((TextView) form.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) form.findViewById(R.id.tvTakePhoto)).getText().toString());

        String key = "demo/Visitors/Images/" + photoName;
        // The photo is the only uploaded object, stored under demo/Visitors/Images/.
        assertEquals(List.of(key), server.s3().keys());
        // The new visitor gets id 4, after the three seeded visitors.
        JSONObject stored = visitor(4);
        assertEquals("Neha Kapoor", stored.getString("name"));
        // The stored photo field is the test server's address for that key.
        assertEquals("http://127.0.0.1:" + server.port() + "/udteschool/" + key, stored.getString("photo"));
        // Choosing Staff stores to_role_id 16, and the picked staff member's user id 3 and name.
        // The card id is kept, and the visitor starts unverified.
        assertEquals(16, stored.getInt("to_role_id"));
        assertEquals(3, stored.getInt("to_user_id"));
        assertEquals("Sunil Mehta", stored.getString("contact_person"));
        assertEquals("V-07", stored.getString("card_id"));
        assertEquals(0, stored.getInt("is_verified"));

        // Back on the register, which reloads.
        form.finish();
        // The result is delivered to the home screen even though it is RESULT_CANCELED, and the
        // register still reloads.
        shadowOf(home).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        VisitorFragment register = (VisitorFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // The reloaded register has 4 visitors, with the new, unverified one first.
        waitFor(() -> register.getVisitors().size() == 4);
        layout(home);
        RecyclerView list = register.getView().findViewById(R.id.rvVisitors);
        assertEquals("Neha Kapoor", text(list.getChildAt(0), R.id.tvName));
        assertEquals("Not verified", text(list.getChildAt(0), R.id.tvStatus));
    }

    @Test
    public void visitorForAStudentPicksFromThatClassesStudents() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        AddVisitorDetail form = openForm(home, new ShadowActivity.IntentForResult[1]);
        form.findViewById(R.id.tvContactTo).performClick();
        pickFromPopup("Student");
        form.findViewById(R.id.tvClassSection).performClick();
        // No "all classes" entry for a student.
        assertEquals(List.of("Class 1 - A", "Class 1 - B"), pickFromSheet("Class 1 - A"));
        form.findViewById(R.id.tvStudentStaff).performClick();
        waitFor(() -> server.requests().contains("GET visitors/getUserList"));
        // For a student contact the list holds "Other" and then the students of the class picked.
        assertEquals(List.of("Other", "Diya Sharma", "Kabir Singh"), pickFromPopup("Kabir Singh"));
        assertEquals("Kabir Singh", ((TextView) form.findViewById(R.id.tvStudentStaff)).getText().toString());
        // With a student picked, the free-text contact person box is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.contactPerson).getVisibility());

        // Saved, the form starts afresh: the next visitor, for an official, is stored with no class.
        save(form, "Ravi Gupta");
        // The first visitor saved, id 4, keeps the class picked above, stored as 11.
        assertEquals(11, visitor(4).getInt("class_section_id"));
        form.findViewById(R.id.tvContactTo).performClick();
        pickFromPopup("Official");
        type(form, R.id.contactPerson, "Accounts officer");
        save(form, "Mohan Das");
        // The official saved next, id 5, is stored with class_section_id 0, so clearing the form
        // also reset the earlier class.
        assertEquals(0, visitor(5).getInt("class_section_id"));
    }

    @Test
    public void documentTakenAfterThePhotoIsStoredBesideIt() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        AddVisitorDetail form = openForm(home, new ShadowActivity.IntentForResult[1]);
        form.findViewById(R.id.tvContactTo).performClick();
        pickFromPopup("Official");
        type(form, R.id.contactPerson, "Accounts officer");
        type(form, R.id.name, "Mohan Das");
        type(form, R.id.mobile, "9811122233");
        type(form, R.id.address, "Karol Bagh, Delhi");
        type(form, R.id.purpose, "Audit");
        takePhoto(form);
        String photoName = ((TextView) form.findViewById(R.id.tvTakePhoto)).getText().toString();
        // The document is captured with request code 1111, after the photo, and gets its own file
        // name in tvDocument.
        capture(form, R.id.tvDocument, 1111);
        String documentName = ((TextView) form.findViewById(R.id.tvDocument)).getText().toString();
        form.findViewById(R.id.tvSave).performClick();
        waitFor(() -> ((TextView) form.findViewById(R.id.name)).length() == 0);
        // The stored photo and documents fields end with the file names the form showed, so each
        // picture was uploaded under its own name.
        assertTrue(visitor(4).getString("photo").endsWith("/" + photoName));
        assertTrue(visitor(4).getString("documents").endsWith("/" + documentName));
    }
}
