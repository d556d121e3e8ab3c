/*
 * Shows the list of online exams and opens a chosen one in an in-app web view. The fragment owns
 * the exam list, the adapter and an ExamListPresenter. The presenter calls back through
 * ExamListView to run the refresh spinner, clear and refill that shared list, notify the adapter
 * and show or hide the empty view. A load starts once the root view is wired up, again on every
 * swipe, and again when the exam screen returns.
 */
package com.zennolix.fragments.examination;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.webview.OnlineExamWebview;
import com.zennolix.adapters.ExamScheduleAdapter;
import com.zennolix.adapters.OnlineExamAdapter;
import com.zennolix.fragments.examination.mvp.ExamListPresenter;
import com.zennolix.fragments.examination.mvp.ExamListView;
import com.zennolix.models.ExamItem;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.core.utils.MessageUtils;

import java.util.ArrayList;

public class OnlineExamFragment2 extends BaseFragment implements ExamListView, SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyLayout;
    private ExamListPresenter presenter;
    private ExamScheduleAdapter onlineExamAdapter;
    private ArrayList<ExamItem> examList;

    /**
     * Presenter and adapter are built here, not with the view, so both exist before onViewAdded
     * starts the first load; each receives this fragment as its view.
     */
    public OnlineExamFragment2() {
        this.presenter = new ExamListPresenter(this);
        this.onlineExamAdapter = new ExamScheduleAdapter(this);
        this.examList = new ArrayList<>();
    }


    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) mContext;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    @Override
    public void openExam(ExamItem exam) {
        // getActivity() is null once the fragment is detached, so a tap that arrives then is
        // dropped.
        if (getActivity() != null) {
            // The exam screen is started through the host activity with request code
            // JOIN_ONLINE_EXAM, so its result reaches HomeScreen first; onActivityResult below
            // acts only when that code reaches this fragment.
            getActivity().startActivityForResult(new Intent(mContext, OnlineExamWebview.class)
                    .putExtra("title", exam.title).putExtra("url", exam.url), BaseActivity.JOIN_ONLINE_EXAM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code reloads the list, including a cancelled exam, so changed exam states
        // show up.
        if (requestCode == BaseActivity.JOIN_ONLINE_EXAM) {
            onRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the app is not active, an empty layout is inflated instead of the exam list.
        return inflater.inflate(!UserPreferences.getInstance(mContext).isAppActive() ? R.layout.empty_layout : R.layout.fragment_online_exam, container, false);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Online, the presenter turns the spinner on and off itself and ignores the call while a
        // load is already running. Offline, the spinner started by the swipe gesture has to be
        // stopped here or it would keep spinning.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.loadOnlineQuestions();
        } else {
            MessageUtils.showSnackbar(rootView, R.string.internet);
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onViewAdded(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // Stored for the offline snackbar in onRefresh. setGUI must run before onRefresh, because
        // onRefresh and the presenter both use swipeRefresh.
        this.rootView = rootView;
        setGUI(rootView);
        onRefresh();
    }

    @Override
    public ExamScheduleAdapter getOnlineExamAdapter() {
        return onlineExamAdapter;
    }

    public void setGUI(View view) {
        recyclerView = view.findViewById(R.id.updates);
        swipeRefresh = view.findViewById(R.id.swiperefersh);
        emptyLayout = view.findViewById(R.id.llEmptyView);
        TextView tvNoRecord = view.findViewById(R.id.tvNoRecord);
        tvNoRecord.setText(R.string.record_not_found);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(onlineExamAdapter);

    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyLayout.setVisibility(visibility);
    }

    @Override
    public ArrayList<ExamItem> getExamList() {
        return this.examList;
    }

    @Override
    public OnlineExamAdapter getExamQuestionAdapter() {
        return null;
    }

}
