package com.zennolix;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.core.ceo.income.IncomeFragment;
import app.expense.ExpenseFragment;

/** The CEO's income and expense reports (menus 5 and 6), each reached from the app's start. */
public class ReportsJobsTest extends AppTestBase {

    private static <T extends Fragment> T openReport(HomeScreen home, int menuId, Class<T> type) throws Exception {
        T report = openMenu(home, menuId, type);
        waitFor(() -> report.getView().findViewById(R.id.pbAttendanceCount).getVisibility() == View.GONE);
        return report;
    }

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
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Repairs", text(list.getChildAt(0), R.id.month));
        assertEquals("2500", text(list.getChildAt(0), R.id.present));
        assertEquals("2024-05-10 09:30:00", text(list.getChildAt(0), R.id.leave));
    }

    @Test
    public void expensesBeyondOnePageLoadAfterTheLastRowShown() throws Exception {
        JSONArray seeded = server.data().getJSONObject("reports").getJSONObject("demo").getJSONArray("expenses");
        for (int day = 1; day <= 30; day++)
            seeded.put(new JSONObject().put("id", 100 + day).put("session_id", 2)
                    .put("date", String.format("2024-06-%02d 08:00:00", day)).put("expense_head", "Diesel").put("amount", 100));
        HomeScreen home = loginToHome("ceo", "ceo123");
        ExpenseFragment expenses = openReport(home, 6, ExpenseFragment.class);
        RecyclerView list = rows(expenses);
        list.scrollBy(0, 4000);
        waitFor(() -> rows(expenses).getAdapter().getItemCount() == 33);
        assertEquals("Total Rs. 12100", text(expenses.getView(), R.id.tvCountSummary));
        assertEquals("Stationery", text(list.findViewHolderForAdapterPosition(32).itemView, R.id.month));
    }
}
