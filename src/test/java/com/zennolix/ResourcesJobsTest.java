/*
 * Checks four screens that parent and staff logins reach from the menu: the leave list, the
 * syllabus, e-class content and locate. Two list shapes are used. rows waits until a RecyclerView
 * (rvList) has adapter items and then lays it out, while simpleRows waits only for a ListView
 * (lvList) adapter to have items. row builds a simple-list item straight from its adapter and
 * joins its two text lines with " | ", so one expected string covers both lines. Where a tap opens
 * another screen, the tests check the intent the home screen started and sometimes open that
 * activity themselves.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.webview.UDTWebview;
import com.zennolix.pdf.PDFViewer;

import org.json.JSONObject;
import org.junit.Test;

import app.core.fragments.eclass.EClassFragment;
import app.core.fragments.leave.LeaveFragment;
import app.core.fragments.locate.LocateFragment;
import app.core.fragments.locate.StaffLocateFragment;
import app.core.fragments.syllabus.SyllabusFragment;

/** The leave list (menu 18), syllabus (20), e-class content (13) and locate (14) jobs, each reached from the app's start. */
public class ResourcesJobsTest extends AppTestBase {

    /** The menu's list once its rows have arrived. */
    private static RecyclerView rows(HomeScreen home, int menuId, Class<? extends Fragment> type) throws Exception {
        // openMenu returns the fragment for the menu id, and the list is taken from that
        // fragment's view.
        RecyclerView list = openMenu(home, menuId, type).getView().findViewById(R.id.rvList);
        // The wait is on the adapter count, because child views exist only after laidOut runs.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return laidOut(list);
    }

    private static ListView simpleRows(HomeScreen home, int menuId, Class<? extends Fragment> type) throws Exception {
        ListView list = openMenu(home, menuId, type).getView().findViewById(R.id.lvList);
        // No layout pass is needed here, because row() asks the adapter for views directly instead
        // of reading the ListView's children.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** The two lines of a row of a simple list. */
    private static String row(ListView list, int position) {
        // With a null convertView the adapter inflates a new row each call, so any position can be
        // read whether or not it is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return text(row, android.R.id.text1) + " | " + text(row, android.R.id.text2);
    }

    @Test
    public void parentSeesTheChildsLeavesWithTheirStatusColours() throws Exception {
        // Beside the seeded pending request of the child (Aarav), one the school has approved.
        server.data().getJSONObject("approvals").getJSONObject("demo").getJSONArray("leaves")
                .put(new JSONObject().put("id", 7).put("session_id", 2).put("type", 2).put("student_session_id", 9001)
                        .put("leave_type", "Leave").put("from_date", "2024-11-04").put("to_date", "2024-11-04")
                        .put("reason", "Dentist appointment.").put("status", 1).put("admin_reason", "Granted."));
        // With the approved leave added to the seeded pending one, the child has two leaves: one
        // with status 1 and an admin reason, and one still pending.
        HomeScreen home = loginToHome("parent", "parent123");
        RecyclerView list = rows(home, 18, LeaveFragment.class);
        assertEquals(2, list.getAdapter().getItemCount());
        // The seeded pending request comes first and the added approved one second.
        View pending = list.getChildAt(0), approved = list.getChildAt(1);
        assertEquals("2024-12-16 to 2024-12-18", text(pending, R.id.date));
        assertEquals("Sick leave: Viral fever.", text(pending, R.id.reason));
        assertEquals("Pending", text(pending, R.id.status));
        // The status colour comes from app colour resources: the leave colour for Pending and the
        // present colour for Approved.
        assertEquals(ContextCompat.getColor(home, R.color.leave), ((TextView) pending.findViewById(R.id.status)).getCurrentTextColor());
        assertEquals("Approved", text(approved, R.id.status));
        assertEquals("Granted.", text(approved, R.id.adminReason));
        assertEquals(ContextCompat.getColor(home, R.color.present), ((TextView) approved.findViewById(R.id.status)).getCurrentTextColor());
    }

    @Test
    public void parentSeesTheChildsClassSyllabusAndOpensOne() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        RecyclerView list = rows(home, 20, SyllabusFragment.class);
        // Recorded requests are strings of method and path, so this checks that the syllabus was
        // fetched with a GET of syllabus.json.
        assertTrue(server.requests().contains("GET syllabus.json"));
        assertEquals(3, list.getAdapter().getItemCount());             // Aarav's Class 2 - A
        assertEquals("English", text(list.getChildAt(0), R.id.name));
        assertEquals("Hindi", text(list.getChildAt(2), R.id.name));
        // Tapping a syllabus row starts PDFViewer and passes the file's address in the "url"
        // extra.
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://demo.school-portal.example/media/syllabus/2a-mathematics.pdf", intent.getStringExtra("url"));
    }

    @Test
    public void staffSeesTheSessionsEClassContent() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        ListView list = simpleRows(home, 13, EClassFragment.class);
        assertEquals(2, list.getAdapter().getCount());
        // Each e-class row reads "topic | subject".
        assertEquals("Adding two-digit numbers | Mathematics", row(list, 0));
        assertEquals("Parts of a plant | Science", row(list, 1));
    }

    @Test
    public void staffSeesTheSchoolsVehicles() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        ListView list = simpleRows(home, 14, StaffLocateFragment.class);
        assertEquals(2, list.getAdapter().getCount());
        // Each vehicle row shows the registration number on the first line and the driver's name
        // and phone on the second.
        assertEquals("DL 01 PA 1101 | Ramesh Yadav, 9800000101", row(list, 0));
    }

    @Test
    public void parentSeesTheRouteStopsAndTracksTheVehicle() throws Exception {
        HomeScreen home = loginToHome("parent", "parent123");
        ListView list = simpleRows(home, 14, LocateFragment.class);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Green Park Gate 2 | 07:05", row(list, 0));
        // The track button is looked up through the home activity rather than the fragment's view,
        // so it belongs to the activity layout.
        View track = home.findViewById(R.id.btnTrack);
        assertEquals(View.VISIBLE, track.getVisibility());
        track.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The tracking address travels in the "service_url" extra; opening UDTWebview with that
        // same intent checks the toolbar title that the screen sets.
        assertEquals("https://track.school-portal.example/demo/route/R3", intent.getStringExtra("service_url"));
        UDTWebview page = open(UDTWebview.class, intent);
        assertEquals("Your Vehicle Tracking", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
