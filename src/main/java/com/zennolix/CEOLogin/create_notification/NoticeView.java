/*
 * Contract between the notice screen and NoticePresenter: the view owns the notice list the
 * presenter mutates and supplies user info, text and context, while the presenter drives its
 * loader, adapter refreshes, paging and scrolling.
 */
package com.zennolix.CEOLogin.create_notification;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.prefs.UserPreferences;

import com.zennolix.models.Notice;

import java.util.ArrayList;

public interface NoticeView {
    ArrayList<Notice> getNotices();

    UserPreferences getUserInfo();

    void hideLoader();

    void notifyItemInserted(int postion);

    void showNotice(Notice vo);

    String getDescription();

    Context getContext();

    CoordinatorLayout getRoot();

    void setLoaderVisibility(int visibility);

    void notityChangedAdapter();

    void scrollToPosition(int i);

    void setTotalPage(int totalPage);

    int getCurrentCount();

    void clearNotices();
}
