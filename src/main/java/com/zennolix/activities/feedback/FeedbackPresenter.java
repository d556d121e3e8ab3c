/*
 * Drives the feedback screen: paged feedback lists, posting a new item, and teacher and paper
 * pickers. feedbackType picks the path, with 0 using the general list and save endpoints and any
 * other value using the activity endpoints together with subType. One loading flag stops
 * overlapping page requests and is cleared by either list response handler, and the dialog field
 * holds the open picker so a second picker cannot open over it. Picker rows come from static lists
 * filled by fetchFilterData, and detach nulls the view so that late list and save callbacks do
 * nothing.
 */
package com.zennolix.activities.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.common.AlmanacParser;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.LogMedia;
import com.zennolix.models.Paper;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackPresenter {
    /**
     * Set when a page request starts and cleared in the matching response handler after the view
     * check; while it is true, further page loads return at once.
     */
    protected boolean loading;
    /**
     * The picker last shown. Both show methods refuse to open while it is showing, and the cancel
     * and item handlers dismiss it.
     */
    private Dialog dialog;
    FeedbackView2 view;
    /**
     * 0 selects the general endpoints; any other value sends loads and saves to the activity
     * endpoints and is stored as activityId on saved items.
     */
    public int feedbackType = 0;
    /**
     * Sent with activity list requests and stored as sessionId on saved items.
     */
    public int subType = 0;

    /**
     * Static, so the filter data is shared by every presenter and outlives the screen.
     * fetchFilterData fills it for one section and reuses it while that section is asked for.
     */
    public static ArrayList<User> teachers = new ArrayList<>();
    /**
     * Section id, as a string, whose data is in teachers and papers. It is set only after both
     * lists parse, so a failed fetch makes the next call fetch again.
     */
    private static String cachedSectionId = null;
    public static ArrayList<Paper> papers = new ArrayList<>();

    FeedbackPresenter(FeedbackView2 view) {
        this.view = view;
    }

    /**
     * With more false, the first page is fetched and replaces the list. With more true, the cursor
     * is the pageKey of the item at index 0, the oldest one shown, because older pages are
     * prepended. userId and subjectId are used only on this general path.
     */
    void loadFeedbackPage(boolean more, int userId, int subjectId) {
        // Activity feedback is served by its own endpoint
        if (feedbackType != 0) {
            loadActivityFeedback(more);
            return;
        }

        if (loading) {
            return;
        }
        loading = true;
        // An empty key asks for the first page.
        String lastKey = "";
        if (more) {
            FeedbackData data = view.getFeedbackItems().get(0);
            lastKey = data.pageKey;
        }

        view.setProgressVisibility(View.VISIBLE);
        ApiRequest.getFeedbackList(view.getContext(),
                view.getSession(),
                userId, subjectId,
                view.getSectionId(), lastKey, feedbackType,
                (success, response) -> onFeedbackListResponse(more, success, response));
    }

    /**
     * Activity pages are appended at the end, so the cursor is the pageKey of the last item; a
     * call with more true needs at least one loaded item.
     */
    private void loadActivityFeedback(boolean more) {
        if (loading) {
            return;
        }
        loading = true;
        String lastKey = "";
        if (more) {
            FeedbackData data = view.getFeedbackItems().get(view.getFeedbackItems().size() - 1);
            lastKey = data.pageKey;
        }

        view.setProgressVisibility(View.VISIBLE);
        ApiRequest.getActivityFeedbackList(view.getContext(),
                view.getSession(),
                feedbackType, subType, lastKey,
                (success, response) -> onActivityFeedbackResponse(more, success, response));
    }

    /**
     * Clears loading and hides progress before parsing, so both are reset even for a failed
     * request or bad JSON. A reply is used only when success is true and code is 200; otherwise
     * the server's message is shown, and a failed request or JSON error shows nothing.
     */
    private void onActivityFeedbackResponse(boolean more, boolean success, Object response) {
        if (view == null) {
            return;
        }
        loading = false;
        view.setProgressVisibility(View.GONE);
        if (success) {
            try {
                JSONObject json = new JSONObject((String) response);
                if (json.getBoolean("success") && json.getInt("code") == 200) {
                    JSONObject result = json.getJSONObject("result");
                    int totalPages = result.getInt("no_of_pages");
                    view.setTotalPage(totalPages);
                    // The first page replaces old entries; later pages are added after them.
                    if (!more) {
                        view.getFeedbackItems().clear();
                    }

                    JSONArray listItems = result.getJSONArray("lists");
                    for (int i = 0; i < listItems.length(); i++) {
                        JSONObject item = listItems.getJSONObject(i);
                        FeedbackData data = AlmanacParser.parseFeedback(item);
                        view.getFeedbackItems().add(data);
                    }

                    // The item count is read before the adapter is notified, and the scroll target
                    // adds the new page's size to it.
                    if (more) {
                        int prevCount = view.getItemCount();
                        view.notityChangedAdapter();
                        view.scrollToPosition(prevCount + listItems.length());
                    } else {
                        view.notityChangedAdapter();
                        view.onListLoaded();
                    }
                } else {
                    String message = json.getString("message");
                    MessageUtils.showMessage(view.getRoot(), message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validated as in the activity handler, but items are parsed into a separate list first so
     * that a later page goes in as one block at index 0 and keeps its server order. For example,
     * with [C, D] shown and a page [A, B], the list becomes [A, B, C, D].
     */
    private void onFeedbackListResponse(boolean more, boolean success, Object response) {
        if (view == null) {
            return;
        }
        loading = false;
        view.setProgressVisibility(View.GONE);
        if (success) {
            try {
                JSONObject json = new JSONObject((String) response);
                if (json.getBoolean("success") && json.getInt("code") == 200) {
                    JSONObject result = json.getJSONObject("result");
                    int totalPages = result.getInt("no_of_pages");
                    view.setTotalPage(totalPages);
                    // Only a first-page load drops the current entries.
                    if (!more) {
                        view.getFeedbackItems().clear();
                    }

                    JSONArray listItems = result.getJSONArray("lists");
                    ArrayList<FeedbackData> internal = new ArrayList<>();
                    for (int i = 0; i < listItems.length(); i++) {
                        JSONObject item = listItems.getJSONObject(i);
                        FeedbackData data = AlmanacParser.parseFeedback(item);
                        internal.add(data);
                    }

                    // Older pages are inserted at the top of the list
                    if (more) {
                        view.getFeedbackItems().addAll(0, internal);
                        int prevCount = view.getItemCount();
                        view.notityChangedAdapter();
                        view.scrollToPosition(prevCount + listItems.length());
                    } else {
                        view.getFeedbackItems().addAll(internal);
                        view.notityChangedAdapter();
                        view.onListLoaded();
                    }
                } else {
                    String message = json.getString("message");
                    MessageUtils.showMessage(view.getRoot(), message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes everything saveActivityFeedback locked: events are re-enabled, the DetailsScreen back
     * block is lifted and alpha returns to 1. This happens on success and failure alike. On
     * success, the item built before the request, not anything in the response, is appended and
     * the input cleared.
     */
    private void onActivityFeedbackSaved(FeedbackData data, boolean success, Object response) {
        if (view == null) {
            return;
        }
        ((BaseActivity) view.getContext()).enableEvents();
        if (view.getContext() instanceof DetailsScreen) {
            ((DetailsScreen) view.getContext()).setBackBlocked(false);
        }
        view.setBackgroundAlpha(1.0f);
        if (success) {
            view.clearEmptyState();
            view.getFeedbackItems().add(data);
            view.notityChangedAdapter();
            view.onListLoaded();
            view.clearInput();
        }
    }

    /**
     * Same unlock and append as the activity version, minus the back block, which saveFeedback
     * never sets. New items go to the end while older pages go to the top, so the list runs oldest
     * first.
     */
    private void onFeedbackSaved(FeedbackData data, boolean success, Object response) {
        if (view == null) {
            return;
        }
        ((BaseActivity) view.getContext()).enableEvents();
        view.setBackgroundAlpha(1.0f);
        if (success) {
            view.clearEmptyState();
            view.getFeedbackItems().add(data);
            view.notityChangedAdapter();
            view.onListLoaded();
            view.clearInput();
        }
    }

    public void detach() {
        view = null;
    }

    private void onCancelPaperDialog(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The adapter in showPaperDialog is backed by the static papers list itself, so the tapped
     * position maps straight to papers.get(i).
     */
    private void onPaperItemClick(AdapterView<?> parent, View v, int i, long l) {
        v.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.gray_divider));
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        view.setSelectedPaper(papers.get(i));
    }

    private void onCancelUserDialog(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * items is the filtered list the picker shows, so i is a position in it, not in teachers. For
     * example, if a search leaves 2 of 10 teachers, tapping the second row picks items.get(1).
     */
    private void onUserItemClick(ArrayList<User> items, AdapterView<?> parent, View v, int i, long l) {
        v.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.gray_divider));
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        view.setSelectedUser(items.get(i));
    }

    /**
     * The host context must be a BaseActivity: events are disabled and the background dimmed to
     * 0.3 until onFeedbackSaved restores them. The item is built from the view's current inputs
     * and the session so that it can be shown locally once the save succeeds.
     */
    public void saveFeedback(LogMedia selectedMedia) {
        if (feedbackType != 0) {
            saveActivityFeedback(selectedMedia);
            return;
        }
        ((BaseActivity) view.getContext()).disableEvents();
        view.setBackgroundAlpha(0.3f);
        FeedbackData feedbackData = new FeedbackData();
        feedbackData.description = view.getDescription();
        feedbackData.userId = view.getSession().getUserId();
        feedbackData.subjectId = view.getSubjectId();
        feedbackData.paperId = view.getSelectedPaperId();
        feedbackData.activityId = feedbackType;
        feedbackData.sessionId = subType;
        feedbackData.paper = view.getFeedbackTitle();
        feedbackData.sentToUserId = view.getSelectedUserId();
        feedbackData.sendTo = view.getRemarks();
        feedbackData.createdBy = view.getSession().getName();
        feedbackData.avatarUrl = view.getSession().getAvatar();
        // English month names and a 12-hour clock with AM/PM, whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.ENGLISH);
        feedbackData.date = dateFormat.format(System.currentTimeMillis());

        if (selectedMedia != null) {
            // A fresh LogMedia, so the stored item does not hold the caller's object. The local
            // path is kept for display and url is where the upload went.
            feedbackData.media = new LogMedia();
            feedbackData.media.path = selectedMedia.path;
            feedbackData.media.url = selectedMedia.url;
            feedbackData.media.fileName = selectedMedia.fileName;
            feedbackData.media.type = selectedMedia.type;
            feedbackData.media.thumbnail = selectedMedia.thumbnail;
            feedbackData.media.extension = selectedMedia.extension;
        }
        ApiRequest.saveFeedback(view.getContext(), feedbackData, view.getSectionId(), view.getSession(), (success, response) -> onFeedbackSaved(feedbackData, success, response));
    }

    /**
     * Builds the same item as saveFeedback. It also blocks back navigation when hosted in
     * DetailsScreen, until onActivityFeedbackSaved lifts the block.
     */
    private void saveActivityFeedback(LogMedia selectedMedia) {
        ((BaseActivity) view.getContext()).disableEvents();
        if (view.getContext() instanceof DetailsScreen) {
            ((DetailsScreen) view.getContext()).setBackBlocked(true);
        }
        view.setBackgroundAlpha(0.3f);
        FeedbackData feedbackData = new FeedbackData();
        feedbackData.description = view.getDescription();
        feedbackData.userId = view.getSession().getUserId();
        feedbackData.subjectId = view.getSubjectId();
        feedbackData.paperId = view.getSelectedPaperId();
        feedbackData.activityId = feedbackType;
        feedbackData.sessionId = subType;
        feedbackData.paper = view.getFeedbackTitle();
        feedbackData.sentToUserId = view.getSelectedUserId();
        feedbackData.sendTo = view.getRemarks();
        feedbackData.createdBy = view.getSession().getName();
        feedbackData.avatarUrl = view.getSession().getAvatar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.ENGLISH);
        feedbackData.date = dateFormat.format(System.currentTimeMillis());

        if (selectedMedia != null) {
            feedbackData.media = new LogMedia();
            feedbackData.media.path = selectedMedia.path;
            feedbackData.media.url = selectedMedia.url;
            feedbackData.media.fileName = selectedMedia.fileName;
            feedbackData.media.type = selectedMedia.type;
            feedbackData.media.thumbnail = selectedMedia.thumbnail;
            feedbackData.media.extension = selectedMedia.extension;
        }

        ApiRequest.saveActivityFeedback(view.getContext(), feedbackData, view.getSectionId(), view.getSession(),
                (success, response) -> onActivityFeedbackSaved(feedbackData, success, response));
    }


    /**
     * Bottom sheet over the static papers list. Each bind tints the row gray when its id matches
     * the selected paper and white otherwise; both colours are set because rows are recycled
     * through convertView.
     */
    private void showPaperDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        View sheetView = LayoutInflater.from(view.getContext()).inflate(R.layout.bottomsheet_listview_layout, null);
        ListView list = sheetView.findViewById(R.id.mBottomList);
        list.setAdapter(new ArrayAdapter<Paper>(view.getContext(), R.layout.bottomsheet_list_row, papers) {
            @Override
            public @NonNull
            View getView(int i, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(i, convertView, parent);
                v.setBackgroundColor(papers.get(i).getId() == view.getSelectedPaperId() ?
                        ContextCompat.getColor(view.getContext(), R.color.gray_divider) : Color.WHITE);
                return v;
            }
        });
        MyTextView cancel = sheetView.findViewById(R.id.cancel);
        cancel.setOnClickListener(this::onCancelPaperDialog);
        list.setOnItemClickListener(this::onPaperItemClick);
        dialog = new BottomSheetDialog(view.getContext());
        dialog.setContentView(sheetView);
        dialog.show();
    }

    /**
     * The adapter is backed by a copy of teachers, so search filtering never changes the cache.
     * The plain Dialog is sized to 90% of the screen width; for example, 1080 px wide gives 972.
     */
    private void showUserDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        View sheetView = LayoutInflater.from(view.getContext()).inflate(R.layout.bottomsheet_listview_layout, null);
        EditText searchBox = sheetView.findViewById(R.id.search);
        searchBox.setVisibility(View.VISIBLE);
        ArrayList<User> users = new ArrayList<>(teachers);
        ListView list = sheetView.findViewById(R.id.mBottomList);
        ArrayAdapter<User> adapter = new ArrayAdapter<User>(view.getContext(), R.layout.bottomsheet_list_row, users) {
            @Override
            public @NonNull
            View getView(int i, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(i, convertView, parent);
                v.setBackgroundColor(users.get(i).id == view.getSelectedUserId() ?
                        ContextCompat.getColor(view.getContext(), R.color.gray_divider) : Color.WHITE);
                return v;
            }
        };
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the shown list from the full cache rather than narrowing the
                // last result, so deleting characters widens the matches again. Matching is a
                // case-insensitive prefix test of the trimmed query against name or role; for
                // example, "jo" matches "John" or a role starting "Jo". An empty query restores
                // every teacher.
                users.clear();
                String query = searchBox.getText().toString().trim();
                // Match teachers by name or role prefix
                if (query.length() > 0) {
                    for (User item : teachers) {
                        if (item.name.toLowerCase().startsWith(query.toLowerCase())
                                || item.role_name.toLowerCase().startsWith(query.toLowerCase())) {
                            users.add(item);
                        }
                    }
                } else {
                    users.addAll(teachers);
                }
                adapter.notifyDataSetChanged();
            }
        });
        list.setAdapter(adapter);
        MyTextView cancel = sheetView.findViewById(R.id.cancel);
        cancel.setOnClickListener(this::onCancelUserDialog);
        // Hands over the filtered list so that the click resolves against the rows actually shown.
        list.setOnItemClickListener((parent, v, i, l) -> {
            onUserItemClick(users, parent, v, i, l);
        });
        dialog = new Dialog(view.getContext());
        dialog.setContentView(sheetView);
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        params.width = (int) (0.9 * view.getContext().getResources().getDisplayMetrics().widthPixels);
        dialog.show();
    }


    /**
     * On a cache hit for the current section, the picker opens at once: typeCode 1 gives the
     * teacher picker and any other value the paper picker. Otherwise both lists are fetched for
     * the section and the requested picker opens afterwards. With showFilter false, the call only
     * fills the cache. A hit needs at least one teacher, so a section with no teachers is fetched
     * every time.
     */
    public void fetchFilterData(boolean showFilter, int typeCode) {
        // Filter data is cached in the static lists once loaded for a section
        String sectionKey = String.valueOf(view.getSectionId());
        if (teachers.size() > 0 && sectionKey.equals(cachedSectionId)) {
            if (showFilter) {
                if (typeCode == 1) {
                    showUserDialog();
                } else {
                    showPaperDialog();
                }
            }
            return;
        }
        // The body is empty; every parameter travels in the query string.
        FormBody body = new FormBody.Builder().build();
        // The host context must be an Activity for ApiClient.
        ApiClient client = new ApiClient((Activity) view.getContext(), new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        JSONObject result = json.getJSONObject("result");
                        JSONArray items = result.getJSONArray("teacherData");
                        // Cleared only once success is true, so a rejected reply leaves the
                        // previous lists and cachedSectionId untouched.
                        teachers.clear();
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            teachers.add(new User(
                                    item.getInt("id"),
                                    item.getString("name")
                            ));
                            // The picker's search matches the role as well as the name.
                            teachers.get(teachers.size() - 1).role_name = item.optString("role_name", "");
                        }

                        JSONArray paperItems = result.getJSONArray("papersData");
                        papers.clear();
                        for (int i = 0; i < paperItems.length(); i++) {
                            JSONObject item = paperItems.getJSONObject(i);
                            papers.add(new Paper(
                                    item.getInt("id"),
                                    item.getString("name")
                            ));
                        }
                        // Recorded only after both lists parse; an exception before this keeps the
                        // old key and forces a refetch on the next call.
                        cachedSectionId = sectionKey;

                        if (showFilter) {
                            if (typeCode == 1) {
                                showUserDialog();
                            } else {
                                showPaperDialog();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {

            }

            @Override
            public void onComplete() {

            }
        });
        // The ids come from the UserPreferences singleton, while the section comes from the view
        // at call time.
        UserPreferences session = UserPreferences.getInstance(view.getContext());
        client.execute("feedback/parentFilterData?user_id=" + session.getUserId() + "&class_section_id="
                        + view.getSectionId() + "&role_id="
                        + session.getRoleId() + "&session_id=" + session.getSessionId(),
                session.getSchoolCode(),
                body,
                true,
                ApiClient.RequestType.APP1);
    }
}
