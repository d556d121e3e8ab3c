/*
 * Runs a course screen where the user enters and verifies a code, picks a theme, a chapter (week)
 * and a topic (day) from a sliding two-column picker, and then sees a paged, pull-to-refresh list
 * of Almanac items. onViewAdded keeps the root view and creates the AlmanacPresenterImpl, which
 * calls back through the CourseView methods to deliver picker options, attach the list adapter,
 * report loading and page counts, and toggle loaders. The shared selectionMode field decides which
 * option list a tap reads and which selection field it fills. Refreshing and loading more are
 * blocked while the picker is open or a load is in progress.
 */
package app.course.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter2;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.KeyValue;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.fenrotra.activity.presenter.AlmanacPresenterImpl;
import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.core.utils.DialogUtils;
import app.core.utils.EndlessScrollListener;
import app.core.utils.ImageLoader;
import app.core.utils.MessageUtils;
import app.ui.utils.SpacingItemDecoration;
import app.core.utils.ViewUtils;

import java.util.ArrayList;

/**
 * use {@link AlmanacAdapter2}
 * use interface {@link CourseView}
 * use {@link AlmanacPresenterImpl}
 * Layout {@link R.layout#fragment_dlpm_course}
 * Screen showing the course
 * DLPM themes
 */
public class CourseFragment extends BaseFragment implements CourseView {

