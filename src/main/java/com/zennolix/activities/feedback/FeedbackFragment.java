/*
 * Shows the users of feedback conversations, loaded through a FeedbackUserLoader and filtered by a
 * class section picked from a bottom sheet. onViewCreated builds the views and then triggers the
 * first load. Each refresh asks the loader, which reads the user type, section id and session back
 * through the FeedbackView methods. The loader then fills the shared users list and notifies the
 * adapter. Picking another section clears the list and reloads it, and so does a RESULT_OK return
 * from SelectParent or a chat.
 */
package com.zennolix.activities.feedback;

import android.app.Activity;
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
import app.ui.base.BaseFragment;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;

import java.util.ArrayList;

/**
 * Lists the users of feedback conversations, filterable by class section.
 */

public class FeedbackFragment extends BaseFragment implements FeedbackView
        , SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout emptyView;
    private ChatUserAdapter adapter;
    /**
     * Shared with the loader through getUsersList; the loader clears and refills this same
     * instance, so the field is never reassigned.
     */
    private ArrayList<ChatUser> users = new ArrayList<>();
    /**
     * Picker entries; once the "all classes" placeholder is added it sits at index 0, which
     * matches the initial selectedIndex of 0.
     */
    private ArrayList<Specification> specifications;
    /**
     * Null means no section filter, which getSpecificationId turns into 0.
     */
    private Specification selectedSpecification;
    private TextView filterText;
    private int selectedIndex = 0;
    private FeedbackUserLoader loader;
    private BottomSheetDialog bottomSheet;

    /**
     * Inserts a placeholder with id -1 at the front; onSpecificationSelected recognises it by that
     * id and clears the filter instead of sending -1.
     */
    private void addAllClassOption() {
        Specification s = new Specification();
        s.setId(-1);
        s.setName(getString(R.string.all_class));
        specifications.add(0, s);
    }

    private void onCreateClicked(View view) {
        // Disables and dims the button for 150 ms, so a second tap within that window does nothing
        // and cannot start SelectParent twice.
        view.setClickable(false);
        view.setAlpha(0.5f);
        view.postDelayed(() -> {
            view.setClickable(true);
            view.setAlpha(1.0f);
        }, 150);

        // The result comes back with ACTION_SELECT_PARENT; onActivityResult reloads the list when
        // SelectParent reports RESULT_OK.
        startActivityForResult(new Intent(mContext, SelectParent.class).putExtra("type", getUserType()), BaseActivity.ACTION_SELECT_PARENT);
    }

    private void onSpecificationSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
        }

        // Tapping the entry that is already selected only closes the sheet; nothing reloads.
        if (selectedIndex != position) {
            selectedIndex = position;
            selectedSpecification = specifications.get(position);
            // The label is set before the placeholder is turned into null, so the "all classes"
            // entry still shows its name.
            filterText.setText(selectedSpecification.toString());
            if (selectedSpecification.getId() == -1) {
                selectedSpecification = null;
            }

            // Old entries leave the screen at once, so users of the previous section are not shown
            // while the new request runs.
            users.clear();
            adapter.notifyDataSetChanged();
            onRefresh();
        }
    }

    private void setupViews() {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.updates);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        adapter = new ChatUserAdapter(this);
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefersh);
        refreshLayout.setOnRefreshListener(this);

        emptyView = (LinearLayout) rootView.findViewById(R.id.llEmptyView);
        ImageView createBtn = (ImageView) rootView.findViewById(R.id.ivCreate);
        createBtn.setVisibility(View.VISIBLE);
        createBtn.setOnClickListener(this::onCreateClicked);

        MyTextView emptyText = (MyTextView) rootView.findViewById(R.id.tvNoRecord);
        emptyText.setText(R.string.user_list_not_found);

        filterText = (TextView) rootView.findViewById(R.id.tvFilter);
        filterText.setText(R.string.all_class);
        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.filter_icon, 0);

        UserPreferences session = UserPreferences.getInstance(mContext);
        // Role 4 takes its sections from the session; other roles read the repository and fetch
        // from the server when it holds none.
        if (session.getRoleId() == 4) {
            specifications = ClassSectionRepository.getInstance(session.getSpecification()).getSpecifications();
            addAllClassOption();
        } else {
            specifications = ClassSectionRepository.getInstance("[]", true).getSpecifications();

            if (specifications.size() < 1) {
                // Asynchronous: until the callback runs, the picker shows the list the repository
                // returned; on failure that list stays as it was, with no "all classes" entry.
                ApiRequest.getClassSections(mContext, session.getSchoolCode(), 1000, new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean result, Object object) {
                        if (result) {
                            ClassSectionRepository.clear();
                            ClassSectionRepository repository = ClassSectionRepository.getInstance((String) object, true);
                            // The field is replaced with the fetched list, so a picker opened
                            // after this point shows the fetched sections.
                            specifications = repository.getSpecifications();
                            addAllClassOption();
                        }
                    }
                });
            } else {
                addAllClassOption();
            }
        }

        filterText.setVisibility(View.VISIBLE);
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClassPicker();
            }
        });
    }

    @Override
    public int getUserType() {
        // Throws if the fragment was created without arguments; this "type" value is passed on to
        // SelectParent and to the loader's request.
        return getArguments().getInt("type");
    }

    @Override
    public void hideLoading() {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void showLoading() {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public int getSpecificationId() {
        // Example: after picking the entry at index 0 the field is null, so 0 goes into the
        // request instead of the placeholder's -1.
        return selectedSpecification == null ? 0 : selectedSpecification.getId();
    }

    @Override
    public UserPreferences getSession() {
        return UserPreferences.getInstance(mContext);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    @Override
    public ArrayList<ChatUser> getUsersList() {
        return users;
    }

    @Override
    public ChatUserAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a finished chat and a SelectParent return with RESULT_OK reload the list.
        if ((requestCode == BaseActivity.ACTION_REQUEST_CHAT || requestCode == BaseActivity.ACTION_SELECT_PARENT) && resultCode == Activity.RESULT_OK) {
            onRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onDestroyView() {
        // Clears the loader's view reference, so a response or parse that completes after the view
        // is gone does not touch it.
        loader.detach();
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Offline: the spinner is stopped and a snackbar is shown; no request is made.
        if (NetworkUtils.isOnline(mContext)) {
            refreshLayout.setRefreshing(true);
            // The loader drops this call if an earlier request is still outstanding.
            loader.loadUsers();
        } else {
            refreshLayout.setRefreshing(false);
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        // The loader must exist before onRefresh runs below, since onRefresh calls it right away.
        loader = new FeedbackUserLoader(this);

        setupViews();
        onRefresh();
    }

    @Override
    public void openReply(ChatUser chatUser) {
        Intent i = new Intent(mContext, ReplyFeedback.class).putExtra("ChatUser", chatUser);
        getActivity().startActivityForResult(i, BaseActivity.ACTION_REQUEST_CHAT);
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    public void showClassPicker() {
        // A second open while the sheet is showing is ignored.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.mBottomList);
        listView.setAdapter(new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, specifications));

        MyTextView cancel = (MyTextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheet != null && bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                }
            }
        });

        // Item positions index straight into specifications, because the adapter is built over
        // that same list.
        listView.setOnItemClickListener((adapterView, view1, i, l) -> onSpecificationSelected(adapterView, view1, i, l));
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }
}
