/*
 * Requests the feedback chat users for a FeedbackView and fills its users list. loadUsers sends
 * one request at a time. onResponse checks the success flag, clears the view's list and hands the
 * result array to UserParseTask. That task parses off the main thread and appends the entries in
 * onPostExecute. detach clears the view reference in the loader and in any running task, so late
 * callbacks return without touching the screen.
 */
package com.zennolix.activities.feedback;

import android.os.AsyncTask;
import android.view.View;

import com.zennolix.models.ChatUser;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the feedback chat users and fills the view's list with them.
 */

public class FeedbackUserLoader {

    private FeedbackView view;
    /**
     * Set while a request is outstanding; cleared when the response arrives, before parsing
     * finishes.
     */
    private boolean loading;
    private UserParseTask parseTask;

    FeedbackUserLoader(FeedbackView view) {
        this.view = view;
    }

    private void onResponse(boolean status, Object object) {
        // Detached: the response is dropped without touching the screen.
        if (view == null) {
            return;
        }

        loading = false;

        if (status) {
            try {
                JSONObject mainObject = new JSONObject((String) object);
                if (mainObject.getBoolean("success")) {
                    // The list is emptied before parsing. The task then parses entries, and they
                    // are appended and shown in onPostExecute.
                    view.getUsersList().clear();
                    parseTask = new UserParseTask(view);
                    parseTask.execute(mainObject.getJSONArray("result"));
                } else {
                    view.hideLoading();
                    // A response with success false shows the server's message text.
                    MessageUtils.showSnackbarMessage(view.getRoot(), mainObject.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                view.hideLoading();
            }
        } else {
            view.hideLoading();
        }
    }

    /**
     * A call made while loading is true returns at once and is not queued. Example: a
     * pull-to-refresh during a running request sends nothing.
     */
    void loadUsers() {
        if (loading) {
            return;
        }
        loading = true;

        ApiRequest.getChatUsers(view.getContext(), view.getSession(), 1, view.getUserType(), view.getSpecificationId(), this::onResponse);
    }

    public void detach() {
        view = null;
        // The task keeps its own view reference, so it is cleared too; the task still runs, but
        // its onPostExecute returns early.
        if (parseTask != null) {
            parseTask.view = null;
            parseTask = null;
        }
    }

    /**
     * Static, so it holds no reference to the loader; its only link to the screen is its view
     * field.
     */
    static class UserParseTask extends AsyncTask<JSONArray, Void, Void> {

        private FeedbackView view;
        private final int userType;
        private final List<ChatUser> parsed = new ArrayList<>();

        private UserParseTask(FeedbackView view) {
            this.view = view;
            // Read on the main thread in the constructor, so doInBackground never calls into the
            // view.
            this.userType = view.getUserType();
        }

        @Override
        protected void onPreExecute() {
            view.showLoading();
        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            try {
                JSONArray array = params[0];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    ChatUser u = new ChatUser();
                    // A missing role_id falls back to the requested user type and a missing
                    // created_date becomes an empty string, but is_read is required.
                    u.roleId = object.optInt("role_id", userType);
                    u.date = object.optString("created_date", "");
                    u.readStatus = object.getInt("is_read");

                    // Parent entries carry their student's details
                    if (userType == 5) {
                        u.userId = object.getInt("parent_id");
                        u.name = object.getString("father_name");
                        u.studentDetail = object.getString("class_section");
                        u.studentName = object.getString("student_name");
                        u.avatar = object.getString("stu_image");
                        u.classSectionId = object.optInt("class_section_id");
                    } else {
                        u.userId = object.getInt("user_id");
                        u.name = object.getString("staff_name");
                        u.roleName = object.getString("role");
                        u.avatar = object.getString("avatar");
                    }

                    parsed.add(u);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Null once detach has run after the view went away.
            if (view == null) {
                return;
            }

            view.getUsersList().addAll(parsed);
            view.hideLoading();

            // The adapter is only notified when there are entries; an empty result shows the empty
            // view instead.
            if (view.getUsersList().size() > 0) {
                view.setNoRecordVisibility(View.GONE);
                view.getAdapter().notifyDataSetChanged();
            } else {
                view.setNoRecordVisibility(View.VISIBLE);
            }
        }
    }
}
