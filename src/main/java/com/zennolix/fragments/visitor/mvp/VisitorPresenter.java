/*
 * Drives the visitor screens through a VisitorView. Each public method checks the view, shows a
 * loading state and sends one request. Its callback turns the JSON reply into Visitor objects,
 * puts them into one of the view's lists and asks the view or a VisitorActionListener to refresh.
 * loadVisitorPage pages 15 at a time, using the last visitor's createdDate as the cursor and the
 * fields isLoading and pageSize to decide whether another page may be asked for. detach clears the
 * view, and every callback first checks view == null, so replies that arrive later are dropped.
 */
package com.zennolix.fragments.visitor.mvp;

import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.zennolix.R;
import com.zennolix.fragments.visitor.VisitorActionListener;
import com.zennolix.models.Visitor;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;

import app.core.utils.MessageUtils;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*This is presenter of MVP Architectural pattern
 *  */
public class VisitorPresenter {
    /**
     * Set by the constructor and cleared by detach; because it is only set in the constructor, a
     * detached presenter can't be given a view again.
     */
    private VisitorView view;
    /**
     * True while a loadVisitorPage request runs; it is set before the request and cleared in
     * onComplete, so a second page request made meanwhile, such as load-more firing twice, is
     * ignored.
     */
    private boolean isLoading;
    /**
     * Item count of the last page received, or 0 when that page was short; it starts at 15 so the
     * first load-more is allowed, and any load-more is refused while it is below 1.
     */
    private int pageSize = 15;

    public VisitorPresenter(VisitorView visitorView) {
        this.view = visitorView;
        isLoading = false;
    }

