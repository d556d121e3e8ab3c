/*
 * Screen for choosing a parent to start a feedback conversation with. onCreate loads class
 * sections, from the session for role 4 or from the repository otherwise. When the repository
 * holds fewer than two, it fetches them from the server instead. Only after that are the views
 * built, the first section selected and users requested through ChatUserPresenter. Users are kept
 * in allUsers, narrowed into filteredUsers by the search box, and changing the section clears both
 * and reloads. A chat opened from here sets reloadNeeded, and leaving then reports RESULT_OK so
 * the caller refreshes its list.
 */
package com.zennolix.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.adapters.ChatUserAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ChatUser;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.ArrayList;

/**
 * Lets the user pick a parent, filtered by class section and search text, to open a feedback
 * conversation with.
 */

public class SelectParent extends BaseActivity implements ChatUserView {

    private CoordinatorLayout rootLayout;
    private ChatUserAdapter adapter;
    private ChatUserPresenter presenter;
    private UserPreferences session;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private MyTextView filterText;
    private BottomSheetDialog bottomSheet;

    /**
     * allUsers holds every user of the chosen section and is returned by getChatUsers;
     * filteredUsers is the subset matching the search text, returned by getUserList.
     */
    public ArrayList<ChatUser> allUsers = new ArrayList<>();
    public ArrayList<ChatUser> filteredUsers = new ArrayList<>();
    private ArrayList<Specification> specifications;
    private Specification selectedSpecification;
    /**
     * Starts at 0, matching the first section that is selected when the screen opens.
     */
    private int selectedIndex;
    /**
     * Set when a chat opened from here returns RESULT_OK; read by onBackPressed.
     */
    boolean reloadNeeded = false;

    private void onFilterClicked(View view) {
        showClassPicker();
    }

    private void showClassPicker() {
        // With no sections there is nothing to pick, so the sheet is not opened.
        if ((bottomSheet != null && bottomSheet.isShowing()) || specifications.size() == 0) {
            return;
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.mBottomList);
        listView.setAdapter(new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, specifications));

        MyTextView cancel = (MyTextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this::onBottomSheetCancel);

