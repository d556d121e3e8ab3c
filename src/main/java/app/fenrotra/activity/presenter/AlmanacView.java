/*
 * Lists what the presenter needs from a screen: the activity list it fills, the adapter
 * notification, the loaders and empty state, and access to the home screen, root view and refresh
 * layout.
 */
package app.fenrotra.activity.presenter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Almanac;

import java.util.ArrayList;

public interface AlmanacView {

    /**
     * The presenter clears and fills this list directly, then calls notityChangedAdapter.
     */
    ArrayList<Almanac> getAlmanacList();
    void callActivityDetail(Almanac almanac);
    void setLoading(boolean loading);
    void setTotalPage(int totalPage);
    void setNoRecordVisibility(int visibility);
    void notityChangedAdapter();
    View getRootView();
    void showBottomLoader();
    void hideBottomLoader();
    HomeScreen getHomeScreen();
    SwipeRefreshLayout getSwipeRefreshLayout();
    void setGUI(View view);
    RecyclerView getRecyclerView();
    void setAdapter();
}
