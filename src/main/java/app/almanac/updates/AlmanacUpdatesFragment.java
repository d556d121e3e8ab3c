/*
 * Shows a pull-to-refresh, endlessly scrolling list of almanac entries with a type filter popup
 * and a date-range dialog; an AlmanacPresenter does the fetching and drives the view back through
 * the AlmanacView callbacks. The list, the `loading` flag, the page count and the `dateRange`
 * string are shared state that both the fragment's handlers and the presenter's callbacks read or
 * set. A filter or range change made while a request runs is deferred through `refreshPending` and
 * replayed when setLoading(false) arrives. Opening an entry marks it read locally and on the
 * server, and a RESULT_OK from the detail screen triggers a reload.
 */
package app.almanac.updates;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.common.ESchoolApp;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;
import app.fenrotra.activity.presenter.AlmanacPresenter;
import app.fenrotra.activity.presenter.AlmanacPresenterImpl;
import app.fenrotra.activity.presenter.AlmanacView;
import app.core.utils.EndlessScrollListener;
import app.core.utils.MessageUtils;
import app.core.utils.Logger;
import app.ui.utils.SpacingItemDecoration;
import app.prefs.UserPreferences;

import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AlmanacUpdatesFragment extends BaseFragment implements AlmanacView {

    /**
     * The list shown by the adapter; getAlmanacList hands out this same object rather than a copy.
     */
    private ArrayList<Almanac> almanacs = new ArrayList<>();
    /**
     * Mirrors the presenter's request state as reported through setLoading; while true, refreshes
     * and load-more calls are refused.
     */
    private boolean loading = false;
    private RecyclerView recyclerView;
    private AlmanacAdapter2 adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar loader;

    /**
     * Last page count reported through setTotalPage; load-more is attempted only while it is above
     * 1.
     */
    private int totalPages = 0;
    /**
     * Kept from onCreateView so showDateRangeDialog can inflate the calendar layout later.
     */
    private LayoutInflater inflater;

    private AlmanacPresenter presenter;
    /**
     * Empty string means no date filter; otherwise it has the form YYYY-MM-DD--YYYY-MM-DD built in
     * applyDateRange, and it is passed to every fetch.
     */
    private String dateRange = "";
    /**
     * Set when the type or date range changes while a request runs; the load for it then starts
     * once that request ends.
     */
    private boolean refreshPending = false;
    private View rootView;
    private LinearLayout emptyView;
    private MyTextView filterView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // When the app is not active, a plain empty layout is inflated instead of the list screen.
        boolean isAppActive = UserPreferences.getInstance(mContext).isAppActive();
        return inflater.inflate(!isAppActive ? R.layout.empty_layout : R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewAdded(view, savedInstanceState);
        rootView = view;
        // The second argument 0 matches type code 0, which the filter menu labels "All".
        presenter = new AlmanacPresenterImpl(this, 0);
        // Needs swipeRefreshLayout to be assigned already, via setGUI; if it is still null here
        // this call throws.
        setPullToRefreshListener();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail screen opened from callActivityDetail that finishes with RESULT_OK causes a
        // full refresh; any other result leaves the list as it is.
        if (requestCode == BaseActivity.ACTION_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                onSwipeRefresh();
            }
        }
    }

    @Override
    public void callActivityDetail(final Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startActivityForResult(new Intent(mContext, DetailsScreen.class).putExtras(bundle), BaseActivity.ACTION_DETAIL);
        // Only unread entries (status 0) are changed: the local flag is flipped 200 ms later,
        // after the detail screen has started opening, and a separate request reports the read to
        // the server.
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

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
        // Replays a filter or range change made during the request that just ended. The work is
        // posted so that it runs after the current callback returns: it empties the list, redraws
        // the adapter, then starts a fresh load now that `loading` is false.
        if (!loading && refreshPending) {
            refreshPending = false;
            swipeRefreshLayout.post(() -> {
                clearData();
                adapter.notifyDataSetChanged();
                onSwipeRefresh();
            });
        }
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
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    /**
     * Empties the shared list in place without notifying the adapter; the caller must call
     * notifyDataSetChanged itself.
     */
    public void clearData() {

        almanacs.clear();
    }

    /**
     * Starts a first-page fetch with the current `dateRange`, showing the refresh spinner. If a
     * request is already running, it only stops the spinner started by the swipe gesture. When
     * offline, it stops the spinner and shows the internet message instead.
     */
    public void onSwipeRefresh() {
        if (!loading) {
            if (NetworkUtils.isOnline(mContext)) {

                swipeRefreshLayout.setRefreshing(true);
                presenter.fetchActivities(false, dateRange);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }


        } else {
            swipeRefreshLayout.setRefreshing(false);
        }

    }


    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * The presenter is told to tear down both here and in onDestroyView, so its onDestroy can run
     * more than once for one fragment.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPages = totalPage;

    }

    public boolean isLoading() {

        return loading;
    }

    @Override
    public void setAdapter() {
        // Builds a new layout manager, adapter, decoration and scroll listener each time it is
        // called, so repeated calls stack up decorations and scroll listeners on the same
        // RecyclerView.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AlmanacAdapter2(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        recyclerView.setAdapter(adapter);
        // Set on scroll listener
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // Load-more passes true as the first argument to fetchActivities, while
                // onSwipeRefresh passes false. It is skipped while a request runs or when only one
                // page exists.
                if ((totalPages > 1) && !isLoading()) {
                    if (NetworkUtils.isOnline(mContext)) {
                        presenter.fetchActivities(true, dateRange);
                    } else {
                        MessageUtils.showMessage(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    private void onDateClick(View v) {
        // Greys out and disables the date icon for 200 ms, so a quick second tap cannot open a
        // second dialog.
        v.setClickable(false);
        v.setAlpha(.5f);
        ((View) v).postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
                v.setAlpha(1);
            }
        }, 200);
        showDateRangeDialog();
    }

    private void showFilterMenu(View v) {
        // Uses the same 200 ms disable-and-dim step as onDateClick, to guard against a double tap
        // on the filter icon.
        v.setClickable(false);
        v.setAlpha(.5f);
        ((View) v).postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
                v.setAlpha(1);
            }
        }, 200);
        PopupMenu popupMenu = new PopupMenu(mContext, v);

        popupMenu.getMenu().add("All");
        popupMenu.getMenu().add("Event");
        // Homework and Message appear only when ESchoolApp.hasLmRestrictions is false; All, Event
        // and Notice are always offered.
        if (!ESchoolApp.hasLmRestrictions) {
            popupMenu.getMenu().add("Homework");
            popupMenu.getMenu().add("Message");
        }
        popupMenu.getMenu().add("Notice");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The label is updated even when the chosen type equals the current one. A date
                // range, if set, goes on a second line.
                filterView.setText(TextUtils.isEmpty(dateRange) ? item.getTitle() : item.getTitle() + "\nDate range: " + dateRange);
                // Filter types: 0 all, 1 notice, 3 homework, 4 message, 6 event, 23 news letter
                int type;
                // Maps the menu title to the presenter's type code. Any title not matched,
                // including "Notice", falls through to 1. For example, choosing "Homework" gives
                // 3.
                if (item.getTitle().equals("All")) {
                    type = 0;
                } else if (item.getTitle().equals("Event")) {
                    type = 6;
                } else if (item.getTitle().equals("Homework")) {
                    type = 3;
                } else if (item.getTitle().equals("News Letter")) {
                    type = 23;
                } else if (item.getTitle().equals("Message")) {
                    type = 4;
                } else {
                    type = 1;
                }
                // Choosing the type that is already active does nothing. Otherwise the list is
                // emptied at once. If a request is running, refreshPending is set so that
                // setLoading(false) reloads later; if not, onSwipeRefresh fetches right away.
                if (presenter.getActivityType() != type) {
                    presenter.setActivityType(type);
                    almanacs.clear();
                    adapter.notifyDataSetChanged();
                    refreshPending = loading;
                    onSwipeRefresh();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public void showDateRangeDialog() {
        // Passing null as the parent inflates the layout without a parent's layout params; the
        // dialog then owns the view.
        View alertDialogContent = inflater.inflate(R.layout.dialog_calendarview, null);
        final MaterialCalendarView materialCalendarView = (MaterialCalendarView) alertDialogContent.findViewById(R.id.calendarView);

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.select_date_range)
                .setView(alertDialogContent)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> applyDateRange(materialCalendarView, dialog1, which))
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton("Remove Filter", (dialog1, which) -> clearDateRange(dialog1, which))
                .create();
        // The neutral button is coloured in onShow because AlertDialog.getButton returns null
        // until the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.orange));
            }
        });

        materialCalendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        MaterialCalendarView.StateBuilder builder = materialCalendarView.state().edit();
        // Limits selection to the span from 1 January two years before the current year up to
        // today. Calendar.JANUARY is 0, which matches the 0-based months that applyDateRange adds
        // 1 to.
        builder.setMinimumDate(CalendarDay.from(Calendar.getInstance(Locale.ENGLISH).get(Calendar.YEAR) - 2, Calendar.JANUARY, 1));
        builder.setMaximumDate(CalendarDay.today());
        builder.commit();
        dialog.show();

    }

    private void applyDateRange(MaterialCalendarView materialCalendarView, DialogInterface arg0, int arg1) {
        Logger.log("getSelectedDates:" + materialCalendarView.getSelectedDates().size());
        // Pressing OK with nothing selected keeps the current range. The first and last selected
        // days are taken as the two ends of the range.
        if (materialCalendarView.getSelectedDates().size() > 0) {
            List<CalendarDay> dates = materialCalendarView.getSelectedDates();
            CalendarDay startDay = dates.get(0);
            CalendarDay endDay = dates.get(dates.size() - 1);

            // Converts the 0-based month to 1-based and pads it to two digits; month index 2
            // becomes "03" and day 5 becomes "05". The end day is padded the same way, giving
            // YYYY-MM-DD--YYYY-MM-DD.
            String startMonth = startDay.getMonth() + 1 > 9 ? (startDay.getMonth() + 1 + "") : "0" + (startDay.getMonth() + 1);
            String startDate = startDay.getDay() > 9 ? (startDay.getDay() + "") : "0" + startDay.getDay();
            String endMonth = endDay.getMonth() + 1 > 9 ? endDay.getMonth() + 1 + "" : "0" + (endDay.getMonth() + 1);
            String endDate = endDay.getDay() > 9 ? endDay.getDay() + "" : "0" + endDay.getDay();
            String dateRangeNew = TextUtils.concat(String.valueOf(startDay.getYear()), "-", startMonth, "-", startDate, "--", String.valueOf(endDay.getYear()), "-", endMonth, "-", endDate).toString();
            // An unchanged range does not refetch. Unlike the type filter, a new range does not
            // empty the list first; the reload or the deferred replay in setLoading handles what
            // is shown.
            if (!this.dateRange.equalsIgnoreCase(dateRangeNew)) {
                this.dateRange = dateRangeNew;
                filterView.setText(getFilterTitle(presenter.getActivityType()) + "\nDate range: " + dateRange);

                refreshPending = loading;
                onSwipeRefresh();
            }


        }
    }

    private void clearDateRange(DialogInterface arg0, int arg1) {
        // Only acts when a range is set, so "Remove Filter" with no range active sends no request.
        if (!TextUtils.isEmpty(dateRange)) {
            this.dateRange = "";
            filterView.setText(getFilterTitle(presenter.getActivityType()));
            refreshPending = loading;
            onSwipeRefresh();
        }
    }

    /**
     * Reverse of the mapping in showFilterMenu, used to rebuild the label after a date change.
     * Unknown codes, including 0, give "All".
     */
    private String getFilterTitle(int filterType) {
        String type = "All";
        switch (filterType) {
            case 4:
                type = "Message";
                break;
            case 1:
                type = "Notice";
                break;
            case 3:
                type = "Homework";
                break;
            case 6:
                type = "Event";
                break;
            case 23:
                type = "News Letter";
                break;

        }
        return type;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Throws ClassCastException if the host activity is not a HomeScreen; callActivityDetail
        // depends on it for userInfo.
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
    public ArrayList<Almanac> getAlmanacList() {

        return almanacs;
    }


    @Override
    public void setGUI(View view) {


        // Every view the other methods use (list, refresher, bottom loader, empty view, filter
        // label) is looked up here, so this must run before any of them.
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        loader = (ProgressBar) view.findViewById(R.id.downLoader);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        filterView = (MyTextView) view.findViewById(R.id.tvFilter);
        filterView.setLineSpacing(0, 1.3F);
        ImageView ivDate = (ImageView) view.findViewById(R.id.ivDate);
        ImageView ivFilter = (ImageView) view.findViewById(R.id.ivFilter);
        filterView.setVisibility(View.VISIBLE);
        ivDate.setVisibility(View.VISIBLE);
        ivFilter.setVisibility(View.VISIBLE);
        // Clears the label's compound drawables and removes the ALIGN_BOTTOM anchor from both
        // icons (passing 0 as the anchor removes the rule). Both icons then get the same size_8
        // top margin.
        filterView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        RelativeLayout.LayoutParams filterLayoutParams = (RelativeLayout.LayoutParams) ivFilter.getLayoutParams();
        filterLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        filterLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.size_8);
        RelativeLayout.LayoutParams dateLayoutParams = (RelativeLayout.LayoutParams) ivDate.getLayoutParams();
        dateLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        dateLayoutParams.topMargin = filterLayoutParams.topMargin;



        // The icons open the popup and the dialog; each handler disables its icon for 200 ms
        // first.
        ivFilter.setOnClickListener(v -> showFilterMenu(v));
        ivDate.setOnClickListener(v -> onDateClick(v));

    }


}
