/*
 * Defines what TimetableLoader needs from its screen: ids for the request, the shared
 * day-to-lessons map it fills, spinner and loading-state hooks, and callbacks that redraw the
 * pages and toggle the empty view.
 */
package app.timetable;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.ExamSubject;

import java.util.ArrayList;
import java.util.HashMap;

public interface TimetableView {
    void showLoading();

    void hideLoading();

    void setLoading(boolean status);

    String getClassSectionId();

    HomeScreen getHomeActivity();

    View getRootView();

    String getSessionId();

    HashMap<String, ArrayList<ExamSubject>> getTimetables();

    SwipeRefreshLayout getSwipeRefreshLayout();

    void notifyPagesChanged();

    void setNoRecordVisibility(int visibility);
}