        listView.setOnItemClickListener((adapterView, view1, i, l) -> onSpecificationSelected(adapterView, view1, i, l));
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    private void setGUI() {
        findViewById(R.id.cvSearch).setVisibility(View.VISIBLE);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefersh);
        // Pull to refresh is disabled; the spinner is only driven through setLoading.
        refreshLayout.setEnabled(false);
        filterText = (MyTextView) findViewById(R.id.tvFilter);
        filterText.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.updates);
        recyclerView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.size_10), 0, 0);

        final EditText searchInput = (EditText) findViewById(R.id.edtSearch);
        searchInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.ic_search), null);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int st, int c, int a) {
            }

            @Override
            public void onTextChanged(CharSequence chars, int st, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable ed) {
                filteredUsers.clear();

                // Case-insensitive prefix match on the parent or student name. Example: typing "
                // ra " trims to "ra" and keeps a user whose name or student name begins with "Ra".
                // An empty or blank key restores the full list.
                String key = searchInput.getText().toString().trim();
                if (key.length() > 0) {
                    for (ChatUser u : allUsers) {
                        if (u.name.toLowerCase().startsWith(key.toLowerCase()) || u.studentName.toLowerCase().startsWith(key.toLowerCase())) {
                            filteredUsers.add(u);
                        }
                    }
                } else {
                    filteredUsers.addAll(allUsers);
                }
                adapter.notifyDataSetChanged();
            }
        });

        filterText.setOnClickListener(this::onFilterClicked);
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Callback of the server fetch started in onCreate; on success the repository is rebuilt from
     * the response and copied into specifications.
     */
    private void onClassSectionsLoaded(boolean result, Object object) {
        if (result) {
            ClassSectionRepository.clear();
            ClassSectionRepository repository = ClassSectionRepository.getInstance((String) object, true);
            specifications.clear();
            specifications.addAll(repository.getSpecifications());

            // With at least one section, the setup deferred in onCreate runs here: views, adapter,
            // first section and first load.
            if (specifications.size() >= 1) {
                setGUI();
                setAdapter();
                selectedSpecification = specifications.get(0);
                filterText.setText(selectedSpecification.toString());
                presenter.loadChatUsers(getIntent().getIntExtra("type", 5));
                return;
            }
            MessageUtils.showSnackbar(rootLayout, R.string.class_section_list_not_found);
        } else {
            MessageUtils.showSnackbar(rootLayout, R.string.internet_error);
        }

        // Reached on a failed fetch or an empty section list; the screen closes after the
        // snackbar.
        finish();
    }

    private void onBottomSheetCancel(View view) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }
    }

    private void onSpecificationSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        // Offline: the toast is shown and the current selection is kept, since the index check
        // below is not reached.
        if (!NetworkUtils.isOnline(mContext)) {
            MessageUtils.showToast(mContext, R.string.internet);
            return;
        }

        if (selectedIndex != position) {
            selectedIndex = position;
            selectedSpecification = specifications.get(position);
            filterText.setText(selectedSpecification.toString());

            // Both lists are cleared, so neither the search results nor the full list show users
            // of the old section during the reload.
            allUsers.clear();
            filteredUsers.clear();
            adapter.notifyDataSetChanged();
            presenter.loadChatUsers(getIntent().getIntExtra("type", 5));
        }
    }

    @Override
    public ArrayList<ChatUser> getUserList() {
        return filteredUsers;
    }

    @Override
    public void setLoading(boolean status) {
        refreshLayout.setRefreshing(status);
    }

    @Override
    public int getSectionId() {
        // Returns the selected section's id directly; each path here that calls loadChatUsers sets
        // selectedSpecification first.
        return selectedSpecification.getId();
    }

    @Override
    public UserPreferences getSession() {
        return session;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootLayout;
    }

    @Override
    public ArrayList<ChatUser> getChatUsers() {
        return allUsers;
    }

    @Override
    public ChatUserAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a chat started by addChatUser that returns RESULT_OK counts; the flag is reported
        // when leaving.
        if (requestCode == ACTION_REQUEST_CHAT && resultCode == RESULT_OK) {
            reloadNeeded = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the caller to reload, and FeedbackFragment does so for ACTION_SELECT_PARENT with
        // RESULT_OK; without a finished chat no result is set.
        if (reloadNeeded){
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_parent);
        session = UserPreferences.getInstance(mContext);
        rootLayout = (CoordinatorLayout) findViewById(R.id.root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_parent);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up button goes through onBackPressed, so it reports the same result.
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        presenter = new ChatUserPresenter(this);
        specifications = new ArrayList<>();

        // Sections come from the repository for roles other than 4 and from the session for role
        // 4.
        if (session.getRoleId() != 4) {
            ClassSectionRepository repository = ClassSectionRepository.getInstance("[]", true);
            specifications.addAll(repository.getSpecifications());
            selectedSpecification = repository.getCurrentSpecification();

            // Fewer than 2 entries may be only the -1 "all classes" placeholder, so the list is
            // fetched from the server and the rest of setup waits for onClassSectionsLoaded.
            if (specifications.size() < 2) {
                ApiRequest.getClassSections(mContext, session.getSchoolCode(), 1000, this::onClassSectionsLoaded);
                return;
            }

            setGUI();
            setAdapter();
            selectedSpecification = specifications.get(0);

            // The placeholder is dropped from this screen's own copy of the list, so the picker
            // shows only real sections and a real one is selected.
            if (selectedSpecification.getId() == -1) {
                specifications.remove(0);
                selectedSpecification = specifications.get(0);
            }

            filterText.setText(selectedSpecification.toString());
        } else {
            ClassSectionRepository repository = ClassSectionRepository.getInstance(session.getSpecification());
            specifications.addAll(repository.getSpecifications());
            // A role 4 user with no sections in the session cannot pick a parent, so the screen
            // closes.
            if (specifications.size() < 1) {
                MessageUtils.showSnackbarMessage(rootLayout, "You have not subscribed with any class");
                finish();
                return;
            }

            setGUI();
            setAdapter();
            selectedSpecification = specifications.get(0);
            filterText.setText(selectedSpecification.toString());
        }

        // The "type" extra defaults to 5 when the caller passed none.
        presenter.loadChatUsers(getIntent().getIntExtra("type", 5));
    }

    @Override
    public void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void addChatUser(ChatUser chatUser) {
        Intent i = new Intent(mContext, ReplyFeedback.class)
                .putExtra("ChatUser", chatUser);
        // Its result is handled in onActivityResult, which sets reloadNeeded.
        startActivityForResult(i, ACTION_REQUEST_CHAT);
    }

    public void setAdapter() {
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(manager);
        adapter = new ChatUserAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }
}
