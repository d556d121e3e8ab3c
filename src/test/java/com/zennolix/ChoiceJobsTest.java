/*
 * Logs in as parent, CEO and teacher and checks the drawer's choice entry: which items its dialog
 * lists, that picking one changes the shown name, and that homework, attendance, income and fee
 * screens then load data for the picked child or school. The listed helper opens the choice
 * dialog, reads the adapter items and dismisses the dialog, so each later pick finds its own
 * dialog as the latest one. The parent test also changes the session afterwards and checks that
 * the picked child is kept.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.fragments.homework.FragmentHomework;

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

    /**
     * Clicking tvChoice opens the dialog, and the latest shown dialog is taken to be it, so no
     * other dialog may open between the click and the read. Item texts come from the adapter
     * items' toString, so the current item carries its check mark suffix.
     */
    private static List<String> listed(HomeScreen home) {
        home.findViewById(R.id.tvChoice).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(list.getAdapter().getItem(i).toString());
        // Dismissed here so the next pick or listing does not read a stale dialog as the latest
        // one.
        ShadowDialog.getLatestDialog().dismiss();
        return items;
    }

    @Test
    public void parentPicksAnotherChildAndKeepsHerAcrossASessionChange() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        assertEquals("Aarav Sharma", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));
        // The first of the two children is current on login, shown by the mark after its name.
        assertEquals(List.of("Aarav Sharma \u2713", "Diya Sharma"), listed(home));
        // Index 1 picks the second item, and the returned screen replaces home for the rest of the
        // test.
        home = pick(home, R.id.tvChoice, 1);
        assertEquals("Diya Sharma", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));

        FragmentHomework homework = openMenu(home, 4, FragmentHomework.class);
        RecyclerView updates = homework.getView().findViewById(R.id.updates);
        // Rows appear only after loading, so the count is checked once at least one row exists;
        // the second child has exactly one homework item.
        waitFor(() -> updates.getChildCount() > 0);
        assertEquals(1, updates.getChildCount());
        assertEquals("English: learn the poem on page 20.", text(updates.getChildAt(0), R.id.title));

        AttendanceFragment attendance = openMenu(home, 2, AttendanceFragment.class);
        waitFor(() -> page(attendance, YearlyAttendanceFragment.class) != null);
        RecyclerView months = laidOut(page(attendance, YearlyAttendanceFragment.class).getView().findViewById(R.id.attendanceList));
        assertEquals(1, months.getAdapter().getItemCount());
        assertEquals("Apr 2024", text(months.getChildAt(0), R.id.month));
        assertEquals("50.0%", text(months.getChildAt(0), R.id.absent));

        home = pick(home, R.id.tvSession, 0);   // 2023-2024
        // The picked child survives the session change instead of going back to the first child.
        assertEquals("Diya Sharma", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));
    }

    @Test
    public void ceoPicksTheSecondSchoolAndItsReportsShow() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        assertEquals(List.of("Demo Public School \u2713", "Greenfield High School"), listed(home));
        home = pick(home, R.id.tvChoice, 1);
        assertEquals("Greenfield High School", text(home.findViewById(R.id.drawerLayout), R.id.tvChoice));
        IncomeFragment income = openMenu(home, 5, IncomeFragment.class);
        // The progress bar turning GONE marks the end of the load, after which the summary shows
        // the second school's income.
        waitFor(() -> income.getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        assertEquals("Total Rs. 24500", text(income.getView(), R.id.tvCountSummary));
        FeeFragment fees = openMenu(home, 7, FeeFragment.class);
        waitFor(() -> fees.getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        // The three figures agree with each other: 9000 paid plus 27000 unpaid gives the 36000
        // total.
        assertEquals("Total Rs. 36000   Paid Rs. 9000   Unpaid Rs. 27000", text(fees.getView(), R.id.tvCountSummary));
    }

    @Test
    public void oneChildOrNoneShowsNoChoice() throws Exception {
        HomeScreen home = loginToHome("teacher", "teacher123");
        // The teacher login has nothing to choose, so the entry is GONE rather than shown with a
        // single item.
        assertEquals(View.GONE, home.findViewById(R.id.tvChoice).getVisibility());
    }
}
