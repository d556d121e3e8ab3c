/*
 * Presenter behind the approval tabs that use an ApprovalView. loadData fetches one page of
 * requests and appends the parsed rows to the view's data list, and updateStatus sends a decision
 * for one row. requestList and statusPath are the two hooks that subclasses override to reuse the
 * same paging, parsing and status flow on another kind of request. The view is held for the
 * presenter's lifetime and is used directly in the replies.
 */
package com.zennolix.CEOLogin.approvals.mvp;

import android.view.View;

import com.zennolix.R;
import com.zennolix.common.SchoolRepository;
import com.zennolix.models.Approval;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the event requests waiting for approval page by page and sends the approve (1) or reject
 * (2) decision for one request.
 */
public class EventApprovalPresenter {

    /**
     * Protected so that overrides of requestList can reach the home screen.
     */
    protected ApprovalView view;

    public EventApprovalPresenter(ApprovalView view) {
        this.view = view;
    }

    /**
     * Asks the server for one page; the paging cursor is the last row's date.
     */
    protected void requestList(UserPreferences prefs, String syncDate, ApiRequest.ApiRequestListener listener) {
        ApiRequest.getEventRequestsForApproval(view.getHomeScreen(), prefs, syncDate, listener);
    }

    /**
     * Path of the status update of one row.
     */
    protected String statusPath() {
        return "v1/event_request/update_status";
    }

    public void loadData(boolean isSync) {
        view.setLoading(true);
        String syncDate = "";
        // With 10 rows held, the 10th row's date is sent as the cursor. A refresh or an empty list
        // sends an empty date and shows no bottom loader.
        if (isSync && view.getDataList().size() > 0) {
            syncDate = view.getDataList().get(view.getDataList().size() - 1).date;
            view.showBottomLoader();
        }
        requestList(view.getHomeScreen().userInfo, syncDate, (success, object) -> {
                // Clearing inside the reply keeps the old rows on screen until new ones arrive,
                // and empties the list even when the refresh fails.
                if (!isSync) {
                view.clearData();
            }
            if (success) {
                try {
                    JSONObject json = new JSONObject((String) object);
                    if (json.getBoolean("success")) {
                        JSONObject result = json.getJSONObject("result");
                        view.setTotalPage(result.optInt("no_of_pages", 0));
                        JSONArray rows = result.getJSONArray("lists");
                        for (int i = 0; i < rows.length(); i++) {
                            // A row without "id" throws, which ends the page part way: the rows
                            // parsed so far stay in the list and the generic error is shown.
                            view.getDataList().add(parseApproval(rows.getJSONObject(i)));
                        }
                    } else {
                        MessageUtils.showMessage(view.getRootView(), json.getJSONObject("messages").getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                }
            } else {
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }
            // These run after every reply, so the loaders stop and the empty view matches the
            // list.
            view.notityChangedAdapter();
            view.setLoading(false);
            view.setNoRecordVisibility(view.getDataList().size() < 1 ? View.VISIBLE : View.GONE);
            if (isSync)
                view.hideBottomLoader();
            else
                view.getSwipeRefreshLayout().setRefreshing(false);
        });
    }

    /**
     * Only "id" is required; missing text fields become empty strings and a missing status becomes
     * 0.
     */
    private Approval parseApproval(JSONObject row) throws JSONException {
        Approval approval = new Approval();
        approval.id = row.getString("id");
        approval.title = row.optString("title", "");
        approval.description = row.optString("description", "");
        approval.name = row.optString("name", "");
        approval.date = row.optString("date", "");
        approval.amount = row.optString("amount", "");
        approval.status = row.optInt("status", 0);
        return approval;
    }

    /**
     * The button that was tapped stays disabled while the request runs. On success the row takes
     * the new status and is redrawn.
     */
    public void updateStatus(View button, int position, int status, String id) {
        // The button stays disabled until onComplete, whatever the outcome.
        button.setEnabled(false);
        UserPreferences prefs = view.getHomeScreen().userInfo;
        FormBody formBody = new FormBody.Builder()
                .add("user_id", prefs.getUserId() + "")
                .add("role_id", prefs.getRoleId() + "")
                .add("session_id", prefs.getSessionId() + "")
                .add("id", id)
                .add("status", status + "")
                .build();
        // Role 100 sends to the school currently picked in SchoolRepository, and other roles to
        // their own school code.
        new ApiClient(view.getHomeScreen(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                        try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        // The list may have been refreshed to fewer rows while the request ran;
                        // then only the message is shown.
                        if (position < view.getDataList().size()) {
                            view.getDataList().get(position).status = status;
                            view.notifyItemChanged(position);
                        }
                    }
                    // The server's message is shown on success and on failure, and it is empty
                    // when the reply has none.
                    MessageUtils.showMessage(view.getRootView(), json.optString("message", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                        MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                button.setEnabled(true);
            }
        }).execute(statusPath(), prefs.getRoleId() == 100 ? SchoolRepository.getInstance(prefs).getCurrentSchool().schoolCode : prefs.getSchoolCode(),
                formBody, false, ApiClient.RequestType.APP1);
    }
}
