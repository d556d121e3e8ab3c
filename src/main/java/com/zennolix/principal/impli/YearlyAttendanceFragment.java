/*
 * Fetches one day's attendance counts from the server once the view is set up and shows them as a
 * summary line above a list of rows. The list mode argument picks the count type sent with the
 * request. loadData fills dataList, which getDataList exposes, and then tells the adapter to
 * redraw. Each reply replaces the whole list. With no network, or a reply that yields no rows, the
 * empty view is shown instead.
 */
package com.zennolix.principal.impli;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.YearlyAttendanceAdapter2;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The principal's attendance report for a day ("date" argument, empty for today): in list mode 1
 * one row per class section with its present, absent, leave and half-leave counts, in list mode 2
 * one row per person with their status ("list_mode" argument).
 */
public class YearlyAttendanceFragment extends BaseFragment {

    /**
     * Rows as flat string maps, one per entry of the reply's lists array. The list is cleared and
     * refilled on each reply but never replaced, so a caller holding it from getDataList sees the
     * new rows.
     */
    private final ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
    private YearlyAttendanceAdapter2 adapter;
    private MyTextView summaryText;
    private ProgressBar progressBar;
    private LinearLayout emptyView;

    public List<HashMap<String, String>> getDataList() {
        return dataList;
    }

    public int getListMode() {
        // Missing arguments and a missing key both count as mode 1.
        return getArguments() == null ? 1 : getArguments().getInt("list_mode", 1);
    }

    public HomeScreen getHomeScreen() {
        // Casts the host, so this fragment must sit in a HomeScreen; loadData reads its userInfo
        // for the request.
        return (HomeScreen) getActivity();
    }

    /**
     * Count type the server is asked for: per class (2) for the class list, per person otherwise.
     */
    protected int getCountType() {
        // Mode 2 asks for type 1; every other mode, including the default 1, asks for type 2.
        return getListMode() == 2 ? 1 : 2;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attendance_count, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        summaryText = view.findViewById(R.id.tvCountSummary);
        progressBar = view.findViewById(R.id.pbAttendanceCount);
        emptyView = view.findViewById(R.id.llEmptyView);
        RecyclerView list = view.findViewById(R.id.rvAttendanceCount);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        adapter = new YearlyAttendanceAdapter2(this);
        list.setAdapter(adapter);
        // The request starts only after every view field above is set, since the reply callback
        // writes to them.
        loadData();
    }

    private void loadData() {
        // Offline: the empty view is shown and nothing is sent; the progress bar stays hidden and
        // the list keeps whatever it held.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // When no date was given, the empty string is sent as is.
        String date = getArguments() == null ? "" : getArguments().getString("date", "");
        ApiRequest.getAttendanceCount(getActivity(), getHomeScreen().userInfo, getCountType(), date, (success, response) -> {
            // If the fragment's view is gone when the reply arrives, the reply is dropped and no
            // view is touched.
            if (getView() == null) return;
            progressBar.setVisibility(View.GONE);
            // The list is cleared before parsing, so a failed call, a reply with success false and
            // an unparseable body all end with an empty list and the empty view.
            dataList.clear();
            if (success) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        JSONObject result = json.getJSONObject("result");
                        // Missing counts read as 0. For example, present 30, absent 2 and leave 1
                        // give the three labels, each followed by its number, separated by three
                        // spaces. When the reply is not a success, the summary keeps its old text.
                        summaryText.setText(getString(R.string.present) + " " + result.optInt("present")
                                + "   " + getString(R.string.absent) + " " + result.optInt("absent")
                                + "   " + getString(R.string.leave) + " " + result.optInt("leave"));
                        JSONArray rows = result.getJSONArray("lists");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject item = rows.getJSONObject(i);
                            HashMap<String, String> row = new HashMap<>();
                            Iterator<String> keys = item.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // Every field is copied as text, so a number 12 becomes "12". The
                                // keys are whatever the server sends, so rows in the two list
                                // modes can carry different keys.
                                row.put(key, item.optString(key));
                            }
                            dataList.add(row);
                        }
                    }
                } catch (Exception e) {
                    // A parse error partway through the array keeps the rows already added, and
                    // they are still shown below.
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
