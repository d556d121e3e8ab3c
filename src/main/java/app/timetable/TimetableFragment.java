/*
 * Shows a weekly timetable as one pager page per day, with tabs titled from DAYS, and lets some
 * users pick a class section from a bottom sheet. The fragment serves as the TimetableView for a
 * TimetableLoader. It supplies the request ids and the shared timetables map, the loader fills
 * that map from the server and calls notifyPagesChanged, and the inner adapter reads the map to
 * build each page. The loading and refreshPending flags keep one request running at a time, so a
 * section picked mid-load is requested only after the running reply ends.
 */
package app.timetable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ExamSubjectAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ExamSubject;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;

public class TimetableFragment extends BaseFragment implements TimetableView, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Serves as the map keys, the JSON keys read from the reply and the tab titles, so its order
     * is the page order; getCount compares the map size against its length of 7.
     */
    public final static String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * Shared with TimetableLoader through getTimetables: the loader replaces its contents on each
     * parsed reply, the section picker empties it, and the pager adapter reads one list per day
     * key from it.
     */
    HashMap<String, ArrayList<ExamSubject>> timetables = new HashMap<>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LayoutInflater inflater;
    private TimetablePagerAdapter adapter;
    private ProgressBar progressBar;
    private MyTextView filterView;
    private TimetableLoader presenter;
    private ArrayList<Specification> sections;
    private Specification selectedSection;
    private BottomSheetDialog bottomSheet;
    private LinearLayout emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    /**
     * True from the loader's setLoading(true) before a request until its reply arrives; onRefresh
     * starts nothing while it is set.
     */
    private boolean loading = false;
    /**
     * Set when a section is picked while a load runs. That load's reply is for the old section,
     * so the new section's load starts once it ends.
     */
    private boolean refreshPending = false;
    /**
     * Position in sections of the last pick; it starts at 0, and tapping the row at this position
     * again reloads nothing.
     */
    private int selectedIndex = 0;

    /**
     * Without a network no request is made; the empty view and a message are shown so the screen
     * is not left blank.
     */
    private void loadData() {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.loadTimetable();

        } else {
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    @Override
    public HashMap<String, ArrayList<ExamSubject>> getTimetables() {
        return timetables;
    }

    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public String getClassSectionId() {
        // For role 5 both request ids come from the current student in StudentRepository rather
        // than from the section picker.
        if (getHomeActivity().userInfo.getRoleId() == 5) {
            return StudentRepository.getInstance(getHomeActivity().userInfo).getCurrentStudent().getClassSectionId() + "";
        }
        // Before the section list has arrived nothing is selected, so a request made then carries
        // an empty class_section_id.
        if (selectedSection == null) {
            return "";
        }
        return selectedSection.getId() + "";
    }

    @Override
    public HomeScreen getHomeActivity() {
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public String getSessionId() {
        if (getHomeActivity().userInfo.getRoleId() == 5) {
            return StudentRepository.getInstance(getHomeActivity().userInfo).getCurrentStudent().getSessionId() + "";
        }
        return getHomeActivity().userInfo.getSessionId() + "";
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    @Override
    public void notifyPagesChanged() {
        // The adapter is created on the first successful load for each pager view. Until then the
        // pager has no adapter and shows no pages.
        if (adapter == null || viewPager.getAdapter() != adapter) {
            adapter = new TimetablePagerAdapter();
            viewPager.setAdapter(adapter);
        } else {
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the
            // current map rather than keeping stale ones.
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // When the app is not active, empty_layout is inflated in place of the timetable layout.
        return inflater.inflate(!UserPreferences.getInstance(mContext).isAppActive() ? R.layout.empty_layout : R.layout.fragment_examination, container, false);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // Clearing the loader's view makes a reply still in flight return before it touches
            // this fragment's views.
            presenter.detach();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // While a load runs, a pull only stops the spinner; the running request's reply updates
        // the pages, and a section change is handled through refreshPending.
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                // Refreshing is set before loading so the loader sees isRefreshing() as true and
                // leaves the progress bar hidden, using the pull spinner instead.
                swipeRefresh.setRefreshing(true);
                presenter.loadTimetable();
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
        rootView = view;
        presenter = new TimetableLoader(this);
        setGUI(view);
        // Roles 4 and 5 load at once; every other role must first fetch the class sections,
        // because its request needs a selected section id.
        if (getHomeActivity().userInfo.getRoleId() == 4 || getHomeActivity().userInfo.getRoleId() == 5) {
            loadData();

        } else {
            String classId;
            // Role 100 takes the school code from the current school in SchoolRepository; other
            // roles use the code stored in their preferences.
            if (getHomeActivity().userInfo.getRoleId() == 100) {
                classId = SchoolRepository.getInstance(getHomeActivity().userInfo).getCurrentSchool().schoolCode;
            } else {
                classId = getHomeActivity().userInfo.getSchoolCode();
            }
            ApiRequest.getClassSections(mContext, classId, 1000, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean status, Object message) {

                    if (status) {
                        // The repository is cleared before it is built from the raw reply, and its
                        // current specification becomes the first selection shown in the filter.
                        ClassSectionRepository.clear();
                        ClassSectionRepository classSectionRepository = ClassSectionRepository.getInstance((String) message, true);

                        sections = classSectionRepository.getSpecifications();
                        selectedSection = classSectionRepository.getCurrentSpecification();
                        filterView.setVisibility(View.VISIBLE);
                        filterView.setText(selectedSection.toString());
                        loadData();
                    } else {
                        MessageUtils.showMessage(getRootView(), R.string.class_list_not_found);
                    }
                }
            });


        }

        setPullToRefreshListener();
    }


    public void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setGUI(View view) {
        filterView = (MyTextView) view.findViewById(R.id.tvFilter);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // This local text view only receives the message; the field of the same name holds the
        // enclosing layout that setNoRecordVisibility toggles.
        MyTextView emptyView = (MyTextView) view.findViewById(R.id.tvNoRecord);
        emptyView.setText(R.string.timetable_not_created);

        this.emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSectionPicker();
            }
        });
        // Tabs are bound before any adapter exists; TabLayout picks up the titles from
        // getPageTitle once notifyPagesChanged sets or updates the adapter.
        setupTabs();
    }

    @Override
    public void setLoading(boolean status) {
        loading = status;
        // Reached when the reply to a load started for the previous section arrives. The loader
        // still copies that old section's days into the map after this call, so the clear and
        // reload are queued with post to run later on the main thread, once that reply has been
        // fully handled.
        if (!status && refreshPending) {
            refreshPending = false;
            swipeRefresh.post(() -> {
                timetables.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // loading is false by now, so onRefresh requests the newly selected section or
                // reports that there is no network.
                onRefresh();
            });
        }
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(this);
    }

    public void showSectionPicker() {
        // Returns early so a second sheet is not stacked over one that is already open.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);

        ListView listView = (ListView) view.findViewById(R.id.mBottomList);
        ArrayAdapter<Specification> arrayAdapter = new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, sections);
        listView.setAdapter(arrayAdapter);

        MyTextView cancelView = (MyTextView) view.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
                if (selectedIndex != position) {
                    selectedIndex = position;
                    selectedSection = sections.get(selectedIndex);
                    filterView.setText(selectedSection.toString());
                    // Clearing the map drops getCount to 0, so the old section's pages disappear
                    // before the new request returns. During a load, the reload waits for it to
                    // end.
                    timetables.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // If no load is running this is false and onRefresh loads at once; otherwise
                    // onRefresh only stops the spinner and setLoading(false) starts the reload
                    // later.
                    refreshPending = loading;
                    onRefresh();
                }
            }
        });

        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    private class TimetablePagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh, and destroyItem removes it from the container when the
            // pager drops it.
            View layout = inflater.inflate(R.layout.mtimetable_page_row, container, false);
            MyTextView currentText = (MyTextView) layout.findViewById(R.id.currentTimetable);
            MyTextView noRecord = (MyTextView) layout.findViewById(R.id.noRecord);

            currentText.setText(DAYS[position]);

            RecyclerView timeTableList = (RecyclerView) layout.findViewById(R.id.timeTableList);
            timeTableList.setLayoutManager(new LinearLayoutManager(mContext));
            timeTableList.setItemAnimator(new DefaultItemAnimator());
            timeTableList.addItemDecoration(new SpacingItemDecoration(mContext));
            // Not null here, because getCount reports pages only when all seven day keys are
            // present, and the loader puts a list, possibly empty, under every day.
            ArrayList<ExamSubject> timetable = timetables.get(DAYS[position]);
            if (timetable.isEmpty()) {
                timeTableList.setVisibility(View.GONE);
                noRecord.setVisibility(View.VISIBLE);
            } else {
                // The adapter's flag is true only for role 4.
                ExamSubjectAdapter requestAdapter = new ExamSubjectAdapter(timetable, (getHomeActivity().userInfo.getRoleId() == 4));
                timeTableList.setAdapter(requestAdapter);
            }


            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            // Pages are shown only once every day has been loaded
            if (timetables.size() < DAYS.length) {
                return 0;
            } else {
                return DAYS.length;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return DAYS[position];
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-create all
            // pages, so a reload or a cleared map shows on pages already on screen.
            return POSITION_NONE;
        }
    }
}
