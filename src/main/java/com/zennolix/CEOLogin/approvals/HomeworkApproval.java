/*
 * Shows a paged, pull-to-refresh list of homework items for approval, serving as the AlmanacView
 * for an ApprovalListener presenter. The fragment keeps mLatestAlmanacList, isLoading and
 * total_page. The presenter and the AlmanacAdapter2 are both built in onViewCreated and hold
 * references to each other through the constructor and setAdapter, so they are recreated with each
 * new view. Opening an item starts DetailsScreen for a result; an OK result triggers a refresh,
 * and an unread item is flagged read. The presenter is detached when the view or the fragment is
 * destroyed. The list is kept only in the field, not in the saved state bundle.
 */
package com.zennolix.CEOLogin.approvals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.CEOLogin.approvals.mvp.ApprovalListener;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.fenrotra.activity.presenter.AlmanacView;
import app.ui.base.BaseFragment;
import app.core.utils.EndlessScrollListener;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;

import java.util.ArrayList;

@Keep
public class HomeworkApproval extends BaseFragment implements AlmanacView {
    private ArrayList<Almanac> mLatestAlmanacList = new ArrayList<>();
    private ApprovalListener mAlmanacPresenter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwiperefershView;
    private View mRootView;
    private AlmanacAdapter2 mAlmanacAdapter;
    private ProgressBar mDownLoader;
    /**
     * Set only through setLoading by the presenter. Refresh and load-more read it to avoid
     * starting a second request.
     */
    private boolean isLoading = false;
    /**
     * Set through setTotalPage. At 0 or 1, the scroll listener never asks for another page.
     */
    private int total_page = 0;
    private MyTextView tvNoRecordFound;
    private LinearLayout llEmptyView;

    @Override
    public void callActivityDetail(Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        // BaseActivity.ACTION_DETAIL is the request code that onActivityResult checks before
        // refreshing.
        startActivityForResult(new Intent(mContext, DetailsScreen.class).putExtras(bundle), BaseActivity.ACTION_DETAIL);

        // Mark as read locally after a short delay and report it to the server
        if (almanac.getReadStatus() == 0) {
            // The delayed task runs 200 ms later on the main thread through the swipe view's
            // handler, then redraws the whole list. The server call below is sent at once and does
            // not wait for the delay. Already-read items skip both steps.
            mSwiperefershView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    almanac.setReadStatus(1);
                    notityChangedAdapter();
                }
            }, 200);
            ApiRequest.updateReadStatus(mContext, getHomeScreen().userInfo, almanac.getId());
        }

    }

    public void clearData() {
        mLatestAlmanacList.clear();
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return mLatestAlmanacList;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // The cast assumes the host activity is a HomeScreen; userInfo is read through it when
        // marking an item read.
        return (HomeScreen) getActivity();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwiperefershView;
    }


    @Override
    public void hideBottomLoader() {
        mDownLoader.setVisibility(View.GONE);
    }

    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void notityChangedAdapter() {
        // Redraws every row. It is used after loads and after the read flag changes.
        mAlmanacAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a detail screen that returns RESULT_OK reloads the list. The refresh is skipped if
        // a load is already running.
        if (requestCode == BaseActivity.ACTION_DETAIL && resultCode == Activity.RESULT_OK) {
            onSwipeRefresh();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onViewCreated created the presenter.
        // detach is called here and again in onDestroyView.
        if (mAlmanacPresenter != null) {
            mAlmanacPresenter.detach();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mAlmanacPresenter != null) {
            mAlmanacPresenter.detach();
        }
        super.onDestroyView();
    }

    public void onSwipeRefresh() {
        // During a running load, a pull only stops its own spinner. Offline, it also shows the
        // no-internet message.
        if (!isLoading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                mSwiperefershView.setRefreshing(true);
                mAlmanacPresenter.loadData(false);
            } else {
                mSwiperefershView.setRefreshing(false);
                MessageUtils.showMessage(mRootView, R.string.internet);
            }
        } else {
            mSwiperefershView.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        // A new presenter is made for each view. It must exist before setAdapter, which hands it
        // to the adapter and calls setAdapter on it.
        mAlmanacPresenter = new ApprovalListener(this);
        setGUI(view);
        setAdapter();
        mAlmanacAdapter = mAlmanacAdapter;
        // The list field survives view destruction while this fragment instance lives. A recreated
        // view with items already loaded therefore skips the fetch.
        if (getAlmanacList().size() < 1) {
            if (NetworkUtils.isNetworkAvailable(getHomeScreen())) {
                getSwipeRefreshLayout().setRefreshing(true);
                mAlmanacPresenter.loadData(false);
            } else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(getRootView(), R.string.internet);
            }
        }
        setPullToRefreshListener();
    }

    @Override
    public void setAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Adapter and presenter are wired both ways: the adapter receives the presenter here, and
        // the presenter receives the adapter on the next line.
        mAlmanacAdapter = new AlmanacAdapter2(this, mAlmanacPresenter);
        mAlmanacPresenter.setAdapter(mAlmanacAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        mRecyclerView.setAdapter(mAlmanacAdapter);
        mRecyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Paging requests happen only when more than one page was reported and no load is
                // running. Offline, a message is shown and no request is made.
                if (total_page > 1 && !HomeworkApproval.this.isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        mAlmanacPresenter.loadData(true);
                    } else {
                        MessageUtils.showMessage(mRootView, R.string.internet);
                    }
                }
            }

        });
    }

    @Override
    public void setGUI(View view) {
        mRecyclerView = view.findViewById(R.id.updates);
        mSwiperefershView = view.findViewById(R.id.swiperefersh);
        mDownLoader = view.findViewById(R.id.downLoader);
        tvNoRecordFound = view.findViewById(R.id.tvNoRecord);
        // The empty view text is specific to homework and is shown through llEmptyView.
        tvNoRecordFound.setText(R.string.no_homework_assigned_today);
        llEmptyView = view.findViewById(R.id.llEmptyView);
    }


    @Override
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        llEmptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        mSwiperefershView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulls reuse onSwipeRefresh, the same path as an OK result from the detail
                // screen.
                onSwipeRefresh();
            }
        });
    }


    @Override
    public void setTotalPage(int total_page) {
        this.total_page = total_page;
    }

    @Override
    public void showBottomLoader() {
        // The presenter shows this bar while a next-page load runs and hides it through
        // hideBottomLoader.
        mDownLoader.setVisibility(View.VISIBLE);
    }
}
