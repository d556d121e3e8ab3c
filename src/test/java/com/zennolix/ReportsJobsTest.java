/*
 * Drives the CEO's income, expense and school fee reports through the app against the test
 * server's seeded figures, checking the summary line and the rows each report shows. Each test
 * logs in, opens a report by menu id through openReport, and reads its rows through rows. Some
 * tests change server.data() before login so that the app fetches the altered figures. The three
 * reports share one layout, and each puts its own data into view ids named for attendance, so the
 * ids the assertions read do not match what they hold.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.core.ceo.fee.FeeFragment;
import app.core.ceo.income.IncomeFragment;
import app.expense.ExpenseFragment;

/** The CEO's income, expense and school fee reports (menus 5, 6 and 7), each reached from the app's start. */
public class ReportsJobsTest extends AppTestBase {

    /**
     * The same progress bar id marks loading on all three reports, so one helper serves each
     * fragment type; the tests read the summary and rows only after that bar is GONE.
     */
    private static <T extends Fragment> T openReport(HomeScreen home, int menuId, Class<T> type) throws Exception {
        T report = openMenu(home, menuId, type);
        waitFor(() -> report.getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        return report;
    }

    /**
     * laidOut is applied so the list has child views; getChildAt then indexes shown rows, not
     * adapter positions, so the early rows must fit on screen.
     */
    private static RecyclerView rows(Fragment report) {
        return laidOut(report.getView().findViewById(R.id.rvAttendanceCount));
    }

    @Test
    public void ceoSeesIncomeByHeadAndMonthWithItsTotal() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        IncomeFragment income = openReport(home, 5, IncomeFragment.class);
        assertEquals("Total Rs. 36500", text(income.getView(), R.id.tvCountSummary));
        RecyclerView list = rows(income);
        assertEquals(4, list.getAdapter().getItemCount());
        // In this layout the month view holds the income head, present holds the amount and leave
        // holds the month.
        assertEquals("Admission Fee", text(list.getChildAt(0), R.id.month));
        assertEquals("15000", text(list.getChildAt(0), R.id.present));
        assertEquals("Apr 2024", text(list.getChildAt(0), R.id.leave));
        assertEquals("Transport Fee", text(list.getChildAt(2), R.id.month));
        assertEquals("8500", text(list.getChildAt(2), R.id.present));
    }

    @Test
    public void ceoSeesExpensesNewestFirstWithTheirTotal() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        ExpenseFragment expenses = openReport(home, 6, ExpenseFragment.class);
        assertEquals("Total Rs. 9100", text(expenses.getView(), R.id.tvCountSummary));
        RecyclerView list = rows(expenses);
        // Expenses use the same ids for head, amount and timestamp, and row 0 is the latest
        // expense, so its date is the newest of the three.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Repairs", text(list.getChildAt(0), R.id.month));
        assertEquals("2500", text(list.getChildAt(0), R.id.present));
        assertEquals("2024-05-10 09:30:00", text(list.getChildAt(0), R.id.leave));
    }

    @Test
    public void expensesBeyondOnePageLoadAfterTheLastRowShown() throws Exception {
        // Worked example: 30 Diesel expenses of 100 each, dated 2024-06-01 to 2024-06-30 in
        // session 2, join the 3 seeded ones, giving 33 rows and a total of 9100 + 3000 = 12100.
        JSONArray seeded = server.data().getJSONObject("reports").getJSONObject("demo").getJSONArray("expenses");
        for (int day = 1; day <= 30; day++)
            seeded.put(new JSONObject().put("id", 100 + day).put("session_id", 2)
                    .put("date", String.format("2024-06-%02d 08:00:00", day)).put("expense_head", "Diesel").put("amount", 100));
        HomeScreen home = loginToHome("ceo", "ceo123");
        ExpenseFragment expenses = openReport(home, 6, ExpenseFragment.class);
        RecyclerView list = rows(expenses);
        // The list is scrolled past the last row shown, so the app asks for the page after the
        // first; the wait ends when all 33 rows are in the adapter.
        list.scrollBy(0, 4000);
        waitFor(() -> rows(expenses).getAdapter().getItemCount() == 33);
        assertEquals("Total Rs. 12100", text(expenses.getView(), R.id.tvCountSummary));
        // Newest first puts the 30 June expenses ahead of the seeded May ones, so position 32 is
        // the oldest seeded expense; findViewHolderForAdapterPosition is used because the list has
        // scrolled and getChildAt no longer starts at row 0.
        assertEquals("Stationery", text(list.findViewHolderForAdapterPosition(32).itemView, R.id.month));
    }

    @Test
    public void ceoSeesTheSchoolFeePerClassSection() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        FeeFragment fees = openReport(home, 7, FeeFragment.class);
        // The parts of the summary add up: 10500 paid + 47250 unpaid = 57750 total.
        assertEquals("Total Rs. 57750   Paid Rs. 10500   Unpaid Rs. 47250", text(fees.getView(), R.id.tvCountSummary));
        RecyclerView list = rows(fees);
        assertEquals(3, list.getAdapter().getItemCount());
        // For a class section, present, absent and leave hold the total, paid and unpaid fees:
        // here 7000 + 7400 = 14400.
        assertEquals("Class 1 - B", text(list.getChildAt(1), R.id.month));
        assertEquals("14400", text(list.getChildAt(1), R.id.present));
        assertEquals("7000", text(list.getChildAt(1), R.id.absent));
        assertEquals("7400", text(list.getChildAt(1), R.id.leave));
    }

    @Test
    public void anotherSessionShowsItsOwnFigures() throws Exception {
        HomeScreen home = loginToHome("ceo", "ceo123");
        HomeScreen again = pick(home, R.id.tvSession, 0);   // 2023-2024
        // Every report is opened from the home screen that pick returned, so each one uses the
        // session chosen there rather than the one from login.
        assertEquals("Total Rs. 18000", text(openReport(again, 5, IncomeFragment.class).getView(), R.id.tvCountSummary));
        ExpenseFragment expenses = openReport(again, 6, ExpenseFragment.class);
        assertEquals("Total Rs. 7000", text(expenses.getView(), R.id.tvCountSummary));
        assertEquals("Sports Day", text(rows(expenses).getChildAt(0), R.id.month));
        FeeFragment fees = openReport(again, 7, FeeFragment.class);
        // In this session 16500 paid + 16500 unpaid = 33000, spread over 2 class sections.
        assertEquals("Total Rs. 33000   Paid Rs. 16500   Unpaid Rs. 16500", text(fees.getView(), R.id.tvCountSummary));
        assertEquals(2, rows(fees).getAdapter().getItemCount());
    }

    @Test
    public void refusedReportShowsTheServersMessage() throws Exception {
        // The first seeded fee plan is removed before login; the test then expects the server's
        // message in a snackbar on the home screen and the fragment's empty view shown instead of
        // rows.
        server.data().getJSONObject("fees").getJSONObject("schools").getJSONObject("demo").getJSONArray("plans").remove(0);
        HomeScreen home = loginToHome("ceo", "ceo123");
        FeeFragment fees = openReport(home, 7, FeeFragment.class);
        assertEquals("Fees are not configured for this session.", snackbarText(home));
        assertEquals(View.VISIBLE, fees.getView().findViewById(R.id.llEmptyView).getVisibility());
    }
}
