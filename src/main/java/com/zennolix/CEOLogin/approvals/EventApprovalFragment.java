/*
 * Shows a paged, pull-to-refresh list of event approvals that can be approved or rejected, serving
 * as the view half of EventApprovalPresenter through ApprovalView. The fragment owns approvalList,
 * the loading flag and totalPage. The presenter fills and empties the list through getDataList and
 * clearData, sets the flags through setLoading and setTotalPage, then asks for redraws with
 * notityChangedAdapter or notifyItemChanged. Loads start from three places: onViewCreated when the
 * list is empty, a pull-to-refresh, and the endless scroll listener for further pages. The list
 * and page count are saved to the instance state bundle and restored on recreation.
 */
package com.zennolix.CEOLogin.approvals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ApprovalAdapter;
import com.zennolix.CEOLogin.approvals.mvp.ApprovalView;
import com.zennolix.CEOLogin.approvals.mvp.EventApprovalPresenter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Approval;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;
import app.core.utils.EndlessScrollListener;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;

import java.util.ArrayList;

public class EventApprovalFragment extends BaseFragment implements ApprovalView {

    private EventApprovalPresenter presenter;
    private ApprovalAdapter adapter;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ArrayList<Approval> approvalList = new ArrayList<>();
    private MyTextView noRecordView;
    private LinearLayout emptyLayout;
    /**
     * Set only through setLoading. Refresh and load-more check it so that a second request is not
     * started while one is running.
     */
    private boolean loading = false;
    /**
     * Stays 0 until setTotalPage is called. Load-more fires only when this is greater than 1.
     */
    private int totalPage = 0;

    @Override
    public void clearData() {
        approvalList.clear();
    }

    @Override
    public ArrayList<Approval> getDataList() {
        return approvalList;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // The cast assumes the host activity is a HomeScreen; any other host throws
        // ClassCastException.
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void hideBottomLoader() {
        // The bottom progress bar marks a next-page load, as opposed to the swipe spinner used for
        // full loads.
        progressBar.setVisibility(View.GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void notifyItemChanged(int position) {
        // Redraws a single row, such as one whose status changed after approve or reject.
        adapter.notifyItemChanged(position);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys "leave_list" and "total_page" must match the ones read back in onViewCreated.
        // The list is stored as a Serializable, so every Approval in it must serialize when the
        // bundle is written.
        outState.putSerializable("leave_list", approvalList);
        outState.putInt("total_page", totalPage);
        super.onSaveInstanceState(outState);
    }

    public void onSwipeRefresh() {
        // While a load is running, the pull only cancels its own spinner, so a second request is
        // never started. Offline, the spinner is cleared and a message is shown.
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadData(false);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Restoring happens before the size check below, so a restored non-empty list skips
            // the network fetch.
            approvalList = (ArrayList<Approval>) savedInstanceState.getSerializable("leave_list");
            totalPage = savedInstanceState.getInt("total_page");
        }

        rootView = view;
        // The presenter must exist before setAdapter and setPullToRefreshListener, because their
        // listeners call it.
        presenter = new EventApprovalPresenter(this);
        setGUI(view);
        setAdapter();

        setPullToRefreshListener();

        // Only an empty list triggers the first load, passing false as a refresh does. Offline,
        // the empty layout is shown together with the no-internet message.
        if (approvalList.size() < 1) {
            if (NetworkUtils.isNetworkAvailable(getHomeScreen())) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadData(false);
            } else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }
    }

    @Override
    public void approve(View view, int postion, String id) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // Approve sends status 1 and reject sends status 2. Both pass the row position so the
            // presenter can update that row.
            presenter.updateStatus(view, postion, 1, id);
        } else {
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    @Override
    public void reject(View view, int position, String id) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.updateStatus(view, position, 2, id);
        } else {
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    public void setAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ApprovalAdapter(this);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Gated on totalPage: with 0 or 1, such as before any response or for a
                // single-page result, scrolling never requests more. While a load is running, the
                // event is ignored.
                if (totalPage > 1 && !EventApprovalFragment.this.isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadData(true);
                    } else {
                        MessageUtils.showMessage(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    public void setGUI(View view) {
        recyclerView = view.findViewById(R.id.updates);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        progressBar = view.findViewById(R.id.downLoader);
        noRecordView = view.findViewById(R.id.tvNoRecord);
        emptyLayout = view.findViewById(R.id.llEmptyView);

        // The empty view text is specific to events. The shared layout is also used by the other
        // approval tabs.
        noRecordView.setText(R.string.no_events_available);
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyLayout.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture goes through onSwipeRefresh, so it follows the same loading and
                // network checks.
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    @Override
    public void showBottomLoader() {
        progressBar.setVisibility(View.VISIBLE);
    }
}
