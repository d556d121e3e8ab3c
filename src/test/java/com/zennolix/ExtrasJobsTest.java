/*
 * Tests the attendance and approval screens by seeding records into the fake server's JSON,
 * logging in through the home screen and driving the UI with clicks, a date dialog and pager
 * swipes. Each test edits `server.data()` before the screens that read it load. It then waits with
 * `waitFor` until the target fragment exists or its progress bar is GONE, and only after that
 * reads rows from laid-out RecyclerViews. The CEO tests reach the marking screen through a
 * captured intent rather than a real activity launch. The role 8 test flips a static build flag
 * and restores it in a finally block.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.CEOLogin.approvals.ApprovalTabsFragment;
import com.zennolix.CEOLogin.approvals.StaffLeaveApprovalFragment;
import com.zennolix.CEOLogin.approvals.StudentLeaveApprovalFragment;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.common.ESchoolApp;
import com.zennolix.principal.impli.PrincipalAttendanceFragment;
import com.zennolix.principal.takeactions.TakeAttendanceByPrincipal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.ui.attendance.AttendanceFragment;
import app.ui.attendance.StudentAttendanceFragment;

/**
 * Reached branches the other job classes leave open: the CEO's attendance screen (menu 2, role 100)
 * beyond its first two tabs, and the approval tabs of roles 8 and 9 in a learning-management build.
 */
public class ExtrasJobsTest extends AppTestBase {

    /**
     * Computed once when the class loads, from the device clock, in the same yyyy-MM-dd form as
     * the seeded records' date field. Records stamped with it count as today's on every screen.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());

    /**
     * Returns the live array under attendance.demo.<kind> in the server data, so a `put` on it
     * changes what the server later serves; seeding must come before login.
     */
    private JSONArray records(String kind) throws Exception {
        return server.data().getJSONObject("attendance").getJSONObject("demo").getJSONArray(kind);
    }

