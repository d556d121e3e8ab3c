/*
 * Loads class-wise fee records for a teacher and the month list used as a filter, and posts fee
 * remarks, reporting each result through a TeacherFeeView. Construction starts the month load at
 * once when the network is up, so the view must already return its activity and month list.
 * Results are written into lists the view owns, and loadUsersFees reads the selected class and
 * month from the view on each refresh. detach nulls the view so late callbacks do nothing, but
 * addRemarks reads the view before sending, so it needs an attached view.
 */
package fee.teacher.presenter;

import android.view.View;

import com.zennolix.R;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherFeePresenter {
    /**
     * Nulled by detach; every callback checks it before touching the screen.
     */
    TeacherFeeView fragment;

    public TeacherFeePresenter(TeacherFeeView fragment) {
        this.fragment = fragment;
        // An offline construction skips the month load, and this class calls loadFeeMonths nowhere
        // else, so the month list then stays empty.
        if (NetworkUtils.isNetworkAvailable(fragment.getHomeActivity()))
            loadFeeMonths();
    }

    /**
     * Fills the view's month list in place. The list is cleared only after the reply parses, so a
     * failed request keeps the current entries, and a false success flag leaves it empty. No
     * message is shown on failure.
     */
    private void loadFeeMonths() {
        ApiRequest.getFeeMonths(fragment.getHomeActivity(), fragment.getHomeActivity().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (fragment == null)
                    return;
                if (success) {
                    try {
                        JSONObject json = new JSONObject((String) response);
                        fragment.getMonthList().clear();
                        if (json.getBoolean("success")) {
                            JSONArray jsonArray = json.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++)
                                fragment.getMonthList().add(jsonArray.getString(i));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the remark together with the user, role and session ids from the activity's
     * preferences. On success the server's message is shown; a failed request or a reply without a
     * message falls back to internet_error.
     */
    public void addRemarks(final String studentSessionId, final String phoneNumber, String remarks) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("student_session_id", studentSessionId);
        builder.add("mobile_no", phoneNumber);
        builder.add("remarks", remarks);
        builder.add("user_id", "" + fragment.getHomeActivity().userInfo.getUserId());
        builder.add("role_id", "" + fragment.getHomeActivity().userInfo.getRoleId());
        builder.add("session_id", "" + fragment.getHomeActivity().userInfo.getSessionId());

        ApiRequest.addFeeRemarks(fragment.getHomeActivity(), builder, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (fragment == null)
                    return;
                if (success) {
                    try {
                        MessageUtils.showMessage(fragment.getRootView(), new JSONObject(response.toString()).getString("message"));
                        // Without this return, the generic error below would follow the server's
                        // message.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                MessageUtils.showMessageRes(fragment.getRootView(), R.string.internet_error);
            }
        });
    }

    /**
     * Requests the records for the selected class section and month; getMonth may return an empty
     * string when no month is chosen. The spinner is switched on here and off in the callback
     * before parsing, so it stops on every outcome while the view is attached.
     */
    public void loadUsersFees() {
        if (fragment == null)
            return;
        fragment.getSwipeRefreshLayout().setRefreshing(true);
        UserPreferences userInfo = fragment.getHomeActivity().userInfo;
        Specification session = fragment.getSelectedSpecification();
        ApiRequest.getUsersFeeList(fragment.getHomeActivity(), userInfo.getSchoolCode(), userInfo.getSessionId(), session.getId(), fragment.getMonth(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (fragment == null)
                    return;
                fragment.getSwipeRefreshLayout().setRefreshing(false);
                if (success) {
                    try {
                        JSONObject json = new JSONObject((String) response);
                        // Records are cleared only once the reply parses, so a failed request
                        // leaves the previous list on screen.
                        fragment.getFeeRecords().clear();
                        if (json.getBoolean("success")) {
                            JSONArray jsonArray = json.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Reassigns json to each row; the outer reply is not read again in
                                // this branch.
                                json = jsonArray.getJSONObject(i);
                                HashMap<String, String> record = new HashMap<String, String>();
                                record.put("roll_no", json.getString("roll_no"));
                                // student_session_id and both mobile numbers default to an empty
                                // string. The other fields are required, and a missing one sends
                                // the whole load to the catch.
                                record.put("student_session_id", json.optString("student_session_id", ""));
                                record.put("pay_mon", json.getString("pay_mon"));
                                record.put("student_name", json.getString("student_name"));
                                record.put("father_name", json.getString("father_name"));
                                record.put("m_mobile_no", json.optString("m_mobile_no", ""));
                                record.put("f_mobile_no", json.optString("f_mobile_no", ""));
                                record.put("paid", json.getString("paid"));
                                record.put("total_amount", json.getString("total_amount"));
                                record.put("balance", json.getString("balance"));
                                fragment.getFeeRecords().add(record);
                            }
                            // The adapter is notified only on the success path.
                            fragment.notifyDataChanged();
                        } else {
                            String errorMessage = json.getString("message");
                            MessageUtils.showMessage(fragment.getRootView(), errorMessage);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        MessageUtils.showMessageRes(fragment.getRootView(), R.string.internet_error);
                    }
                }
                // The empty view follows the record list on every outcome, including failures
                // where the old records were kept.
                fragment.setNoRecordVisibility(fragment.getFeeRecords().isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void detach() {
        // Pending callbacks return early after this.
        this.fragment = null;
    }
}
