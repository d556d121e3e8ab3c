/*
 * Screen contract for ExamSchedulePresenter: the request parameters, the schedule list to fill,
 * the loading and visibility switches, and the root view for snackbars.
 */
package com.zennolix.fragments.examination.mvp;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.ExamSchedule;

import java.util.ArrayList;

public interface ExamScheduleView {

    HomeScreen getHomeScreen();

    String getSessionId();

    String getAcademicSession();

    /**
     * The presenter clears and refills this list in place, then calls onScheduleLoaded.
     */
    ArrayList<ExamSchedule> getScheduleList();

    void onScheduleLoaded();

    void setLoading(boolean b);

    SwipeRefreshLayout getSwipeRefreshLayout();

    void setProgressVisibility(int visible);
    void setNoRecordVisibility(int visible);

    View getRootView();
}
