/*
 * Implements AlmanacView so that the presenter created in onViewAdded can reach the list, the
 * views and the paging state through the getters, and update loading, page count and empty state
 * through the setters. onViewAdded also registers the local broadcast receiver, and onDestroyView
 * unregisters it. The list reloads on a swipe, when the detail screen returns RESULT_OK, and on a
 * broadcast carrying a result. Scrolling asks for further pages. The isLoading flag keeps a
 * refresh or page load from starting while another load runs.
 */
package com.zennolix.fragments.diary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.creation.CreateHomework;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.EditDiaryService;
import com.zennolix.networkOperations.NetworkUtils;

import app.fenrotra.activity.presenter.AlmanacPresenter;
import app.fenrotra.activity.presenter.AlmanacPresenterImpl;
import app.fenrotra.activity.presenter.AlmanacView;
import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.core.utils.MessageUtils;
import app.core.utils.EndlessScrollListener;
import app.ui.utils.SpacingItemDecoration;

import java.util.ArrayList;

/**
 * Diary menu: the diary entries (activity type 9), loaded by AlmanacPresenterImpl. Users other
 * than role 5 write one in CreateHomework's diary mode and edit one from its row: AddMoreImage
 * answers request 2000 to HomeScreen, which hands it here, and EditDiaryService sends the edit.
 * The list reloads when the posting or the edit service reports a result.
 */
public class FragmentDiary extends BaseFragment implements AlmanacView {

    private RecyclerView mRecyclerView;
    private View mRootView;
    private SwipeRefreshLayout mSwiperefershView;
    private AlmanacPresenter mAlmanacPresenter;
    private AlmanacAdapter2 mAlmanacAdapter;
    /**
     * getAlmanacList returns this list, and the request-2000 branch finds the entry to edit in it
     * by id.
     */
    private ArrayList<Almanac> mLatestAlmanacList = new ArrayList<>();
    private ProgressBar mDownLoader;
    private LinearLayout llEmptyView;
    /**
     * Set only through setLoading; while it is true, onSwipeRefresh just stops the spinner and
     * onLoadMore does nothing.
     */
    private boolean isLoading = false;
    /**
     * Stays 0 until setTotalPage is called; scrolling only loads more when it is above 1.
     */
    private int total_page = 0;

