/*
 * Exercises menu 7 end to end. Parents see a child's fee rows, select months or fee heads, and are
 * sent to MakePayment, whose web view loads an order URL created by the test server. Staff instead
 * get TeacherFeeFragment's class collection report, with month and section filters and a remark
 * flow. The seed data is under fees/schools/demo in server.data(), and several tests change it
 * before logging in (removing a receipt or plan, adding a fine, setting payment_status) to lead
 * the app into an edge case. A gateway payment is simulated by FeesApi.completeOrders plus the web
 * view client's onPageFinished, and the result is then handed back to home so the fee lists load
 * again.
 */
package com.zennolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.payment.MakePayment;
import com.zennolix.activities.webview.UDTWebview;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.HashSet;

import app.remarks.AddRemarkDialog;
import app.remarks.FeeRemarkListDialog;
import fees.view.FeeFragment;
import fees.view.TeacherFeeFragment;
import schoolserver.FeesApi;

/** Menu 7 (a child's fees and payment for roles 4 and 5, the class collection report for staff) and the receipt page. */
public class FeesJobsTest extends AppTestBase {

    /**
     * Returns the live fees JSON for the demo school. Edits made before loginToHome shape what the
     * screens load, and the orders, receipts and remarks the server writes can be read back here.
     */
    private JSONObject fees() throws Exception {
        return server.data().getJSONObject("fees").getJSONObject("schools").getJSONObject("demo");
    }

    /** The parent's fee screen once its rows have loaded. */
    private FeeFragment openParentFees(HomeScreen home) throws Exception {
        // The new fragment is not in the container right away, so the helper waits for a
        // FeeFragment before casting. It then waits for at least one row in feeStructureContainer.
        home.selectMenu(7);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeeFragment);
        FeeFragment fragment = (FeeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewGroup rows = fragment.getView().findViewById(R.id.feeStructureContainer);
        waitFor(() -> rows.getChildCount() > 0);
        return fragment;
    }

