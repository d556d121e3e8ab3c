/*
 * Fetches a student's fee data through ApiRequest and pushes the parsed results into a FeeView.
 * Both loads read the school code from the host activity's UserPreferences and the current
 * student's session ids from StudentRepository. loadFees fills the view's fee and payment lists in
 * place, sets totals and flags, then calls setAdapter; loadHeadFees instead hands a parsed
 * FeeComponent list or an error message to the caller's listener. onDestroy nulls the shared view
 * reference, and each callback and the pager runnable check it first, so replies arriving after
 * teardown are dropped. Nothing in this class posts pageSwitcher first; once running, it reposts
 * itself every five seconds until view is null.
 */
package fee.teacher.presenter;

import android.os.Handler;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennolix.R;
import com.zennolix.common.StudentRepository;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.models.FeeComponent;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeePresenterImpl implements FeePresenter {
    // cycles the pager through its three pages every five seconds
    final Runnable pageSwitcher = new Runnable() {
        @Override
        public void run() {
            // Once onDestroy has cleared view, the loop stops here by removing any pending post of
            // itself instead of rescheduling.
            if (view == null) {

                handler.removeCallbacks(pageSwitcher);
                return;
            }
            int pageIndex = view.getViewPager().getCurrentItem();
            // Wraps from the last page back to the first: index 2 becomes -1, so the +1 below
            // lands on 0, while index 1 simply goes to 2.
            pageIndex = pageIndex == 2 ? -1 : pageIndex;
            view.getViewPager().setCurrentItem(pageIndex + 1);
            handler.postDelayed(pageSwitcher, 5000);
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the presenter, so
     * construction needs a thread with a Looper, such as the main thread.
     */
    final Handler handler = new Handler();

    /**
     * Cleared by onDestroy; once it is null, every pending callback returns without doing
     * anything.
     */
    private FeeView view;


    public FeePresenterImpl(FeeView view) {
        this.view = view;
    }

    @Override
    public void loadHeadFees(String headId, final ApiRequest.ApiRequestListener listener) {
        UserPreferences userInfo = view.getHomeActivity().userInfo;
        AttendanceRecord attendance = StudentRepository.getInstance(userInfo).getCurrentStudent();
        ApiRequest.getHeadFeeList(view.getHomeActivity(),userInfo.getSchoolCode(), attendance.getStudentSessionId(), attendance.getSessionId(), headId, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (view == null)
                    return;
                if (success) {
                    try {
                        JSONObject json = new JSONObject((String) response);
                        if (json.getBoolean("success")) {
                            JSONArray jsonArray = json.getJSONArray("result");
                            // The TypeToken keeps the generic ArrayList<FeeComponent> type, so
                            // Gson builds FeeComponent elements instead of plain maps.
                            ArrayList<FeeComponent> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<ArrayList<FeeComponent>>() {
                            }.getType());
                            if (list.isEmpty())
                                listener.result(false, "Fee list not found");
                            else
                                listener.result(true, list);
                            // Without this return, the listener would also get the internet_error
                            // failure after the result.
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Reached for a failed request, a success flag of false, or any exception while
                // parsing; all three map to the same generic message.
                listener.result(false, view.getHomeActivity().getString(R.string.internet_error));
            }
        });
    }

    @Override
    public void loadFees() {
        if (view == null)
            return;
        view.getSwipeRefreshLayout().setRefreshing(true);
        view.setLoading(true);
        UserPreferences userInfo = view.getHomeActivity().userInfo;
        AttendanceRecord attendance = StudentRepository.getInstance(userInfo).getCurrentStudent();
        ApiRequest.getFeeList(view.getHomeActivity(),userInfo.getSchoolCode(), attendance.getStudentSessionId(), attendance.getSessionId(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (view == null)
                    return;
                view.setLoading(false);
                view.getSwipeRefreshLayout().setRefreshing(false);
                if (success) {
                    try {
                        JSONObject json = new JSONObject((String) response);
                        // The fee list is cleared only after the reply parses, but before the
                        // success flag is checked, so a reply with success false still leaves it
                        // empty for the no-record check at the end.
                        view.getFeeList().clear();
                        if (json.getBoolean("success")) {
                            JSONObject resultData = json.getJSONObject("result");
                            // total_balance falls back to 0 when absent. total_paid, total_unpaid,
                            // sessions and school_payment_url are required: a missing one throws
                            // into the catch, which shows internet_error and skips the rest of the
                            // fill.
                            view.setTotalBalance(resultData.optDouble("total_balance", 0));
                            view.setTotalPaid(resultData.getDouble("total_paid"));
                            view.setTotalUnpaid(resultData.getDouble("total_unpaid"));
                            view.setSessions(resultData.getString("sessions"));
                            view.setSchoolPaymentStatus(resultData.optInt("school_payment_status"));
                            view.setSchoolPaymentUrl(resultData.getString("school_payment_url"));

                            JSONArray jsonArray = resultData.getJSONArray("total_fees_str");

                            // The previous-session ids are set only when this object is present;
                            // otherwise the view keeps whatever values it already held.
                            JSONObject prev = resultData.optJSONObject("prev_student_detail");
                            if (prev != null) {
                                view.setPrevStudentId(prev.optInt("sid", 0));
                                view.setPrevSessionId(prev.optInt("ssid", 0));
                            }
                            // Defaults to 1, which shows the balance column and requires
                            // current_balance on each payment; any other value sent by the server
                            // hides it.
                            int isBalanceColumn = resultData.optInt("is_balance_column", 1);
                            int selectedMonthIndex = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                HashMap<String, String> record = new HashMap<>();
                                record.put("amount", object.getString("payable_amt"));
                                record.put("fine", object.getString("fine_amt"));
                                record.put("paid", object.getString("paid_amt"));
                                record.put("month", object.getString("payment_for"));
                                record.put("is_head_wise", String.valueOf(object.optInt("is_head_wise", 0)));
                                // Becomes 1 as soon as any row is flagged as previous balance and
                                // stays 1 afterwards: flags 0,1,0 give 1, all zeros give 0.
                                selectedMonthIndex = object.optInt("is_previous_balance", 0) == 1 ? 1 : selectedMonthIndex;
                                record.put("is_previous_balance", "" + object.optInt("is_previous_balance", 0));
                                // optInt yields 0 when the value is missing and drops any
                                // fractional part, so 12.75 is stored as "12".
                                record.put("effective_total", "" + object.optInt("effective_total"));
                                view.getFeeList().add(record);
                            }

                            // Cleared even when the reply has no payments, so none of an
                            // earlier load stay.
                            view.getPaymentList().clear();
                            // Payments are optional: without payment_amt the list stays empty
                            // after the clear above.
                            if (resultData.has("payment_amt")) {
                                JSONArray paymentAmounts = resultData.getJSONArray("payment_amt");
                                for (int i = 0; i < paymentAmounts.length(); i++) {
                                    JSONObject paymentObject = paymentAmounts.getJSONObject(i);
                                    HashMap<String, String> payment = new HashMap<>();
                                    payment.put("receipt_date", paymentObject.getString("submission_date"));
                                    payment.put("amount", paymentObject.getString("paid_amt"));
                                    payment.put("receipt_number", paymentObject.getString("receipt_no"));
                                    if (isBalanceColumn == 1)
                                        payment.put("balance", paymentObject.getString("current_balance"));
                                    payment.put("month", paymentObject.getString("payment_for"));
                                    // receipt_url is optional and stored as an empty string when
                                    // missing; every other payment field is required.
                                    payment.put("receipt_url", paymentObject.optString("receipt_url", ""));
                                    view.getPaymentList().add(payment);
                                }
                            }
                            // The index, summary, column flag and adapter are applied only after
                            // both lists are filled, so setAdapter sees the complete data.
                            view.setSelectedMonthIndex(selectedMonthIndex);
                            view.updateSummary();
                            view.setBalanceColumnVisible(isBalanceColumn);
                            view.setAdapter();
                        } else {
                            // On a reply with a false success flag, the server's own message is
                            // shown.
                            String errorMessage = json.getString("message");
                            MessageUtils.showMessage(view.getRootView(), errorMessage);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        MessageUtils.showMessageRes(view.getRootView(), R.string.internet_error);
                    }
                }
                // Runs for failures too while the view is attached; the empty view shows only when
                // both lists are empty, so no fees but one payment keeps it hidden.
                view.setNoRecordVisibility(view.getFeeList().isEmpty() && view.getPaymentList().isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // After this, every callback returns early and pageSwitcher stops at its next run.
        view = null;
    }
}
