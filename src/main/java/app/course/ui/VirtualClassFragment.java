/*
 * Lists Almanac entries with pull-to-refresh and endless scrolling, while an AlmanacPresenterImpl
 * created in onViewAdded fetches pages and calls back through the VirtualClassView methods.
 * Filters for a class section, a paper and a date come from two bottom sheets and a date picker.
 * Each change rebuilds the filter label and reloads. If a load is already running, refreshPending
 * defers the reload until setLoading(false). An optional theme, week and day panel blocks every
 * refresh while it is visible and hides itself once all three are picked. The views found in
 * setGUI and the presenter must both exist before onSwipeRefresh can run, since it uses
 * swipeRefresh and presenter directly.
 */
package app.course.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.KeyValue;
import com.zennolix.models.Paper;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;
import app.fenrotra.activity.presenter.AlmanacPresenter;
import app.fenrotra.activity.presenter.AlmanacPresenterImpl;
import app.prefs.UserPreferences;
import app.core.utils.EndlessScrollListener;
import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;
import app.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class VirtualClassFragment extends BaseFragment implements VirtualClassView {

    /**
     * The list the presenter fills through getAlmanacList. Every filter change or deferred reload
     * clears it and redraws the adapter before fetching again.
     */
    private final ArrayList<Almanac> almanacList = new ArrayList<>();
    private View rootView;
    private LayoutInflater inflater;
    private RecyclerView almanacRecyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar bottomLoader;
    private MyTextView filterText;
    private ImageView filterIcon, cancelIcon, dateIcon, paperIcon;
    private AlmanacAdapter2 adapter;
    private LinearLayout themeWeeksDaysLayout, emptyView;
    private ProgressBar themeLoader;

    //selection options
    private ThemeAdapter themeAdapter;
    private LinearLayout llQuizThemes;
    private RecyclerView selectionList;
    private DatePickerDialog datePicker;
    private BottomSheetDialog bottomSheet;
    private MyTextView selectOptionText, themeText, weekText, dayText;


    /**
     * Changed only through setLoading. While true, onSwipeRefresh just stops the spinner and
     * onLoadMore asks for nothing.
     */
    private boolean loading = false;
    /**
     * Set when a filter changes while a load runs. That load's reply is for the old filter, so
     * the new one's load starts once it ends.
     */
    private boolean refreshPending = false;
    /**
     * Endless scrolling requests another page only when this is above 1, so with 0 or 1 page
     * nothing more is fetched on scroll.
     */
    private int totalPage = 0;
    private AlmanacPresenter presenter;
    /**
     * Filled in setGUI according to the user's role. The server fetch may append to it later, and
     * a section sheet opened after that reply shows the added entries.
     */
    private ArrayList<Specification> specifications = new ArrayList<>();
    /**
     * Empty means no date filter. Otherwise it is set only by the date picker, and
     * updateFilterText shows it without the time part.
     */
    private String dateFilter = "";// yyyy-MM-dd 00:00:00
    private Specification selectedSpecification = null;

    private KeyValue selectedTheme, selectedWeek, selectedDay;
    private ArrayList<KeyValue> themes, weeks, days;

    /**
     * Decides which of themes, weeks or days onSelectionItemClick indexes with the tapped
     * position. The show methods set it before loading their list into themeAdapter.
     */
    private int selectionMode = 1;//1 theme, 2 week, 3 day
    private ArrayList<Paper> papers;
    private Paper selectedPaper = null;

    /**
     * Opens the details screen for a result, and onActivityResult reloads when it returns
     * RESULT_OK. For an unread entry, the read-status request goes out at once, while the local
     * flag flips and the list redraws 200 ms later through a runnable posted on swipeRefresh.
     */
    @Override
    public void callActivityDetail(Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startActivityForResult(new Intent(mContext, DetailsScreen.class).putExtras(bundle), BaseActivity.ACTION_DETAIL);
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

    public void clearData() {
        almanacList.clear();
    }

    /**
     * Stores the three option lists and shows the theme, week and day row, placing the refresh
     * layout below it. It also hides the section filter for role id 5 and always hides the date
     * icon. initThemeWeeksDaysLayout must have run first, since the last step sets a listener on
     * themeWeeksDaysLayout.
     */
    @Override
    public void showSelectionOptions(ArrayList<KeyValue> themes, ArrayList<KeyValue> weeks, ArrayList<KeyValue> days) {
        this.themes = themes;
        this.weeks = weeks;
        this.days = days;

        selectOptionText = (MyTextView) rootView.findViewById(R.id.tvSelectOption);
        themeText = (MyTextView) rootView.findViewById(R.id.tvTheme);
        weekText = (MyTextView) rootView.findViewById(R.id.tvWeek);
        dayText = (MyTextView) rootView.findViewById(R.id.tvDay);
        llQuizThemes = (LinearLayout) rootView.findViewById(R.id.llTWD);
        llQuizThemes.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, llQuizThemes.getId());

        ImageView cancelButton = (ImageView) rootView.findViewById(R.id.ivCancel);
        cancelButton.setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.
                cross_icon, android.R.color.white));

        if (getHomeScreen().userInfo.getRoleId() == 5) {
            filterText.setVisibility(View.GONE);
            filterIcon.setVisibility(View.GONE);
        }
        dateIcon.setVisibility(View.GONE);

        // The callback captures the lists passed in here, which are the same objects just stored
        // in the fields.
        themeAdapter = new ThemeAdapter((clickedView, position) -> onSelectionItemClick(themes, weeks, days, cancelButton, clickedView, position));

        selectionList = (RecyclerView) rootView.findViewById(R.id.mSelectionView);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getHomeScreen(), 2);
        selectionList.setLayoutManager(mLayoutManager);
        selectionList.setAdapter(themeAdapter);
        // The grid opens on themes, which matches the initial selectionMode of 1.
        themeAdapter.setItems(themes);

        themeText.setOnClickListener(this::onThemeClick);
        weekText.setOnClickListener(view -> onWeekClick(view));
        dayText.setOnClickListener(view -> onDayClick(view));
        cancelButton.setOnClickListener(this::onCancelSelection);

        // swallow clicks so they don't reach the views behind the selection panel
        themeWeeksDaysLayout.setOnClickListener(view -> {
        });
    }

    /**
     * Records the pick for the current mode, then moves on to the next list if that step has no
     * pick yet. For example, on a first pass a theme tap leads to weeks, a week tap leads to days,
     * and the day tap completes all three, so the panel hides and the list reloads. After a later
     * tap on the theme tab with the week and day already set, one theme tap completes the set at
     * once.
     */
    private void onSelectionItemClick(ArrayList themes, ArrayList weeks, ArrayList days, ImageView cancelView, View clickedView, int position) {
        if (selectionMode == 1) {
            selectedTheme = (KeyValue) themes.get(position);
            themeText.setText(selectedTheme.value);

            if (selectedWeek == null) showWeeks();

        } else if (selectionMode == 2) {
            selectedWeek = (KeyValue) weeks.get(position);
            weekText.setText(selectedWeek.value);
            if (selectedDay == null) showDays();

        } else {
            selectedDay = (KeyValue) days.get(position);
            dayText.setText(selectedDay.value);
        }

        // The panel is hidden before the reload because onSwipeRefresh returns early while it is
        // visible.
        if (hasAllSelections()) {
            cancelView.setVisibility(View.VISIBLE);
            themeWeeksDaysLayout.setVisibility(View.GONE);
            onSwipeRefresh();
        }
    }

    private void onThemeClick(View view) {
        ImageLoader.hideKeyboard(view);
        showThemes();
    }

    private void onWeekClick(View view) {
        ImageLoader.hideKeyboard(view);
        showWeeks();
    }

    private void onDayClick(View view) {
        ImageLoader.hideKeyboard(view);
        showDays();
    }

    /**
     * Clears all three picks, so hasAllSelections stays false until a theme, a week and a day are
     * picked again. The picker reopens at themes.
     */
    private void onCancelSelection(View view) {
        ImageLoader.hideKeyboard(view);
        clearSelections();
        showThemes();
    }

    /**
     * The section and paper sheets share the bottomSheet field, so only one of them can be open at
     * a time. A tap on a section dismisses the sheet before the network check, so the sheet also
     * closes when the pick is rejected for lack of network.
     */
    private void showSpecificationDialog() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }

        View view = inflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.mBottomList);

        ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, specifications);
        listView.setAdapter(adapter);
        MyTextView cancel = (MyTextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    MessageUtils.showToast(mContext, R.string.internet);
                    return;
                }
                Specification specification = specifications.get(position);
                // Tapping the section already chosen (the same object) changes nothing and
                // triggers no reload.
                if (selectedSpecification == specification) {
                    return;
                }
                // updateFilterText then shows the section in the label and reloads.
                selectedSpecification = specification;
                updateFilterText();

            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    /**
     * The mode is set before the list is swapped, so the next grid tap indexes days.
     */
    private void showDays() {
        selectionMode = 3;
        selectOptionText.setText(R.string.days);
        themeWeeksDaysLayout.setVisibility(View.VISIBLE);
        themeAdapter.setItems(days);
        animateSelectionView();
    }

    /**
     * Works like the section sheet but over papers. A new pick sets selectedPaper and reloads
     * through updateFilterText, while tapping the paper already chosen does nothing.
     */
    private void showPaperDialog() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }

        View view = inflater.inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.mBottomList);

        ArrayAdapter adapter = new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, papers);
        listView.setAdapter(adapter);
        MyTextView cancel = (MyTextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    MessageUtils.showToast(mContext, R.string.internet);
                    return;
                }

                Paper paper = papers.get(position);
                if (selectedPaper == paper) {
                    return;
                }
                selectedPaper = paper;
                updateFilterText();

            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();

    }


    /**
     * Points the grid back to the theme list and slides it in again. The week and day picks are
     * kept.
     */
    private void showThemes() {
        selectionMode = 1;
        selectOptionText.setText(R.string.themes);
        themeWeeksDaysLayout.setVisibility(View.VISIBLE);
        themeAdapter.setItems(themes);

        animateSelectionView();
    }

    private void showWeeks() {
        selectionMode = 2;
        selectOptionText.setText(R.string.weeks);
        themeWeeksDaysLayout.setVisibility(View.VISIBLE);
        themeAdapter.setItems(weeks);

        animateSelectionView();
    }

    private void updateFilterText() {
        // Parts are joined with newlines in the order section, paper, date. With a section and a
        // date this gives "section\nYYYY-MM-DD", the midnight suffix stripped. Every call also
        // reloads the list, once any load already running ends.
        cancelIcon.setVisibility(View.VISIBLE);

        StringBuilder builder = new StringBuilder();
        if (selectedSpecification != null) {
            builder.append(selectedSpecification.toString());
        }

        if (selectedPaper != null) {
            if (builder.length() > 0) {
                // add new line
                builder.append("\n");
            }
            builder.append(selectedPaper.toString());
        }

        if (!TextUtils.isEmpty(dateFilter)) {
            if (builder.length() > 0) {
                // add new line
                builder.append("\n");
            }
            builder.append(dateFilter.replace(" 00:00:00", ""));
        }

        filterText.setText(builder.toString());
        // With a load running, onSwipeRefresh below only stops the spinner, and setLoading(false)
        // later clears the list and reloads with the new filter. With no load running, the reload
        // starts now.
        refreshPending = loading;
        onSwipeRefresh();
    }

    private void animateSelectionView() {
        // Starts the list shifted down by its own bottom coordinate, then slides it back to its
        // resting place over 500 ms.
        selectionList.setTranslationY(selectionList.getBottom());
        selectionList.animate()
                .translationY(0)
                .setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Used by onCancelSelection and exposed to the presenter. The labels on the theme, week and
     * day tabs keep their text.
     */
    public void clearSelections() {
        selectedTheme = selectedWeek = selectedDay = null;
    }

    private boolean hasAllSelections() {
        return selectedTheme != null
                && selectedWeek != null
                && selectedDay != null;
    }

    /**
     * Returns "" instead of null when nothing is picked, so the caller always gets a string. The
     * same holds for the week, day and paper getters.
     */
    @Override
    public String getSelectedThemeId() {
        return (selectedTheme == null) ? "" : selectedTheme.key;
    }

    @Override
    public String getSelectedWeekId() {
        return (selectedWeek == null) ? "" : selectedWeek.key;
    }

    @Override
    public String getSelectedDayId() {
        return (selectedDay == null) ? "" : selectedDay.key;
    }

    @Override
    public String getSelectedPaperId() {
        // The paper id is turned into a string by concatenation.
        return (selectedPaper == null) ? "" : selectedPaper.getId() + "";
    }

    /**
     * Making the panel visible blocks onSwipeRefresh until the theme, week and day picks are
     * complete and onSelectionItemClick hides it.
     */
    @Override
    public void initThemeWeeksDaysLayout() {
        themeWeeksDaysLayout = (LinearLayout) rootView.findViewById(R.id.mThemeWeeksDays);
        themeWeeksDaysLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacList;
    }

    /**
     * The cast holds only while the fragment is attached to a HomeScreen. userInfo is read through
     * this in several places.
     */
    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return almanacRecyclerView;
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

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void notityChangedAdapter() {
        // Redraws the whole almanac list. It needs adapter, so setAdapter must have run.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the paper list and shows the paper icon, which opens the paper sheet.
     */
    @Override
    public void setPapers(ArrayList<Paper> papers) {
        this.papers = papers;
        paperIcon.setVisibility(View.VISIBLE);
        paperIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideKeyboard(view);
                showPaperDialog();
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BaseActivity.ACTION_DETAIL && resultCode == Activity.RESULT_OK) {
            onSwipeRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for inflating the bottom-sheet layouts later.
        this.inflater = inflater;
        // When the app is not active, the empty layout is inflated instead of the screen layout.
        return inflater.inflate(!UserPreferences.getInstance(mContext).isAppActive() ?
                R.layout.empty_layout : R.layout.fragment_virtual_class, container, false);
    }

    @Override
    public void onDestroy() {
        // The null check covers teardown before onViewAdded has created the presenter.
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

    /**
     * Three cases: while the selection panel is visible, or while a load runs, it only stops the
     * spinner. Otherwise it fetches the first page with the current date and section when there is
     * network, or shows a snackbar when there is not. onLoadMore makes the same call with true
     * instead of false.
     */
    public void onSwipeRefresh() {
        if (themeWeeksDaysLayout != null && themeWeeksDaysLayout.getVisibility() == View.VISIBLE) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(true);
                presenter.fetchActivitiesWithSpec(false, dateFilter, selectedSpecification);
            } else {
                swipeRefresh.setRefreshing(false);
                MessageUtils.showSnackbar(rootView, R.string.internet);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        // The presenter is created here, so anything that calls onSwipeRefresh before this point
        // would find presenter null.
        presenter = new AlmanacPresenterImpl(15, this);
        presenter.filterPapers();
        // The theme, week and day fetch runs only when the is_vc_subject_selection boolean
        // resource is true.
        if (getResources().getBoolean(R.bool.is_vc_subject_selection)) {
            presenter.fetchThemeWeekDay();
        }
        // Uses swipeRefresh, so setGUI must already have found it.
        setPullToRefreshListener();
    }

    @Override
    public ProgressBar getThemeLoader() {
        return themeLoader;
    }

    /**
     * Builds a linear list with spacing and the default animator. Scrolling near the end asks the
     * presenter for the next page, passing true, only when more than one page exists and no load
     * is running.
     */
    @Override
    public void setAdapter() {
        RecyclerView.LayoutManager recylerViewLayoutManager = new LinearLayoutManager(mContext);
        almanacRecyclerView.setLayoutManager(recylerViewLayoutManager);
        adapter = new AlmanacAdapter2(this);
        almanacRecyclerView.setItemAnimator(new DefaultItemAnimator());
        almanacRecyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        almanacRecyclerView.setAdapter(adapter);
        almanacRecyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) recylerViewLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                if (totalPage > 1 && !isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.fetchActivitiesWithSpec(true, dateFilter, selectedSpecification);
                    } else {
                        MessageUtils.showSnackbar(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    /**
     * Finds the views and sets up the section filter by role id. For role id 5 the filter icon is
     * left as the layout declares it. For role id 4 the sections come from the user's own
     * specification. Every other role reads the cached repository and, if that is empty, requests
     * up to 1000 sections for the school.
     */
    @Override
    public void setGUI(View view) {
        almanacRecyclerView = (RecyclerView) view.findViewById(R.id.updates);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        bottomLoader = (ProgressBar) view.findViewById(R.id.downLoader);
        themeLoader = (ProgressBar) view.findViewById(R.id.mThemeLoader);

        MyTextView noRecordTxt = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecordTxt.setText(R.string.record_not_found);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);

        filterText = (MyTextView) view.findViewById(R.id.tvFilter);
        filterIcon = (ImageView) view.findViewById(R.id.ivFilter);
        filterText.setText("");

        cancelIcon = (ImageView) view.findViewById(R.id.ivClose);
        dateIcon = (ImageView) view.findViewById(R.id.ivDate);
        paperIcon = (ImageView) view.findViewById(R.id.ivSubject);

        filterText.setVisibility(View.VISIBLE);
        cancelIcon.setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.
                cross_icon, android.R.color.white));
        if (getHomeScreen().userInfo.getRoleId() != 5) {
            filterIcon.setVisibility(View.VISIBLE);
            if (getHomeScreen().userInfo.getRoleId() != 4) {
                ClassSectionRepository sectionRepository = ClassSectionRepository.getInstance("[]", true);
                specifications.addAll(sectionRepository.getSpecifications());
                if (specifications.size() < 1) {

                    ApiRequest.getClassSections(mContext, getHomeScreen().userInfo.getSchoolCode(), 1000, new ApiRequest.ApiRequestListener() {
                        @Override
                        public void result(boolean status, Object obj) {
                            if (status) {
                                // On success the cached repository is cleared and rebuilt from the
                                // returned string before its sections are appended.
                                ClassSectionRepository.clear();
                                ClassSectionRepository sectionRepository = ClassSectionRepository.getInstance((String) obj, true);
                                specifications.addAll(sectionRepository.getSpecifications());
                            }
                        }
                    });
                }
            } else {
                ClassSectionRepository sectionRepository = ClassSectionRepository.getInstance(getHomeScreen().userInfo.getSpecification());
                specifications.addAll(sectionRepository.getSpecifications());
            }
        }

        dateIcon.setOnClickListener(view1 -> onDateClick(view1));
        filterIcon.setOnClickListener(view1 -> onFilterClick(view1));
        cancelIcon.setOnClickListener(view1 -> onClearFilter(view1));
        cancelIcon.setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.
                cross_icon, android.R.color.white));

    }

    private void onDateClick(View view) {
        ViewUtils.hideKeyboard(view);
        showDatePicker();
    }

    private void onFilterClick(View view) {
        ViewUtils.hideKeyboard(view);
        showSpecificationDialog();
    }

    /**
     * Clears the label, date, paper and section and empties the list. It then reloads under the
     * same refreshPending rule as updateFilterText and hides the cancel icon. The cancel icon
     * ignores taps for 150 ms.
     */
    private void onClearFilter(View view) {
        filterText.setClickable(false);
        view.setClickable(false);
        view.postDelayed(() -> view.setClickable(true), 150);
        filterText.setText("");
        dateFilter = "";
        selectedPaper = null;

        clearData();
        adapter.notifyDataSetChanged();
        cancelIcon.setVisibility(View.GONE);
        selectedSpecification = null;
        refreshPending = loading;
        onSwipeRefresh();
    }

    /**
     * Any open picker is dismissed and replaced. The new picker opens on today, and no date can be
     * chosen before 1 January of the previous year. For role id 5, no date after tomorrow can be
     * chosen.
     */
    public void showDatePicker() {

        if (datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }

        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);

        datePicker = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // DatePicker months start at 0. For example, month index 2 and day 5 become "03"
                // and "05", so dateFilter ends in "-03-05 00:00:00".
                i1++;

                String month;
                if (i1 > 9) {
                    month = i1 + "";
                } else {
                    month = ("0" + i1);
                }
                String day;
                if (i2 > 9) {
                    day = i2 + "";
                } else {
                    day = ("0" + i2);
                }

                dateFilter = i + "-" + month + "-" + day + " 00:00:00";

                // The list is emptied before updateFilterText reloads it, so no old rows stay on
                // screen under the new date.
                clearData();
                adapter.notifyDataSetChanged();

                updateFilterText();
            }

        }, year,
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePicker.show();

        // Min and max limits are set after show(), on the picker the dialog holds.
        Calendar min_date_c = Calendar.getInstance(Locale.ENGLISH);
        min_date_c.set(year - 1, Calendar.JANUARY, 1);

        datePicker.getDatePicker().setMinDate(min_date_c.getTimeInMillis());

        if (getHomeScreen().userInfo.getRoleId() == 5) {
            calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            datePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        }

    }

    /**
     * When a load ends with a reload pending, the clear and reload are posted to swipeRefresh's
     * queue, so they run after this call returns. Because loading is already false by then,
     * onSwipeRefresh can start the fetch.
     */
    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!loading && refreshPending) {
            refreshPending = false;
            swipeRefresh.post(() -> {
                clearData();
                adapter.notifyDataSetChanged();
                onSwipeRefresh();
            });
        }
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    /**
     * A pull follows the same path as a filter change, including the early return while the
     * selection panel is visible.
     */
    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setTotalPage(int totalPage) {
        // Read by the endless scroll listener to decide whether to fetch more pages.
        this.totalPage = totalPage;
    }

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }

}
