/*
 * Screen contract that ChatUserPresenter drives: it supplies the context, session and section for
 * the request, and holds two user lists and the adapter that the presenter refills and refreshes.
 */
package com.zennolix.activities.feedback;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zennolix.models.ChatUser;

import app.prefs.UserPreferences;

import java.util.ArrayList;

import com.zennolix.adapters.ChatUserAdapter;

public interface ChatUserView {
    void setLoading(boolean loading);

    UserPreferences getSession();

    Context getContext();

    int getSectionId();

    CoordinatorLayout getRoot();

    ArrayList<ChatUser> getUserList();

    ArrayList<ChatUser> getChatUsers();

    void addChatUser(ChatUser data);

    ChatUserAdapter getAdapter();
}
