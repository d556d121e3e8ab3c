/*
 * Shows school events through the AlmanacView contract: AlmanacPresenterImpl, built with activity
 * type 6, drives the loading and calls back into this fragment to find its views, build the
 * adapter and set the loading flag, page count, empty view and bottom loader. The fragment owns
 * the almanacs list that the presenter fills and AlmanacAdapter2 reads. Paging comes from the
 * scroll listener; a full reload comes from swipe-to-refresh or from a detail screen returning
 * RESULT_OK. The loading flag, set through setLoading, keeps both paths from starting a fetch
 * while one is running.
 */
package app.core.fragments.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;
import app.fenrotra.activity.presenter.AlmanacPresenter;
import app.fenrotra.activity.presenter.AlmanacPresenterImpl;
import app.fenrotra.activity.presenter.AlmanacView;
import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

import java.util.ArrayList;

/**
 * School events (menu 8): the almanac list of activity type 6, which AlmanacPresenterImpl loads
 * through its event path and AlmanacAdapter2 shows with its event rows.
 */
public class EventsFragment extends BaseFragment implements AlmanacView {
    /**
     * Returned by getAlmanacList, so the presenter and the adapter work on this one list.
     */
    private final ArrayList<Almanac> almanacs = new ArrayList<>();
    private AlmanacPresenter presenter;
    private AlmanacAdapter2 adapter;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar loader;
    private LinearLayout emptyView;
    /**
     * Set through setLoading; the refresh and scroll handlers read it to skip a fetch while one is
     * running.
     */
    private boolean loading;
    /**
     * Set through setTotalPage; the next page is asked for only when this is above 1.
     */
    private int totalPages;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        boolean isAppActive = UserPreferences.getInstance(mContext).isAppActive();
        // An inactive app gets empty_layout instead of the almanac list layout.
        return inflater.inflate(isAppActive ? R.layout.fragment_almanac_updates : R.layout.empty_layout, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        // The constructor calls setGUI and setAdapter, then loads the first page of type 6.
        presenter = new AlmanacPresenterImpl(this, 6);
        // Must follow the presenter's construction, since swipeRefreshLayout is only assigned in
        // setGUI and would still be null before it.
        swipeRefreshLayout.setOnRefreshListener(this::onSwipeRefresh);
    }

    private void onSwipeRefresh() {
        // A pull during a running load just stops the pull's spinner instead of fetching a second
        // time.
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (NetworkUtils.isNetworkAvailable(mContext)) {
            swipeRefreshLayout.setRefreshing(true);
            // false means not paging, so the first page is fetched again.
            presenter.fetchActivityType6(false, "");
        } else {
            swipeRefreshLayout.setRefreshing(false);
            // Without a network the pull ends at once with the no-internet message.
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail screen opened by callActivityDetail that returns RESULT_OK goes down the same
        // path as a pull, reloading the first page.
        if (requestCode == BaseActivity.ACTION_DETAIL && resultCode == Activity.RESULT_OK) {
            onSwipeRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        // presenter is only set in onViewAdded, so it may still be null here.
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacs;
    }

    @Override
    public void callActivityDetail(Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        // The almanac travels as a Serializable extra under "almanac"; the request code ties the
        // result back to onActivityResult.
        startActivityForResult(new Intent(mContext, DetailsScreen.class).putExtras(bundle), BaseActivity.ACTION_DETAIL);
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPages = totalPage;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // visibility is a View constant such as View.VISIBLE or View.GONE.
        emptyView.setVisibility(visibility);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void showBottomLoader() {
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBottomLoader() {
        loader.setVisibility(View.GONE);
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Casts the host activity, so this throws ClassCastException unless the fragment sits in a
        // HomeScreen.
        return (HomeScreen) getActivity();
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void setGUI(View view) {
        // The presenter calls this on the root view before any of these view fields are used.
        recyclerView = view.findViewById(R.id.updates);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        loader = view.findViewById(R.id.downLoader);
        emptyView = view.findViewById(R.id.llEmptyView);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void setAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new AlmanacAdapter2(this);
        recyclerView.setAdapter(adapter);
        // The next page is asked for when the list can't scroll further down; the last item's
        // sync date is the cursor.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) false means
                // the bottom is reached. For example, with totalPages 3, a non-empty list and no
                // load running, reaching the bottom asks for the next page.
                if (dy > 0 && !loading && totalPages > 1 && !almanacs.isEmpty()
                        && !rv.canScrollVertically(1) && NetworkUtils.isNetworkAvailable(mContext)) {
                    // true means paging, so the next page after the current list is asked for.
                    presenter.fetchActivityType6(true, "");
                }
            }
        });
    }
}
