/*
 * Callbacks the exam-list presenter uses to reach its screen: the refresh spinner, the host
 * activity, the two adapters, the empty view and the exam list.
 */
package com.zennolix.fragments.examination.mvp;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ExamScheduleAdapter;
import com.zennolix.adapters.OnlineExamAdapter;
import com.zennolix.models.ExamItem;

import java.util.ArrayList;

public interface ExamListView {
    SwipeRefreshLayout getSwipeRefreshLayout();

    HomeScreen getHomeScreen();
    ExamScheduleAdapter getOnlineExamAdapter();
    OnlineExamAdapter getExamQuestionAdapter();

    void setNoRecordVisibility(int visible);

    /**
     * The presenter clears and refills this list in place, so implementations return the same
     * instance on each call.
     */
    ArrayList<ExamItem> getExamList();

    void openExam(ExamItem exam);
}
