/*
 * onViewAdded wires the list and the staff selector, starts with the signed-in user's id and, when
 * online, loads the staff list and that user's documents. EdocAdapter receives this fragment, and
 * getDocuments exposes the list that loadDocuments clears and refills in place. Choosing a name in
 * pickStaff changes selectedUserId and reloads the documents for that person. deleteDocument
 * removes a row only after the server reports success. Each network callback returns at once when
 * getView is null, so a late reply does not touch widgets after the view is gone.
 */
package com.zennolix.fragments.edoc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.EdocAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.core.utils.MessageUtils;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verification documents (e-docs): the documents of the user, or of a staff member picked from
 * the school's staff list when the server gives one; each can be viewed or deleted.
 */
public class EdocFragment extends BaseFragment {

    /**
     * Each entry maps id, document_type, date, url and media_type to strings, and the adapter
     * keeps reading this same list object.
     */
    private final ArrayList<HashMap<String, String>> documents = new ArrayList<>();
    /**
     * Entries hold id and name, in the server's order, which pickStaff relies on to map a dialog
     * choice back to its entry.
     */
    private final ArrayList<HashMap<String, String>> staff = new ArrayList<>();
    private EdocAdapter adapter;
    private MyTextView staffView;
    private LinearLayout emptyView;
    private ProgressBar progressBar;
    /**
     * Starts as the signed-in user's id and changes to the id of the staff member picked in the
     * dialog.
     */
    private String selectedUserId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edoc, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        staffView = view.findViewById(R.id.tvEdocStaff);
        emptyView = view.findViewById(R.id.llEmptyView);
        progressBar = view.findViewById(R.id.pbEdoc);
        RecyclerView list = view.findViewById(R.id.rvEdoc);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new EdocAdapter(this);
        list.setAdapter(adapter);
        staffView.setOnClickListener(v -> pickStaff());

        // Concatenating with an empty string turns the numeric id into a String, the same form as
        // the ids in the staff list.
        selectedUserId = getHomeScreen().userInfo.getUserId() + "";
        // Offline, the empty state is shown and no request is made; nothing here retries later.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            loadStaff();
            loadDocuments();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            MessageUtils.showMessage(mContext, R.string.internet);
        }
    }

    public ArrayList<HashMap<String, String>> getDocuments() {
        return documents;
    }

    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    private void loadStaff() {
        // A failed request, or a reply whose success is false, leaves the staff list and the
        // selector as they were.
        ApiRequest.getStaffList(getActivity(), getHomeScreen().userInfo, (success, response) -> {
            if (getView() == null || !success) return;
            try {
                JSONObject json = new JSONObject((String) response);
                if (json.getBoolean("success")) {
                    JSONArray result = json.getJSONArray("result");
                    staff.clear();
                    for (int i = 0; i < result.length(); i++) {
                        HashMap<String, String> person = new HashMap<>();
                        person.put("id", result.getJSONObject(i).getString("id"));
                        person.put("name", result.getJSONObject(i).getString("name"));
                        staff.add(person);
                    }
                    // An empty result hides the selector; otherwise it is shown, and tapping it
                    // opens pickStaff.
                    staffView.setVisibility(staff.isEmpty() ? View.GONE : View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void pickStaff() {
        // names follows the order of staff, so the dialog's index is also the index into staff.
        String[] names = new String[staff.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = staff.get(i).get("name");
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.screens_select_staff)
                .setItems(names, (dialog, which) -> {
                    selectedUserId = staff.get(which).get("id");
                    staffView.setText(names[which]);
                    loadDocuments();
                })
                .show();
    }

    private void loadDocuments() {
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest.getDocuments(getActivity(), getHomeScreen().userInfo, selectedUserId, (success, response) -> {
            // A reply that comes after the view is gone is dropped before the progress bar is
            // touched.
            if (getView() == null) return;
            progressBar.setVisibility(View.GONE);
            // The list is cleared before success is checked, so a failed load ends with an empty
            // list and the empty state shown.
            documents.clear();
            if (success) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        JSONArray result = json.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject item = result.getJSONObject(i);
                            HashMap<String, String> document = new HashMap<>();
                            document.put("id", item.getString("id"));
                            // Only id is required: a missing id throws into the catch, other
                            // missing fields become empty strings, and media_type defaults to "1".
                            document.put("document_type", item.optString("document_type", ""));
                            document.put("date", item.optString("date", ""));
                            document.put("url", item.optString("url", ""));
                            document.put("media_type", item.optString("media_type", "1"));
                            documents.add(document);
                        }
                    } else {
                        // When success is false, the server's message is shown, or the generic
                        // error text if it sent none.
                        MessageUtils.showMessage(mContext, json.optString("message", getString(R.string.internet_error)));
                    }
                } catch (Exception e) {
                    // The entries parsed before the error stay in documents and are shown.
                    e.printStackTrace();
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            } else {
                MessageUtils.showMessage(mContext, R.string.internet_error);
            }
            // This runs on every path past the view check, so the rows and the empty state match
            // documents after each load.
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(documents.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Deletes one document once the user agrees; the row's progress bar shows meanwhile.
     */
    public void deleteDocument(int position, String id, ProgressBar progressBar) {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.screens_delete_document)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.screens_delete, (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    // The request sends only the document's id; position is used afterwards, only
                    // to drop the row.
                    ApiRequest.deleteDocuments(getActivity(), getHomeScreen().userInfo, id, (success, response) -> {
                        if (getView() == null) return;
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject((String) response);
                            // The server's message is shown whether or not the delete worked, and
                            // it is an empty string when the reply has none.
                            MessageUtils.showMessage(mContext, json.optString("message", ""));
                            // The size check skips the removal when position is no longer inside
                            // the list, for example after a reload emptied it while the request
                            // ran.
                            if (json.getBoolean("success") && position < documents.size()) {
                                documents.remove(position);
                                adapter.notifyDataSetChanged();
                                emptyView.setVisibility(documents.isEmpty() ? View.VISIBLE : View.GONE);
                            }
                        } catch (Exception e) {
                            // A reply that is not JSON, or has no success field, ends here with
                            // the generic error, and the list stays as it is.
                            e.printStackTrace();
                            MessageUtils.showMessage(mContext, R.string.internet_error);
                        }
                    });
                })
                .show();
    }
}
