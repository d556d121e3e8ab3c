package app.ui.base.attendance.presenter;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.AttendanceModel;

import java.util.ArrayList;

/**
 * Screen contract of the attendance view. The presenter fills the monthly list and the yearly
 * summary in place, then asks the screen to redraw.
 */
public interface AttendanceView {
    AttendanceModel getAttendanceSummary();

    ArrayList<AttendanceModel> getAttendanceList();

    void showProgress();

    void hideProgress();

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    void refreshAttendance();

    void setupPager();

    void setNoRecordVisibility(int visibility);

    int getSelectedTimeSlotId();
}