    /**
     * Fetches the whole list through ApiRequest and, on a reply with success true, refills
     * view.getVisitors() in place, so an adapter holding that same list shows the new data after
     * notityChangedAdapter.
     */
    public void loadVisitors() {
        if (view == null) {
            return;
        }

        view.getSwipeRefreshLayout().setRefreshing(true);
        ApiRequest.getVisitorsList(view.getHomeScreen(), view.getHomeScreen().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean isSuccess, Object data) {
                if (view == null) {
                    return;
                }

                view.getSwipeRefreshLayout().setRefreshing(false);
                if (isSuccess) {
                    try {
                        JSONObject jObj = new JSONObject((String) data);
                        if (jObj.getBoolean("success")) {
                            // Cleared only after success is confirmed, so a reply with success
                            // false, or one that fails to parse, leaves the previous list on
                            // screen.
                            view.getVisitors().clear();
                            JSONArray jsonResultArr = jObj.getJSONArray("result");
                            for (int i = 0; i < jsonResultArr.length(); i++) {
                                JSONObject jsonVisitor = jsonResultArr.getJSONObject(i);

                                Visitor visitor = new Visitor();
                                visitor.name = jsonVisitor.getString("name");
                                visitor.mobileNo = jsonVisitor.getString("mobile_no");
                                visitor.address = jsonVisitor.getString("address");
                                visitor.photo = jsonVisitor.getString("photo");
                                visitor.documents = jsonVisitor.getString("documents");
                                visitor.purpose = jsonVisitor.getString("purpose");
                                visitor.createdDate = jsonVisitor.getString("created_date");
                                view.getVisitors().add(visitor);
                            }
                            view.notityChangedAdapter();
                        } else {
                            MessageUtils.showSnackbar(view.getRootView(), jObj.getString("message"));
                        }
                    } catch (JSONException e) {
                        // A visitor missing any key read with getString throws here and ends the
                        // loop; visitors added before it stay in the list.
                        e.printStackTrace();
                    }
                }

                // Runs on every reply, so the empty-state view follows what the list holds
                // afterwards: a failed request over 3 earlier visitors keeps it GONE, while a
                // successful reply with an empty result array shows it.
                if (view.getVisitors().size() < 1) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks up the visitors for an OTP code, replaces view.getOtpVisitors() with them and tells
     * visitorActionListener to refresh; the button stays dimmed and unclickable, with the progress
     * bar shown, until onComplete restores them.
     */
    public void loadOtpVisitors(final AlertDialog dialog, final View btnVerify, final ProgressBar
            pbProgressBar, String otpCode, final VisitorActionListener visitorActionListener) {
        // With no network, only a message is shown and the button is never disabled.
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showMessage(view.getHomeScreen(), R.string.internet);
            return;
        }

        pbProgressBar.setVisibility(View.VISIBLE);
        btnVerify.setClickable(false);
        btnVerify.setAlpha(0.5f);

        UserPreferences userInfo = view.getHomeScreen().userInfo;
        new ApiClient(view.getHomeScreen(), new ApiCallback() {
            @Override
            public void onComplete() {
                // The dialog may have closed while the request ran; its views are then left alone
                // and the reply dropped.
                if (view == null || dialog == null || !dialog.isShowing()) {
                    return;
                }

                btnVerify.setAlpha(1.0f);
                btnVerify.setClickable(true);
                pbProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                if (view == null || dialog == null || !dialog.isShowing()) {
                    return;
                }

                MessageUtils.showMessage(view.getHomeScreen(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object data) {
                if (view == null || dialog == null || !dialog.isShowing()) {
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject((String) data);
                    boolean isSuccess = jObj.getBoolean("success");
                    if (isSuccess) {
                        view.getOtpVisitors().clear();
                        JSONArray jsonResultArr = jObj.getJSONArray("result");

                        for (int i = 0; i < jsonResultArr.length(); i++) {
                            JSONObject jsonVisitor = jsonResultArr.getJSONObject(i);
                            Visitor visitor = new Visitor();
                            visitor.name = jsonVisitor.getString("name");
                            visitor.id = jsonVisitor.getInt("visitor_id");
                            visitor.mobileNo = jsonVisitor.getString("mobile_no");
                            // optString gives "" for an absent key where getString would throw, so
                            // image and visiting_date may be missing while the other keys must be
                            // present.
                            visitor.photo = jsonVisitor.optString("image", "");
                            jsonVisitor.optString("otp", "");
                            visitor.visitingDate = jsonVisitor.optString("visiting_date", "");
                            // Lower-cases the text and then deletes every "null" substring, so a
                            // JSON null read as "null" becomes "" and "10:30 AM" becomes "10:30
                            // am".
                            visitor.inTime = jsonVisitor.getString("in_time").toLowerCase().replace("null", "");
                            visitor.outTime = jsonVisitor.getString("out_time").toLowerCase().replace("null", "");
                            visitor.isVerified = jsonVisitor.getInt("is_verified");
                            view.getOtpVisitors().add(visitor);
                        }
                        visitorActionListener.notifyDataSetChanged();

                    } else {
                        MessageUtils.showError(view.getHomeScreen(), jObj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).execute("visitors/getOtpVisitors?" +
                        "otp=" + otpCode +
                        "&user_id=" + userInfo.getUserId() +
                        "&role_id=" + userInfo.getRoleId()
                , userInfo.getSchoolCode(), new FormBody.Builder().build(), true, ApiClient.RequestType.APP1);
    }

    /**
     * Loads up to 15 visitors filtered by searchKey, purposeId and dateRange. A fresh load shows
     * the pull-to-refresh spinner and its reply replaces the list; a load-more shows the bottom
     * progress view and its reply is appended.
     */
    public void loadVisitorPage(final boolean isLoadMore, String searchKey, String purposeId, String dateRange) {
        // && binds tighter than ||, so a fresh load still goes ahead after a short page set
        // pageSize to 0, and its reply sets pageSize again.
        if (view == null || isLoading || isLoadMore && pageSize < 1) {
            return;
        }

        isLoading = true;
        String lastSyncDate = "";
        UserPreferences userInfo = view.getHomeScreen().userInfo;
        if (isLoadMore) {
            view.setProgressVisibility(View.VISIBLE);
            // The cursor is the last visitor's createdDate, which onSuccess fills from the reply's
            // visiting_date key; reading the last element means load-more expects a non-empty
            // list. A fresh load sends an empty last_sync_date.
            lastSyncDate = view.getVisitors().get(view.getVisitors().size() - 1).createdDate;
        } else {
            view.getSwipeRefreshLayout().setRefreshing(true);
        }

        new ApiClient(view.getHomeScreen(), new ApiCallback() {
            @Override
            public void onComplete() {
                if (view == null) {
                    return;
                }
                // Clearing isLoading re-enables the next page; both indicators are turned off
                // because either may have been shown.
                isLoading = false;
                view.getSwipeRefreshLayout().setRefreshing(false);
                view.setProgressVisibility(View.GONE);
            }

            @Override
            public void onError() {
                if (view == null) {
                    return;
                }
                MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object data) {
                if (view == null) {
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject((String) data);
                    if (jObj.getBoolean("success")) {
                        // Only a fresh load clears the list, and the adapter is told at once so it
                        // drops rows for items that are gone.
                        if (!isLoadMore) {
                            view.getVisitors().clear();
                            view.notityChangedAdapter();
                        }
                        JSONObject jResultObj = jObj.getJSONObject("result");
                        // The pageSize line below keeps the load-more path open only after a full
                        // page: 15 items set it to 15, 9 items set it to 0.
                        JSONArray jsonVisitorArray = jResultObj.getJSONArray("lists");

                        // A short page means there is nothing more to load
                        pageSize = jsonVisitorArray.length() < 15 ? 0 : jsonVisitorArray.length();
                        for (int i = 0; i < jsonVisitorArray.length(); i++) {
                            JSONObject jsonVisitor = jsonVisitorArray.getJSONObject(i);
                            Visitor visitor = new Visitor();
                            visitor.id = jsonVisitor.getInt("visitor_id");
                            visitor.name = jsonVisitor.getString("name");
                            visitor.mobileNo = jsonVisitor.getString("mobile_no");
                            visitor.address = jsonVisitor.getString("address");
                            visitor.photo = jsonVisitor.getString("photo");
                            visitor.contactPerson = jsonVisitor.getString("contact_person");
                            visitor.documents = jsonVisitor.getString("documents");
                            visitor.purpose = jsonVisitor.getString("purpose");
                            // date goes to visitingDate and visiting_date goes to createdDate, the
                            // field later sent back as last_sync_date.
                            visitor.visitingDate = jsonVisitor.optString("date", "");
                            visitor.createdDate = jsonVisitor.optString("visiting_date", "");
                            visitor.inTime = jsonVisitor.getString("in_time").toLowerCase().replace("null", "");
                            visitor.outTime = jsonVisitor.getString("out_time").toLowerCase().replace("null", "");
                            visitor.cardId = jsonVisitor.getString("card_id").toLowerCase().replace("null", "");
                            visitor.isVerified = jsonVisitor.getInt("is_verified");
                            view.getVisitors().add(visitor);
                        }
                        view.notityChangedAdapter();
                    } else {
                        MessageUtils.showSnackbar(view.getRootView(), jObj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).execute("visitors/visitorList?" +
                        "user_id=" + userInfo.getUserId() +
                        "&role_id=" + userInfo.getRoleId() +
                        "&limit=15" +
                        "&search_key=" + Uri.encode(searchKey) +
                        "&purpose=" + Uri.encode(purposeId) +
                        "&date_range=" + Uri.encode(dateRange) +
                        "&last_sync_date=" + lastSyncDate
                , userInfo.getSchoolCode(), new FormBody.Builder().build(), true, ApiClient.RequestType.APP1);
    }

    public void detach() {
        view = null;
    }

    /**
     * Marks visitor.id as verified. While the request runs the dialog window gets no touch events
     * and the button is dimmed; a success reply shows the server message and dismisses the dialog,
     * while a failure reply shows it and keeps the dialog open.
     */
    public void verifyVisitor(final AlertDialog dialog, final View btnVerify, Visitor visitor, final VisitorActionListener visitorActionListener) {
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showMessage(view.getHomeScreen(), R.string.internet);
            return;
        }
        // getWindow() can return null, hence the check; FLAG_NOT_TOUCHABLE stops the window from
        // receiving touch events until onComplete clears it.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        btnVerify.setClickable(false);
        btnVerify.setAlpha(0.5f);

        UserPreferences userInfo = view.getHomeScreen().userInfo;
        new ApiClient(view.getHomeScreen(), new ApiCallback() {
            @Override
            public void onComplete() {
                if (view == null || !dialog.isShowing()) {
                    return;
                }

                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                btnVerify.setAlpha(1.0f);
                btnVerify.setClickable(true);
            }

            @Override
            public void onError() {
                if (view == null || !dialog.isShowing()) {
                    return;
                }

                MessageUtils.showMessage(view.getHomeScreen(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object data) {
                if (view == null || !dialog.isShowing()) {
                    return;
                }
                try {
                    JSONObject jObj = new JSONObject((String) data);
                    if (jObj.getBoolean("success")) {
                        MessageUtils.showError(view.getHomeScreen(), jObj.getString("message"));

                        dialog.dismiss();
                    } else {
                        MessageUtils.showError(view.getHomeScreen(), jObj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).execute("visitors/verifiedUser?" +
                        "visitor_id=" + visitor.id +
                        "&user_id=" + userInfo.getUserId() +
                        "&role_id=" + userInfo.getRoleId()
                , userInfo.getSchoolCode(), new FormBody.Builder().build(), true, ApiClient.RequestType.APP1);
    }
}
