/*
 * Loads a section's chat contacts and pushes them into the screen's lists. loadChatUsers turns the
 * loading state on and issues the request; onChatUsersResponse either starts LoadChatUsersTask
 * with the "result" array or ends loading and shows an error. The task builds ChatUser entries in
 * the background, then on the main thread refills both of the view's lists and refreshes the
 * adapter. detach nulls the view, and both the callback and the task return before touching it.
 */
package com.zennolix.activities.feedback;

import android.os.AsyncTask;

import com.zennolix.R;
import com.zennolix.models.ChatUser;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ChatUserPresenter {

    ChatUserView view;

    ChatUserPresenter(ChatUserView view) {
        this.view = view;
    }

    /**
     * The request passes a fixed 2, the caller's userType and the view's section id; the view is
     * read at call time, so this must run while attached.
     */
    void loadChatUsers(int userType) {
        view.setLoading(true);
        ApiRequest.getChatUsers(view.getContext(), view.getSession(), 2, userType, view.getSectionId(), (success, response) -> onChatUsersResponse(success, response));
    }


    /**
     * The server's own message is shown only when success is false. A failed request and
     * unparsable JSON both end at the generic internet_error message below.
     */
    private void onChatUsersResponse(boolean success, Object response) {
        if (view == null) {
            return;
        }

        if (success) {
            try {
                JSONObject json = new JSONObject((String) response);
                if (json.getBoolean("success")) {
                    JSONArray items = json.getJSONArray("result");
                    new LoadChatUsersTask(this)
                    .execute(items);
                    return;
                } else {
                    view.setLoading(false);
                    String message = json.getString("message");
                    MessageUtils.showMessage(view.getRoot(), message);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                view.setLoading(false);
            }
        } else {
            view.setLoading(false);
        }

        // Reached only after a failed request or a JSONException, because the two parsed branches
        // return first.
        MessageUtils.showMessageRes(view.getRoot(), R.string.internet_error);
    }

    public void detach() {
        view = null;
    }

    // Parses the parents into the view's lists off the main thread
    static class LoadChatUsersTask extends AsyncTask<JSONArray, Void, Void> {

        private ChatUserPresenter presenter;
        /**
         * Filled in doInBackground and read only in onPostExecute, so the list is never shared
         * between threads while it is being built.
         */
        private final List<ChatUser> parsed = new ArrayList<>();
        private LoadChatUsersTask(ChatUserPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            try {
                JSONArray items = params[0];
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    ChatUser data = new ChatUser();
                    data.userId = item.getInt("parent_id");
                    // Every entry is tagged as a parent with role 5 and an empty avatar, whatever
                    // the response holds. If one item fails to parse, the loop stops but the
                    // entries already added are still delivered.
                    data.roleId = 5;
                    data.roleName = "Parent";
                    data.name = item.getString("father_name");
                    data.avatar = "";
                    data.studentName = item.getString("student_name");
                    data.studentImage = item.getString("stu_image");
                    // optInt yields 0 when class_section_id is absent, while the other fields
                    // throw.
                    data.classSectionId = item.optInt("class_section_id");
                    parsed.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reads the view through the presenter so that a detach during parsing is honoured.
            if (presenter.view == null) {
                return;
            }
            presenter.view.setLoading(false);
            // Both lists receive the same ChatUser objects, which replace any earlier contents.
            presenter.view.getChatUsers().clear();
            presenter.view.getChatUsers().addAll(parsed);
            presenter.view.getUserList().clear();
            presenter.view.getUserList().addAll(parsed);
            presenter.view.getAdapter().notifyDataSetChanged();
        }
    }

}
