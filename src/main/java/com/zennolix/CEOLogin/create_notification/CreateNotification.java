/*
 * Screen for listing and composing notices. A NoticePresenter fills the notices list that the
 * adapter draws, and it reads the composer's text through getDescription when sending. The list is
 * stacked from the end, so it fills from the bottom and hideLoader jumps to its last row. On send,
 * a role 100 user ticks schools in a dialog and their indices in SchoolRepository's list are
 * passed on, while other roles pass a single index 0. totalPage, set by the presenter, gates
 * paging, and the progress bar's visibility serves as the in-flight flag.
 */
package com.zennolix.CEOLogin.create_notification;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.NoticeAdapter;
import com.zennolix.common.SchoolRepository;
import com.zennolix.models.Notice;
import com.zennolix.models.School;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;
import app.prefs.UserPreferences;

import java.util.ArrayList;

/**
 * Notices sent by the head of the schools: the notices sent so far, older pages loading when the
 * list is scrolled to its top, and a composer whose text is sent to the schools picked for it
 * (the user's own school for roles other than 100). A failed notice can be sent again.
 */
public class CreateNotification extends BaseActivity implements NoticeView {

    /**
     * Owned by this screen; the presenter fills it through getNotices, and getCurrentCount reports
     * its size.
     */
    private final ArrayList<Notice> notices = new ArrayList<>();
    private NoticePresenter presenter;
    private NoticeAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private EditText messageInput;
    private CoordinatorLayout root;
    /**
     * Paging on scroll starts only when this is above 1.
     */
    private int totalPage = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_notification);
        presenter = new NoticePresenter(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_notices);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        root = findViewById(R.id.root);
        progressBar = findViewById(R.id.mProgressBar);
        messageInput = findViewById(R.id.edtMsg);
        recyclerView = findViewById(R.id.mRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Rows fill from the bottom, matching the composer below them.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NoticeAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Reaching the top loads the next older page, one request at a time.
                if (dy < 0 && !view.canScrollVertically(-1) && totalPage > 1
                        && progressBar.getVisibility() != View.VISIBLE && !notices.isEmpty()) {
                    // Loads only on an upward scroll (dy below 0) at the very top, with no visible
                    // progress bar and at least one notice held to continue from.
                    presenter.loadActivities(true);
                }
            }
        });

        findViewById(R.id.ivSend).setOnClickListener(v -> onSendClick());

        // Only this call starts a first load; the scroll path needs notices already present, so an
        // offline start stays empty until the screen is opened again.
        if (NetworkUtils.isNetworkAvailable(this))
            presenter.loadActivities(false);
        else
            MessageUtils.showSnackbar(root, R.string.internet);
    }

    private void onSendClick() {
        // The text is checked after trimming, so a message of only spaces is refused.
        if (getDescription().isEmpty()) {
            MessageUtils.showSnackbar(root, R.string.screens_enter_message);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            MessageUtils.showSnackbar(root, R.string.internet);
            return;
        }
        if (userInfo.getRoleId() != 100) {
            ArrayList<Integer> own = new ArrayList<>();
            // Not role 100: there is no school picker, and send gets a list holding only the index
            // 0.
            own.add(0);
            presenter.send(own);
            return;
        }
        // Role 100 picks the schools the notice goes to.
        ArrayList<School> schools = SchoolRepository.getInstance(userInfo).getSchools();
        String[] names = new String[schools.size()];
        // All boxes start unticked, and the listener writes each tick here. Ticking the 1st and
        // 3rd schools sends [0, 2], in SchoolRepository's list order.
        boolean[] checked = new boolean[schools.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = schools.get(i).name;
        new AlertDialog.Builder(this)
                .setTitle(R.string.screens_select_schools)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.screens_send, (dialog, which) -> {
                    ArrayList<Integer> picked = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++)
                        if (checked[i])
                            picked.add(i);
                    // With nothing ticked, the dialog closes without sending and the text stays in
                    // the composer.
                    if (!picked.isEmpty())
                        presenter.send(picked);
                })
                .show();
    }

    @Override
    public ArrayList<Notice> getNotices() {
        return notices;
    }

    @Override
    public UserPreferences getUserInfo() {
        return userInfo;
    }

    @Override
    public void hideLoader() {
        progressBar.setVisibility(View.GONE);
        // Math.max keeps the target at 0 for an empty list instead of -1.
        recyclerView.scrollToPosition(Math.max(notices.size() - 1, 0));
    }

    /**
     * Called both for a new notice and for a changed sending state, so the whole list is redrawn.
     */
    @Override
    public void notifyItemInserted(int postion) {
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(postion);
    }

    /**
     * A failed notice is sent again once the user agrees.
     */
    @Override
    public void showNotice(Notice vo) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.screens_resend_notice)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.screens_send, (dialog, which) -> presenter.resendNotice(vo))
                .show();
    }

    @Override
    public String getDescription() {
        return messageInput.getText().toString().trim();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return root;
    }

    @Override
    public void setLoaderVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void scrollToPosition(int i) {
        recyclerView.scrollToPosition(i);
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    @Override
    public int getCurrentCount() {
        return notices.size();
    }

    /**
     * Empties the composer once its text has become a notice.
     */
    @Override
    public void clearNotices() {
        messageInput.setText("");
    }

    @Override
    protected void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }
}
