/*
 * Connects an AttendanceView to ApiRequest. fetchAttendance shows progress and asks for attendance
 * with the user's preferences; onAttendanceLoaded rebuilds the view's monthly list and summary
 * model in place, then shows the no-record view or redraws. onDestroy drops the view, after which
 * both the fetch and a late reply return at once. Failures appear as a Snackbar on the root view:
 * the server's message, or the internet-error text.
 */
package app.ui.base.attendance.presenter;

import android.view.View;

import com.zennolix.R;
import com.zennolix.models.AttendanceModel;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the attendance of the user (or of the current child for role 5). Each month of the reply
 * becomes one AttendanceModel of the monthly list, with its days as records; the yearly summary
 * holds one record per month and the average of the monthly percentages.
 */
public class AttendancePresenter {

    /**
     * Not final: onDestroy sets it to null, and each entry point checks for that first.
     */
    private AttendanceView view;

    public AttendancePresenter(AttendanceView view) {
        this.view = view;
    }

    public void fetchAttendance() {
        if (view == null) return;
        view.showProgress();
        UserPreferences prefs = view.getHomeScreen().userInfo;
        // Only attendance type 2 has time slots, and role 4 never gets the slot picker.
        int timeSlotId = prefs.getRoleId() != 4 && prefs.getAttendanceType() == 2 ? view.getSelectedTimeSlotId() : 0;
        ApiRequest.getAttendance(view.getHomeScreen(), prefs, timeSlotId, (success, response) -> onAttendanceLoaded(success, response));
    }

    private void onAttendanceLoaded(boolean success, Object response) {
        if (view == null) return;
        view.hideProgress();
        // Stops the pull-to-refresh spinner on every outcome, success or failure.
        view.getSwipeRefreshLayout().setRefreshing(false);
        if (success) {
            try {
                JSONObject json = new JSONObject((String) response);
                if (json.getBoolean("success")) {
                    JSONArray array = json.getJSONObject("result").getJSONArray("ATData");
                    // The list and summary are cleared before filling, so a refresh replaces them;
                    // a JSONException later in the loop leaves the months parsed so far in place.
                    view.getAttendanceList().clear();
                    AttendanceModel summary = view.getAttendanceSummary();
                    summary.getRecords().clear();
                    double present = 0, absent = 0, leave = 0, halfLeave = 0;
                    String firstYear = "", lastYear = "";
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObj = array.getJSONObject(i);
                        AttendanceModel month = new AttendanceModel();
                        month.setMonth(jsonObj.getString("month"));
                        month.setYear(jsonObj.getInt("year"));
                        month.setLabel(jsonObj.getString("month") + "\n" + jsonObj.getString("year"));
                        // A missing percentage counts as 0, which also pulls down the yearly
                        // average.
                        month.setPresentPercent(jsonObj.optDouble("p_per", 0));
                        month.setAbsentPercent(jsonObj.optDouble("a_per", 0));
                        month.setLeavePercent(jsonObj.optDouble("l_per", 0));
                        month.halfLeavePercent = jsonObj.optDouble("hl_per", 0);
                        month.setRecords(new LinkedList<HashMap<String, String>>());

                        // Unlike the percentages, a missing "AT" array throws and ends the whole
                        // parse.
                        JSONArray days = jsonObj.getJSONArray("AT");
                        for (int j = 0; j < days.length(); j++) {
                            JSONObject o = days.getJSONObject(j);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("attendance_date", o.getString("date"));
                            map.put("reason", o.getString("reason"));
                            map.put("attendance_status", o.getString("status"));
                            month.getRecords().add(map);
                        }
                        view.getAttendanceList().add(month);

                        // One summary row per month, read by MonthAdapter.
                        HashMap<String, String> row = new HashMap<>();
                        // The summary row separates month and year with a space, while the label
                        // above uses a newline.
                        row.put("month", month.getMonth() + " " + month.getYear());
                        row.put("present", format(month.getPresentPercent()));
                        row.put("absent", format(month.getAbsentPercent()));
                        row.put("leave", format(month.getLeavePercent()));
                        row.put("half_leave", format(month.halfLeavePercent));
                        summary.getRecords().add(row);

                        present += month.getPresentPercent();
                        absent += month.getAbsentPercent();
                        leave += month.getLeavePercent();
                        halfLeave += month.halfLeavePercent;
                        // firstYear comes from the first month and lastYear is overwritten by each
                        // month, so months from 2023 to 2024 give "2023" and "2024".
                        if (i == 0) firstYear = jsonObj.getString("year");
                        lastYear = jsonObj.getString("year");
                    }
                    // The yearly figures are plain means of the monthly percentages, not weighted
                    // by days: 90.0 and 80.0 give 85.0. The count check avoids dividing by zero.
                    int count = array.length();
                    summary.setPresentPercent(count == 0 ? 0 : present / count);
                    summary.setAbsentPercent(count == 0 ? 0 : absent / count);
                    summary.setLeavePercent(count == 0 ? 0 : leave / count);
                    summary.halfLeavePercent = count == 0 ? 0 : halfLeave / count;
                    // Example: "2023-2024" for a span of years, or "2023" when all months share a
                    // year; with no months both years are empty and the label is "".
                    summary.setLabel(firstYear.equals(lastYear) ? firstYear : firstYear + "-" + lastYear);
                } else {
                    // The server reported failure; its text is under messages.message, and the
                    // list keeps what it held before.
                    MessageUtils.showMessage(view.getRootView(), json.getJSONObject("messages").getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }
        } else {
            MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
        }
        // This runs after every outcome, so a failed reply still shows the months from an earlier
        // load.
        if (view.getAttendanceList().isEmpty()) {
            view.setNoRecordVisibility(View.VISIBLE);
        } else {
            view.setNoRecordVisibility(View.GONE);
            // The screen is redrawn only when there is at least one month.
            view.refreshAttendance();
        }
    }

    private static String format(double percent) {
        // Locale.ENGLISH keeps the decimal point a dot: 85 becomes "85.0%".
        return String.format(java.util.Locale.ENGLISH, "%.1f%%", percent);
    }

    public void onDestroy() {
        // Must be called when the screen goes away, so a reply that arrives later does not touch
        // it.
        view = null;
    }
}
