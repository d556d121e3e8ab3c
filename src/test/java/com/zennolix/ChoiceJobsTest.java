package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.attendance.AttendanceFragment;
import app.attendance.YearlyAttendanceFragment;
import app.core.ceo.fee.FeeFragment;
import app.core.ceo.income.IncomeFragment;

/** The drawer's choice of the current child (parent) and the current school (CEO), from the app's start. */
public class ChoiceJobsTest extends AppTestBase {

    /** Taps a drawer line, picks an item of the list it shows and opens the home screen it restarts. */
    private static HomeScreen pick(HomeScreen home, int lineId, int item) throws Exception {
        home.findViewById(lineId).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return open(HomeScreen.class, shadowOf(home).getNextStartedActivity());
    }

    private static List<String> listed(HomeScreen home) {
        home.findViewById(R.id.tvChoice).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(list.getAdapter().getItem(i).toString());
        ShadowDialog.getLatestDialog().dismiss();
        return items;
    }

    private static <T extends Fragment> T menu(HomeScreen home, int menuId) {
        home.selectMenu(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void parentPicksAnotherChildAndKeepsHerAcrossASessionChange() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        assertEquals("Aarav Sharma", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));
        assertEquals(List.of("Aarav Sharma \u2713", "Diya Sharma"), listed(home));
        home = pick(home, R.id.tvChoice, 1);
        assertEquals("Diya Sharma", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));

        Fragment homework = menu(home, 4);
        RecyclerView updates = homework.getView().findViewById(R.id.updates);
        waitFor(() -> updates.getChildCount() > 0);
        assertEquals(1, updates.getChildCount());
        assertEquals("English: learn the poem on page 20.", text(updates.getChildAt(0), R.id.title));

        AttendanceFragment attendance = menu(home, 2);
        waitFor(() -> yearly(attendance) != null);
        RecyclerView months = laidOut(yearly(attendance).getView().findViewById(R.id.attendanceList));
        assertEquals(1, months.getAdapter().getItemCount());
        assertEquals("Apr 2024", text(months.getChildAt(0), R.id.month));
        assertEquals("50.0%", text(months.getChildAt(0), R.id.absent));

        home = pick(home, R.id.tvSession, 0);   // 2023-2024
        assertEquals("Diya Sharma", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));
    }

    private static YearlyAttendanceFragment yearly(Fragment parent) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (f instanceof YearlyAttendanceFragment && f.getView() != null)
                return (YearlyAttendanceFragment) f;
        return null;
    }

    @Test
    public void ceoPicksTheSecondSchoolAndItsReportsShow() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        assertEquals(List.of("Demo Public School \u2713", "Greenfield High School"), listed(home));
        home = pick(home, R.id.tvChoice, 1);
        assertEquals("Greenfield High School", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));
        IncomeFragment income = menu(home, 5);
        waitFor(() -> income.getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        assertEquals("Total Rs. 24500", text(income.getView(), R.id.tvCountSummary));
        FeeFragment fees = menu(home, 7);
        waitFor(() -> fees.getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        assertEquals("Total Rs. 36000   Paid Rs. 9000   Unpaid Rs. 27000", text(fees.getView(), R.id.tvCountSummary));
    }

    @Test
    public void oneChildOrNoneShowsNoChoice() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        assertEquals(View.GONE, home.findViewById(R.id.tvChoice).getVisibility());
    }
}
