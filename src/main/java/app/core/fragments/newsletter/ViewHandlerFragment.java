/*
 * Lists newsletters or notices and, for writers, composes new ones. onViewAdded reads the type
 * argument and role, picks the class section, wires the list, paging and swipe refresh, registers
 * postingReceiver and loads the first page. loadNews is the single load path: it fills news from
 * ApiRequest.getNewsLatter through AlmanacParser and refreshes NewsAdapter, which reads the same
 * list. showComposer stores the new Almanac in AlmanacDatabase with status -1 and starts
 * PostingService; the service's broadcast for this type reloads the list on success. pickClass,
 * pickRecipients and pickTemplate feed classSectionId, sentToUserIds and the text box.
 */
package app.core.fragments.newsletter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.R;
import com.zennolix.common.AlmanacParser;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.models.Almanac;
import com.zennolix.models.NoticeRecipient;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.PostingService;

import app.almanac.db.AlmanacDatabase;
import app.core.utils.EndlessScrollListener;
import app.core.utils.MessageUtils;
import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Newsletters (menu 23, activity type 23) and the notice board (menu 28, argument "type" 1). Roles
 * 4 and 5 read what is sent to them (role 5 for the current child's class); the other roles list
 * what they sent, for the class picked at the top, and write new ones: subject, text (an SMS
 * template may fill it), whom it is for and, for a notice, the chosen recipients, handed to
 * PostingService, whose result reloads the list.
 */
public class ViewHandlerFragment extends BaseFragment {
    /**
     * The loaded items, shared by loadNews, the paging cursor and NewsAdapter; a first-page load
     * clears it and paging appends to it.
     */
    private final ArrayList<Almanac> news = new ArrayList<>();
    /**
     * Filled by getUserListForNotice; its order matches the choice dialog's rows, so one index
     * picks both a name and an id.
     */
    private final ArrayList<NoticeRecipient> recipients = new ArrayList<>();
    /**
     * Cleared and refilled on each template pick.
     */
    private final ArrayList<String> templates = new ArrayList<>();
    private UserPreferences prefs;
    /**
     * 23 for newsletters when no arguments are given, else the "type" argument; it is sent with
     * each load and each new item, and it filters the posting broadcasts.
     */
    private int type;
    /**
     * True for every role but 4 and 5; writers see the create button and get the list of what they
     * sent.
     */
    private boolean isWriter;
    /**
     * The class that the list and new items are for; it stays 0 when a writer has no class
     * sections.
     */
    private int classSectionId;
    /**
     * Taken from the last reply's no_of_pages; paging is only tried when it is above 1.
     */
    private int totalPages;
    /**
     * Set at the start of each load and cleared in its callback, so the scroll listener does not
     * start a page load meanwhile.
     */
    private boolean loading;
    /** JSON array of the chosen recipients' ids; "[0]" sends to everyone. */
    private String sentToUserIds = "[0]";
    private View rootView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar loader;
    private View emptyView;

    private final BroadcastReceiver postingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PostingService also reports progress on this action; only its result carries "result".
            if (intent.getIntExtra("type", 0) != type || !intent.hasExtra("result"))
                return;
            // Any result other than 1 counts as a failure and shows the saving-failed message.
            if (intent.getIntExtra("result", -1) == 1)
                loadNews(false);
            else
                MessageUtils.showMessage(rootView, R.string.data_saving_failed);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        boolean isAppActive = UserPreferences.getInstance(mContext).isAppActive();
        return inflater.inflate(isAppActive ? R.layout.fragment_almanac_updates : R.layout.empty_layout, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootView = view;
        prefs = getHomeActivity().userInfo;
        // With arguments, "type" must be present, or getInt gives 0.
        type = getArguments() == null ? 23 : getArguments().getInt("type");
        isWriter = prefs.getRoleId() != 4 && prefs.getRoleId() != 5;
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        recyclerView = view.findViewById(R.id.updates);
        loader = view.findViewById(R.id.downLoader);
        emptyView = view.findViewById(R.id.llEmptyView);

        // A parent's list is fixed to the current child's class, and no class picker is shown.
        if (prefs.getRoleId() == 5) {
            classSectionId = StudentRepository.getInstance(prefs).getCurrentStudent().getClassSectionId();
        } else {
            ArrayList<Specification> classSections = ClassSectionRepository.getInstance(prefs.getSpecification()).getSpecifications();
            // With no class sections the picker stays hidden and classSectionId keeps its default.
            if (!classSections.isEmpty()) {
                TextView classView = view.findViewById(R.id.tvFilter);
                classView.setVisibility(View.VISIBLE);
                classView.setText(classSections.get(0).toString());
                classView.setOnClickListener(v -> pickClass(classSections, classView));
                // The first class is selected by default and loaded below.
                classSectionId = classSections.get(0).getClassSectionId();
            }
        }
        if (isWriter) {
            view.findViewById(R.id.ivCreate).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ivCreate).setOnClickListener(v -> showComposer());
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new NewsAdapter());
        // The guard skips paging when there is a single page or while a load runs.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (totalPages > 1 && !loading)
                    loadNews(true);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(() -> loadNews(false));
        // Registered here and unregistered in onDestroyView, so results only reach a live view.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(postingReceiver, new IntentFilter("com.zennolix.activities.creation"));
        loadNews(false);
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(postingReceiver);
        super.onDestroyView();
    }

    /** A first page replaces the list; the next page starts after the last item's date. */
    private void loadNews(boolean isPaging) {
        // Set before the request so the scroll listener skips paging while this request runs.
        loading = true;
        if (isPaging)
            loader.setVisibility(View.VISIBLE);
        else
            swipeRefreshLayout.setRefreshing(true);
        // For a first page the cursor is the empty string.
        String syncDate = isPaging ? news.get(news.size() - 1).getSyncDate() : "";
        ApiRequest.getNewsLatter(mContext, prefs, type, syncDate, classSectionId, isWriter, (success, result) -> {
            // Cleared before parsing, so a failed or malformed reply still lets the next load run.
            loading = false;
            loader.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            try {
                // The result is cast to its JSON text; a cast or parse failure falls to the catch
                // below and shows the internet error.
                JSONObject response = new JSONObject((String) result);
                if (response.getBoolean("success")) {
                    JSONObject data = response.getJSONObject("result");
                    totalPages = data.getInt("no_of_pages");
                    // Cleared only after a successful reply, so a failed refresh keeps the old
                    // items on screen.
                    if (!isPaging)
                        news.clear();
                    // Parsed items are appended after any that are already in news.
                    AlmanacParser.addAlmanacs(news, data.getJSONArray("activity_lists"), data, false);
                } else {
                    // When success is false, the server's own message is shown.
                    MessageUtils.showMessage(rootView, response.getJSONObject("messages").getString("message"));
                }
            } catch (Exception e) {
                MessageUtils.showMessage(rootView, R.string.internet_error);
            }
            // Runs after success, failure or an exception alike, so the empty view and the list
            // match news.
            emptyView.setVisibility(news.isEmpty() ? View.VISIBLE : View.GONE);
            recyclerView.getAdapter().notifyDataSetChanged();
        });
    }

    private void pickClass(ArrayList<Specification> classSections, TextView classView) {
        // The names follow the order of classSections, so which indexes both.
        String[] names = new String[classSections.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = classSections.get(i).toString();
        new AlertDialog.Builder(mContext).setTitle(R.string.screens_select_class)
                .setItems(names, (dialog, which) -> {
                    // Picking a class reloads the first page for that class.
                    classSectionId = classSections.get(which).getClassSectionId();
                    classView.setText(names[which]);
                    loadNews(false);
                })
                .show();
    }

    private void showComposer() {
        View form = getLayoutInflater().inflate(R.layout.dialog_compose_news, null);
        TextView subject = form.findViewById(R.id.etSubject);
        TextView notice = form.findViewById(R.id.etNotice);
        RadioGroup noticeFor = form.findViewById(R.id.rgNoticeFor);
        TextView sentTo = form.findViewById(R.id.tvSentTo);
        // Each new form starts addressed to everyone.
        sentToUserIds = "[0]";
        // Only a notice goes to chosen recipients; a newsletter goes to all it is for.
        sentTo.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        // Recipients are fetched for the chosen audience: 4 when teachers is checked, else 6; the
        // same mapping fills noticeFor on send.
        sentTo.setOnClickListener(v -> pickRecipients(noticeFor.getCheckedRadioButtonId() == R.id.rbTeachers ? 4 : 6, sentTo));
        noticeFor.setOnCheckedChangeListener((group, checkedId) -> {
            // Switching the audience drops recipients chosen for the other one.
            sentToUserIds = "[0]";
            sentTo.setText(R.string.sent_to);
        });
        form.findViewById(R.id.tvTemplate).setOnClickListener(v -> pickTemplate(notice));

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(form)
                .setPositiveButton(R.string.send, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Replacing the button's click handler after show keeps the dialog open when a check
        // fails; it closes only through dismiss below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Checks run in order: subject, then text, then connection; the first failure stops
            // the send.
            if (subject.getText().toString().trim().isEmpty()) {
                subject.setError(getString(R.string.please_enter_subject));
                return;
            }
            if (notice.getText().toString().trim().isEmpty()) {
                notice.setError(getString(R.string.screens_enter_message));
                return;
            }
            if (!NetworkUtils.isConnected(mContext)) {
                MessageUtils.showToast(mContext, R.string.internet);
                return;
            }
            Almanac almanac = new Almanac();
            almanac.setRequestType(type);
            almanac.setSpecificationId(classSectionId);
            almanac.title = subject.getText().toString().trim();
            almanac.setMessage(notice.getText().toString().trim());
            almanac.noticeFor = noticeFor.getCheckedRadioButtonId() == R.id.rbTeachers ? 4 : 6;
            almanac.sentToUserIds = sentToUserIds;
            // Local time as yyyy-MM-dd HH:mm:ss, with Locale.ENGLISH fixing the digits.
            almanac.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
            almanac.setStatus(-1);
            // The item is saved locally with status -1 before PostingService is started with it.
            AlmanacDatabase.getInstance(mContext).insertAlmanac(prefs.getUserId(), almanac);
            mContext.startService(new Intent(mContext, PostingService.class).putExtra("almanac", almanac));
            dialog.dismiss();
        });
    }

    /** The first recipient is "send to all"; choosing it, or nobody, sends to everyone. */
    private void pickRecipients(int noticeFor, TextView sentTo) {
        ApiRequest.getUserListForNotice(getActivity(), recipients, noticeFor, prefs, classSectionId, (success, result) -> {
            if (!success) {
                MessageUtils.showToast(mContext, R.string.internet_error);
                return;
            }
            // Built after the request fills recipients, so names and checked share its indexes.
            String[] names = new String[recipients.size()];
            boolean[] checked = new boolean[names.length];
            for (int i = 0; i < names.length; i++)
                names[i] = recipients.get(i).name;
            new AlertDialog.Builder(mContext).setTitle(R.string.sent_to)
                    .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        JSONArray ids = new JSONArray();
                        ArrayList<String> chosen = new ArrayList<>();
                        // The loop starts at 1 to skip the "send to all" row and does not run at
                        // all when that row is checked. For example, with rows all, A and B and
                        // only B checked, ids holds B's id; with all and B checked, ids stays
                        // empty.
                        for (int i = 1; i < names.length && !checked[0]; i++) {
                            if (checked[i]) {
                                ids.put(recipients.get(i).id);
                                chosen.add(names[i]);
                            }
                        }
                        // An empty selection becomes "[0]", and the label shows the first row's
                        // name.
                        sentToUserIds = ids.length() == 0 ? "[0]" : ids.toString();
                        sentTo.setText(ids.length() == 0 ? names[0] : TextUtils.join(", ", chosen));
                    })
                    .show();
        });
    }

    private void pickTemplate(TextView notice) {
        // getSmsTemplates adds to the list without clearing it.
        templates.clear();
        ApiRequest.getSmsTemplates(getActivity(), templates, prefs, (success, result) -> {
            if (!success) {
                MessageUtils.showToast(mContext, R.string.internet_error);
                return;
            }
            // Copied to an array so the click handler maps which to the same text that was shown.
            String[] items = templates.toArray(new String[0]);
            new AlertDialog.Builder(mContext).setTitle(R.string.select_teamplate)
                    .setItems(items, (dialog, which) -> notice.setText(items[which]))
                    .show();
        });
    }

    /** Rows of malmanac_items_row: subject, text, and when and by whom it was sent. */
    private class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.malmanac_items_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The circle shows the first letter of the item's category, and the last line joins
            // the time-ago text and the sender with two spaces.
            Almanac item = news.get(position);
            ((TextView) holder.itemView.findViewById(R.id.indiCircle)).setText(item.getCategory().substring(0, 1));
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.getDisplayTitle());
            ((TextView) holder.itemView.findViewById(R.id.subTitle)).setText(item.getDescription());
            ((TextView) holder.itemView.findViewById(R.id.ago)).setText(item.getTimeAgo() + "  " + item.getPostedBy());
        }

        @Override
        public int getItemCount() {
            return news.size();
        }
    }
}
