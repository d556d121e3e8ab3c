/*
 * Homework screen with two modes, chosen by the signed-in user's role. Role id 4 sees a list of
 * class specifications from ClassSectionRepository, and createHomework opens the homework creation
 * form from it. Every other role gets an AlmanacPresenterImpl, which fetches homework entries into
 * mLatestAlmanacList and drives this fragment through the AlmanacView callbacks: setLoading,
 * setTotalPage, the loader and empty-view switches, and adapter refresh. Pull-to-refresh and
 * endless scrolling both go through the presenter and are skipped while isLoading is set. Opening
 * an entry marks it read, and the list reloads when the detail screen returns RESULT_OK.
 */
package com.zennolix.fragments.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.creation.CreateHomework;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ClassSpecificationAdapter;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.homework.specifications.HomeworkView;
import com.zennolix.models.Almanac;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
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

@Keep
public class FragmentHomework extends BaseFragment implements AlmanacView, HomeworkView {

    private RecyclerView mRecyclerView;
    private View mRootView;
    private SwipeRefreshLayout mSwiperefershView;
    private AlmanacPresenter mAlmanacPresenter;
    private AlmanacAdapter2 mAlmanacAdapter;
    private ArrayList<Almanac> mLatestAlmanacList = new ArrayList<>();
    private ProgressBar mDownLoader;
    private LinearLayout llEmptyView;
    private MyTextView tvNoRecordFound;
    private boolean isLoading = false;
    private int total_page = 0;
    private ArrayList<Specification> specificationList;


    @Override
    public void callActivityDetail(final Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startActivityForResult(new Intent(mContext, DetailsScreen.class).putExtras(bundle), BaseActivity.ACTION_DETAIL);

        // For an unread entry (read status 0), the local flag change and row refresh run 200 ms
        // later on the UI thread, posted through the refresh view; the server update is sent right
        // away.
        if (almanac.getReadStatus() == 0) {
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
    public void createHomework(Specification specification) {
        // Offline, a toast is shown and the creation form is not opened; the specification travels
        // as a Parcelable "specification" extra.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            Bundle args = new Bundle();
            args.putParcelable("specification", specification);
            startActivity(new Intent(mContext, CreateHomework.class).putExtras(args));
        } else {
            MessageUtils.showToast(mContext,R.string.internet);
        }
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return mLatestAlmanacList;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // The host activity is cast to HomeScreen, so this fragment must be hosted by it; userInfo
        // is read through this method.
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
    public ArrayList<Specification> getSpecifications() {
        return this.specificationList;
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
        mAlmanacAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BaseActivity.ACTION_DETAIL) {
            // Only RESULT_OK from the detail screen reloads the list; a plain back press keeps the
            // current data.
            if (resultCode == Activity.RESULT_OK) {
                onSwipeRefresh();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(!UserPreferences.getInstance(mContext).isAppActive() ? R.layout.empty_layout :
                R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onDestroy() {
        // The presenter is released from both onDestroyView and onDestroy, whichever runs; it is
        // null in the role 4 mode.
        if (mAlmanacPresenter != null) {
            mAlmanacPresenter.onDestroy();
        }
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {

        if (mAlmanacPresenter != null) {
            mAlmanacPresenter.onDestroy();
        }
        super.onDestroyView();
    }

    public void onSwipeRefresh() {
        // While a load is running no second request is made, but the spinner that the gesture
        // turned on is stopped. This call passes false to fetchActivities, while the scroll
        // listener passes true.
        if (! isLoading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                mSwiperefershView.setRefreshing(true);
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
        if (getHomeScreen().userInfo.getRoleId() == 4) {

            // Specifications come from the repository instance built from the user's stored
            // specification value.
            specificationList = ClassSectionRepository.getInstance(getHomeScreen().userInfo.getSpecification()).getSpecifications();
            setGUI(view);
            setClassSpecificationAdapter();

        } else {
            mAlmanacPresenter = new AlmanacPresenterImpl(this, 3);
            // mSwiperefershView is assigned only in setGUI, and this branch never calls setGUI
            // itself, so this call relies on setGUI having already run for the new root view.
            setPullToRefreshListener();
        }
    }

    @Override
    public void setAdapter() {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);


        mRecyclerView.setLayoutManager(layoutManager);

        mAlmanacAdapter = new AlmanacAdapter2(this);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        mRecyclerView.setAdapter(mAlmanacAdapter);

        mRecyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Next pages are requested only when the presenter reported more than one page and
                // no load is running. With total_page at 1, or at its initial 0, scrolling never
                // fetches more. The page and totalItemsCount arguments are not used.
                if (total_page > 1) {

                    if (!FragmentHomework.this.isLoading()) {

                        if (NetworkUtils.isNetworkAvailable(mContext)) {
                            mAlmanacPresenter.fetchActivities(true, "");
                        } else {
                            MessageUtils.showSnackbar(mRootView, R.string.internet);
                        }
                    }
                }
            }
        });
    }

    public void setClassSpecificationAdapter() {
        // No presenter exists in this mode, so pull-to-refresh is switched off; onSwipeRefresh
        // would have nothing to call.
        mSwiperefershView.setEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        mRecyclerView.setAdapter(new ClassSpecificationAdapter(this));
    }

    @Override
    public void setGUI(View mRootView) {
        mRecyclerView = mRootView.findViewById(R.id.updates);
        mSwiperefershView = mRootView.findViewById(R.id.swiperefersh);
        mDownLoader = mRootView.findViewById(R.id.downLoader);
        tvNoRecordFound = mRootView.findViewById(R.id.tvNoRecord);
        // The empty-state text is set here; llEmptyView is toggled later through
        // setNoRecordVisibility.
        tvNoRecordFound.setText(R.string.no_homework_assigned_today);
        llEmptyView = mRootView.findViewById(R.id.llEmptyView);

    }

    @Override
    public void setLoading(boolean loading) {
        // Written by the presenter; onSwipeRefresh and the scroll listener read it to block
        // overlapping fetches.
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
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setTotalPage(int total_page) {
        // Page count reported by the presenter; the scroll listener fetches more only when it is
        // above 1.
        this.total_page = total_page;
    }

    @Override
    public void showBottomLoader() {
        mDownLoader.setVisibility(View.VISIBLE);
    }
}
