/*
 * Shows almanac entries in a list that loads page by page through a presenter, which talks back
 * through the AlmanacView callbacks to read the shared list and to set the loading flag and page
 * count. Pull-to-refresh, picking a date, clearing the date and an OK result from the details
 * screen all lead to onSwipeRefresh. That method starts a fresh first-page fetch only when no
 * request is running and the network is up. A date picked or cleared while a request runs is
 * remembered and replayed from setLoading once the presenter reports the end of that request.
 * onViewAdded creates the presenter, and setGUI and setAdapter fill the view fields, so all of
 * them must run before any refresh path.
 */
package app.almanac;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.fenrotra.activity.presenter.AlmanacPresenter;
import app.fenrotra.activity.presenter.AlmanacPresenterImpl;
import app.fenrotra.activity.presenter.AlmanacView;
import app.ui.base.BaseFragment;
import app.prefs.UserPreferences;
import app.core.utils.EndlessScrollListener;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;
import app.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlmanacFragment extends BaseFragment implements AlmanacView {

    private RecyclerView recyclerView;
    /**
     * Cleared in place rather than replaced, so every holder of the reference returned by
     * getAlmanacList sees the same list.
     */
    private ArrayList<Almanac> almanacList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar bottomLoader;
    private LinearLayout emptyView;
    private AlmanacAdapter2 adapter;
    private View rootView;
    /**
     * True while a fetch runs; changed only through setLoading, and checked by onSwipeRefresh and
     * the load-more listener.
     */
    private boolean loading = false;
    /**
     * Page count reported through setTotalPage; load-more runs only when it is above 1.
     */
    private int totalPage = 0;
    private DatePickerDialog datePickerDialog;
    /**
     * Empty means no filter; otherwise holds the picked day as "yyyy-MM-dd 00:00:00", and paging
     * is off while it is set.
     */
    private String dateFilter = "";
    /**
     * Set when a date is picked or cleared while a request runs; the load for it then starts once
     * that request ends.
     */
    private boolean refreshPending = false;
    private ImageView clearFilterButton;
    private MyTextView filterText;
    private AlmanacPresenter presenter;


    @Override
    public void callActivityDetail(final Almanac almanac) {
        Bundle b = new Bundle();
        b.putSerializable("almanac", almanac);
        startActivityForResult(new Intent(mContext, DetailsScreen.class).putExtras(b), BaseActivity.ACTION_DETAIL);
        if (almanac.getReadStatus() == 0) {
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    almanac.setReadStatus(1);
                    notityChangedAdapter();
                }
            }, 200);
            ApiRequest.updateReadStatus(mContext, getHomeScreen().userInfo, almanac.getId());
        }
    }

    /**
     * Does not notify the adapter; callers do that themselves.
     */
    public void clearData() {
        almanacList.clear();
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacList;
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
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
        bottomLoader.setVisibility(View.GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the details screen reloads the list from the first page.
        if (requestCode == BaseActivity.ACTION_DETAIL && resultCode == Activity.RESULT_OK)
            onSwipeRefresh();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates a placeholder layout instead of the list when the stored preferences say the
        // app is not active.
        return inflater.inflate((!UserPreferences.getInstance(mContext).isAppActive()) ?
                R.layout.empty_layout : R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onDestroy() {
        // Presenter teardown is reached from both onDestroyView and onDestroy; presenter is null
        // if onViewAdded never ran.
        if (presenter != null)
            presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null)
            presenter.onDestroy();
        super.onDestroyView();
    }

    /**
     * When a request is already running, this only stops the spinner, and the caller's
     * refreshPending flag makes setLoading replay the load later. When the network is up, it shows
     * the spinner and asks for the first page: false marks a fresh load, while load-more passes
     * true. Offline, it stops the spinner and shows a snackbar.
     */
    public void onSwipeRefresh() {
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.fetchActivitiesWithSpec(false, dateFilter, null);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showSnackbar(rootView, R.string.internet);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        this.rootView = view;
        // The presenter exists only from here on, so any path that calls it must come after this.
        presenter = new AlmanacPresenterImpl(14, this);
        setPullToRefreshListener();
    }

    /**
     * Dismisses any picker already showing and opens a new one on today's date.
     */
    public void showDatePicker() {
        if (datePickerDialog != null && datePickerDialog.isShowing())
            datePickerDialog.dismiss();
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is 0-based, so it is shifted by one and zero-padded: 2 gives "03", 9
                // gives "10"; a day of 7 gives "07".
                String m = monthOfYear + 1 > 9 ? "" + (monthOfYear + 1) : "0" + (monthOfYear + 1);
                String d = dayOfMonth > 9 ? "" + dayOfMonth : "0" + dayOfMonth;
                // Example: year Y, month index 2 and day 7 give the filter "Y-03-07 00:00:00" and
                // the label "Y-03-07".
                dateFilter = year + "-" + m + "-" + d + " 00:00:00";
                filterText.setText(year + "-" + m + "-" + d);
                clearData();
                adapter.notifyDataSetChanged();
                clearFilterButton.setVisibility(View.VISIBLE);
                // Removes the calendar icon while a filter is set; the clear button shows instead.
                filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // If a request is running, onSwipeRefresh below only stops the spinner, so this
                // flag makes setLoading rerun the load for the new filter when that request ends.
                refreshPending = loading;
                onSwipeRefresh();
            }
        }, year, month, dayOfMonth);

        datePickerDialog.show();
        // earliest selectable date is January 1st of the previous year
        calendar.set(year - 1, 0, 1);
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        // The upper bound is now, so days after today cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
    }

    @Override
    public void setAdapter() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new AlmanacAdapter2(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // Pages beyond the first are fetched only when more than one page exists, nothing
                // is running and no date filter is set.
                if (totalPage > 1 && !isLoading() && TextUtils.isEmpty(dateFilter)) {
                    if (NetworkUtils.isNetworkAvailable(mContext))
                        presenter.fetchActivitiesWithSpec(true, dateFilter, null);
                    else MessageUtils.showSnackbar(rootView, R.string.internet);
                }
            }
        });
    }

    @Override
    public void setGUI(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        bottomLoader = (ProgressBar) view.findViewById(R.id.downLoader);
        MyTextView noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.record_not_found);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        filterText = (MyTextView) view.findViewById(R.id.tvFilter);
        // The calendar icon on the right marks the filter as unset.
        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_icon, 0);
        clearFilterButton = (ImageView) view.findViewById(R.id.ivClose);
        clearFilterButton.setImageDrawable(ViewUtils.tintDrawable(mContext,
                R.drawable.cross_icon, android.R.color.white));

        filterText.setVisibility(View.VISIBLE);
        filterText.setText("");
        filterText.setHint("Filter by date (optional)");
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        clearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both the label and the clear button ignore taps for 150 ms after a clear.
                filterText.setClickable(false);
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterText.setClickable(true);
                        v.setClickable(true);
                    }
                }, 150);
                dateFilter = "";
                filterText.setText("");
                clearData();
                adapter.notifyDataSetChanged();
                clearFilterButton.setVisibility(View.GONE);
                filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_icon, 0);
                // Same replay rule as after a date pick: a clear made during a request reloads
                // once that request ends.
                refreshPending = loading;
                onSwipeRefresh();

            }
        });
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!loading && refreshPending) {
            refreshPending = false;
            swipeRefreshLayout.post(() -> {
                clearData();
                notityChangedAdapter();
                onSwipeRefresh();
            });
        }
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        this.emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        onSwipeRefresh();
                    }
                }
        );
    }

    @Override
    public void setTotalPage(int totalPage) {
        // Stored only; the load-more listener reads it.
        this.totalPage = totalPage;
    }

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }


}
