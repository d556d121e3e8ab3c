/*
 * Posts one notice to one or more schools and pages the server's notice activity list into a view.
 * send builds a pending notice from the view's description, makes it the only list item, and hands
 * it to sendNoticeAt, which issues one request per entry of schoolIndexes and starts the next only
 * after the previous one succeeds. The first failure stops the chain and marks the notice Failed,
 * while success on the last entry marks it Sent. The view field is the shared state: detach nulls
 * it, and the request callbacks return early once it is null.
 */
package com.zennolix.CEOLogin.create_notification;

import android.view.View;

import app.core.utils.MessageUtils;

import com.zennolix.R;
import com.zennolix.common.AlmanacParser;
import com.zennolix.common.SchoolRepository;
import com.zennolix.models.Almanac;
import com.zennolix.models.Notice;
import com.zennolix.networkOperations.ApiRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticePresenter {
    NoticeView view;

    NoticePresenter(NoticeView view) {
        this.view = view;
    }

    public void send(ArrayList<Integer> orgIds) {
        Notice vo = new Notice();
        vo.position = view.getNotices().size();
        vo.pending = true;
        vo.schoolIndexes = orgIds;
        vo.setStatusText("Sending...");
        vo.setSendState(0);
        vo.setDescription(view.getDescription());
        // Formatted with an English locale so the digits stay ASCII; fromDate copies it because
        // loadActivities(true) uses the first notice's fromDate as its page token.
        vo.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
        vo.fromDate = vo.date;
        vo.setActivityType(8);

        view.clearNotices();
        view.getNotices().add(vo);
        view.notifyItemInserted(vo.position);
        view.hideLoader();
        sendNoticeAt(vo, 0);
    }

    // Sends the notice to the school at the given index, then continues with the next one
    private void sendNoticeAt(Notice notice, int position) {
        // For role id 100 the code comes from the repository's school list at the index stored for
        // this step, e.g. schoolIndexes [2, 5] posts to school 2 and then school 5. Any other role
        // posts to the user's own school, once per index.
        String orgCode = view.getUserInfo().getRoleId() == 100 ?
                SchoolRepository.getInstance(view.getUserInfo()).getSchools().get(notice.schoolIndexes.get(position)).schoolCode :
                view.getUserInfo().getSchoolCode();
        ApiRequest.sendNotification(notice, view.getUserInfo(), orgCode, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (view == null)
                    return;
                if (success) {
                    // Only the last index finishes the chain: with two indexes, success at 0
                    // recurses to 1, and success at 1 marks the notice Sent.
                    if (position == notice.schoolIndexes.size() - 1)
                        updateStatus(notice, 1, "Sent");
                    else
                        sendNoticeAt(notice, position + 1);
                } else
                    updateStatus(notice, -1, "Failed");
            }
        });
    }

    /**
     * Runs the change on the UI thread through the activity, so getContext must return a
     * CreateNotification or the cast throws.
     */
    private void updateStatus(final Almanac item, final int state, final String status) {
        ((CreateNotification) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                item.status = state;
                item.statusText = status;
                view.notifyItemInserted(item.position);
            }
        });
    }

    public void loadActivities(final boolean updatePage) {
        // A first load sends an empty token; a page update needs at least one notice in the list,
        // since it reads index 0.
        String pageToken = updatePage ? view.getNotices().get(0).fromDate : "";
        view.setLoaderVisibility(View.VISIBLE);
        ApiRequest.getActivity(view.getContext(), view.getUserInfo(), 8, pageToken, "", new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (view == null)
                    return;
                view.setLoaderVisibility(View.GONE);
                if (success) {
                    try {
                        JSONObject responseObj = new JSONObject((String) response);
                        // A request that succeeded can still carry success false, in which case
                        // the server's messages.message text is shown instead.
                        if (responseObj.getBoolean("success")) {
                            JSONObject result = responseObj.getJSONObject("result");
                            view.setTotalPage(result.getInt("no_of_pages"));
                            JSONArray array = result.getJSONArray("activity_lists");
                            AlmanacParser.addNotices(view.getNotices(), array, result);
                            if (updatePage) {
                                // Scrolls past the new rows: with a reported count of 20 and 10
                                // received items it scrolls to 30.
                                int pos = view.getCurrentCount();
                                view.notityChangedAdapter();
                                view.scrollToPosition(pos + array.length());
                            } else {
                                view.notityChangedAdapter();
                                view.hideLoader();
                            }
                        } else
                            MessageUtils.showSnackbar(view.getRoot(), responseObj.getJSONObject("messages").getString("message"));
                    } catch (JSONException e) {
                        // Malformed JSON gets the generic internet error, while a request that
                        // fails outright only hides the loader.
                        e.printStackTrace();
                        MessageUtils.showSnackbar(view.getRoot(), R.string.internet_error);
                    }
                }
            }
        });
    }

    public void detach() {
        view = null;
    }

    /**
     * Starts again from index 0, so every school in schoolIndexes is posted to again.
     */
    public void resendNotice(Notice notice) {
        view.notifyItemInserted(notice.position);
        sendNoticeAt(notice, 0);
    }
}
