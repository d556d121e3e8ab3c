/*
 * Screen contract for the teacher fee list. TeacherFeePresenter reads the selected class and month
 * from it, fills the record and month lists it owns, and calls notifyDataChanged; the call, remark
 * and student methods serve actions on each row.
 */
package fee.teacher.presenter;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Specification;

import java.util.ArrayList;
import java.util.HashMap;

public interface TeacherFeeView {
    Specification getSelectedSpecification();

    ArrayList<HashMap<String, String>> getFeeRecords();

    ArrayList<String> getMonthList();

    HomeScreen getHomeActivity();

    String getMonth();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    void setNoRecordVisibility(int visibility);

    void onCallClicked(View v, String phone);

    void notifyDataChanged();

    void showRemarksDialog(HashMap<String, String> remark);

    void showStudentDialog(HashMap<String, String> student);
}
