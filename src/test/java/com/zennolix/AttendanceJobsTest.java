/*
 * Robolectric tests for attendance: the attendance views under menu 2 for parent, CEO and staff,
 * marking by principal, teacher and staff themselves, the VC attendance report under menu 39, and
 * the birthday alarm set at parent login. Each test changes the inherited server's JSON first
 * (extra marks, the school's attendance_type, a user's classes or children), then drives the app
 * from login and reads both the screens and the server's stored records. When a marking screen
 * finishes, its result is handed back to HomeScreen by hand with receiveResult, and that is what
 * makes the home tabs reload their counts. switchUser logs out through the menu and back in as
 * another user, so a mark made by one role can be checked from another role's screens.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.activities.taking_attendace.MyAttendance;
import com.zennolix.activities.taking_attendace.TakeAttendanceByTeacher;
import com.zennolix.customViews.RobotoCalendarView;
import com.zennolix.networkOperations.PostingService;
import com.zennolix.notification.BirthdayReceiver;
import com.zennolix.principal.impli.PrincipalAttendanceFragment;
import com.zennolix.principal.takeactions.TakeAttendanceByPrincipal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.attendance.AttendanceFragment;
import app.attendance.MonthlyAttendanceFragment;
import app.attendance.VcAttendanceFragment;
import app.attendance.YearlyAttendanceFragment;
import app.core.teacher.attendance.TeacherAttendanceFragment;
import app.ui.attendance.StaffAttendanceFragment;
import app.ui.attendance.StudentAttendanceFragment;

/** The attendance jobs (menus 2 and 39, the teacher's, principal's and staff's own marking, the birthday alarm), each reached from the app's start. */
public class AttendanceJobsTest extends AppTestBase {

    /**
     * Today's date as the server stores it, yyyy-MM-dd in English digits, fixed once when the
     * class loads; marks added for today and marks looked up after saving both use it.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());

    /**
     * The first school in the server data, whose users, students and attendance_type the tests
     * edit.
     */
    private JSONObject school() throws Exception {
        return server.data().getJSONArray("schools").getJSONObject(0);
    }

    /**
     * Live array of stored marks of one kind ("student_attendance" or "staff_attendance") for the
     * demo school; appending to it before login changes what the app fetches.
     */
    private JSONArray records(String kind) throws Exception {
        return server.data().getJSONObject("attendance").getJSONObject("demo").getJSONArray(kind);
    }

