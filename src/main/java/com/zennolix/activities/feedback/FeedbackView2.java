package com.zennolix.activities.feedback;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zennolix.models.FeedbackData;
import com.zennolix.models.Paper;
import com.zennolix.models.User;

import app.prefs.UserPreferences;

import java.util.ArrayList;

/**
 * Screen contract used by FeedbackPresenter. It supplies the session, section, subject and the
 * user's current picks for requests and saved items. It owns the feedback list the presenter fills
 * and accepts progress, alpha, scroll and refresh calls.
 */
public interface FeedbackView2 {
    void scrollToPosition(int i);

    void onListLoaded();

    int getItemCount();

    boolean hasMore();

    String getDescription();

    void addFeedback(FeedbackData data);

    ArrayList<FeedbackData> getFeedbackItems();

    UserPreferences getSession();

    void setProgressVisibility(int visibility);

    void notityChangedAdapter();

    Context getContext();

    CoordinatorLayout getRoot();

    void showToast(String title, String suppliedData);

    void setBackgroundAlpha(float v);

    String getFeedbackTitle();

    void setTotalPage(int totalPage);

    void clearInput();

    void setSelectedUser(User choosen);

    /**
     * Compared with each User id to tint the current row in the teacher picker.
     */
    int getSelectedUserId();

    void setSelectedPaper(Paper choosen);

    /**
     * Compared with each Paper id to tint the current row in the paper picker.
     */
    int getSelectedPaperId();

    String getRemarks();

    int getSubjectId();

    int getSectionId();

    void clearEmptyState();
}
