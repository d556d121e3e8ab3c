/*
 * Robolectric tests for the Approvals menu (menu 3): each test logs in through loginToHome, opens
 * the menu on HomeScreen, waits for a page's list to finish loading from the test server, lays the
 * list out, and checks row texts, button visibility, the server's request log and the server's
 * stored JSON. The inherited server field is shared state: tests change server.data() before
 * logging in or opening the menu so the next fetch returns the added or altered rows, and read it
 * afterwards to confirm a decision was stored. A decision is checked twice, once on the row in
 * memory and again after reopening the menu, which fetches the list anew.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.CEOLogin.approvals.ApprovalTabsFragment;
import com.zennolix.CEOLogin.approvals.EventApprovalFragment;
import com.zennolix.CEOLogin.approvals.ExpenseApprovalFragment;
import com.zennolix.CEOLogin.approvals.HomeworkApproval;
import com.zennolix.CEOLogin.approvals.StaffLeaveApprovalFragment;
import com.zennolix.CEOLogin.approvals.StudentLeaveApprovalFragment;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolix.activities.homescreen.HomeScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The approval jobs (menu 3: the role's tabs, the leave, expense, event-request and homework lists and their decisions), each reached from the app's start. */
public class ApprovalsJobsTest extends AppTestBase {

    /**
     * Returns the live JSON object the server answers approval requests from, so rows put into it
     * before the menu opens show up in the fetched lists.
     */
    private JSONObject approvals() throws Exception {
        return server.data().getJSONObject("approvals").getJSONObject("demo");
    }

    /**
     * Gives the index-th user of the first school; these tests use index 1 for the staff login and
     * index 2 for the teacher login, and edit that object in place.
     */
    private JSONObject user(int index) throws Exception {
        return server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("users").getJSONObject(index);
    }

    /**
     * Selecting a menu queues a fragment transaction; idling the main looper runs it, otherwise
     * findFragmentById could still return the fragment that was shown before.
     */
    private Fragment openMenu(HomeScreen home, int menuId) {
        home.selectMenu(menuId);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The tab's page once its list has arrived (its spinner has stopped). */
    private static <T extends Fragment> T loadedPage(Fragment tabs, Class<T> type) throws Exception {
        // One-element holder because the lambda may only capture effectively final locals; the
        // condition stores its match here for the return below.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            // Re-scanned on every check, since pages are created lazily by the pager; a page
            // counts only if its class matches exactly, its view exists and its spinner has
            // stopped, and the last such page wins.
            for (Fragment f : tabs.getChildFragmentManager().getFragments())
                if (f.getClass() == type && f.getView() != null && !loading(f))
                    found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /**
     * The refresh spinner doubles as the loading flag: isRefreshing is true while the page's fetch
     * is in flight, so false means the list has arrived or failed.
     */
    private static boolean loading(Fragment page) {
        return ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) page.getView().findViewById(R.id.swiperefersh)).isRefreshing();
    }

    /**
     * Returns the page's list after a forced layout pass.
     */
    private static RecyclerView rows(Fragment page) {
        RecyclerView list = page.getView().findViewById(R.id.updates);
        // A fixed 1080 by 4000 pixel measure and layout makes the RecyclerView bind its visible
        // rows; without it getChildAt returns null because no child views exist yet.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /**
     * Joins the pager's titles with commas, so the CEO's four tabs give "STAFF
     * LEAVES,EXPENSES,REQUESTS,HOMEWORK" and the whole tab set is compared in one assertion.
     */
    private static String titles(ViewPager pager) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            titles.append(i == 0 ? "" : ",").append(pager.getAdapter().getPageTitle(i));
        return titles.toString();
    }

    // ---- approval tabs ----

    @Test
    public void ceoGetsFourTabsAndSeesStaffLeaves() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        // Menu 3 for the CEO yields the tabbed container, so pages are looked up among its child
        // fragments rather than in the activity's container.
        Fragment tabs = openMenu(home, 3);
        assertTrue(tabs instanceof ApprovalTabsFragment);
        assertEquals("STAFF LEAVES,EXPENSES,REQUESTS,HOMEWORK", titles(tabs.getView().findViewById(R.id.mViewPager)));