    /**
     * Scans for the first record with both this student session and this date, and returns null
     * when there is none, which the refused-submit test relies on.
     */
    private JSONObject markOf(int studentSessionId, String date) throws Exception {
        JSONArray records = records("student_attendance");
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).getInt("student_session_id") == studentSessionId
                    && records.getJSONObject(i).getString("date").equals(date))
                return records.getJSONObject(i);
        return null;
    }

    /**
     * Idling the main looper commits the menu's fragment transaction before the container is read,
     * so the new fragment is returned, not the old one.
     */
    private Fragment openMenu(HomeScreen home, int menuId) {
        home.selectMenu(menuId);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // ---- attendance view (menu 2) ----

    @Test
    public void parentSeesChildsMonthOnCalendarAndYearOnSummary() throws Exception {
        // Adds an absence for the parent's child (session 9001) dated today, so today's cell on
        // the month calendar has a mark to show.
        records("student_attendance").put(new JSONObject().put("student_session_id", 9001).put("class_section_id", 13)
                .put("session_id", 2).put("date", TODAY).put("status", "A").put("reason", "Fever"));
        HomeScreen home = loginToHome("parent", "parent123");
        AttendanceFragment fragment = (AttendanceFragment) openMenu(home, 2);
        // The month and year pages are created asynchronously, so both must exist before either is
        // read.
        waitFor(() -> page(fragment, YearlyAttendanceFragment.class) != null && page(fragment, MonthlyAttendanceFragment.class) != null);

        RobotoCalendarView calendar = page(fragment, MonthlyAttendanceFragment.class).getView().findViewById(R.id.calendar);
        Calendar today = Calendar.getInstance(Locale.ENGLISH);
        // A visible day view on the calendar means that date carries a mark.
        assertEquals(View.VISIBLE, calendar.getDayView(today).getVisibility());

        RecyclerView months = laidOut(page(fragment, YearlyAttendanceFragment.class).getView().findViewById(R.id.attendanceList));
        // The year summary has one row per month with marks; percentages are printed with one
        // decimal, e.g. "75.0%".
        assertEquals(3, months.getAdapter().getItemCount());
        View april = months.getChildAt(0);
        assertEquals("Apr 2024", text(april, R.id.month));
        assertEquals("75.0%", text(april, R.id.present));
        assertEquals("25.0%", text(april, R.id.absent));
        assertEquals("25.0%", text(months.getChildAt(1), R.id.leave));
        assertEquals("100.0%", text(months.getChildAt(2), R.id.absent));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.bulletsLay).getVisibility());
    }

    @Test
    public void timeSlotSchoolShowsTheChosenPeriodsAttendance() throws Exception {
        // attendance_type 2 switches the school to per-period attendance; the two marks below fall
        // on the same day but in different slots, present in slot 1 and absent in slot 2.
        school().put("attendance_type", 2);
        records("student_attendance").put(new JSONObject().put("student_session_id", 9001).put("class_section_id", 13)
                .put("session_id", 2).put("date", "2024-06-03").put("status", "P").put("reason", "").put("time_slot_id", 1));
        records("student_attendance").put(new JSONObject().put("student_session_id", 9001).put("class_section_id", 13)
                .put("session_id", 2).put("date", "2024-06-03").put("status", "A").put("reason", "").put("time_slot_id", 2));
        HomeScreen home = loginToHome("parent", "parent123");
        AttendanceFragment fragment = (AttendanceFragment) openMenu(home, 2);
        waitFor(() -> page(fragment, YearlyAttendanceFragment.class) != null);
        TextView slot = fragment.getView().findViewById(R.id.tvTimeSlot);
        // The first slot, 08:00 AM, is chosen at start, so the summary counts only slot 1's
        // present mark: one month, 100.0% present.
        assertEquals("08:00 AM", slot.getText().toString());
        RecyclerView months = laidOut(page(fragment, YearlyAttendanceFragment.class).getView().findViewById(R.id.attendanceList));
        assertEquals(1, months.getAdapter().getItemCount());
        assertEquals("100.0%", text(months.getChildAt(0), R.id.present));

        // Tapping the slot field opens a bottom sheet of periods; item 1 is 12:30 PM.
        fragment.getView().findViewById(R.id.flTimeSlots).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.mBottomList);
        assertEquals("12:30 PM", list.getAdapter().getItem(1).toString());
        shadowOf(list).performItemClick(1);
        assertEquals("12:30 PM", slot.getText().toString());
        // Choosing a slot reloads the year page, so the test waits for the progress bar to hide
        // and the page to exist again before re-reading it.
        waitFor(() -> fragment.getView().findViewById(R.id.progress).getVisibility() == View.GONE
                && page(fragment, YearlyAttendanceFragment.class) != null);
        months = laidOut(page(fragment, YearlyAttendanceFragment.class).getView().findViewById(R.id.attendanceList));
        // For slot 2 the same day counts as absent, giving 0.0% present and 100.0% absent.
        assertEquals("0.0%", text(months.getChildAt(0), R.id.present));
        assertEquals("100.0%", text(months.getChildAt(0), R.id.absent));
    }

    @Test
    public void ceoGetsOwnAttendanceAndTodaysStaffTab() throws Exception {
        // Marks for users 1 and 2 today, so both the CEO's own calendar and the staff tab have
        // data for today.
        records("staff_attendance").put(new JSONObject().put("user_id", 1).put("session_id", 2).put("date", TODAY)
                .put("status", "P").put("reason", "").put("time", "09:05"));
        records("staff_attendance").put(new JSONObject().put("user_id", 2).put("session_id", 2).put("date", TODAY)
                .put("status", "P").put("reason", "").put("time", "08:10"));
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment fragment = openMenu(home, 2);
        assertTrue(fragment instanceof app.ui.attendance.AttendanceFragment);
        waitFor(() -> page(fragment, MonthlyAttendanceFragment.class) != null && page(fragment, StaffAttendanceFragment.class) != null);
        RobotoCalendarView calendar = page(fragment, MonthlyAttendanceFragment.class).getView().findViewById(R.id.calendar);
        waitFor(() -> calendar.getDayView(Calendar.getInstance(Locale.ENGLISH)).getVisibility() == View.VISIBLE);
        StaffAttendanceFragment staff = page(fragment, StaffAttendanceFragment.class);
        // The staff tab fills from the attendance_count request; the spinner hiding means the list
        // and summary are final.
        waitFor(() -> server.requests().contains("GET principal/attendances/attendance_count")
                && staff.getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        RecyclerView rows = laidOut(staff.getView().findViewById(R.id.rvAttendanceCount));
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Anita Verma", text(rows.getChildAt(0), R.id.month));
        assertEquals("P", text(rows.getChildAt(0), R.id.absent));
        // Each row's status cell holds a code such as P or L; a staff member without a mark today
        // shows NM.
        assertEquals("NM", text(rows.getChildAt(1), R.id.absent));
        // The summary joins the localized present, absent and leave labels with their counts,
        // separated by three spaces.
        assertEquals(home.getString(R.string.present) + " 1   " + home.getString(R.string.absent) + " 0   "
                + home.getString(R.string.leave) + " 0", text(staff.getView(), R.id.tvCountSummary));
    }

    // ---- principal's marking, staff self-attendance, class attendance from the staff roles' menu 2 ----

    /** Signs the user out through the menu and signs another in, as on a shared device. */
    private HomeScreen switchUser(HomeScreen home, String user, String password) throws Exception {
        // Menu 1000 logs out and starts Login; the test waits for that start, then signs in on the
        // same intent with school "demo".
        home.selectMenu(1000);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return open(HomeScreen.class, signIn(open(Login.class, shadowOf(home).getNextStartedActivity()), "demo", user, password));
    }

    private static boolean markedToday(Fragment record) {
        // Reads today's cell on the calendar of an attendance record page; visible means a mark
        // for today exists.
        ImageView day = ((RobotoCalendarView) record.getView().findViewById(R.id.calendar)).getDayView(Calendar.getInstance(Locale.ENGLISH));
        return day.getVisibility() == View.VISIBLE;
    }

    @Test
    public void principalMarksStudentsAndCountsAndChildsMonthShowIt() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment tabs = openMenu(home, 2);
        ((ViewPager) tabs.getView().findViewById(R.id.mViewPager)).setCurrentItem(2);
        String none = home.getString(R.string.present) + " 0   " + home.getString(R.string.absent) + " 0   " + home.getString(R.string.leave) + " 0";
        waitFor(() -> page(tabs, StudentAttendanceFragment.class) != null
                && none.equals(text(page(tabs, StudentAttendanceFragment.class).getView(), R.id.tvCountSummary)));

        // The first floating button starts student marking for a result; the recorded intent is
        // reused below to deliver that result.
        home.findViewById(R.id.fbFab1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        TakeAttendanceByPrincipal take = open(TakeAttendanceByPrincipal.class, started.intent);
        PrincipalAttendanceFragment marking = (PrincipalAttendanceFragment) take.getSupportFragmentManager().findFragmentById(R.id.flFragmentHost);
        // The list is ready once all four students have loaded.
        waitFor(() -> marking.getUsersList().size() == 4);
        RecyclerView rows = laidOut(marking.getView().findViewById(R.id.rvPrincipalAttendance));
        assertTrue(text(rows.getChildAt(0), R.id.name).startsWith("Aarav Sharma"));
        // Each tap moves a row to its next state: one tap marks present, a second tap on the same
        // row turns it to absent.
        rows.getChildAt(0).performClick();                  // present
        rows.getChildAt(1).performClick();
        rows.getChildAt(1).performClick();                  // absent
        marking.getView().findViewById(R.id.tvSubmitAttendance).performClick();
        waitFor(() -> "Attendance saved successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The marking screen reports success with RESULT_OK, which HomeScreen needs to refresh.
        assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());

        // The result is passed to HomeScreen by hand, and the student tab then reloads to one
        // present and one absent.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        String marked = home.getString(R.string.present) + " 1   " + home.getString(R.string.absent) + " 1   " + home.getString(R.string.leave) + " 0";
        waitFor(() -> page(tabs, StudentAttendanceFragment.class) != null
                && marked.equals(text(page(tabs, StudentAttendanceFragment.class).getView(), R.id.tvCountSummary)));

        // Signing in as the parent shows the principal's mark for the child on today's calendar
        // cell.
        AttendanceFragment child = (AttendanceFragment) openMenu(switchUser(home, "parent", "parent123"), 2);
        waitFor(() -> page(child, MonthlyAttendanceFragment.class) != null);
        assertTrue(markedToday(page(child, MonthlyAttendanceFragment.class)));
    }

    @Test
    public void principalGivesStaffLeaveAndStaffListShowsIt() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment tabs = openMenu(home, 2);
        // The second floating button starts staff marking in the same TakeAttendanceByPrincipal
        // screen.
        home.findViewById(R.id.fbFab2).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        TakeAttendanceByPrincipal take = open(TakeAttendanceByPrincipal.class, started.intent);
        PrincipalAttendanceFragment marking = (PrincipalAttendanceFragment) take.getSupportFragmentManager().findFragmentById(R.id.flFragmentHost);
        waitFor(() -> marking.getUsersList().size() == 4);
        View anita = laidOut(marking.getView().findViewById(R.id.rvPrincipalAttendance)).getChildAt(0);
        assertEquals("Anita Verma", text(anita, R.id.name));
        anita.findViewById(R.id.ivOption).performClick();
        PopupMenu leaves = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with item 2 of its menu to choose the leave type.
        shadowOf(leaves).getOnMenuItemClickListener().onMenuItemClick(leaves.getMenu().getItem(2));   // Medical Leave
        marking.getView().findViewById(R.id.tvSubmitAttendance).performClick();
        waitFor(() -> "Attendance saved successfully.".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        String leave = home.getString(R.string.present) + " 0   " + home.getString(R.string.absent) + " 0   " + home.getString(R.string.leave) + " 1";
        waitFor(() -> page(tabs, StaffAttendanceFragment.class) != null
                && leave.equals(text(page(tabs, StaffAttendanceFragment.class).getView(), R.id.tvCountSummary)));
        RecyclerView rows = laidOut(page(tabs, StaffAttendanceFragment.class).getView().findViewById(R.id.rvAttendanceCount));
        assertEquals("L", text(rows.getChildAt(0), R.id.absent));

        // Reopened with the same intent, the screen loads the saved marks; tapping a row already
        // on leave shows its leave type in a toast instead of changing the mark.
        TakeAttendanceByPrincipal again = open(TakeAttendanceByPrincipal.class, started.intent);
        PrincipalAttendanceFragment saved = (PrincipalAttendanceFragment) again.getSupportFragmentManager().findFragmentById(R.id.flFragmentHost);
        waitFor(() -> saved.getUsersList().size() == 4);
        laidOut(saved.getView().findViewById(R.id.rvPrincipalAttendance)).getChildAt(0).performClick();
        assertEquals("Medical Leave", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staffMarksOwnAttendanceAtSchoolAndPrincipalSeesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these permissions up front lets the marking screen reach location and camera
        // without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.6140);                          // about 11 m from the school
        here.setLongitude(77.2090);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Reporting this point as the last known GPS fix is what gives the marking screen the
        // distance shown below.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        HomeScreen home = loginToHome("staff", "staff123");
        TeacherAttendanceFragment screen = openMenu(home, 2, TeacherAttendanceFragment.class);
        // The own-attendance record is requested for user 2; before marking, today's cell is
        // empty.
        waitFor(() -> server.requests().contains("GET attendances/viewV2/2"));
        assertFalse(markedToday(screen.getChildFragmentManager().findFragmentById(R.id.flMyAttendance)));

        screen.getView().findViewById(R.id.tvMarkMyAttendance).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        MyAttendance mark = open(MyAttendance.class, started.intent);
        // The expected text comes from the same resource formatted with 11 and 200, so it follows
        // the resource's wording.
        assertEquals(mark.getString(R.string.screens_distance_from_school, 11, 200), ((TextView) mark.findViewById(R.id.tvMyDistance)).getText().toString());
        mark.findViewById(R.id.tvMarkAttendance).performClick();
        // The choice dialog keeps its ListView as the first child of the custom container; item 0
        // is the image option.
        ListView options = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        shadowOf(options).performItemClick(0);             // Image
        ShadowActivity.IntentForResult camera = shadowOf(mark).getNextStartedActivityForResult();
        // A small 60 by 80 JPEG written to the cache dir is handed back as the camera result, so
        // the upload has a real file.
        File photo = new File(app.getCacheDir(), "IMG_selfie.jpg");
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(mark).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload service started by the screen is run by hand; Robolectric records the start
        // but does not run the service.
        Robolectric.buildIntentService(PostingService.class, shadowOf(mark).getNextStartedService()).create().handleIntent();
        waitFor(() -> mark.getString(R.string.screens_attendance_marked).equals(((TextView) mark.findViewById(R.id.tvMarkAttendance)).getText().toString()));
        assertEquals("Attendance marked successfully.", ShadowToast.getTextOfLatestToast());
        JSONObject own = records("staff_attendance").getJSONObject(records("staff_attendance").length() - 1);
        assertEquals(2, own.getInt("user_id"));
        assertEquals(TODAY, own.getString("date"));
        // The stored image URL points at the local server's storage path followed by the first
        // stored key, showing the photo was uploaded before the mark was saved.
        assertEquals("http://127.0.0.1:" + server.port() + "/udteschool/" + server.s3().keys().get(0), own.getString("image_url"));

        // Returning the result refreshes the staff's own calendar, which then shows today as
        // marked.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> markedToday(screen.getChildFragmentManager().findFragmentById(R.id.flMyAttendance)));

        // The CEO's staff tab then shows Anita's own mark as P.
        Fragment tabs = openMenu(switchUser(home, "ceo", "ceo123"), 2);
        waitFor(() -> page(tabs, StaffAttendanceFragment.class) != null
                && page(tabs, StaffAttendanceFragment.class).getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        RecyclerView rows = laidOut(page(tabs, StaffAttendanceFragment.class).getView().findViewById(R.id.rvAttendanceCount));
        assertEquals("Anita Verma", text(rows.getChildAt(0), R.id.month));
        assertEquals("P", text(rows.getChildAt(0), R.id.absent));
    }

    @Test
    public void staffTakesClassAttendanceFromMenu2() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // This button on the staff's menu 2 screen opens class marking for the classes they teach.
        openMenu(home, 2, TeacherAttendanceFragment.class).getView().findViewById(R.id.tvTakeAttendance).performClick();
        TakeAttendanceByTeacher screen = open(TakeAttendanceByTeacher.class, shadowOf(home).getNextStartedActivity());
        waitFor(() -> screen.getStudents().size() == 2);
        // Row 1 is Diya (session 9002); a single tap marks present.
        row(screen, 1).performClick();                     // Diya present
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> "Attendance saved successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("P", markOf(9002, TODAY).getString("status"));
        // marked_by holds the id of the user who submitted, 2 for the staff login.
        assertEquals(2, markOf(9002, TODAY).getInt("marked_by"));
    }

    // ---- teacher marks class attendance ----

    private TakeAttendanceByTeacher openTakeAttendance() throws Exception {
        // Logs in as teacher, checks the first floating button is shown on menu 2, opens
        // TakeAttendanceByTeacher, and waits for the class's two students before laying the list
        // out.
        HomeScreen home = loginToHome("teacher", "teacher123");
        openMenu(home, 2);
        View fab = home.findViewById(R.id.fbFab1);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TakeAttendanceByTeacher.class.getName(), intent.getComponent().getClassName());
        TakeAttendanceByTeacher screen = open(TakeAttendanceByTeacher.class, intent);
        waitFor(() -> screen.getStudents().size() == 2);
        laidOut(screen.findViewById(R.id.recyclerview));
        return screen;
    }

    private static View row(TakeAttendanceByTeacher screen, int position) {
        // Lays the list out again on each call so the holder for the position exists after any
        // rebind.
        return laidOut(screen.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void teacherMarksClassAndReopenedListIsLocked() throws Exception {
        TakeAttendanceByTeacher screen = openTakeAttendance();
        // Rows are in name order, Kabir (9003) first and Diya (9002) second.
        assertTrue(text(row(screen, 0), R.id.name).startsWith("Kabir Singh"));
        row(screen, 0).performClick();                     // present
        row(screen, 1).performClick();
        row(screen, 1).performClick();                     // absent
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> "Attendance saved successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("P", markOf(9003, TODAY).getString("status"));
        assertEquals("A", markOf(9002, TODAY).getString("status"));
        // Once saved, submit is hidden so the day's marks cannot be sent again.
        assertEquals(View.GONE, screen.findViewById(R.id.submit).getVisibility());

        // Reopening with the same intent loads the stored marks into the status cells and keeps
        // submit hidden.
        TakeAttendanceByTeacher again = open(TakeAttendanceByTeacher.class, screen.getIntent());
        waitFor(() -> again.getStudents().size() == 2);
        assertEquals("P", text(row(again, 0), R.id.status));
        assertEquals("A", text(row(again, 1), R.id.status));
        assertEquals(View.GONE, again.findViewById(R.id.submit).getVisibility());
    }

    @Test
    public void timeSlotSchoolStoresTeachersMarksUnderTheCurrentPeriod() throws Exception {
        school().put("attendance_type", 2);
        TakeAttendanceByTeacher screen = openTakeAttendance();
        row(screen, 0).performClick();
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> "Attendance saved successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // In per-period mode the saved mark carries the slot the screen is using at submit time.
        assertEquals(screen.getTimeSlotId(), markOf(9003, TODAY).getInt("time_slot_id"));
    }

    @Test
    public void refusedSubmitShowsMessageAndKeepsMarksUnsaved() throws Exception {
        TakeAttendanceByTeacher screen = openTakeAttendance();
        row(screen, 0).performClick();
        // Removing the teacher's first class after the list has loaded makes the server refuse the
        // submit.
        JSONArray classes = school().getJSONArray("users").getJSONObject(2).getJSONArray("class_section_ids");
        classes.remove(0);                                  // no longer teaches class 11
        screen.findViewById(R.id.submit).performClick();
        waitFor(() -> "You are not assigned to this class.".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is stored, submit stays available, and the row's status cell stays hidden, as if
        // unmarked.
        assertNull(markOf(9003, TODAY));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.submit).getVisibility());
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.status).getVisibility());
    }

    // ---- VC attendance report (menu 39) ----

    @Test
    public void parentOpensChildsVcAttendanceReport() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        VcAttendanceFragment fragment = (VcAttendanceFragment) openMenu(home, 39);
        // The report opens in a WebView; its URL includes the child's student session and the
        // current session.
        WebView web = fragment.getView().findViewById(R.id.mWebView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://demo.school-portal.example/reports/vc-attendance?student_session_id=9001&session_id=2",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void refusedVcReportLeavesPageBlank() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        // With the child removed from the parent after login, the report request is refused: the
        // spinner hides and no URL is ever loaded.
        school().getJSONArray("users").getJSONObject(3).getJSONArray("children").remove(0);
        VcAttendanceFragment fragment = (VcAttendanceFragment) openMenu(home, 39);
        View progress = fragment.getView().findViewById(R.id.mProgressBar);
        waitFor(() -> server.requests().contains("GET WebView/vcAttendance") && progress.getVisibility() == View.GONE);
        assertNull(shadowOf((WebView) fragment.getView().findViewById(R.id.mWebView)).getLastLoadedUrl());
    }

    // ---- birthday alarm ----

    @Test
    public void parentLoginSchedulesBirthdayAlarmThatGreetsTodaysChild() throws Exception {
        // Gives the second student a birth date of today in 2018, formatted "dd MMM", so the child
        // has a birthday today.
        String today = new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(System.currentTimeMillis());
        school().getJSONArray("students").getJSONObject(1).put("dob", today + " 2018");
        loginToHome("parent", "parent123");
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Logging in as parent schedules an alarm whose PendingIntent targets BirthdayReceiver,
        // set on the hour at 06:00 or 18:00.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BirthdayReceiver.class.getName(), fired.getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertTrue(at.get(Calendar.HOUR_OF_DAY) == 6 || at.get(Calendar.HOUR_OF_DAY) == 18);
        assertEquals(0, at.get(Calendar.MINUTE));

        // Firing the receiver directly posts one greeting naming Diya Sharma and schedules the
        // next alarm more than 11 hours ahead.
        new BirthdayReceiver().onReceive(context, fired);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification greeting = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(greeting.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Diya Sharma"));
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 11 * 3600 * 1000L);
    }
}
