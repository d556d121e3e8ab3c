/*
 * Screen contract that FeePresenterImpl drives. It exposes the host activity, the refresh spinner,
 * the pager and the root view, and hands out the fee and payment lists by reference, so the
 * presenter fills them in place before calling updateSummary and setAdapter.
 */
package fee.teacher.presenter;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface FeeView {

    void setLoading(boolean loading);

    SwipeRefreshLayout getSwipeRefreshLayout();

    HomeScreen getHomeActivity();

    ArrayList<HashMap<String, String>> getFeeList();

    ArrayList<HashMap<String, String>> getPaymentList();

    void setAdapter();

    void setTotalBalance(double totalBalance);

    void setTotalPaid(double totalPaid);

    void setTotalUnpaid(double totalUnpaid);

    void setSessions(String string);

    void setSchoolPaymentStatus(int status);

    void setSchoolPaymentUrl(String url);

    void setNoRecordVisibility(int visibility);

    void setPrevStudentId(int id);

    void setPrevSessionId(int id);

    void setSelectedMonthIndex(int index);

    void updateSummary();

    /**
     * Takes the raw is_balance_column value, which defaults to 1 when the server omits it.
     */
    void setBalanceColumnVisible(int isVisible);

    ViewPager getViewPager();

    View getRootView();
}
