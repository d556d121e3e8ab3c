/*
 * Reuses the event approval paging, parsing and status flow, swapping in only the expense list
 * request and the expense status path.
 */
package com.zennolix.CEOLogin.approvals.mvp;

import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;

/**
 * The event approval flow on the expense requests.
 */
public class ExpenseApprovalPresenter extends EventApprovalPresenter {

    public ExpenseApprovalPresenter(ApprovalView view) {
        super(view);
    }

    @Override
    protected void requestList(UserPreferences prefs, String syncDate, ApiRequest.ApiRequestListener listener) {
        ApiRequest.getExpenseForApproval(view.getHomeScreen(), prefs, syncDate, listener);
    }

    @Override
    protected String statusPath() {
        return "v1/expense_request/update_status";
    }
}
