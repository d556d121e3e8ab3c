package com.zennolix.CEOLogin.approvals.mvp;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Approval;

import java.util.ArrayList;

/**
 * Contract of an approval tab (event requests, expenses). The presenter fills getDataList in
 * place; the adapter's buttons call approve and reject with the row position and the item id.
 */
public interface ApprovalView {
    void clearData();

    ArrayList<Approval> getDataList();

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    void showBottomLoader();

    void hideBottomLoader();

    void notityChangedAdapter();

    void notifyItemChanged(int position);

    void approve(View view, int position, String id);

    void reject(View view, int position, String id);

    void setLoading(boolean loading);

    void setNoRecordVisibility(int visibility);

    void setTotalPage(int totalPage);
}