        // The staff-leave page is tab 0, the one shown first, so no setCurrentItem is needed
        // before waiting for it.
        RecyclerView list = rows(loadedPage(tabs, StaffLeaveApprovalFragment.class));
        assertEquals(2, list.getAdapter().getItemCount());          // the earlier session's leave is not listed
        View first = list.getChildAt(0);
        assertEquals("Sick leave: 2024-12-16 to 2024-12-17", text(first, R.id.tvApprovalTitle));
        assertEquals("Sunil Mehta", text(first, R.id.tvApprovalName));
        assertEquals("Fever and cold.", text(first, R.id.tvApprovalDescription));
        // A pending row shows both decision buttons; a decided row, checked next, shows its status
        // text and hides Approve.
        assertEquals(View.VISIBLE, visibility(first, R.id.tvApprove));
        assertEquals(View.VISIBLE, visibility(first, R.id.tvReject));
        assertEquals("Approved", text(list.getChildAt(1), R.id.tvApprovalStatus));
        assertEquals(View.GONE, visibility(list.getChildAt(1), R.id.tvApprove));
        assertTrue(server.requests().contains("GET v1/leaves"));
    }

    @Test
    public void staffGetsFiveTabsWithStudentLeavesOfOwnClasses() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        Fragment tabs = openMenu(home, 3);
        assertEquals("STUDENT LEAVES,STAFF LEAVES,EXPENSES,REQUESTS,HOMEWORK", titles(tabs.getView().findViewById(R.id.mViewPager)));

        // For staff, student leaves are the first tab; the two rows come only from classes this
        // user teaches.
        RecyclerView list = rows(loadedPage(tabs, StudentLeaveApprovalFragment.class));
        assertEquals(2, list.getAdapter().getItemCount());          // classes 1-A and 1-B, not Aarav's 2-A
        assertEquals("Kabir Singh (Class 1 - A)", text(list.getChildAt(0), R.id.tvApprovalName));
        assertEquals("Leave: 2024-12-19", text(list.getChildAt(0), R.id.tvApprovalTitle));
        assertEquals("Rejected", text(list.getChildAt(1), R.id.tvApprovalStatus));
        // The staff-leave tab at index 1 is adjacent to the shown tab, so the pager has built it
        // too and it loads without being selected.
        assertEquals(2, rows(loadedPage(tabs, StaffLeaveApprovalFragment.class)).getAdapter().getItemCount());
    }

    @Test
    public void role4GetsStudentLeavesWithoutTabs() throws Exception {
        user(2).getJSONArray("menus").put(3);                       // a school that gives teachers the Approvals menu
        HomeScreen home = loginToHome("teacher", "teacher123");
        Fragment fragment = openMenu(home, 3);
        // Without tabs the container holds the page itself, so the wait and the list lookup go
        // straight to this fragment instead of through loadedPage.
        assertEquals(StudentLeaveApprovalFragment.class, fragment.getClass());
        waitFor(() -> !loading(fragment));
        RecyclerView list = rows(fragment);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Aarav Sharma (Class 2 - A)", text(list.getChildAt(0), R.id.tvApprovalName));
        assertEquals("Kabir Singh (Class 1 - A)", text(list.getChildAt(1), R.id.tvApprovalName));
    }

    // ---- event requests, expenses ----

    @Test
    public void ceoSeesEventRequests() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment tabs = openMenu(home, 3);
        ((ViewPager) tabs.getView().findViewById(R.id.mViewPager)).setCurrentItem(2);
        RecyclerView list = rows(loadedPage(tabs, EventApprovalFragment.class));
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Science exhibition", text(first, R.id.tvApprovalTitle));
        assertEquals("Anita Verma", text(first, R.id.tvApprovalName));
        assertEquals("2024-12-11 11:15:00", text(first, R.id.tvApprovalDate));
        // Event requests carry no amount, so the amount view is hidden while the date field shows
        // the request's creation time.
        assertEquals(View.GONE, visibility(first, R.id.tvApprovalAmount));
        assertEquals(View.VISIBLE, visibility(first, R.id.tvApprove));
        assertEquals("Approved", text(list.getChildAt(1), R.id.tvApprovalStatus));
    }

    @Test
    public void ceoSeesExpenseRequestsWithAmounts() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment tabs = openMenu(home, 3);
        // Expenses are tab 1, next to the first tab, so the pager builds this page without a
        // setCurrentItem call.
        RecyclerView list = rows(loadedPage(tabs, ExpenseApprovalFragment.class));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Chart paper and markers", text(list.getChildAt(0), R.id.tvApprovalTitle));
        assertEquals("850.00", text(list.getChildAt(0), R.id.tvApprovalAmount));
        View second = list.getChildAt(1);
        assertEquals("Vikram Rao", text(second, R.id.tvApprovalName));
        assertEquals(View.GONE, visibility(second, R.id.tvApprovalDescription));
        assertEquals("Rejected", text(second, R.id.tvApprovalStatus));
        // A rejected row hides both Approve and Reject, leaving only its status.
        assertEquals(View.GONE, visibility(second, R.id.tvReject));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Sixteen pending expenses are added to the two seeded ones, 18 in all, dated 2024-11-10
        // through 2024-11-25 (10 + i, zero-padded), older than the seeded requests.
        JSONArray expenses = approvals().getJSONArray("expense_requests");
        for (int i = 0; i < 16; i++)
            expenses.put(new JSONObject().put("id", 100 + i).put("session_id", 2).put("user_id", 2)
                    .put("title", "Item " + i).put("description", "").put("amount", i + ".00")
                    .put("created_date", String.format("2024-11-%02d 10:00:00", 10 + i)).put("status", 0));
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment tabs = openMenu(home, 3);
        ExpenseApprovalFragment page = loadedPage(tabs, ExpenseApprovalFragment.class);
        RecyclerView list = rows(page);
        // Only the first 15 of the 18 arrive with the first fetch; the remaining 3 need a second
        // page.
        assertEquals(15, list.getAdapter().getItemCount());
        // Scrolling far past the end reaches the last row, which is what makes the page request
        // its next batch.
        list.scrollBy(0, 100000);
        // Done when all 18 rows are present (15 + 3) and the page reports it is no longer loading,
        // so the footer check below sees the settled state.
        waitFor(() -> list.getAdapter().getItemCount() == 18 && !page.isLoading());
        list.scrollToPosition(17);
        // Item 0 has the earliest date and is expected last at position 17; rows is called again
        // so the list is laid out after scrolling and that holder exists.
        assertEquals("Item 0", text(rows(page).findViewHolderForAdapterPosition(17).itemView, R.id.tvApprovalTitle));
        assertEquals(View.GONE, page.getView().findViewById(R.id.downLoader).getVisibility());
    }

    @Test
    public void refusedListShowsMessageAndEmptyView() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        // Changed after login but before the menu opens, so the approval lists fetched next are
        // answered for the new role and the events list is refused.
        user(1).put("role_id", 3);                                  // the school moved this user to another role
        Fragment tabs = openMenu(home, 3);
        EventApprovalFragment page = loadedPage(tabs, EventApprovalFragment.class);
        waitFor(() -> snackbarText(home) != null);
        assertEquals("You are not allowed to see these requests.", snackbarText(home));
        assertEquals(0, rows(page).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.llEmptyView).getVisibility());
        // On refusal the list stays empty and the empty view shows the page's own no-events text
        // from resources.
        assertEquals(home.getString(R.string.no_events_available), text(page.getView(), R.id.tvNoRecord));
    }

    // ---- homework approval ----

    @Test
    public void ceoSeesHomeworkWithApprovalStateAndOpensOne() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment tabs = openMenu(home, 3);
        ((ViewPager) tabs.getView().findViewById(R.id.mViewPager)).setCurrentItem(3);
        HomeworkApproval page = loadedPage(tabs, HomeworkApproval.class);
        RecyclerView list = rows(page);
        assertEquals(3, list.getAdapter().getItemCount());
        View newest = list.getChildAt(0);
        assertEquals("Science: colour the worksheet.", text(newest, R.id.title));
        assertEquals(View.VISIBLE, visibility(newest, R.id.tvApprove));
        assertEquals(View.VISIBLE, visibility(newest, R.id.tvReject));
        View approved = list.getChildAt(1);
        assertEquals("English: learn the poem on page 20.", text(approved, R.id.title));
        // For homework the Approve view itself carries the "Approved" label once decided, and
        // Reject is hidden.
        assertEquals("Approved", text(approved, R.id.tvApprove));
        assertEquals(View.GONE, visibility(approved, R.id.tvReject));

        // Opening a homework row starts DetailsScreen and posts a read status; the server then
        // stores 1 as the first read_by entry of the third activity.
        approved.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsScreen.class.getName(), details.getComponent().getClassName());
        waitFor(() -> server.requests().contains("POST activity/read_status"));
        JSONArray readBy = server.data().getJSONArray("schools").getJSONObject(0).getJSONArray("activities").getJSONObject(2).getJSONArray("read_by");
        assertEquals(1, readBy.getInt(0));
    }

    // ---- decisions ----

    @Test
    public void staffApprovesOneStudentLeaveAndRejectsAnother() throws Exception {
        // Adds a pending sick leave, id 7, for student session 9002 in the current session (2);
        // its newer date puts it above the seeded rows, so row 0 is Diya's.
        approvals().getJSONArray("leaves").put(new JSONObject().put("id", 7).put("session_id", 2).put("type", 2)
                .put("student_session_id", 9002).put("leave_type", "Sick leave").put("from_date", "2024-12-18")
                .put("to_date", "2024-12-18").put("reason", "Cough.").put("created_date", "2024-12-16 08:00:00").put("status", 0));
        HomeScreen home = loginToHome("staff", "staff123");
        StudentLeaveApprovalFragment page = loadedPage(openMenu(home, 3), StudentLeaveApprovalFragment.class);
        rows(page).getChildAt(0).findViewById(R.id.tvApprove).performClick();      // Diya's
        // Waiting for the snackbar lets the first decision finish before the second click, so both
        // updates reach the server one after the other.
        waitFor(() -> "Request approved.".equals(snackbarText(home)));
        rows(page).getChildAt(1).findViewById(R.id.tvReject).performClick();       // Kabir's
        // Each decision is one POST to the same endpoint, so two decisions must leave exactly two
        // such entries in the log.
        waitFor(() -> Collections.frequency(server.requests(), "POST v1/leaves/update_status") == 2);
        assertEquals("Approved", text(rows(page).getChildAt(0), R.id.tvApprovalStatus));
        assertEquals("Rejected", text(rows(page).getChildAt(1), R.id.tvApprovalStatus));

        // Reopening the menu fetches the list again, so these statuses come from what the server
        // stored, not from the rows updated in memory.
        RecyclerView again = rows(loadedPage(openMenu(home, 3), StudentLeaveApprovalFragment.class));
        assertEquals("Approved", text(again.getChildAt(0), R.id.tvApprovalStatus));
        assertEquals("Rejected", text(again.getChildAt(1), R.id.tvApprovalStatus));
        assertEquals(View.GONE, visibility(again.getChildAt(1), R.id.tvApprove));
    }

    @Test
    public void ownRequestIsRefusedAndStaysPending() throws Exception {
        HomeScreen home = loginToHome("staff", "staff123");
        EventApprovalFragment page = loadedPage(openMenu(home, 3), EventApprovalFragment.class);
        assertEquals("Anita Verma", text(rows(page).getChildAt(0), R.id.tvApprovalName));
        // Anita's own event request is row 0 for the staff login; approving it must be refused by
        // the server.
        rows(page).getChildAt(0).findViewById(R.id.tvApprove).performClick();
        waitFor(() -> snackbarText(home) != null);
        assertEquals("You cannot decide your own request.", snackbarText(home));
        assertEquals(View.VISIBLE, visibility(rows(page).getChildAt(0), R.id.tvApprove));
        // The stored status stays 0 (pending), confirming the refusal changed nothing on the
        // server.
        assertEquals(0, approvals().getJSONArray("event_requests").getJSONObject(0).getInt("status"));
    }

    @Test
    public void ceoApprovesHomeworkWithReasonAndItStaysApproved() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        Fragment tabs = openMenu(home, 3);
        ((ViewPager) tabs.getView().findViewById(R.id.mViewPager)).setCurrentItem(3);
        HomeworkApproval page = loadedPage(tabs, HomeworkApproval.class);
        // Approving homework first asks for a reason in a MaterialDialog; the text typed there is
        // sent with the approval once the positive button is pressed.
        rows(page).getChildAt(0).findViewById(R.id.tvApprove).performClick();
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        reason.getInputEditText().setText("Well planned.");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests().contains("POST v1/activity/approval_status"));
        assertEquals("Approved", text(rows(page).getChildAt(0), R.id.tvApprove));
        // The server keeps the reason under the homework's id, "107", in homework_remarks.
        assertEquals("Well planned.", approvals().getJSONObject("homework_remarks").getString("107"));

        // Opening the menu again builds a new tabs fragment, so the pager must be moved to the
        // homework tab once more before the reloaded page is read.
        Fragment again = openMenu(home, 3);
        ((ViewPager) again.getView().findViewById(R.id.mViewPager)).setCurrentItem(3);
        View first = rows(loadedPage(again, HomeworkApproval.class)).getChildAt(0);
        assertEquals("Approved", text(first, R.id.tvApprove));
        assertEquals(View.GONE, visibility(first, R.id.tvReject));
    }
}
