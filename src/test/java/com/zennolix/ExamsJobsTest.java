/*
 * Runs the exam screens from a logged-in home screen for staff, teacher, parent and CEO logins,
 * against server data that tests edit through examData() or server.data(). Schedule and timetable
 * tests check which section each role starts on, where sections come from, and that a section
 * picked during a refresh gets its own data once that reload ends. Online exam tests cover the
 * staff and student lists, the attempted-users screen and the exam web page with its file chooser.
 * The last two tests open the marks screen directly with the extras it reads and check that marks,
 * remarks, skills and the chosen exam survive reopening and recreation.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.zennolix.activities.AddMark.AddStudentMark;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.webview.OnlineExamWebview;
import com.zennolix.fragments.examination.ExamAttemptedUsers;
import com.zennolix.fragments.examination.ExaminationFragment;
import com.zennolix.fragments.examination.OnlineExamFragment;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.fragments.examination.OnlineExamFragment2;
import com.zennolix.models.ExamCategory;
import com.zennolix.models.Specification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.remarks.ViewMarkRemarkDialog;
import app.timetable.TimetableFragment;
import app.updates.EditFieldsDialog;

/** The exams jobs (exam schedule, online exams, attempted users, exam page, timetable, student marks), each reached from the app's start. */
public class ExamsJobsTest extends AppTestBase {

    // ---- helpers ----