    private AttendanceFragment ceoAttendance(HomeScreen home) throws Exception {
        home.selectMenu(2);
        // The cast on the next line is only valid once this wait sees an AttendanceFragment in the
        // container.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AttendanceFragment);
        return (AttendanceFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Presses the home screen's action button and opens the marking screen it starts. */
    private PrincipalAttendanceFragment marking(HomeScreen home, int fab, int type) throws Exception {
        home.findViewById(fab).performClick();
        // The click does not launch anything under Robolectric; the shadow records the intent
        // passed to startActivityForResult, and this takes the next one.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TakeAttendanceByPrincipal.class.getName(), intent.getComponent().getClassName());
        // `getIntExtra` falls back to 0, so a missing extra fails against any nonzero expected
        // type, such as 6 for students or 4 for staff.
        assertEquals(type, intent.getIntExtra("type", 0));
        TakeAttendanceByPrincipal screen = open(TakeAttendanceByPrincipal.class, intent);
        PrincipalAttendanceFragment fragment = (PrincipalAttendanceFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.flFragmentHost);
        // The hidden progress bar is taken as the sign that the list has finished loading.
        waitFor(() -> fragment.getView() != null
                && fragment.getView().findViewById(R.id.pbPrincipalAttendance).getVisibility() == View.GONE);
        return fragment;
    }

    // ---- principal attendance (menu 2, role 100) ----

    @Test
    public void ceoStudentsButtonListsTodaysStudentsAndMarksTheUnmarked() throws Exception {
        // Seeds one present mark for today for student session 9002 in section 11, which shows as
        // the second row's "P".
        records("student_attendance").put(new JSONObject().put("student_session_id", 9002).put("class_section_id", 11)
                .put("session_id", 2).put("date", TODAY).put("status", "P").put("reason", ""));
        HomeScreen home = loginToHome("ceo", "ceo123");
        ceoAttendance(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fbFab1).getVisibility());
        PrincipalAttendanceFragment fragment = marking(home, R.id.fbFab1, 6);

        RecyclerView rows = laidOut(fragment.getView().findViewById(R.id.rvPrincipalAttendance));
        assertEquals(4, rows.getAdapter().getItemCount());
        // Reading children by index needs the RecyclerView laid out first, which `laidOut` is used
        // for.
        View aarav = rows.getChildAt(0), diya = rows.getChildAt(1);
        assertTrue(text(aarav, R.id.name).startsWith("Aarav Sharma\nMeena Sharma"));
        assertEquals("Roll No. 1", text(aarav, R.id.roll));
        assertEquals("P", text(diya, R.id.status));
        assertEquals(View.VISIBLE, diya.findViewById(R.id.status).getVisibility());

        View bar = fragment.getView().findViewById(R.id.llAttendanceBottomBar);
        // The bottom bar starts hidden and appears only after a row is tapped.
        assertEquals(View.GONE, bar.getVisibility());
        aarav.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        diya.performClick();
        // Tapping a row that already has a mark must leave its status at "P" after the list is
        // laid out again.
        assertEquals("P", text(laidOut(rows).getChildAt(1), R.id.status));
    }

    @Test
    public void ceoStaffButtonListsStaffWithRoleAndTodaysStatus() throws Exception {
        // Seeds an absent mark for today for staff user 3.
        records("staff_attendance").put(new JSONObject().put("user_id", 3).put("session_id", 2).put("date", TODAY)
                .put("status", "A").put("reason", "").put("time", ""));
        HomeScreen home = loginToHome("ceo", "ceo123");
        ceoAttendance(home);
        PrincipalAttendanceFragment fragment = marking(home, R.id.fbFab2, 4);

        RecyclerView rows = laidOut(fragment.getView().findViewById(R.id.rvPrincipalAttendance));
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals("Anita Verma", text(rows.getChildAt(0), R.id.name));
        assertEquals("Teacher", text(rows.getChildAt(0), R.id.tvRole));
        // An unmarked staff row hides its status view rather than showing it blank.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.status).getVisibility());
        assertEquals("Sunil Mehta", text(rows.getChildAt(1), R.id.name));
        assertEquals("A", text(rows.getChildAt(1), R.id.status));
    }

    @Test
    public void ceoPicksADayAndStudentsTabCountsThatDaysClasses() throws Exception {
        Calendar day = Calendar.getInstance(Locale.ENGLISH);
        // Three days back, so it never falls on TODAY. The two records seeded on this date are one
        // absent and one present in section 11.
        day.add(Calendar.DAY_OF_MONTH, -3);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime());
        records("student_attendance").put(new JSONObject().put("student_session_id", 9003).put("class_section_id", 11)
                .put("session_id", 2).put("date", date).put("status", "A").put("reason", ""));
        records("student_attendance").put(new JSONObject().put("student_session_id", 9002).put("class_section_id", 11)
                .put("session_id", 2).put("date", date).put("status", "P").put("reason", ""));
        // Dated today, so picking the earlier day must exclude it; the third row's present count
        // of 0 checks that.
        records("student_attendance").put(new JSONObject().put("student_session_id", 9001).put("class_section_id", 13)
                .put("session_id", 2).put("date", TODAY).put("status", "P").put("reason", ""));
        HomeScreen home = loginToHome("ceo", "ceo123");
        AttendanceFragment fragment = ceoAttendance(home);
        fragment.getView().findViewById(R.id.ivDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is the same base `updateDate` expects, so the value
        // passes straight through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this call only lets whatever `waitFor` does between
        // checks run once before the label is read.
        waitFor(() -> true);
        // The label shows the picked day as dd-MM-yyyy, not the stored yyyy-MM-dd form.
        assertEquals("Current date: " + new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(day.getTime()),
                text(fragment.getView(), R.id.tvDate));

        ((ViewPager) fragment.getView().findViewById(R.id.mViewPager)).setCurrentItem(2);
        // Page index 2 is the third tab. Its fragment must exist and its count spinner must be
        // hidden before rows are read.
        waitFor(() -> page(fragment, StudentAttendanceFragment.class) != null
                && page(fragment, StudentAttendanceFragment.class).getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        StudentAttendanceFragment students = page(fragment, StudentAttendanceFragment.class);
        RecyclerView rows = laidOut(students.getView().findViewById(R.id.rvAttendanceCount));
        // Three class rows. The first has 1 present and 1 absent from the two seeded past-day
        // records.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Class 1 A", text(rows.getChildAt(0), R.id.month));
        assertEquals("1", text(rows.getChildAt(0), R.id.present));
        assertEquals("1", text(rows.getChildAt(0), R.id.absent));
        assertEquals("Class 2 A", text(rows.getChildAt(2), R.id.month));
        assertEquals("0", text(rows.getChildAt(2), R.id.present));
    }

    // ---- approval tabs, learning-management build, roles 8 and 9 ----

    @Test
    public void restrictedRole8GetsOnlyTheTwoLeaveTabs() throws Exception {
        // Sets role_id 8 on the second user of the first school before login, so the login that
        // follows gets the restricted role.
        server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(1).put("role_id", 8);
        HomeScreen home = loginToHome("staff", "staff123");
        // The static flag is set after login and before the menu opens. The finally block resets
        // it so later tests in the same process start with it off.
        ESchoolApp.hasLmRestrictions = true;
        try {
            home.selectMenu(3);
            waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ApprovalTabsFragment);
            Fragment tabs = home.getSupportFragmentManager().findFragmentById(R.id.container);
            ViewPager pager = tabs.getView().findViewById(R.id.mViewPager);
            // With the flag on, role 8 gets exactly two pages, titled in the order checked below.
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals("STUDENT LEAVES", pager.getAdapter().getPageTitle(0).toString());
            assertEquals("STAFF LEAVES", pager.getAdapter().getPageTitle(1).toString());
            assertEquals(TabLayout.MODE_FIXED, ((TabLayout) tabs.getView().findViewById(R.id.tabLayout)).getTabMode());
            // Both leave pages must have been created, and the student and staff lists must have
            // made their requests, before the request log is checked.
            waitFor(() -> page(tabs, StudentLeaveApprovalFragment.class) != null && page(tabs, StaffLeaveApprovalFragment.class) != null);
            assertTrue(server.requests().contains("GET v1/leaves"));
        } finally {
            ESchoolApp.hasLmRestrictions = false;
        }
    }
}
