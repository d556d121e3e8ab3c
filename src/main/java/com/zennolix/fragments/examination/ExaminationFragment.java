/*
 * Shows the exam schedule for one class section as swipeable tabs, one page per exam, each listing
 * that exam's entries. The fragment is the view for an ExamSchedulePresenter: it supplies the
 * session and section ids, exposes the exams list the presenter fills, and takes callbacks for
 * loading state, progress, empty state and completion. How the section is chosen depends on the
 * role id: 4 reads sections from the user's own specification, 5 uses the current student's
 * section, and others fetch the school's sections first. Pull-to-refresh and the section picker
 * both go through onRefresh, which ignores requests while a load runs.
 */
package com.zennolix.fragments.examination;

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
import com.zennolix.adapters.ExamTableAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.SchoolRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.examination.mvp.ExamPresenter;
import com.zennolix.fragments.examination.mvp.ExamSchedulePresenter;
import com.zennolix.fragments.examination.mvp.ExamScheduleView;
import com.zennolix.models.ExamSchedule;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;

import java.util.ArrayList;

public class ExaminationFragment extends BaseFragment implements ExamScheduleView, SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    /**
     * Kept for ExamPagerAdapter, which inflates each page with it.
     */
    private LayoutInflater inflater;
    private BottomSheetDialog sectionsBottomSheet;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private MyTextView filterText, noRecordText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;

    private ExamPresenter presenter;
    private ExamPagerAdapter pagerAdapter;
    private ArrayList<Specification> sections;
    private Specification selectedSection;
    /**
     * Shared with the presenter through getScheduleList; the pager adapter reads it directly, so
     * every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<ExamSchedule> exams = new ArrayList<>();
    /**
     * Set by the presenter through setLoading; while true, onRefresh only stops the spinner.
     */
    private boolean loading = false;
    /**
     * Set when a section is picked while a load runs. That load's reply is for the old section,
     * so the new section's load starts once it ends.
     */
    private boolean refreshPending = false;
    /**
     * Starts at -1, so the first tap on any row selects it.
     */
    private int selectedSectionIndex = -1;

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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        // Uses the full examination layout only when UserPreferences reports the app as active,
        // else an empty layout.
        return inflater.inflate(UserPreferences.getInstance(mContext).isAppActive() ? R.layout.fragment_examination : R.layout.empty_layout, container, false);
    }

    @Override
    public void onDestroy() {
        // Null until onViewAdded has run.
        if (presenter != null) {
            presenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh during a load only stops the spinner; the running load's reply fills the list.
        if (!loading) {
            if (NetworkUtils.isConnected(mContext)) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadSchedule();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showSnackbar(rootView, R.string.internet);

                // Offline, the empty view appears only when nothing is already displayed.
                if (exams.size() < 1) {
                    setNoRecordVisibility(View.VISIBLE);
                }
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        presenter = new ExamSchedulePresenter(this);
        setGUI(view);

        // Role 4 takes its sections from the user's own specification and loads at once; the
        // filter is shown so the section can be changed.
        if (getHomeScreen().userInfo.getRoleId() == 4) {
            filterText.setVisibility(View.VISIBLE);

            ClassSectionRepository classSectionRepository = ClassSectionRepository.getInstance(
                    getHomeScreen().userInfo.getSpecification());
            sections = classSectionRepository.getSpecifications();
            selectedSection = classSectionRepository.getCurrentSpecification();

            filterText.setText(selectedSection.toString());

            refreshIfEmpty();
        } else if (getHomeScreen().userInfo.getRoleId() != 4 && getHomeScreen().userInfo.getRoleId() != 5) {
            String classCode;

            if (getHomeScreen().userInfo.getRoleId() == 100) {
                classCode = SchoolRepository.getInstance(getHomeScreen().userInfo).getCurrentSchool().schoolCode;
            } else {
                classCode = getHomeScreen().userInfo.getSchoolCode();
            }

            ApiRequest.getClassSections(mContext, classCode, 1000, (isSuccess, object) -> {
                if (isSuccess) {
                    ClassSectionRepository.clear();
                    ClassSectionRepository repository = ClassSectionRepository.getInstance((String) object, true);
                    sections = repository.getSpecifications();
                    selectedSection = repository.getCurrentSpecification();

                    filterText.setVisibility(View.VISIBLE);

                    filterText.setText(selectedSection.toString());

                    refreshIfEmpty();
                } else {
                    // On failure no schedule load is started.
                    MessageUtils.showSnackbar(getRootView(), R.string.class_list_not_found);
                }
            });
        } else {
            // Role 5 loads at once; its section comes from the current student in
            // getAcademicSession.
            refreshIfEmpty();
        }

        // Attached even while the section request may be pending; until it returns,
        // selectedSection is null and getAcademicSession returns an empty string.
        setPullToRefreshListener();
    }

    public void setGUI(View view) {
        filterText = view.findViewById(R.id.tvFilter);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewpager);
        progressBar = view.findViewById(R.id.progress);
        noRecordText = view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.examination_not_scheduled);
        emptyView = view.findViewById(R.id.llEmptyView);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);

        // Tabs are tied to the pager here, before its adapter is set, so titles follow the
        // adapter's getPageTitle.
        setupTabs();

        pagerAdapter = new ExamPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSectionsBottomSheet();
            }
        });
    }

    @Override
    public String getAcademicSession() {
        if (getHomeScreen().userInfo.getRoleId() == 5) {
            // A student's section is the current student's class section, not the picker's choice.
            // Ids are returned as strings, so 12 becomes "12".
            return StudentRepository.getInstance(getHomeScreen().userInfo).getCurrentStudent().getClassSectionId() + "";
        } else {
            if (selectedSection == null) {
                // Empty while no section is chosen, for example before the server's section list
                // arrives.
                return "";
            }

            return selectedSection.getId() + "";
        }
    }

    @Override
    public void setLoading(boolean status) {
        loading = status;
        // Worked case: a section picked during a load set refreshPending to true. When the
        // presenter then calls setLoading(false), the old section's results are cleared and
        // onRefresh starts the new section's load. Posting runs this after the current callback
        // returns, with loading already false.
        if (!status && refreshPending) {
            refreshPending = false;
            swipeRefreshLayout.post(() -> {
                // The finished load filled exams for the previous section, so they are dropped
                // before reloading.
                exams.clear();
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
                onRefresh();
            });
        }
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public void onScheduleLoaded() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public ArrayList<ExamSchedule> getScheduleList() {
        // Returns the live list, so the presenter's changes appear once onScheduleLoaded notifies
        // the pager.
        return exams;
    }

    @Override
    public String getSessionId() {
        // A student's session comes from the current student record; other roles use their own
        // session id.
        if (getHomeScreen().userInfo.getRoleId() == 5) {
            return StudentRepository.getInstance(getHomeScreen().userInfo).getCurrentStudent().getSessionId() + "";
        } else {
            return getHomeScreen().userInfo.getSessionId() + "";
        }
    }

    @Override
    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    private void refreshIfEmpty() {
        // Loads only when nothing is shown, so exams still holding data are not reloaded.
        if (exams.size() < 1) {
            if (NetworkUtils.isConnected(mContext)) {
                presenter.loadSchedule();
            } else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showSnackbar(rootView, R.string.internet);
            }
        }
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    public void showSectionsBottomSheet() {
        // Ignores repeat taps while the sheet is open.
        if (sectionsBottomSheet != null && sectionsBottomSheet.isShowing()) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView bottomList = view.findViewById(R.id.mBottomList);
        // Rows show each Specification through its toString.
        ArrayAdapter<Specification> classSectionAdapter = new ArrayAdapter<>(
                mContext, R.layout.bottomsheet_list_row, sections);
        bottomList.setAdapter(classSectionAdapter);

        MyTextView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sectionsBottomSheet != null && sectionsBottomSheet.isShowing()) {
                    sectionsBottomSheet.dismiss();
                }
            }
        });

        bottomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (sectionsBottomSheet != null && sectionsBottomSheet.isShowing()) {
                    sectionsBottomSheet.dismiss();
                }

                // A new section clears the list and refreshes the pager before reloading. This
                // keeps the old section's tabs from showing while the request runs. During a load,
                // the reload waits for it to end.
                if (selectedSectionIndex != position) {
                    // Tapping the row already selected does nothing.
                    selectedSectionIndex = position;

                    selectedSection = sections.get(selectedSectionIndex);
                    filterText.setText(selectedSection.toString());
                    exams.clear();
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                    // If a load is running, onRefresh below only stops the spinner, and setLoading
                    // starts this section's load when that load ends.
                    refreshPending = loading;
                    onRefresh();
                }
            }
        });

        // A new dialog is built on each opening, showing the current sections list.
        sectionsBottomSheet = new BottomSheetDialog(mContext);
        sectionsBottomSheet.setContentView(view);
        sectionsBottomSheet.show();
    }

    public void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Builds one page per entry in exams, titled with the exam's name, each holding a RecyclerView
     * of that exam's entries.
     */
    private class ExamPagerAdapter extends PagerAdapter {

        // Pages are rebuilt whenever the schedule list changes
        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the ViewPager destroy and re-instantiate every page on
            // notifyDataSetChanged, so a cleared list leaves no old pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return exams.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its inflated view, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return exams.get(position).getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.mexam_page_row, container, false);

            MyTextView examName = view.findViewById(R.id.currentExam);
            examName.setText(exams.get(position).getName());

            RecyclerView examTableList = view.findViewById(R.id.examTableList);
            examTableList.setLayoutManager(new LinearLayoutManager(mContext));
            examTableList.setItemAnimator(new DefaultItemAnimator());
            examTableList.addItemDecoration(new SpacingItemDecoration(mContext));
            examTableList.setAdapter(new ExamTableAdapter(exams.get(position).getEntries()));

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of mexam_page_row to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }
}
