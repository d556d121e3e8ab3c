/*
 * Lists online exams through an ExamListPresenter, optionally filtered by a class section picked
 * from a bottom sheet. onRefresh passes the selected section, or null when no filter is set, to
 * loadAdminQuestions, and the fragment exposes the adapter and list the presenter works with. The
 * filter row swaps between a filter icon and a close icon to show whether a section is applied.
 * Tapping an exam opens ExamAttemptedUsers for that question set.
 */
package com.zennolix.fragments.examination;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ExamScheduleAdapter;
import com.zennolix.adapters.OnlineExamAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.examination.mvp.ExamListPresenter;
import com.zennolix.fragments.examination.mvp.ExamListView;
import com.zennolix.models.ExamItem;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;

import app.core.utils.MessageUtils;
import app.core.utils.ViewUtils;

import java.util.ArrayList;

public class OnlineExamFragment extends BaseFragment implements ExamListView, SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private MyTextView filterText;
    private ImageView closeFilterIcon, filterIcon;
    private BottomSheetDialog sectionsBottomSheet;

    /**
     * Created with the fragment, before any view exists; onDestroyView detaches it.
     */
    private ExamListPresenter presenter = new ExamListPresenter(this);
    private OnlineExamAdapter adapter = new OnlineExamAdapter(this);
    private ArrayList<ExamItem> exams = new ArrayList<>();
    private ArrayList<Specification> sections = new ArrayList<>();
    /**
     * Null means no section filter.
     */
    private Specification selectedSection = null;

    @Override
    public HomeScreen getHomeScreen() {
        // Requires the fragment's context to be the HomeScreen activity.
        return (HomeScreen) mContext;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    private void showSectionsBottomSheet() {
        // Ignores repeat taps while the sheet is open.
        if (sectionsBottomSheet != null && sectionsBottomSheet.isShowing()) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView bottomList = view.findViewById(R.id.mBottomList);
        ArrayAdapter<Specification> classSectionAdapter = new ArrayAdapter<>(
                mContext, R.layout.bottomsheet_list_row, sections);
        bottomList.setAdapter(classSectionAdapter);

        MyTextView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> dismissBottomSheet(v));
        bottomList.setOnItemClickListener((parent, v, position, id) -> onSectionSelected(parent, v, position, id));

        sectionsBottomSheet = new BottomSheetDialog(mContext);
        sectionsBottomSheet.setContentView(view);
        sectionsBottomSheet.show();
    }

    private void loadSections() {
        // Fills the list in place rather than replacing it, since the picker's ArrayAdapter is
        // built on this same list.
        sections.clear();
        if (getHomeScreen().userInfo.getRoleId() != 4) {
            // Roles other than 4 first take sections from the repository built with an empty
            // array; the server is asked only when that yields none.
            ClassSectionRepository classSectionRepository = ClassSectionRepository.getInstance("[]", true);
            sections.addAll(classSectionRepository.getSpecifications());

            if (sections.size() < 1) {
                ApiRequest.getClassSections(mContext, getHomeScreen().userInfo.getSchoolCode(), 1000, (isSuccess, object) -> {
                    if (isSuccess) {
                        ClassSectionRepository.clear();
                        ClassSectionRepository repository = ClassSectionRepository.getInstance((String) object, true);
                        // This reply arrives later, so the picker may open with no sections; a
                        // failed reply leaves the list empty.
                        sections.addAll(repository.getSpecifications());
                    }
                });
            }
        } else {
            ClassSectionRepository repository = ClassSectionRepository.getInstance(
                    getHomeScreen().userInfo.getSpecification());
            sections.addAll(repository.getSpecifications());
        }
    }

    private void dismissBottomSheet(View v) {
        if (sectionsBottomSheet != null && sectionsBottomSheet.isShowing()) {
            sectionsBottomSheet.dismiss();
        }
    }

    private void onSectionSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (sectionsBottomSheet != null && sectionsBottomSheet.isShowing()) {
            sectionsBottomSheet.dismiss();
        }

        // Offline taps are rejected before the selection changes, so the filter text never names a
        // section whose exams were not requested.
        if (!NetworkUtils.isConnected(mContext)) {
            MessageUtils.showToast(mContext, R.string.internet);
            return;
        }

        Specification section = sections.get(position);

        // Compared by reference: picking the section already applied does nothing.
        if (selectedSection != section) {
            selectedSection = section;
            filterText.setText(section.toString());
            // Showing the close icon marks the filter as applied.
            filterIcon.setVisibility(View.GONE);
            closeFilterIcon.setVisibility(View.VISIBLE);

            onRefresh();
        }
    }

    private void onFilterIconClick(View view) {
        ViewUtils.hideKeyboard(view);
        // Goes through the filter text's click listener, so both entry points share one path.
        filterText.performClick();
    }

    private void onFilterTextClick(View view) {
        ViewUtils.hideKeyboard(view);
        showSectionsBottomSheet();
    }

    @Override
    public void openExam(ExamItem exam) {
        Intent intent = new Intent(mContext, ExamAttemptedUsers.class);
        // "qns_id" is the extra ExamAttemptedUsers reads to choose its question set.
        intent.putExtra("qns_id", exam.id);
        intent.putExtra("url", exam.url);

        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads when an activity started with the JOIN_ONLINE_EXAM request code returns,
        // whatever its result code.
        if (requestCode == BaseActivity.JOIN_ONLINE_EXAM) {
            onRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_exam, container, false);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        if (NetworkUtils.isConnected(mContext)) {
            // Passes null when no filter is applied.
            presenter.loadAdminQuestions(selectedSection);
        } else {
            MessageUtils.showSnackbar(rootView, R.string.internet);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        setGUI(view);

        // The first load runs as soon as the views exist, with no section selected.
        onRefresh();
    }

    @Override
    public OnlineExamAdapter getExamQuestionAdapter() {
        return adapter;
    }

    @Override
    public ExamScheduleAdapter getOnlineExamAdapter() {
        return null;
    }

    public void setGUI(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.updates);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        emptyView = view.findViewById(R.id.llEmptyView);

        View filter = view.findViewById(R.id.rlfilter);
        filter.setVisibility(View.VISIBLE);

        TextView noRecordText = view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.record_not_found);

        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        filterText = view.findViewById(R.id.tvFilter);
        closeFilterIcon = view.findViewById(R.id.ivClose);
        closeFilterIcon.setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.cross_icon,
                android.R.color.white));
        filterIcon = view.findViewById(R.id.ivFilter);

        filterIcon.setOnClickListener(this::onFilterIconClick);
        filterText.setOnClickListener(this::onFilterTextClick);
        closeFilterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the filter hides the close icon, restores the filter icon, resets
                // selectedSection to null and reloads without a section.
                v.setVisibility(View.GONE);
                filterText.setText("");
                selectedSection = null;
                filterIcon.setVisibility(View.VISIBLE);

                onRefresh();
            }
        });

        // Sections load alongside the first exam load; the picker uses whatever has arrived when
        // it opens.
        loadSections();
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public ArrayList<ExamItem> getExamList() {
        // Returns the live list held by this fragment.
        return exams;
    }
}
