/*
 * Exercises the course screen (menu 38) and the virtual class list (menu 34) against the test
 * server's data, which tests alter through courses() before logging in and read back afterwards.
 * Helpers force a layout of the activity's decor view at a fixed 720 by 4000 size so RecyclerViews
 * attach their rows, then read or tap rows by the exact text of one child view; shows walks the
 * view tree for visible text, snackbars included. Course tests enter a code and walk the theme,
 * chapter and day pickers down to the lessons. Class tests cover joining a meeting or a video,
 * filtering by section, paper and date, sections fetched from the server, the theme-first
 * learning-management path and paging.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.virtualclass.VirtualClassActivity;
import com.zennolix.common.ESchoolApp;
import com.zennolix.player.LMYoutubePlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.course.ui.CourseFragment;
import app.course.ui.VirtualClassFragment;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** The DLPM course (menu 38) and the virtual classes (menu 34), each reached from the app's start. */
public class CoursesJobsTest extends AppTestBase {

    /**
     * The demo course record inside the server's data; edits made before login decide what the app
     * fetches, and writes from the app's requests (enrolments, join attendance) can be read back
     * from here.
     */
    private JSONObject courses() throws Exception {
        return server.data().getJSONObject("courses").getJSONObject("demo");
    }

    /** Lays the screen out as a frame would, so lists create their rows. */
    private static void layout(Activity activity) {
        // Measuring with EXACTLY specs and then laying out the root is what makes each
        // RecyclerView attach views for the rows that fit in the 4000 pixel height; row reads and
        // taps depend on it.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
    }

    /** The texts of the view with this id in each shown row of the list. */
    private static List<String> rows(Activity activity, RecyclerView list, int textId) {
        // Only rows attached as children are read, so rows beyond the laid-out height are not part
        // of the result.
        layout(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /**
     * Clicks the first attached row whose view with textId shows exactly this text; on a miss the
     * error lists the texts that were shown.
     */
    private static void tapRow(Activity activity, RecyclerView list, int textId, String text) {
        layout(activity);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no row " + text + " in " + rows(activity, list, textId));
    }

    /** Whether a text view showing exactly this text is on screen (snackbars included). */
    private static boolean shows(View view, String text) {
        // isShown is true only when the view and every ancestor are visible, so text inside a
        // hidden container does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return true;
        // Depth-first search that stops at the first match.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static void pickFromSheet(String item) {
        // The most recently shown dialog is taken as the bottom sheet, so this must follow
        // directly after the click that opens it; items match on their toString.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.mBottomList);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(item)) {
                // The shadow's performItemClick reaches the list's item click listener as a tap
                // would, then the search stops.
                shadowOf(list).performItemClick(i);
                return;
            }
        throw new AssertionError("no " + item + " in the sheet");
    }

    private static void waitForList(VirtualClassFragment fragment) throws Exception {
        // The list is taken as settled only when both the fragment's loading flag and the swipe
        // refresh spinner are off.
        waitFor(() -> !fragment.isLoading() && !fragment.getSwipeRefreshLayout().isRefreshing());
    }

    // ---- DLPM course ----

    private CourseFragment openCourse(HomeScreen home) throws Exception {
        // The course screen first fetches its settings; the wait also needs the theme loader
        // hidden, so later checks see the code entry or a message instead of a spinner.
        CourseFragment course = openMenu(home, 38, CourseFragment.class);
        waitFor(() -> server.requests().contains("GET DlpmCourse/getDlpmApi")
                && course.getThemeLoader().getVisibility() == View.GONE);
        return course;
    }

    private static void verifyCode(HomeScreen home, CourseFragment course, String code) throws Exception {
        ((EditText) course.getRootView().findViewById(R.id.editCode)).setText(code);
        View verify = course.getRootView().findViewById(R.id.tvVerify);
        verify.performClick();
        // A refused code gives the button back; an accepted one hides the code entry.
        waitFor(() -> verify.isClickable() || course.getRootView().findViewById(R.id.cvCode).getVisibility() == View.GONE);
    }

    @Test
    public void courseCodeThenThemeChapterTopicListsTheLessons() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        CourseFragment course = openCourse(home);
        // This code is accepted by the demo data, after which the themes appear in the picker.
        verifyCode(home, course, "ENG5-2024");
        assertEquals(View.GONE, course.getRootView().findViewById(R.id.cvCode).getVisibility());
        // Whatever dialog was shown last has been closed by now.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        View root = course.getRootView();
        RecyclerView picker = root.findViewById(R.id.mSelectionView);
        TextView pickerTitle = root.findViewById(R.id.tvSelectOption);
        // The picker opens at the theme level.
        assertEquals(Arrays.asList("Stories", "Poems"), rows(home, picker, R.id.tvName));
        tapRow(home, picker, R.id.tvName, "Stories");
        // Tapping a theme turns the same picker into a chapter list; tapping a chapter then lists
        // its days.
        assertEquals("Chapters", pickerTitle.getText().toString());
        tapRow(home, picker, R.id.tvName, "Week 1");
        assertEquals(Arrays.asList("Day 1", "Day 2"), rows(home, picker, R.id.tvName));
        tapRow(home, picker, R.id.tvName, "Day 1");

        // Picking a day sends the lessons request; rows are read only after the fragment stops
        // loading.
        waitFor(() -> server.requests().contains("GET DlpmCourse/lessons") && !course.isLoading());
        assertEquals(View.GONE, root.findViewById(R.id.mThemeWeeksDays).getVisibility());
        assertEquals("Stories", ((TextView) root.findViewById(R.id.tvTheme)).getText().toString());
        assertEquals(Arrays.asList("New words", "The Lion and the Mouse"), rows(home, course.getRecyclerView(), R.id.title));
        // The accepted code is stored on the user info and also recorded on the server in
        // dlpm_enrolments.
        assertEquals("ENG5-2024", home.userInfo.getDlpmCode());
        assertEquals("ENG5-2024", courses().getJSONObject("dlpm_enrolments").getString("4"));
    }