    /**
     * Picker state: 1 shows themes, 3 shows chapters, 2 shows topics; onItemSelected treats any
     * value other than 1 or 3 as topics.
     */
    private int selectionMode = 1;
    private final ArrayList<Almanac> almanacs = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Written only through setLoading; while true, onSwipeRefresh stops the spinner and the
     * load-more listener does nothing.
     */
    private boolean loading = false;
    /**
     * Stays 0 until setTotalPage is called, and load-more fires only when it is above 1.
     */
    private int totalPages = 0;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout noRecordLayout;
    private AlmanacAdapter2 almanacAdapter;
    private AlmanacPresenterImpl presenter;
    private ProgressBar bottomLoader;
    private MyTextView verifyButton;
    private ArrayList<KeyValue> themeOptions;
    private ArrayList<KeyValue> topicOptions;
    private ArrayList<KeyValue> chapterOptions;
    private MyTextView themeText;
    private MyTextView weekText;
    private MyTextView dayText;
    private KeyValue selectedTheme;
    private KeyValue selectedWeek;
    private KeyValue selectedDay;
    private MyTextView selectOptionText;
    private LinearLayout selectionContainer;
    private RecyclerView selectionView;
    private ThemeAdapter selectionAdapter;
    private ProgressBar themeLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the empty layout unless the user preferences report the app as active.
        int layout = R.layout.empty_layout;
        if (UserPreferences.getInstance(mContext).isAppActive()) {
            layout = R.layout.fragment_dlpm_course;
        }
        return inflater.inflate(layout, container, false);
    }

    private void onThemeClicked(View v) {
        ImageLoader.applyClickEffect(v);
        showThemes();
    }

    private void onWeekClicked(View v) {
        ImageLoader.applyClickEffect(v);
        showChapters();
    }

    private void onDayClicked(View v) {
        ImageLoader.applyClickEffect(v);
        showTopics();
    }

    private void onCancelClicked(View v) {
        ImageLoader.applyClickEffect(v);
        clearSelection();
        showThemes();
    }

    /**
     * Each picker opener disables pull-to-refresh, because only onItemSelected enables it again,
     * and only once all three selections are set; showOptions must have run first so the picker
     * views and adapter exist.
     */
    private void showChapters() {
        getSwipeRefreshLayout().setEnabled(false);
        selectionMode = 3;
        selectOptionText.setText(R.string.chapters);
        selectionContainer.setVisibility(View.VISIBLE);
        selectionAdapter.setItems(chapterOptions);
        animateSelectionIn();
    }

    private void showThemes() {
        getSwipeRefreshLayout().setEnabled(false);
        selectionMode = 1;
        selectOptionText.setText(R.string.themes);
        selectionContainer.setVisibility(View.VISIBLE);
        selectionAdapter.setItems(themeOptions);
        animateSelectionIn();
    }

    private void showTopics() {
        getSwipeRefreshLayout().setEnabled(false);
        selectionMode = 2;
        selectOptionText.setText(R.string.topics);
        selectionContainer.setVisibility(View.VISIBLE);
        selectionAdapter.setItems(topicOptions);
        animateSelectionIn();
    }

    private void animateSelectionIn() {
        // Starts the grid shifted down by its own bottom coordinate, so it slides up to its
        // resting place over 500 ms.
        selectionView.setTranslationY(selectionView.getBottom());
        selectionView.animate().translationY(0).setDuration(500)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }

    /**
     * Only the fields are reset and the labels keep their old text; since week and day are now
     * null, the next theme pick cascades through chapters and topics again.
     */
    private void clearSelection() {
        selectedTheme = null;
        selectedDay = null;
        selectedWeek = null;
    }

    private boolean hasAllSelections() {
        return selectedTheme != null && selectedDay != null && selectedWeek != null;
    }

    /**
     * An empty trimmed code or no network only shows a message; otherwise the button stays
     * unclickable and reads "verifying" until resetVerifyButton restores it.
     */
    private void onVerifyClicked(EditText codeInputField, View v) {

        String code = codeInputField.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            MessageUtils.showText(rootView, getString(R.string.please_enter_dlpm_code));
        } else if (NetworkUtils.isNetworkAvailable(mContext)) {
            verifyButton.setClickable(false);
            verifyButton.setText(R.string.verifying);
            presenter.fetchCourseByCode(codeInputField.getText().toString().trim());
            DialogUtils.show(mContext);

        } else {
            MessageUtils.showText(rootView, getString(R.string.internet));
        }
    }

    /**
     * Pull to Refresh
     */
    private void onPullRefresh() {
        onSwipeRefresh();
    }

    /**
     * The three lists are the ones captured in showOptions, indexed by the tapped grid position.
     * Trace from a fresh state: a theme pick with week still null opens chapters (mode 3), a
     * chapter pick with day null opens topics (mode 2), and a topic pick completes the set. If a
     * theme is changed after all three are set, no cascade happens and the list reloads at once.
     */
    private void onItemSelected(ArrayList themeOptions, ArrayList chapterOptions, ArrayList topicOptions, ImageView cancelIcon, View v, int position) {
        if (selectionMode == 1) {
            selectedTheme = (KeyValue) themeOptions.get(position);
            themeText.setText(selectedTheme.value);
            if (selectedWeek == null) {
                showChapters();
            }
        } else if (selectionMode == 3) {
            selectedWeek = (KeyValue) chapterOptions.get(position);
            weekText.setText(selectedWeek.value);
            if (selectedDay == null) {
                showTopics();
            }
        } else {
            selectedDay = (KeyValue) topicOptions.get(position);
            dayText.setText(selectedDay.value);
        }
        // The picker is hidden before onSwipeRefresh runs, because that method returns early while
        // the picker container is visible.
        if (hasAllSelections()) {
            cancelIcon.setVisibility(View.VISIBLE);
            selectionContainer.setVisibility(View.GONE);
            swipeRefresh.setEnabled(true);
            onSwipeRefresh();
        }
    }

    @Override
    public String getThemeCode() {
        // Returns an empty string when no theme is chosen; the week and day getters below follow
        // the same rule.
        return selectedTheme == null ? "" : selectedTheme.key;
    }

    @Override
    public void hideCodeCard() {
        // Fails with a null pointer if the inflated layout has no view with this id.
        CardView codeCard = rootView.findViewById(R.id.cvCode);
        codeCard.setVisibility(View.GONE);
    }

    @Override
    public String getWeekCode() {
        return selectedWeek == null ? "" : selectedWeek.key;
    }

    @Override
    public String getDayCode() {
        return selectedDay == null ? "" : selectedDay.key;
    }

    @Override
    public void callActivityDetail(Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startActivityForResult(new Intent(mContext, DetailsScreen.class)
                .putExtras(bundle), BaseActivity.ACTION_DETAIL);
        // For an item whose read status is 0, the local copy is set to 1 and the list redrawn
        // after 200 ms, and the status update is sent through ApiRequest at once.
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

    @Override
    public void showOptions(ArrayList<KeyValue> themeOptions, ArrayList<KeyValue> topicOptions, ArrayList<KeyValue> chapterOptions) {
        // Stores the option lists that the picker openers and onItemSelected read later. Opens the
        // picker on themes without the slide animation, matching the default selectionMode of 1.
        this.themeOptions = themeOptions;
        this.topicOptions = topicOptions;
        this.chapterOptions = chapterOptions;
        selectOptionText = rootView.findViewById(R.id.tvSelectOption);
        selectionContainer = rootView.findViewById(R.id.mThemeWeeksDays);
        selectionContainer.setVisibility(View.VISIBLE);
        themeText = rootView.findViewById(R.id.tvTheme);
        weekText = rootView.findViewById(R.id.tvWeek);
        dayText = rootView.findViewById(R.id.tvDay);

        LinearLayout mTWD = rootView.findViewById(R.id.llTWD);
        mTWD.setVisibility(View.VISIBLE);

        // place the list below the theme/week/day bar
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeRefresh.getLayoutParams();
        // Changes the swipe layout's existing RelativeLayout params in place, so it lays out below
        // the theme/week/day bar.
        params.addRule(RelativeLayout.BELOW, mTWD.getId());

        ImageView cancelIcon = rootView.findViewById(R.id.ivCancel);
        cancelIcon.setImageDrawable(ViewUtils.getTintedDrawable(mContext, R.drawable.cross_icon, android.R.color.white));

        // The lambda captures this call's lists and cancel icon, so later taps use them even if
        // the fields are reassigned.
        selectionAdapter = new ThemeAdapter((v, position) ->
                onItemSelected(themeOptions, chapterOptions, topicOptions, cancelIcon, v, position));

        selectionView = rootView.findViewById(R.id.mSelectionView);
        selectionView.setLayoutManager(new GridLayoutManager(getHomeScreen(), 2));
        selectionView.setAdapter(selectionAdapter);
        selectionAdapter.setItems(themeOptions);

        // An empty listener makes the container clickable, so taps on it are consumed rather than
        // passed to views beneath it.
        selectionContainer.setOnClickListener((v) -> {

        });
        themeText.setOnClickListener(view -> onThemeClicked(view));
        weekText.setOnClickListener(view -> onWeekClicked(view));
        dayText.setOnClickListener(view -> onDayClicked(view));
        cancelIcon.setOnClickListener(view -> onCancelClicked(view));
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacs;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Casts the host activity, so this fragment must be hosted by a HomeScreen; returns null
        // when detached.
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

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void notityChangedAdapter() {
        almanacAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail screen opened by callActivityDetail that finishes with RESULT_OK triggers a
        // reload.
        if (requestCode == BaseActivity.ACTION_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                onSwipeRefresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is torn down from both onDestroy and onDestroyView; the null check covers
        // the case where onViewAdded never ran.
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
     * Guards in order: an open picker, a load already running, and a missing network each stop or
     * skip the spinner without loading. Only when all pass does it call syncActivities(false); the
     * load-more path passes true.
     */
    public void onSwipeRefresh() {
        if (selectionContainer != null && selectionContainer.getVisibility() == View.VISIBLE) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(true);
                presenter.syncActivities(false);
            } else {
                swipeRefresh.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onViewAdded(View view, @Nullable Bundle state) {
        this.rootView = view;
        // setPullToRefreshListener uses swipeRefresh, so setGUI must already have run before this
        // method.
        presenter = new AlmanacPresenterImpl(10000, this);
        setPullToRefreshListener();
    }

    @Override
    public ProgressBar getThemeLoader() {
        return themeLoader;
    }

    @Override
    public void setAdapter() {
        // Needs recyclerView from setGUI; replaces the adapter, but each call also adds another
        // decoration and scroll listener.
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        almanacAdapter = new AlmanacAdapter2(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpacingItemDecoration(mContext));
        recyclerView.setAdapter(almanacAdapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // The page and item count from the listener are ignored. Example: with totalPages
                // 1 nothing loads, and with totalPages 3 each trigger while not loading calls
                // syncActivities(true).
                if (totalPages > 1 && !CourseFragment.this.isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.syncActivities(true);
                    } else {
                        MessageUtils.showMessage(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    @Override
    public void setGUI(View view) {
        recyclerView = view.findViewById(R.id.updates);
        swipeRefresh = view.findViewById(R.id.swiperefersh);
        bottomLoader = view.findViewById(R.id.downLoader);
        themeLoader = view.findViewById(R.id.mThemeLoader);

        MyTextView msg = view.findViewById(R.id.tvNoRecord);
        msg.setText(R.string.record_not_found);
        noRecordLayout = view.findViewById(R.id.llEmptyView);

        // Pull-to-refresh stays off until a theme, week and day have all been chosen.
        swipeRefresh.setEnabled(false);
        verifyButton = view.findViewById(R.id.tvVerify);
        EditText editText = view.findViewById(R.id.editCode);
        // Pre-fills the code field from the host screen's user info; the click handler reads the
        // field at tap time, so edits are picked up.
        editText.setText(getHomeScreen().userInfo.getDlpmCode());
        verifyButton.setOnClickListener(view1 -> onVerifyClicked(editText, view1));
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        noRecordLayout.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(() -> this.onPullRefresh());
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPages = totalPage;
    }

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetVerifyButton() {
        verifyButton.setText(R.string.verify);
        verifyButton.setClickable(true);
    }
}