    /** The texts of the shown TextViews under root, in layout order. */
    private static List<String> texts(View root) {
        // A view that is not VISIBLE adds nothing, and neither do its children, so INVISIBLE and
        // GONE subtrees are both skipped.
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE)
            return texts;
        if (root instanceof TextView)
            texts.add(((TextView) root).getText().toString());
        // Children are visited in index order after their parent, giving texts in layout order.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return texts;
    }

    private static boolean shows(View root, String text) {
        // Matches a whole text exactly, not a substring.
        return texts(root).contains(text);
    }

    /** The list row showing text. */
    private static View row(RecyclerView list, String text) {
        // Searches only attached rows and returns null when none shows the text, which tests use
        // to assert that a row is absent.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

    private static void pickInSheet(String section) {
        // The latest dialog is taken as the sheet, so call this right after the click that opens
        // it; items match on their toString.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.mBottomList);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(section))
                shadowOf(list).performItemClick(i);
    }

    private long count(String request) {
        // Counts exact matches among the recorded requests, so reloads show up as a rising count,
        // for example 2 after one load and one reload.
        return server.requests().stream().filter(request::equals).count();
    }

    private JSONObject examData() throws Exception {
        // The demo exams record in the server data; tests edit it to change what the app loads and
        // read it to see what the app saved.
        return server.data().getJSONObject("exams").getJSONObject("demo");
    }

    // ---- exam schedule (menu 15) ----

    @Test
    public void staffSeesScheduleOfFirstSectionAndPicksAnother() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // Menu 15 opens the schedule; the cast fails the test if another fragment is shown.
        ExaminationFragment exams = (ExaminationFragment) openMenu(home, 15, Fragment.class);
        View view = exams.getView();
        ViewPager pager = view.findViewById(R.id.viewpager);
        // Texts of both exams are awaited so the pager's two pages are in place.
        waitFor(() -> shows(view, "English") && shows(view, "Half Yearly"));
        // Staff sections are fetched from the server and the first one is preselected.
        assertTrue(server.requests().contains("GET ClassSections.json"));
        assertEquals("Class 1 - A", ((TextView) view.findViewById(R.id.tvFilter)).getText().toString());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Unit Test 1", pager.getAdapter().getPageTitle(0).toString());
        View firstPage = pager.getChildAt(0);
        assertTrue(texts(firstPage).containsAll(List.of("Unit Test 1", "Mathematics", "16 Jul 2024", "09:00 AM - 10:00 AM")));

        view.findViewById(R.id.tvFilter).performClick();
        pickInSheet("Class 1 - B");
        // Picking the second section sends a second schedule request; that section has no exams,
        // so the empty view shows and the pager has no pages.
        waitFor(() -> count("GET ExamSchedule/examScheduleListV2") == 2 && view.findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, pager.getAdapter().getCount());
        assertTrue(shows(view, "Examination not scheduled"));

        // A section picked while a reload runs gets its own schedule once that reload ends.
        exams.onRefresh();
        view.findViewById(R.id.tvFilter).performClick();
        pickInSheet("Class 1 - A");
        // Four requests in all: the first load, the section B pick, the refresh, and the reload
        // for the section picked during it.
        waitFor(() -> count("GET ExamSchedule/examScheduleListV2") == 4 && shows(view, "English"));
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void teacherScheduleUsesOwnSectionsWithoutAsking() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        View view = openMenu(home, 15, Fragment.class).getView();
        waitFor(() -> shows(view, "Unit Test 1"));
        assertFalse(server.requests().contains("GET ClassSections.json"));
        // The teacher's own section names have no spaces around the dash, unlike the server list
        // staff gets.
        assertEquals("Class 1-A", ((TextView) view.findViewById(R.id.tvFilter)).getText().toString());
        view.findViewById(R.id.tvFilter).performClick();
        pickInSheet("Class 2-A");
        waitFor(() -> shows(view, "Hindi"));
        // The picked section's exams replace the first section's instead of being added to them.
        assertFalse(shows(view, "Unit Test 1"));
    }

    @Test
    public void parentSeesScheduleOfCurrentChildsSection() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        View view = openMenu(home, 15, Fragment.class).getView();
        waitFor(() -> shows(view, "Hindi"));
        assertTrue(texts(view).containsAll(List.of("Half Yearly", "17 Sep 2024", "Mathematics")));
        // A parent gets no section filter; the schedule follows the current child's section.
        assertEquals(View.GONE, view.findViewById(R.id.tvFilter).getVisibility());
        assertFalse(server.requests().contains("GET ClassSections.json"));
    }

    @Test
    public void ceoGetsSectionsOfCurrentSchool() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        View view = openMenu(home, 15, Fragment.class).getView();
        waitFor(() -> shows(view, "Unit Test 1"));
        assertEquals("Class 1 - A", ((TextView) view.findViewById(R.id.tvFilter)).getText().toString());
        view.findViewById(R.id.tvFilter).performClick();
        // The CEO's sheet lists the three sections of the current school.
        assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList)).getCount());
    }

    @Test
    public void refusedClassListLoadsNoSchedule() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // Editing the school's users after login makes the class list request get refused.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").remove(1);
        View view = openMenu(home, 15, Fragment.class).getView();
        waitFor(() -> shows(home.getWindow().getDecorView(), "Class list not found"));
        assertEquals(View.GONE, view.findViewById(R.id.tvFilter).getVisibility());
        // Without sections no schedule is requested at all and the filter stays hidden.
        assertFalse(server.requests().contains("GET ExamSchedule/examScheduleListV2"));
    }

    // ---- online exams, staff list (menu 35, role other than 5) ----

    @Test
    public void teacherListsPapersOfOwnSectionsAndFilters() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        // For this login menu 35 gives the staff list; the parent login gets OnlineExamFragment2
        // from the same menu.
        OnlineExamFragment exams = (OnlineExamFragment) openMenu(home, 35, Fragment.class);
        View view = exams.getView();
        RecyclerView list = view.findViewById(R.id.updates);
        // Three papers across the teacher's sections; a paper of another section never appears.
        waitFor(() -> list.getChildCount() == 3);
        View row = row(list, "Fractions Quiz");
        // A row combines date, time span, duration with max mark, and subject with its section in
        // brackets.
        assertTrue(texts(row).containsAll(List.of("Exam Date:05 Oct 2024", "Start Time-10:00 AM, End Time-10:45 AM",
                "Duration:45 min, Max Mark:20", "Mathematics (Class 1 - A)")));
        assertNull(row(list, "Plants Quiz"));

        view.findViewById(R.id.tvFilter).performClick();
        pickInSheet("Class 2-A");
        // Section 2-A holds two of the three papers, and the close icon appears once a filter is
        // set.
        waitFor(() -> list.getChildCount() == 2);
        assertNull(row(list, "Fractions Quiz"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ivClose).getVisibility());

        // Closing the filter reloads all three papers and empties the label.
        view.findViewById(R.id.ivClose).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("", ((TextView) view.findViewById(R.id.tvFilter)).getText().toString());
    }

    @Test
    public void staffGetsSectionsFromServerAndSeesAllPapers() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        View view = openMenu(home, 35, Fragment.class).getView();
        RecyclerView list = view.findViewById(R.id.updates);
        // Staff sees four papers, one more than the teacher, and opens the sheet from the filter
        // icon once sections have been fetched.
        waitFor(() -> list.getChildCount() == 4 && server.requests().contains("GET ClassSections.json"));
        view.findViewById(R.id.ivFilter).performClick();
        pickInSheet("Class 1 - B");
        waitFor(() -> list.getChildCount() == 1);
        assertNotNull(row(list, "Plants Quiz"));
    }

    // ---- attempted users ----

    private ExamAttemptedUsers openAttempts(String paper) throws Exception {
        // Each call logs in again as the teacher and taps the named paper in the staff list.
        HomeScreen home = loginToHome("teacher", "teacher123");
        RecyclerView list = openMenu(home, 35, Fragment.class).getView().findViewById(R.id.updates);
        waitFor(() -> row(list, paper) != null);
        row(list, paper).performClick();
        // The tap starts ExamAttemptedUsers; Robolectric only records the intent, so the screen is
        // opened here.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ExamAttemptedUsers.class.getName(), intent.getComponent().getClassName());
        return open(ExamAttemptedUsers.class, intent);
    }

    @Test
    public void paperTapListsStudentsWhoAttemptedIt() throws Exception {
        ExamAttemptedUsers screen = openAttempts("Fractions Quiz");
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        // Two students attempted this paper.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Attempted Users", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Each row shows section, attempt time and the mark as obtained over maximum.
        assertTrue(texts(row(list, "Diya Sharma")).containsAll(List.of("Class 1 - A", "05 Oct 2024 10:31 AM", "17/20")));
        assertNotNull(row(list, "Kabir Singh"));
        assertEquals(View.GONE, screen.findViewById(R.id.llEmptyView).getVisibility());
    }

    @Test
    public void paperWithoutAttemptsShowsNoRecord() throws Exception {
        ExamAttemptedUsers screen = openAttempts("Grammar Test");
        waitFor(() -> screen.findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        // A paper with no attempts shows the empty view with its record-not-found text.
        assertEquals("Record not found", ((TextView) screen.findViewById(R.id.tvNoRecord)).getText().toString());
    }

    @Test
    public void removedPaperShowsServerMessage() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        RecyclerView list = openMenu(home, 35, Fragment.class).getView().findViewById(R.id.updates);
        waitFor(() -> row(list, "Grammar Test") != null);
        // The paper is removed from the server after the list showed it, so the tap asks for a
        // paper that no longer exists and the screen shows the server's message.
        examData().getJSONArray("question_papers").remove(1);
        row(list, "Grammar Test").performClick();
        ExamAttemptedUsers screen = open(ExamAttemptedUsers.class, shadowOf(home).getNextStartedActivity());
        waitFor(() -> screen.findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        assertEquals("Question paper not found.", ((TextView) screen.findViewById(R.id.tvNoRecord)).getText().toString());
    }

    // ---- online exams, student list (menu 35, role 5) and exam page ----

    private RecyclerView parentExamList(HomeScreen home) throws Exception {
        OnlineExamFragment2 exams = (OnlineExamFragment2) openMenu(home, 35, Fragment.class);
        RecyclerView list = exams.getView().findViewById(R.id.updates);
        // The parent's current child has two papers.
        waitFor(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void parentSeesChildsPapersAndStartsLiveOne() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        RecyclerView list = parentExamList(home);
        View live = row(list, "Grammar Test");
        assertTrue(texts(live).containsAll(List.of("Exam Date:21 Oct 2024", "English", "Start Exam")));
        View upcoming = row(list, "Hindi Vocabulary");
        // An upcoming paper hides its action as INVISIBLE rather than GONE, so the row keeps its
        // space.
        assertEquals(View.INVISIBLE, upcoming.findViewById(R.id.tvAction).getVisibility());

        live.findViewById(R.id.tvAction).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The exam page is started for a result with this request code, so the list can react when
        // it returns.
        assertEquals(10111, started.requestCode);
        assertEquals(OnlineExamWebview.class.getName(), started.intent.getComponent().getClassName());
        // The url extra carries the paper id and the child's student session id as a query
        // parameter.
        assertEquals("https://demo.school-portal.example/online-exam/102?student_session_id=9001", started.intent.getStringExtra("url"));
        assertEquals("Grammar Test", started.intent.getStringExtra("title"));
    }

    @Test
    public void examPageLoadsPaperAndListShowsResultAfterReturn() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        RecyclerView list = parentExamList(home);
        row(list, "Grammar Test").findViewById(R.id.tvAction).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();

        OnlineExamWebview page = open(OnlineExamWebview.class, started.intent);
        assertEquals("Grammar Test", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        WebView web = page.findViewById(R.id.paymentWebView);
        // The web view loads exactly the url extra.
        assertEquals(started.intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());

        // The exam site records the attempt; going back reloads the list.
        examData().getJSONArray("question_papers").getJSONObject(1).getJSONArray("attempts")
                .put(new JSONObject().put("student_session_id", 9001).put("attempt_date", "21 Oct 2024 09:40 AM").put("marks", "21"));
        // Back finishes the page instead of staying on it.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // The home screen gets RESULT_CANCELED, which is enough for the list to reload; the second
        // request then shows the new attempt as View Result.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> count("GET QuestionBank/questionPaperList") == 2 && shows(list, "View Result"));
        assertFalse(shows(list, "Start Exam"));
    }

    @Test
    public void fileChosenAfterThePermissionPromptReachesTheExamPage() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        row(parentExamList(home), "Grammar Test").findViewById(R.id.tvAction).performClick();
        OnlineExamWebview page = open(OnlineExamWebview.class, shadowOf(home).getNextStartedActivityForResult().intent);
        WebView web = page.findViewById(R.id.paymentWebView);
        List<Uri[]> answers = new ArrayList<>();
        // Params asking for one image with capture off; createIntent gives a plain image content
        // request.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        // The chooser shows a dialog whose list has camera at position 0 and gallery at position
        // 1, as the clicks in this test use them.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params);
        shadowOf(firstListView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Storage permission is not granted yet, so no answer has been given.
        assertTrue(answers.isEmpty());
        // Granting storage permission and replaying the permission result lets the page go on to
        // start the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(BaseActivity.PERMISSIONS_REQUEST_READ_WRITE, new String[0], new int[]{0, 0});
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        // The gallery is started for a result with request code 10.
        assertEquals(10, gallery.requestCode);
        Uri picked = Uri.parse("content://media/external/images/1");
        Intent result = new Intent();
        // The pick comes back as clip data without setData, and the page passes that uri to the
        // callback.
        result.setClipData(ClipData.newRawUri("", picked));
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, result);
        // Exactly one answer, holding the picked uri as its first element.
        assertEquals(1, answers.size());
        assertEquals(picked, answers.get(0)[0]);

        // A refused camera answers the page with nothing, so it can ask again.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params);
        shadowOf(firstListView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(0);
        // A denied result (-1) answers the callback with null.
        page.onRequestPermissionsResult(BaseActivity.PERMISSIONS_CAMERA_WITH_WRITE, new String[0], new int[]{-1});
        // The main looper is run before the answers are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void childNoLongerOfParentGetsEmptyList() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        // Replacing this parent's children after login leaves the current child outside the list.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(3)
                .put("children", new JSONArray().put(502));
        View view = openMenu(home, 35, Fragment.class).getView();
        waitFor(() -> server.requests().contains("GET QuestionBank/questionPaperList")
                && view.findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        // The server returns no papers, so no rows are attached and the empty view shows.
        assertEquals(0, ((RecyclerView) view.findViewById(R.id.updates)).getChildCount());
        assertTrue(shows(view, "Record not found"));
    }

    // ---- timetable (menu 17) ----

    @Test
    public void staffSeesWeekOfFirstSection() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        TimetableFragment timetable = (TimetableFragment) openMenu(home, 17, Fragment.class);
        View view = timetable.getView();
        ViewPager pager = view.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null && shows(view, "Anita Verma"));
        // Seven pages, one per weekday starting with Monday.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals("Mon", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Class 1 - A", ((TextView) view.findViewById(R.id.tvFilter)).getText().toString());
        // Each period shows subject, time span and teacher name.
        assertTrue(texts(pager.getChildAt(0)).containsAll(List.of("Mon", "English", "08:00 AM - 08:40 AM", "Sunil Mehta",
                "Mathematics", "08:40 AM - 09:20 AM", "Anita Verma")));
        assertTrue(texts(pager.getChildAt(1)).containsAll(List.of("Tue", "Science")));

        // A section picked while a reload runs gets its own week once that reload ends.
        timetable.onRefresh();
        view.findViewById(R.id.tvFilter).performClick();
        pickInSheet("Class 1 - B");
        // Three timetable requests: the first load, the refresh and the reload for the picked
        // section; the missing English period shows the first section's week was replaced.
        waitFor(() -> count("GET time_table/time_table_list") == 3 && shows(view, "Anita Verma") && !shows(view, "English"));
    }

    @Test
    public void teacherSeesOwnPeriodsWithClasses() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        View view = openMenu(home, 17, Fragment.class).getView();
        ViewPager pager = view.findViewById(R.id.viewpager);
        // At least two pages must be built, since the second one is read below.
        waitFor(() -> pager.getAdapter() != null && pager.getChildCount() >= 2 && shows(view, "Hindi"));
        // A teacher's periods name the class in place of the teacher.
        assertTrue(texts(pager.getChildAt(0)).containsAll(List.of("English", "Class 1 - A", "Hindi", "Class 2 - A")));
        assertFalse(shows(view, "Sunil Mehta"));
        // A day with no periods shows the empty text on its own page.
        assertTrue(texts(pager.getChildAt(1)).contains("Timetable not created"));
        assertFalse(server.requests().contains("GET ClassSections.json"));
    }

    @Test
    public void parentSeesChildsSectionWeek() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        View view = openMenu(home, 17, Fragment.class).getView();
        ViewPager pager = view.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null && shows(view, "Hindi"));
        assertTrue(texts(pager.getChildAt(0)).containsAll(List.of("Hindi", "09:20 AM - 10:00 AM", "Sunil Mehta")));
        // Moving to the third page builds it, so its texts can be found.
        pager.setCurrentItem(2);
        waitFor(() -> shows(view, "Wed") && shows(view, "Anita Verma"));
    }

    @Test
    public void refusedTimetableShowsMessageAndNoPages() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        // Removing a class section makes the timetable request get refused with a message, and the
        // pager then gets no adapter at all.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("class_sections").remove(2);
        View view = openMenu(home, 17, Fragment.class).getView();
        waitFor(() -> shows(home.getWindow().getDecorView(), "Class section not found."));
        assertEquals(View.VISIBLE, view.findViewById(R.id.llEmptyView).getVisibility());
        assertTrue(shows(view, "Timetable not created"));
        assertNull(((ViewPager) view.findViewById(R.id.viewpager)).getAdapter());
    }

    // ---- student marks, marksheet remarks (AddStudentMark has no starter: opened with the extras it reads) ----

    private AddStudentMark openMarks(HomeScreen home) throws Exception {
        // The first section from the shared repository, built from the logged-in user's
        // specification.
        Specification classA = ClassSectionRepository.getInstance(home.userInfo.getSpecification()).getSpecifications().get(0);
        ExamCategory halfYearly = new ExamCategory();
        // Only id and name are set on the category passed to the screen.
        halfYearly.id = 2;
        halfYearly.name = "Half Yearly";
        AddStudentMark screen = open(AddStudentMark.class, new Intent(home, AddStudentMark.class).putExtra("specification", classA)
                .putParcelableArrayListExtra("exam_categories", new ArrayList<>(List.of(halfYearly))));
        // The screen is handed back once both students of this section have loaded.
        waitFor(() -> screen.getStudents().size() == 2);
        return screen;
    }

    private static View markRow(AddStudentMark screen, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list goes through laidOut first.
        return laidOut(screen.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The dialog fragment the marks screen shows under tag, once shown. */
    private static View dialog(AddStudentMark screen, String tag) throws Exception {
        // Both the fragment and its view must exist; a committed dialog fragment cannot be found
        // before the transaction runs.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null
                && screen.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static TextInputLayout skillBox(View skills, int index) {
        // Skill fields are TextInputLayouts placed in order under llEditFields.
        return (TextInputLayout) ((ViewGroup) skills.findViewById(R.id.llEditFields)).getChildAt(index);
    }

    @Test
    public void marksRemarksAndSkillsSavedComeBackWhenTheScreenOpensAgain() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        AddStudentMark screen = openMarks(home);
        assertEquals("Kabir Singh", text(markRow(screen, 0), R.id.name));
        assertEquals("64", text(markRow(screen, 1), R.id.mark));      // Diya's saved mark
        ((TextView) markRow(screen, 0).findViewById(R.id.mark)).setText("71");
        ((CheckBox) screen.findViewById(R.id.cbRemark)).setChecked(true);
        ((TextView) markRow(screen, 0).findViewById(R.id.attendanceRemark)).setText("Good effort");
        // The row's remark link opens ViewMarkRemarkDialog, found under its class name as tag.
        markRow(screen, 0).findViewById(R.id.tvAddRemark).performClick();
        View remarks = dialog(screen, ViewMarkRemarkDialog.class.getName());
        ((TextView) remarks.findViewById(R.id.marksheet_remarks)).setText("Works hard.");
        ((TextView) remarks.findViewById(R.id.total_attendance)).setText("90");
        // tvAdd keeps the remarks for this row; reopening the screen shows they were saved.
        remarks.findViewById(R.id.tvAdd).performClick();
        // Submit asks for confirmation, and the alert's positive button does the save.
        screen.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One save followed by a second marks fetch shows the screen reloaded after saving.
        waitFor(() -> count("POST examMarks/addStudentMarks") == 1 && count("GET examMarks/getStudentMarks") == 2);
        assertEquals("Marks saved successfully.", ShadowToast.getTextOfLatestToast());

        markRow(screen, 0).findViewById(R.id.tvExamSkill).performClick();
        View skills = dialog(screen, EditFieldsDialog.class.getName());
        // The hint names the skill group and the skill.
        assertEquals("Co-scholastic - Discipline", skillBox(skills, 0).getHint().toString());
        skillBox(skills, 0).getEditText().setText("B");
        skills.findViewById(R.id.tvEditSave).performClick();
        // Skills are saved on their own, apart from the marks submit.
        waitFor(() -> "Skills saved successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // Opening the screen again loads everything back from the server.
        AddStudentMark again = openMarks(home);
        ((CheckBox) again.findViewById(R.id.cbRemark)).setChecked(true);
        assertEquals("71", text(markRow(again, 0), R.id.mark));
        assertEquals("Good effort", text(markRow(again, 0), R.id.attendanceRemark));
        markRow(again, 0).findViewById(R.id.tvAddRemark).performClick();
        remarks = dialog(again, ViewMarkRemarkDialog.class.getName());
        assertEquals("Works hard.", text(remarks, R.id.marksheet_remarks));
        assertEquals("90", text(remarks, R.id.total_attendance));
        // Remarks are closed with Cancel before the skills dialog is opened.
        remarks.findViewById(R.id.tvCancel).performClick();
        markRow(again, 0).findViewById(R.id.tvExamSkill).performClick();
        skills = dialog(again, EditFieldsDialog.class.getName());
        assertEquals("B", skillBox(skills, 0).getEditText().getText().toString());
    }

    @Test
    public void examChosenBeforeTheScreenIsRecreatedIsTheOneItsMarksAreSavedFor() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        Specification classA = ClassSectionRepository.getInstance(home.userInfo.getSpecification()).getSpecifications().get(0);
        ArrayList<ExamCategory> exams = new ArrayList<>();
        for (String name : List.of("Unit Test 1", "Half Yearly")) {
            ExamCategory exam = new ExamCategory();
            // Ids follow list order, so Unit Test 1 gets 1 and Half Yearly gets 2.
            exam.id = exams.size() + 1;
            exam.name = name;
            exams.add(exam);
        }
        // A controller is used instead of open so the activity can be recreated later.
        ActivityController<AddStudentMark> controller = Robolectric.buildActivity(AddStudentMark.class,
                new Intent(home, AddStudentMark.class).putExtra("specification", classA).putParcelableArrayListExtra("exam_categories", exams)).setup();
        waitFor(() -> controller.get().getStudents().size() == 2);
        controller.get().findViewById(R.id.examLay).performClick();
        // Item 1 chooses Half Yearly, which reloads the students for that exam.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        waitFor(() -> controller.get().getStudents().size() == 2);

        // recreate tears the activity down and restores its saved state; the exam label must still
        // show the chosen exam.
        AddStudentMark screen = controller.recreate().get();
        assertEquals("Half Yearly", text(screen.getWindow().getDecorView(), R.id.tvExam));
        ((TextView) markRow(screen, 0).findViewById(R.id.mark)).setText("70");
        screen.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> count("POST examMarks/addStudentMarks") == 1);
        JSONArray marks = examData().getJSONArray("marks");
        boolean saved = false;
        for (int i = 0; i < marks.length(); i++)
            saved |= marks.getJSONObject(i).optDouble("mark") == 70 && marks.getJSONObject(i).getInt("exam_category_id") == 2;
        assertTrue(saved);
    }
}