    @Test
    public void wrongCourseCodeShowsServerMessageAndKeepsCodeEntry() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        CourseFragment course = openCourse(home);
        verifyCode(home, course, "NOPE-1");
        // A refused code shows the server's own message text.
        assertTrue(shows(home.getWindow().getDecorView(), "This course code is not valid."));
        // The verify button has its normal label again and the code card stays visible, so the
        // user can retry; no code is stored.
        assertEquals(home.getString(R.string.verify), ((TextView) course.getRootView().findViewById(R.id.tvVerify)).getText().toString());
        assertEquals(View.VISIBLE, course.getRootView().findViewById(R.id.cvCode).getVisibility());
        assertEquals("", home.userInfo.getDlpmCode());
    }

    @Test
    public void schoolWithoutDlpmShowsServerMessage() throws Exception {
        // Disabled before login, so the first settings request already sees it.
        courses().getJSONObject("dlpm").put("enabled", false);
        HomeScreen home = loginToHome("parent", "parent123");
        openCourse(home);
        // Laid out first, so the message view is in place before the tree is searched.
        layout(home);
        assertTrue(shows(home.getWindow().getDecorView(), "DLPM courses are not enabled for your school."));
    }

    // ---- virtual classes ----

    @Test
    public void parentJoinsChildsVirtualClassFromTheList() throws Exception {
        String recording = "https://demo.school-portal.example/media/classes/reading.mp4";
        // The first stored class loses its meeting id and gets a video link plus one media item
        // carrying the recording; this is the class that later opens the player instead of a
        // meeting.
        courses().getJSONArray("virtual_classes").getJSONObject(0).put("meeting_id", "")
                .put("youtube_url", "https://www.youtube.com/watch?v=Read-Page12")
                .put("media", new JSONArray().put(new JSONObject().put("id", 1).put("thumb_name", "")
                        .put("file_name", recording).put("media_type", "3").put("m_type", 3)));
        HomeScreen home = loginToHome("parent", "parent123");
        VirtualClassFragment classes = openMenu(home, 34, VirtualClassFragment.class);
        waitForList(classes);
        // The first child, Aarav, is in Class 2 - A (section 13).
        assertEquals(Arrays.asList("Mathematics: Place value", "English: Reading practice"),
                rows(home, classes.getRecyclerView(), R.id.title));
        // A parent gets no section filter icon.
        assertEquals(View.GONE, classes.getRootView().findViewById(R.id.ivFilter).getVisibility());

        tapRow(home, classes.getRecyclerView(), R.id.title, "Mathematics: Place value");
        // Tapping a row starts DetailsScreen; Robolectric only records the intent, so the test
        // opens the screen itself.
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsScreen.class.getName(), details.getComponent().getClassName());
        DetailsScreen screen = open(DetailsScreen.class, details);
        screen.findViewById(R.id.tvDetailJoin).performClick();
        // Joining first fetches the meeting settings, so the started activity shows up only after
        // a wait.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent meeting = shadowOf(screen).getNextStartedActivity();
        assertEquals(VirtualClassActivity.class.getName(), meeting.getComponent().getClassName());
        // The meeting id comes from the stored class data.
        assertEquals("81234567891", meeting.getStringExtra("meeting_id"));

        open(VirtualClassActivity.class, meeting);
        // Opening the meeting activity joins through the meeting SDK; once it is in the meeting,
        // the server gets exactly one attendance entry for the join.
        waitFor(() -> ZoomSDK.getInstance().getMeetingService().getMeetingStatus() == MeetingStatus.MEETING_STATUS_INMEETING);
        JSONArray joins = courses().getJSONArray("virtual_class_attendance");
        waitFor(() -> joins.length() == 1);
        JSONObject attendance = joins.getJSONObject(0);
        // The entry ties the class's activity id to the child's student session id from the test
        // data.
        assertEquals(6002, attendance.getInt("activity_id"));
        assertEquals(9001, attendance.getInt("student_session_id"));

        // A class given as a YouTube link plays in the app's player, which cues that video; the
        // class's recording goes with it as the player's fallback.
        tapRow(home, classes.getRecyclerView(), R.id.title, "English: Reading practice");
        DetailsScreen lesson = open(DetailsScreen.class, shadowOf(home).getNextStartedActivity());
        lesson.findViewById(R.id.tvDetailJoin).performClick();
        // The recording travels to the player as the s3_media_url extra.
        assertEquals(recording, shadowOf(lesson).peekNextStartedActivity().getStringExtra("s3_media_url"));
        LMYoutubePlayer player = open(LMYoutubePlayer.class, shadowOf(lesson).getNextStartedActivity());
        // Visible video controls mark the player as ready; the player view's content description
        // then holds the video id taken from the link.
        waitFor(() -> player.findViewById(R.id.video_control).getVisibility() == View.VISIBLE);
        assertEquals("Read-Page12", player.findViewById(R.id.youtube_player).getContentDescription().toString());
    }

    @Test
    public void joinWithoutMeetingKeysStaysOnDetails() throws Exception {
        // With the meeting configuration removed, the join request's answer ends in the internet
        // error toast.
        courses().remove("virtual_class_config");
        HomeScreen home = loginToHome("parent", "parent123");
        VirtualClassFragment classes = openMenu(home, 34, VirtualClassFragment.class);
        waitForList(classes);
        tapRow(home, classes.getRecyclerView(), R.id.title, "English: Reading practice");
        DetailsScreen screen = open(DetailsScreen.class, shadowOf(home).getNextStartedActivity());
        screen.findViewById(R.id.tvDetailJoin).performClick();
        waitFor(() -> server.requests().contains("POST v1/activity/getVirtualClassConfig"));
        waitFor(() -> home.getString(R.string.internet_error).equals(ShadowToast.getTextOfLatestToast()));
        // No activity is started, so the user stays on the details screen.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void teacherNarrowsBySectionAndPaperThenClears() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        VirtualClassFragment classes = openMenu(home, 34, VirtualClassFragment.class);
        waitForList(classes);
        View root = classes.getRootView();
        RecyclerView list = classes.getRecyclerView();
        // Before any filter the teacher sees the classes of all own sections.
        assertEquals(Arrays.asList("Science: Plants around us", "Mathematics: Place value", "English: Reading practice"),
                rows(home, list, R.id.title));

        root.findViewById(R.id.ivFilter).performClick();
        // Picking a section reloads the list with only that section's classes.
        pickFromSheet("Class 2-A");
        waitForList(classes);
        assertEquals(Arrays.asList("Mathematics: Place value", "English: Reading practice"), rows(home, list, R.id.title));

        // The subject icon is awaited after the section pick, before the subject sheet is opened.
        waitFor(() -> root.findViewById(R.id.ivSubject).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.ivSubject).performClick();
        pickFromSheet("English");
        waitForList(classes);
        assertEquals(Arrays.asList("English: Reading practice"), rows(home, list, R.id.title));
        // The filter label joins section and subject on two lines.
        assertEquals("Class 2-A\nEnglish", ((TextView) root.findViewById(R.id.tvFilter)).getText().toString());

        // Closing clears both filters, bringing back all three classes and an empty label.
        root.findViewById(R.id.ivClose).performClick();
        waitForList(classes);
        assertEquals(3, rows(home, list, R.id.title).size());
        assertEquals("", ((TextView) root.findViewById(R.id.tvFilter)).getText().toString());

        // A section picked while a reload runs gets its own classes once that reload ends.
        classes.onSwipeRefresh();
        root.findViewById(R.id.ivFilter).performClick();
        pickFromSheet("Class 2-A");
        waitForList(classes);
        assertEquals(Arrays.asList("Mathematics: Place value", "English: Reading practice"), rows(home, list, R.id.title));
    }

    @Test
    public void pickedDateShowsThatDaysClasses() throws Exception {
        Calendar yesterday = Calendar.getInstance(Locale.ENGLISH);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(yesterday.getTime());
        // The third stored class is moved to yesterday, so exactly one class falls on the picked
        // date; the date is computed at run time so the test works on any day.
        courses().getJSONArray("virtual_classes").getJSONObject(2).put("created_date", day + " 11:00:00");
        HomeScreen home = loginToHome("teacher", "teacher123");
        VirtualClassFragment classes = openMenu(home, 34, VirtualClassFragment.class);
        waitForList(classes);

        classes.getRootView().findViewById(R.id.ivDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the picker's date, and the positive button hands it to the fragment's
        // date listener.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The almanac list holds the loaded classes; a size of 1 shows the date-filtered reload
        // has replaced the earlier list of three.
        waitFor(() -> classes.getAlmanacList().size() == 1);
        waitForList(classes);
        assertEquals(Arrays.asList("Science: Plants around us"), rows(home, classes.getRecyclerView(), R.id.title));
        // The label shows the date in the same yyyy-MM-dd form used to build it.
        assertEquals(day, ((TextView) classes.getRootView().findViewById(R.id.tvFilter)).getText().toString());
    }

    @Test
    public void staffSectionsComeFromTheServer() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        VirtualClassFragment classes = openMenu(home, 34, VirtualClassFragment.class);
        waitForList(classes);
        // Staff sees a different pair of classes than the teacher does.
        assertEquals(Arrays.asList("English: Poem recital", "Science: Plants around us"), rows(home, classes.getRecyclerView(), R.id.title));
        // Staff sections are requested from the server; the sheet is opened only after that
        // request was made, so it has entries to pick.
        waitFor(() -> server.requests().contains("GET ClassSections.json"));
        classes.getRootView().findViewById(R.id.ivFilter).performClick();
        pickFromSheet("Class 1 - B");
        waitForList(classes);
        assertEquals(Arrays.asList("English: Poem recital"), rows(home, classes.getRecyclerView(), R.id.title));
    }

    @Test
    public void learningManagementBuildPicksThemeWeekAndDayFirst() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        // A static flag on the app object switches the fragment to the theme, week and day picker;
        // the finally block resets it so later tests in the same JVM run without it.
        ESchoolApp.hasLmRestrictions = true;
        try {
            VirtualClassFragment classes = openMenu(home, 34, VirtualClassFragment.class);
            View root = classes.getRootView();
            waitFor(() -> root.findViewById(R.id.mThemeWeeksDays).getVisibility() == View.VISIBLE
                    && classes.getThemeLoader().getVisibility() == View.GONE);
            // The class list is not requested while the picker is still open.
            assertFalse(server.requests().contains("GET v1/activity/activityV2"));
            RecyclerView picker = root.findViewById(R.id.mSelectionView);
            assertEquals(Arrays.asList("Our Earth", "Living Things"), rows(home, picker, R.id.tvName));
            tapRow(home, picker, R.id.tvName, "Our Earth");
            tapRow(home, picker, R.id.tvName, "Week 1");
            tapRow(home, picker, R.id.tvName, "Tuesday");
            // Picking the day is what finally requests the activity list.
            waitFor(() -> server.requests().contains("GET v1/activity/activityV2"));
            waitForList(classes);
            assertEquals(View.GONE, root.findViewById(R.id.mThemeWeeksDays).getVisibility());
            assertEquals(Arrays.asList("Mathematics: Place value"), rows(home, classes.getRecyclerView(), R.id.title));
        } finally {
            ESchoolApp.hasLmRestrictions = false;
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Sixteen copies of the third class are added with their own ids, titles and dates: 3
        // stored plus 16 gives 19 classes, more than one page holds.
        JSONArray stored = courses().getJSONArray("virtual_classes");
        for (int i = 0; i < 16; i++)
            stored.put(new JSONObject(stored.getJSONObject(2).toString()).put("id", 6100 + i)
                    .put("title", "Science: Week " + (i + 1)).put("created_date", String.format("2024-05-%02d 11:00:00", i + 1)));
        HomeScreen home = loginToHome("teacher", "teacher123");
        VirtualClassFragment classes = openMenu(home, 34, VirtualClassFragment.class);
        waitForList(classes);
        // The first page stops at 15 of the 19, so 4 are left for the next page.
        assertEquals(15, classes.getAlmanacList().size());

        RecyclerView list = classes.getRecyclerView();
        // After jumping to the last loaded row and laying out, a small scrollBy produces a scroll
        // event at the end of the list, which asks for the next page.
        list.scrollToPosition(14);
        layout(home);
        list.scrollBy(0, 10);
        waitFor(() -> classes.getAlmanacList().size() == 19 && !classes.isLoading());
        // The four extra rows bring the list to 19; Week 1, the copy with the earliest date, sits
        // last at index 18.
        assertEquals("Science: Week 1", classes.getAlmanacList().get(18).title);
    }
}
