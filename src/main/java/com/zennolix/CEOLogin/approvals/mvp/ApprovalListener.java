/*
 * Presenter of the homework approval list, working against an AlmanacView. loadData fetches
 * pending homework posts one page at a time and appends them to the view's almanac list, and
 * updateApprovalStatus posts one approve or reject decision with its remark. Paging uses the last
 * row's sync date, and a refresh (isSync false) clears the list only when its reply arrives.
 * detach nulls the view, and the callbacks that use the view check for that first. setAdapter must
 * have been called for a successful decision to redraw its row.
 */
package com.zennolix.CEOLogin.approvals.mvp;

import android.view.View;
import android.widget.ProgressBar;

import com.zennolix.R;
import com.zennolix.common.AlmanacParser;
import com.zennolix.common.SchoolRepository;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.adapters.AlmanacAdapter2;

import app.fenrotra.activity.presenter.AlmanacView;
import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter of the homework approval tab: loads the homework posts waiting for approval into the
 * view's almanac list and sends the approve (1) or reject (2) decision with its reason, which
 * AlmanacAdapter2 collects in its dialog.
 */
public class ApprovalListener {

    private AlmanacView view;
    /**
     * Optional; used only to redraw a single row after a decision.
     */
    private AlmanacAdapter2 adapter;

    public ApprovalListener(AlmanacView view) {
        this.view = view;
    }

    public void setAdapter(AlmanacAdapter2 adapter) {
        this.adapter = adapter;
    }

    public void loadData(boolean isSync) {
        // Nothing is loaded once the view has been detached.
        if (view == null) return;
        view.setLoading(true);
        String syncDate = "";
        // Paging cursor: with 20 rows held, the 20th row's sync date is sent. A refresh or an
        // empty list sends an empty date and shows no bottom loader.
        if (isSync && view.getAlmanacList().size() > 0) {
            syncDate = view.getAlmanacList().get(view.getAlmanacList().size() - 1).getSyncDate();
            view.showBottomLoader();
        }
        ApiRequest.getPendingHoomeworks(view.getHomeScreen(), view.getHomeScreen().userInfo, syncDate, (success, object) -> {
            if (view == null) return;
            // The clear happens here, inside the reply, so a failed refresh also empties the list.
            if (!isSync) {
                view.getAlmanacList().clear();
            }
            if (success) {
                try {
                    JSONObject json = new JSONObject((String) object);
                    if (json.getBoolean("success")) {
                        JSONObject result = json.getJSONObject("result");
                        view.setTotalPage(result.optInt("no_of_pages", 0));
                        JSONArray rows = result.getJSONArray("activity_lists");
                        // This page's rows start at this index. The parser appends after it, so
                        // reply row i is matched to list entry first + i.
                        int first = view.getAlmanacList().size();
                        AlmanacParser.addAlmanacs(view.getAlmanacList(), rows, result, false);
                        // Pending rows (3) show both buttons; decided rows show their decision.
                        for (int i = 0; i < rows.length() && first + i < view.getAlmanacList().size(); i++) {
                            // The bound stops at the list's end if fewer entries were added than
                            // the reply has rows.
                            view.getAlmanacList().get(first + i).approvalStatus = rows.getJSONObject(i).optInt("approval_status", 3);
                        }
                    } else {
                        // A missing "messages.message" throws and ends in the generic error below.
                        MessageUtils.showMessage(view.getRootView(), json.getJSONObject("messages").getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                }
            } else {
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }
            // These steps run after every reply, success or not, so the loaders always stop.
            view.notityChangedAdapter();
            view.setLoading(false);
            // The empty view shows whenever no rows remain, for example after a failed refresh has
            // cleared the list.
            view.setNoRecordVisibility(view.getAlmanacList().size() < 1 ? View.VISIBLE : View.GONE);
            if (isSync)
                view.hideBottomLoader();
            else
                view.getSwipeRefreshLayout().setRefreshing(false);
        });
    }

    /**
     * The row's progress bar shows while the decision is sent; on success the row takes the new
     * status.
     */
    public void updateApprovalStatus(ProgressBar progressBar, int position, int status, String remark) {
        if (view == null) return;
        // The item is captured now, so the reply updates this object, while the redraw uses the
        // position as it was passed in.
        Almanac almanac = view.getAlmanacList().get(position);
        progressBar.setVisibility(View.VISIBLE);
        UserPreferences prefs = view.getHomeScreen().userInfo;
        // The form identifies the user and the post; remark is sent as given and must be non-null
        // for FormBody.
        FormBody formBody = new FormBody.Builder()
                .add("user_id", prefs.getUserId() + "")
                .add("role_id", prefs.getRoleId() + "")
                .add("session_id", prefs.getSessionId() + "")
                .add("activity_id", almanac.getId() + "")
                .add("status", status + "")
                .add("remark", remark)
                .build();
        // Role 100 sends to the school currently picked in SchoolRepository, and other roles to
        // their own school code.
        new ApiClient(view.getHomeScreen(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                if (view == null) return;
                try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        almanac.approvalStatus = status;
                        if (adapter != null)
                            adapter.notifyItemChanged(position);
                    }
                    // The server's message is shown whether the decision succeeded or not, and it
                    // is empty when the reply has none.
                    MessageUtils.showMessage(view.getRootView(), json.optString("message", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                if (view == null) return;
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                // Hides the row's bar without a view check, because only the bar is used here.
                progressBar.setVisibility(View.GONE);
            }
        }).execute("v1/activity/approval_status", prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }

    /**
     * Called when the tab goes away; replies that arrive later are dropped.
     */
    public void detach() {
        view = null;
    }
}
