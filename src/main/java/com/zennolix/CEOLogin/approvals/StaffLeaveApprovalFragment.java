/*
 * Lists the leave requests waiting for approval, with pull to refresh and endless scrolling. It
 * reuses EventApprovalPresenter through an anonymous subclass that swaps in the leave list request
 * and the leave status path. The fragment owns the list, the loading flag and the page count,
 * which the presenter writes through the ApprovalView methods. The ApprovalAdapter's buttons call
 * approve or reject, and the presenter turns each call into a status request. getExecutor is the
 * one number a subclass changes to list another group's leaves, and the views and presenter exist
 * only after onViewAdded has run.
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
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.core.utils.EndlessScrollListener;
import app.core.utils.MessageUtils;

import java.util.ArrayList;

/**
 * Approvals tab for the leave requests of the staff: the same list, paging and approve / reject
 * flow as the event and expense tabs, on the school's leave requests.
 */
public class StaffLeaveApprovalFragment extends BaseFragment implements ApprovalView {

    private EventApprovalPresenter presenter;
    private ApprovalAdapter adapter;
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    /**
     * The presenter fills this list in place. A refresh clears it only when its reply arrives, so
     * the old rows stay visible in the meantime.
     */
    private final ArrayList<Approval> approvalList = new ArrayList<>();
    private LinearLayout emptyLayout;
    /**
     * True while a page request runs; scrolling and pulling both check it so that a second request
     * does not start.
     */
    private boolean loading = false;
    /**
     * Page count from the last reply. Paging on scroll starts only when it is above 1.
     */
    private int totalPage = 0;

    /**
     * Whose leaves are listed: 1 the staff, 2 the students.
     */
    protected int getExecutor() {
        return 1;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        // The list request calls getExecutor at request time, so an override in a subclass takes
        // effect here too. Status updates go to the leave path.
        presenter = new EventApprovalPresenter(this) {
            @Override
            protected void requestList(UserPreferences prefs, String syncDate, ApiRequest.ApiRequestListener listener) {
                ApiRequest.getLeavesForApproval(getHomeScreen(), getExecutor(), prefs, syncDate, listener);
            }

            @Override
            protected String statusPath() {
                return "v1/leaves/update_status";
            }
        };

        RecyclerView recyclerView = view.findViewById(R.id.updates);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        progressBar = view.findViewById(R.id.downLoader);
        emptyLayout = view.findViewById(R.id.llEmptyView);
        ((MyTextView) view.findViewById(R.id.tvNoRecord)).setText(R.string.screens_no_leaves);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ApprovalAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // The presenter pages by the last row's date, so the page and count given to onLoadMore
        // are not passed on.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (totalPage > 1 && !loading && NetworkUtils.isNetworkAvailable(mContext))
                    presenter.loadData(true);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull while a request runs, or while offline, only stops the spinner; no reply
            // would come to stop it otherwise.
            if (!loading && NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.loadData(false);
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The first load starts only when the list is empty, so rows this fragment instance
        // already holds are kept without a new request when its view is rebuilt.
        if (approvalList.isEmpty()) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadData(false);
            } else {
                // Offline on first show: the empty view and a message appear, and the user can
                // pull to retry.
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }
    }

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
    public void showBottomLoader() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBottomLoader() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void notifyItemChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void approve(View view, int position, String id) {
        // Status 1 approves and 2 rejects; the presenter keeps the tapped view disabled until the
        // reply arrives.
        if (NetworkUtils.isNetworkAvailable(mContext))
            presenter.updateStatus(view, position, 1, id);
        else
            MessageUtils.showMessage(rootView, R.string.internet);
    }

    @Override
    public void reject(View view, int position, String id) {
        if (NetworkUtils.isNetworkAvailable(mContext))
            presenter.updateStatus(view, position, 2, id);
        else
            MessageUtils.showMessage(rootView, R.string.internet);
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyLayout.setVisibility(visibility);
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