    /**
     * A broadcast without a "result" extra is ignored. Any result other than 1 shows the failure
     * snackbar, and the list reloads in both cases.
     */
    private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("result")) {
                if (intent.getIntExtra("result", 0) != 1)
                    MessageUtils.showSnackbar(mRootView, R.string.data_saving_failed);
                onSwipeRefresh();
            }
        }
    };

    /**
     * Role 5 is read-only here: it gets no create button, and the adapter is made non-editable.
     */
    private boolean canWrite() {
        return getHomeScreen().userInfo.getRoleId() != 5;
    }

    @Override
    public void callActivityDetail(final Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        // DetailsScreen answers under ACTION_DETAIL, and a RESULT_OK answer triggers a refresh in
        // onActivityResult.
        startActivityForResult(new Intent(mContext, DetailsScreen.class).putExtras(bundle), BaseActivity.ACTION_DETAIL);

        // An unread entry is marked read locally first, so its row redraws at once, and then the
        // server is told.
        if (almanac.getReadStatus() == 0) {
            almanac.setReadStatus(1);
            notityChangedAdapter();
            ApiRequest.updateReadStatus(mContext, getHomeScreen().userInfo, almanac.getId());
        }
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return mLatestAlmanacList;
    }

    @Override
    public HomeScreen getHomeScreen() {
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

    @Override
    public void showBottomLoader() {
        mDownLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void notityChangedAdapter() {
        mAlmanacAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BaseActivity.ACTION_DETAIL && resultCode == Activity.RESULT_OK) {
            onSwipeRefresh();
        } else if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            // The edited text and attachments go to the service; the list shows them once it has
            // reloaded after the service's result.
            int position = CreateHomework.indexOfAlmanacById(mLatestAlmanacList, data.getIntExtra("log_id", 0));
            // A negative index means the log_id is not in the loaded list, and then no edit is
            // sent.
            if (position > -1) {
                Almanac almanac = mLatestAlmanacList.get(position);
                almanac.setDescription(data.getStringExtra("description"));
                // The extra is cast to a list of LogMedia and replaces the entry's attachments in
                // the loaded list itself, not in a copy made here.
                almanac.images = (ArrayList<LogMedia>) data.getSerializableExtra("images");
                almanac.setDate(almanac.createdAt);
                // The modified Almanac object goes to EditDiaryService as an extra.
                mContext.startService(new Intent(mContext, EditDiaryService.class).putExtra("almanac", almanac));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // When the app is not active, an empty layout is inflated in place of the diary list.
        return inflater.inflate(!UserPreferences.getInstance(mContext).isAppActive() ? R.layout.empty_layout :
                R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewAdded, so the receiver stops reporting into a view
        // that is gone.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(sentReceiver);
        // The null check covers a view that is destroyed before onViewAdded created the presenter.
        if (mAlmanacPresenter != null) {
            mAlmanacPresenter.onDestroy();
        }
        super.onDestroyView();
    }

    public void onSwipeRefresh() {
        // A refresh that comes while a load is running is dropped, and only the spinner is turned
        // off, so it does not start on top of that load.
        if (!isLoading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                mSwiperefershView.setRefreshing(true);
                // This is the only place in this class that turns the spinner on; onLoadMore calls
                // the same fetch with true.
                mAlmanacPresenter.fetchActivities(false, "");
            } else {
                mSwiperefershView.setRefreshing(false);
                MessageUtils.showSnackbar(mRootView, R.string.internet);
            }
        } else {
            mSwiperefershView.setRefreshing(false);
        }
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        mRootView = view;
        // onSwipeRefresh and onLoadMore use this presenter, so they rely on onViewAdded having run
        // first.
        mAlmanacPresenter = new AlmanacPresenterImpl(this, 9);
        mSwiperefershView.setOnRefreshListener(this::onSwipeRefresh);
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app's process
        // reach the receiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(sentReceiver, new IntentFilter("com.zennolix.activities.creation"));
    }

    @Override
    public void setAdapter() {
        // The same layout manager is handed to the EndlessScrollListener below.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);

        mAlmanacAdapter = new AlmanacAdapter2(this);
        // Row editing follows the same role check as the create button in setGUI.
        mAlmanacAdapter.setEditable(canWrite());

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        mRecyclerView.setAdapter(mAlmanacAdapter);

        mRecyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // With total_page at 0 or 1, scrolling never fetches, so a diary of one page loads
                // nothing more.
                if (total_page > 1 && !isLoading) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        mAlmanacPresenter.fetchActivities(true, "");
                    } else {
                        MessageUtils.showSnackbar(mRootView, R.string.internet);
                    }
                }
            }
        });
    }

    @Override
    public void setGUI(View mRootView) {
        // The parameter hides the mRootView field; that field is set in onViewAdded, not here.
        mRecyclerView = mRootView.findViewById(R.id.updates);
        mSwiperefershView = mRootView.findViewById(R.id.swiperefersh);
        mDownLoader = mRootView.findViewById(R.id.downLoader);
        llEmptyView = mRootView.findViewById(R.id.llEmptyView);

        // For role 5 the create button is left at its layout visibility and has no click handler.
        if (canWrite()) {
            View createButton = mRootView.findViewById(R.id.ivCreate);
            createButton.setVisibility(View.VISIBLE);
            createButton.setOnClickListener(v -> {
                // The extra named after this class, set to true, is what opens CreateHomework in
                // diary mode; offline, only a toast is shown.
                if (NetworkUtils.isNetworkAvailable(mContext))
                    startActivity(new Intent(mContext, CreateHomework.class).putExtra(FragmentDiary.class.getName(), true));
                else
                    MessageUtils.showToast(mContext, R.string.internet);
            });
        }
    }

    @Override
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // Takes a View visibility constant, so VISIBLE shows the empty-state layout over an empty
        // list.
        llEmptyView.setVisibility(visibility);
    }

    @Override
    public void setTotalPage(int total_page) {
        this.total_page = total_page;
    }
}
