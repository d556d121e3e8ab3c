/*
 * Contract that FeedbackUserLoader uses to read request parameters from the screen and to update
 * its list, spinner and empty view; FeedbackFragment implements it.
 */
package com.zennolix.activities.feedback;

import android.content.Context;
import android.view.View;

import com.zennolix.adapters.ChatUserAdapter;
import com.zennolix.models.ChatUser;

import app.prefs.UserPreferences;

import java.util.ArrayList;

/**
 * Methods that interacts with view for loading recipients for feedbacks.
 */

public interface FeedbackView {

    int getUserType();

    void hideLoading();

    void showLoading();

    /**
     * FeedbackFragment returns 0 when no section is selected.
     */
    int getSpecificationId();

    UserPreferences getSession();

    Context getContext();

    View getRoot();

    ArrayList<ChatUser> getUsersList();

    ChatUserAdapter getAdapter();

    void openReply(ChatUser chatUser);

    void setNoRecordVisibility(int visibility);
}