    /**
     * Finds a row by the exact text of its month label, such as "Jul-Sep". A missing label fails
     * the test.
     */
    private static View row(FeeFragment fragment, String month) {
        ViewGroup rows = fragment.getView().findViewById(R.id.feeStructureContainer);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.month)).getText().toString().equals(month))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + month);
    }

    /**
     * The payment intent carries a HashSet of HashMaps under total_fees_str. Each test pays one
     * selection, so exactly one entry is expected; it is returned, through an unchecked cast, for
     * reading keys such as effective_total.
     */
    private static HashMap<String, String> onlyEntry(Intent intent) {
        HashSet<?> set = (HashSet<?>) intent.getSerializableExtra("total_fees_str");
        assertEquals(1, set.size());
        return (HashMap<String, String>) set.iterator().next();
    }

    /** Opens the payment screen the fee screen asked for and waits until its web view has an address. */
    private MakePayment pay(Intent intent) throws Exception {
        // The web view's last loaded URL stays null until the screen has an address to load. The
        // wait therefore means either an order URL or the school's own page has been loaded.
        MakePayment payment = open(MakePayment.class, intent);
        WebView web = payment.findViewById(R.id.paymentWebView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return payment;
    }

    @Test
    public void parentPaysAQuarterAndSeesItsReceipt() throws Exception {
        // The parent pays one quarter and then sees its receipt.
        HomeScreen home = loginToHome("parent", "parent123");
        FeeFragment fragment = openParentFees(home);
        View paid = row(fragment, "Apr-Jun");
        // The quarter already paid shows the tvPaid mark. The pay button stays hidden until some
        // row is checked.
        assertEquals("3500/0", text(paid, R.id.fine));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.tvPaid).getVisibility());
        View payButton = fragment.getView().findViewById(R.id.btnPayFee);
        assertEquals(View.GONE, payButton.getVisibility());

        ((CheckBox) row(fragment, "Jul-Sep").findViewById(R.id.cbSelect)).setChecked(true);
        assertEquals(View.VISIBLE, payButton.getVisibility());
        payButton.performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MakePayment.class.getName(), intent.getComponent().getClassName());
        // One checked quarter gives a single total entry whose effective_total is 3500.
        assertEquals("3500", onlyEntry(intent).get("effective_total"));

        MakePayment payment = pay(intent);
        // Opening MakePayment made the server store an order for the checked month and the current
        // student session. The web view loads that order's url.
        JSONObject order = fees().getJSONArray("orders").getJSONObject(0);
        assertEquals("Jul-Sep", order.getString("select_month"));
        assertEquals(9001, order.getInt("student_session_id"));
        WebView web = payment.findViewById(R.id.paymentWebView);
        assertEquals(order.getString("url"), shadowOf(web).getLastLoadedUrl());

        // The gateway takes the payment and its page finishes; the parent goes back.
        FeesApi.completeOrders(server, "demo");
        // The callback is invoked by hand because the shadow web view does not load pages. After
        // it, a back press leaves RESULT_OK, which is passed on to home so the fee screen reloads.
        shadowOf(web).getWebViewClient().onPageFinished(web, order.getString("url"));
        payment.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);

        ViewGroup receipts = fragment.getView().findViewById(R.id.myPaymentContainer);
        // The receipt list grows from one entry to two. The new receipt, R-1006, is for Jul-Sep,
        // and the month row now shows tvPaid.
        waitFor(() -> receipts.getChildCount() == 2);
        assertTrue(text(receipts.getChildAt(1), R.id.receiptDate).endsWith("/ R-1006"));
        assertEquals("Jul-Sep", text(receipts.getChildAt(1), R.id.month));
        assertEquals("7400", text(receipts.getChildAt(1), R.id.tvBal));
        assertEquals(View.VISIBLE, row(fragment, "Jul-Sep").findViewById(R.id.tvPaid).getVisibility());
    }

    @Test
    public void previousSessionDuesMustBePaidFirstWithThatSessionsIds() throws Exception {
        // Removing a receipt before logging in leaves dues from the previous session unpaid.
        JSONArray receipts = fees().getJSONArray("receipts");
        receipts.remove(1); // R-1002: the second half of 2023-2024 is still unpaid
        HomeScreen home = loginToHome("parent", "parent123");
        FeeFragment fragment = openParentFees(home);
        View payButton = fragment.getView().findViewById(R.id.btnPayFee);

        // While those dues are unpaid, checking a current month is undone immediately. The button
        // stays hidden and a snackbar asks for the previous dues first.
        CheckBox july = row(fragment, "Jul-Sep").findViewById(R.id.cbSelect);
        july.setChecked(true);
        assertFalse(july.isChecked());
        assertEquals(View.GONE, payButton.getVisibility());
        waitFor(() -> snackbarText(home) != null);
        assertEquals(home.getString(R.string.please_pay_previous_dues), snackbarText(home));

        View previous = row(fragment, "Previous 2023-2024");
        // The previous-session row shows the unpaid 5500. Once it is checked, current months can
        // be checked as well.
        assertEquals("5500", text(previous, R.id.amount));
        ((CheckBox) previous.findViewById(R.id.cbSelect)).setChecked(true);
        // With the previous dues chosen, a month of this session may be chosen too.
        july.setChecked(true);
        assertTrue(july.isChecked());
        // Unchecking July leaves only the previous dues. The intent then carries that session's
        // student_session_id 8001 and session_id 1 instead of the current ones.
        july.setChecked(false);
        payButton.performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(8001, intent.getIntExtra("student_session_id", 0));
        assertEquals(1, intent.getIntExtra("session_id", 0));

        pay(intent);
        // The order is for 5500, and its first allocation is Oct-Mar under the old student session
        // id.
        JSONObject order = fees().getJSONArray("orders").getJSONObject(0);
        assertEquals(5500, order.getInt("amount"));
        assertEquals("Oct-Mar", order.getJSONArray("allocations").getJSONObject(0).getString("month"));
        assertEquals(8001, order.getJSONArray("allocations").getJSONObject(0).getInt("student_session_id"));
    }

    @Test
    public void headWiseMonthPaysOnlyTheChosenFeeHeads() throws Exception {
        // Pays part of a month by choosing single fee heads.
        HomeScreen home = loginToHome("parent", "parent123");
        FeeFragment fragment = openParentFees(home);
        // Clicking the row itself, not its checkbox, opens a dialog listing the month's fee heads.
        row(fragment, "Jul-Sep").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView heads = dialog.findViewById(R.id.mComponentView);
        waitFor(() -> heads.getAdapter() != null);
        // The dialog's RecyclerView is not laid out in the test, so measure and layout are forced.
        // Only then does it create the child views that getChildAt reads.
        heads.measure(0, 0);
        heads.layout(0, 0, 1000, 1000);
        assertEquals(2, heads.getAdapter().getItemCount());
        assertEquals("Tuition Fee", text(heads.getChildAt(0), R.id.month));
        // Selecting the first head and paying sends components "1" with a total of 3000 for that
        // head alone, and dismisses the dialog.
        heads.getChildAt(0).performClick();
        dialog.findViewById(R.id.btnPayFee).performClick();
        assertFalse(dialog.isShowing());

        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("1", intent.getStringExtra("components"));
        assertEquals("3000", onlyEntry(intent).get("effective_total"));
        pay(intent);
        // Marks the order as paid on the server side, so the next load sees that head as paid.
        FeesApi.completeOrders(server, "demo");

        // Only the head left unpaid is offered next time.
        home.selectMenu(7);
        // openParentFees selects menu 7 again and waits for rows, which covers the reload. The
        // row's text then reads 3000/0, and its dialog lists one head instead of two.
        FeeFragment again = openParentFees(home);
        assertEquals("3000/0", text(row(again, "Jul-Sep"), R.id.fine));
        row(again, "Jul-Sep").performClick();
        RecyclerView left = ShadowDialog.getLatestDialog().findViewById(R.id.mComponentView);
        waitFor(() -> left.getAdapter() != null);
        assertEquals(1, left.getAdapter().getItemCount());
    }

    @Test
    public void paymentRefusedByTheSchoolShowsItsMessage() throws Exception {
        // The fine is added to the data after the rows have loaded.
        HomeScreen home = loginToHome("parent", "parent123");
        FeeFragment fragment = openParentFees(home);
        // A fine is charged after the list was shown, so the amount the app sends is stale.
        fees().getJSONArray("fines").put(new JSONObject().put("student_session_id", 9001).put("month", "Jul-Sep").put("amount", 200));
        ((CheckBox) row(fragment, "Jul-Sep").findViewById(R.id.cbSelect)).setChecked(true);
        // The total the app sends no longer matches the dues. The server refuses the order, the
        // screen shows the server's message as a toast, no URL is loaded and no order is stored.
        fragment.getView().findViewById(R.id.btnPayFee).performClick();
        MakePayment payment = open(MakePayment.class, shadowOf(home).getNextStartedActivityForResult().intent);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The amount does not match the fees due. Please refresh and try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) payment.findViewById(R.id.paymentWebView)).getLastLoadedUrl());
        assertEquals(0, fees().getJSONArray("orders").length());
    }

    @Test
    public void schoolPaymentPageIsOpenedAsItIs() throws Exception {
        // payment_status 2 switches to the school's own payment page. Row checkboxes are hidden,
        // the pay button shows at once, and the fixed page is loaded without a getPaymentUrl
        // request.
        fees().put("payment_status", 2);
        HomeScreen home = loginToHome("parent", "parent123");
        FeeFragment fragment = openParentFees(home);
        assertEquals(View.GONE, row(fragment, "Jul-Sep").findViewById(R.id.flSelect).getVisibility());
        View payButton = fragment.getView().findViewById(R.id.btnPayFee);
        assertEquals(View.VISIBLE, payButton.getVisibility());
        payButton.performClick();
        MakePayment payment = pay(shadowOf(home).getNextStartedActivityForResult().intent);
        assertEquals("https://demo.school-portal.example/pay-fees.html",
                shadowOf((WebView) payment.findViewById(R.id.paymentWebView)).getLastLoadedUrl());
        assertFalse(server.requests().contains("GET UserFeePayment/getPaymentUrl"));
    }

    @Test
    public void feesNotConfiguredShowsSchoolMessageAndEmptyView() throws Exception {
        // With the first plan removed, the server answers with the school's message, shown as a
        // snackbar. The fragment in the container then shows its empty view with the
        // not-configured text.
        fees().getJSONArray("plans").remove(0);
        HomeScreen home = loginToHome("parent", "parent123");
        home.selectMenu(7);
        waitFor(() -> snackbarText(home) != null);
        assertEquals("Fees are not configured for this session.", snackbarText(home));
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.llEmptyView).getVisibility());
        assertEquals(home.getString(R.string.fees_not_configured), text(fragment.getView(), R.id.tvNoRecord));
    }

    @Test
    public void receiptOpensInTheBrowser() throws Exception {
        // Receipt rows are filled when the fee screen loads.
        HomeScreen home = loginToHome("parent", "parent123");
        FeeFragment fragment = openParentFees(home);
        ViewGroup receipts = fragment.getView().findViewById(R.id.myPaymentContainer);
        // Tapping a receipt's date starts an ACTION_VIEW intent for that receipt's URL.
        receipts.getChildAt(0).findViewById(R.id.receiptDate).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://demo.school-portal.example/receipts/R-1004"), intent.getData());
    }

    @Test
    public void receiptOpensInAppWhenNoBrowserIsInstalled() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves fails. That sends
        // the app to its own UDTWebview, titled with the receipt string and loading the same URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HomeScreen home = loginToHome("parent", "parent123");
        FeeFragment fragment = openParentFees(home);
        ViewGroup receipts = fragment.getView().findViewById(R.id.myPaymentContainer);
        receipts.getChildAt(0).findViewById(R.id.receiptDate).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UDTWebview.class.getName(), intent.getComponent().getClassName());
        UDTWebview page = open(UDTWebview.class, intent);
        assertEquals(page.getString(R.string.receipt), ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("https://demo.school-portal.example/receipts/R-1004",
                shadowOf((WebView) page.findViewById(R.id.paymentWebView)).getLastLoadedUrl());
    }

    // ---- staff: class collection report, remarks ----

    private TeacherFeeFragment openStaffFees(HomeScreen home) throws Exception {
        // Waits until both the fee records and the month list are non-empty, since the tests use
        // both.
        home.selectMenu(7);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TeacherFeeFragment);
        TeacherFeeFragment fragment = (TeacherFeeFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> fragment.getFeeRecords().size() > 0 && !fragment.getMonthList().isEmpty());
        return fragment;
    }

    /**
     * Forces measure and layout on every call so the children exist and match the latest data.
     * Callers fetch the list again after each filter change.
     */
    private static RecyclerView list(TeacherFeeFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.updates);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Picks by position through the ListView's shadow, after matching the item's text in the
     * latest dialog's list.
     */
    private static void pick(String item) {
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        for (int i = 0; i < sheet.getCount(); i++)
            if (sheet.getItemAtPosition(i).toString().equals(item)) {
                shadowOf(sheet).performItemClick(i);
                return;
            }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void staffSeesClassCollectionAndNarrowsItToAMonth() throws Exception {
        // Staff see two students for the default section.
        HomeScreen home = loginToHome("staff", "staff123");
        TeacherFeeFragment fragment = openStaffFees(home);
        RecyclerView list = list(fragment);
        // Each row's fine text is checked as shown, for example 0/14400 for the first student.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Diya Sharma", text(list.getChildAt(0), R.id.month));
        assertEquals("0/14400", text(list.getChildAt(0), R.id.fine));
        assertEquals("0/14550", text(list.getChildAt(1), R.id.fine));

        // Picking a month makes a second feePaidUnpaidReport request. The second row's figure
        // changes to that month's 0/3650.
        fragment.getView().findViewById(R.id.tvFilter).performClick();
        pick("Apr-Jun");
        waitFor(() -> server.requests().stream().filter(r -> r.equals("GET feeCollections/feePaidUnpaidReport")).count() == 2);
        waitFor(() -> fragment.getFeeRecords().size() == 2);
        assertEquals("Apr-Jun", text(fragment.getView(), R.id.tvFilter));
        assertEquals("0/3650", text(list(fragment).getChildAt(1), R.id.fine));

        // Switching the section to Class 1-B narrows the report to that section's single student.
        fragment.getView().findViewById(R.id.tvClassSection).performClick();
        pick("Class 1-B");
        waitFor(() -> fragment.getFeeRecords().size() == 1);
        assertEquals("Isha Patel", text(list(fragment).getChildAt(0), R.id.month));
        assertEquals("7000/7400", text(list(fragment).getChildAt(0), R.id.fine));
    }

    @Test
    public void staffAddsAFeeRemarkAndReadsTheHistory() throws Exception {
        // Staff add a remark and then read the remark list.
        HomeScreen home = loginToHome("staff", "staff123");
        TeacherFeeFragment fragment = openStaffFees(home);
        // Row 1 is the second student. Its ivShow opens AddRemarkDialog, which is found by its
        // class-name tag.
        View kabir = list(fragment).getChildAt(1);

        kabir.findViewById(R.id.ivShow).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(AddRemarkDialog.class.getName()) != null);
        DialogFragment add = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(AddRemarkDialog.class.getName());
        assertEquals("Kabir Singh", text(add.getView(), R.id.tvName));
        ((EditText) add.getView().findViewById(R.id.inputRemark)).setText("Promised to pay on Monday.");
        // Saving shows the snackbar and stores a second remark in the server data, carrying the
        // student's session id and mobile number.
        add.getView().findViewById(R.id.tvAdd).performClick();
        waitFor(() -> snackbarText(home) != null);
        assertEquals("Remark saved.", snackbarText(home));
        JSONObject stored = fees().getJSONArray("remarks").getJSONObject(1);
        assertEquals(9003, stored.getInt("student_session_id"));
        assertEquals("9899098990", stored.getString("mobile_no"));

        // Tapping the row's fine text opens FeeRemarkListDialog. Its list holds two remarks, with
        // the new one first.
        kabir.findViewById(R.id.fine).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(FeeRemarkListDialog.class.getName()) != null);
        DialogFragment history = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(FeeRemarkListDialog.class.getName());
        ListView remarks = history.getView().findViewById(R.id.mRecyclerView);
        waitFor(() -> remarks.getAdapter() != null);
        assertEquals(2, remarks.getAdapter().getCount());
        assertEquals("Promised to pay on Monday.", ((HashMap<?, ?>) remarks.getAdapter().getItem(0)).get("remarks"));
    }
}
