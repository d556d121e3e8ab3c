/*
 * Shows almanac entries in a RecyclerView loaded by AlmanacPresenterImpl, with pull-to-refresh, an
 * optional date filter and a bottom loader. The fragment owns almanacList, exposed through
 * AlmanacView, and a loading flag that only setLoading changes. Only one fetch runs at a time; a
 * date picked or cleared mid-load sets refreshPending, and setLoading starts the fetch for it when
 * the running load ends. setGUI and setAdapter are not called here, yet swipeRefresh must be bound
 * before onViewAdded calls setPullToRefreshListener. Opening an entry starts the details screen
 * for a result and marks an unread entry read, both locally and on the server.
 */
package app.ui.almanac;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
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

import app.ui.base.BaseFragment;
import app.fenrotra.activity.presenter.AlmanacPresenter;
import app.fenrotra.activity.presenter.AlmanacPresenterImpl;
import app.fenrotra.activity.presenter.AlmanacView;
import app.prefs.UserPreferences;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;
import app.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AlmanacFragment extends BaseFragment implements AlmanacView {
    private View rootView;
    private AlmanacAdapter2 adapter;
    private ArrayList<Almanac> almanacList = new ArrayList<>();
    /**
     * While true, onSwipeRefresh stops the spinner instead of starting a second fetch.
     */
    private boolean loading = false;
    private AlmanacPresenter presenter;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar bottomLoader;

    private LinearLayout noRecordLayout;

    private MyTextView filterText;
    private ImageView clearIcon;

    private DatePickerDialog datePicker;
    /**
     * Empty means no filter; otherwise it has the form "yyyy-MM-dd 00:00:00" and is passed
     * unchanged to every fetch.
     */
    private String selectedDate = "";
    /**
     * Set when a date is picked or cleared while a request runs; the load for it then starts once
     * that request ends.
     */
    private boolean refreshPending = false;

    @Override
    public void callActivityDetail(final Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        Intent intent = new Intent(mContext, DetailsScreen.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, BaseActivity.ACTION_DETAIL);

        // Only entries with read status 0 are changed: the server update goes out immediately,
        // while the local flag and the redraw follow 200 ms later on the UI thread.
        if (almanac.getReadStatus() == 0) {
            swipeRefresh.postDelayed(new Runnable() {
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
     * Only empties the list; callers must notify the adapter themselves.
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
        return swipeRefresh;
    }

    @Override
    public void hideBottomLoader() {
        bottomLoader.setVisibility(View.GONE);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the details screen reloads the list; any other code leaves it as
        // it is.
        if (requestCode == BaseActivity.ACTION_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                onSwipeRefresh();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        UserPreferences userPreferences = UserPreferences.getInstance(mContext);

        int layout;

        // For an inactive app an empty layout is inflated and BaseFragment skips onViewAdded, so
        // no presenter or listener is set up.
        if (userPreferences.isAppActive()) {
            layout = R.layout.fragment_almanac_updates;
        } else {
            layout = R.layout.empty_layout;

        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onDestroy() {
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

    public void onSwipeRefresh() {
        // Passes the current selectedDate, so a pull-to-refresh keeps the active filter; while a
        // load runs it only stops the spinner.
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(true);
                presenter.fetchActivitiesWithSpec(false, selectedDate, null);
            } else {
                swipeRefresh.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        this.rootView = view;
        // The presenter must exist before the refresh listener is set, since onSwipeRefresh calls
        // it.
        presenter = new AlmanacPresenterImpl(11, this);
        setPullToRefreshListener();
    }

    @Override
    public void setTotalPage(int totalPage) {

    }

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }

    public void showDatePicker() {
        // Any open picker is dismissed before a new one replaces it, and the new one opens on
        // today's date.
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }

        // Get Current Date
        final Calendar c = Calendar.getInstance(Locale.ENGLISH);
        c.setTimeInMillis(System.currentTimeMillis());

        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        datePicker = new DatePickerDialog(mContext,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added before padding; monthOfYear 2
                        // and dayOfMonth 5 give "03" and "05", making selectedDate "Y-03-05
                        // 00:00:00", while the label shows only "Y-03-05".
                        String mm = "";
                        if (monthOfYear + 1 > 9) {
                            mm = (monthOfYear + 1) + "";
                        } else {
                            mm = "0" + (monthOfYear + 1);
                        }
                        String dd = "";
                        if (dayOfMonth > 9) {
                            dd = dayOfMonth + "";
                        } else {
                            dd = "0" + dayOfMonth;
                        }
                        selectedDate = year + "-" + mm
                                + "-" + dd + " 00:00:00";

                        filterText.setText(year + "-" + mm + "-" + dd);

                        // Old rows are cleared before the refetch. If a load is already running,
                        // the fetch for the new date starts once it ends.
                        clearData();
                        adapter.notifyDataSetChanged();
                        clearIcon.setVisibility(View.VISIBLE);
                        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                        // Records whether a load is running: if so, onSwipeRefresh only stops the
                        // spinner and setLoading(false) starts the fetch later; if not,
                        // onSwipeRefresh fetches now and the flag stays false.
                        refreshPending = loading;
                        onSwipeRefresh();
                    }
                }, mYear, mMonth, mDay);
        datePicker.show();

        // Calendar months are zero-based, so month 0 is January; if the current year is Y, the
        // earliest pickable day is 1 January of Y-1 and the latest is now.
        c.set(mYear - 1, 0, 1);
        datePicker.getDatePicker().setMinDate(c.getTimeInMillis());
        datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
    }

    @Override
    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        // Every adapter call in this fragment, including the date and clear handlers, assumes this
        // has already run.
        adapter = new AlmanacAdapter2(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void setGUI(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        bottomLoader = (ProgressBar) view.findViewById(R.id.downLoader);
        MyTextView errorMsg = (MyTextView) view.findViewById(R.id.tvNoRecord);
        errorMsg.setText(R.string.record_not_found);
        noRecordLayout = (LinearLayout) view.findViewById(R.id.llEmptyView);
        filterText = (MyTextView) view.findViewById(R.id.tvFilter);

        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_icon, 0);

        clearIcon = (ImageView) view.findViewById(R.id.ivClose);
        clearIcon.setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.cross_icon, android.R.color.white));

        filterText.setVisibility(View.VISIBLE);
        filterText.setText("");
        filterText.setHint("Filter by date (optional)");
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both views ignore taps for 150 ms, so a quick second tap cannot reopen the
                // picker or clear again straight away.
                filterText.setClickable(false);
                v.setClickable(false);

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterText.setClickable(true);
                        v.setClickable(true);
                    }
                }, 150);

                // An empty selectedDate makes the next fetch unfiltered, and the calendar icon
                // removed when a date was picked comes back.
                selectedDate = "";

                filterText.setText("");
                clearData();
                adapter.notifyDataSetChanged();
                clearIcon.setVisibility(View.GONE);
                filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_icon, 0);

                refreshPending = loading;
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
        // The flag is reset before anything is posted, so the pending fetch starts only once. The
        // list is cleared again to drop rows the finished load added for the old filter, and the
        // fetch runs on a later UI turn, after this call returns.
        if (!loading && refreshPending) {
            refreshPending = false;
            swipeRefresh.post(() -> {
                clearData();
                notityChangedAdapter();
                onSwipeRefresh();
            });
        }
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        noRecordLayout.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }
}
