/*
 * Shows the collective fee screen. onViewAdded wires a RecyclerView to an inline adapter that
 * reads the rows field, shows a progress bar and asks ApiRequest.getSchoolFee for the data. The
 * reply sets the summary line from the result's totals and swaps rows for the result's "lists"
 * array; the adapter is then refreshed and the empty view shown when no rows came back. The
 * adapter and the reply share only the rows field, so the adapter binds whatever array was stored
 * last.
 */
package app.core.ceo.fee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;

import app.ui.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school's collective fee (menu 7 for the CEO) for the current school and session: one row
 * per class section with its total, paid and unpaid amounts, under the school's totals.
 */
public class FeeFragment extends BaseFragment {

    /**
     * Starts as an empty array so getItemCount returns zero and the empty-view check works before
     * any reply; each reply replaces it rather than appending to it.
     */
    private JSONArray rows = new JSONArray();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the attendance count layout; its summary text, progress bar and list hold the fee
        // totals and rows.
        return inflater.inflate(R.layout.fragment_attendance_count, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        MyTextView totalText = view.findViewById(R.id.tvCountSummary);
        ProgressBar progressBar = view.findViewById(R.id.pbAttendanceCount);
        RecyclerView list = view.findViewById(R.id.rvAttendanceCount);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each row reuses the yearly attendance row; its month, present, absent and leave
                // cells take the class name, total, paid and balance.
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.yearly_attendance_items_row, parent, false);
                // The indicator and half-leave cells have no fee value to show, so they are
                // hidden.
                row.findViewById(R.id.indicator).setVisibility(View.GONE);
                row.findViewById(R.id.hleave).setVisibility(View.GONE);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // optString yields an empty string for a missing key, so a row without some amount
                // shows a blank cell rather than failing the bind.
                JSONObject row = rows.optJSONObject(position);
                ((TextView) holder.itemView.findViewById(R.id.month)).setText(row.optString("class_name"));
                ((TextView) holder.itemView.findViewById(R.id.present)).setText(row.optString("total_amount"));
                ((TextView) holder.itemView.findViewById(R.id.absent)).setText(row.optString("paid"));
                ((TextView) holder.itemView.findViewById(R.id.leave)).setText(row.optString("balance"));
            }

            @Override
            public int getItemCount() {
                return rows.length();
            }
        };
        list.setAdapter(adapter);
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest.getSchoolFee(getActivity(), getHomeActivity().userInfo, (success, response) -> {
            // The reply can arrive after the view is gone; returning here keeps the callback off
            // detached views.
            if (getView() == null) return;
            progressBar.setVisibility(View.GONE);
            readReply(response, view, json -> {
                JSONObject result = json.getJSONObject("result");
                // For example total 5000, paid 3000 and balance 2000 give the total label,
                // currency and 5000, three spaces, then the paid part with 3000 and the unpaid
                // part with 2000, all on one line.
                totalText.setText(getString(R.string.total) + " " + getString(R.string.rs) + " " + result.getString("total_amount")
                        + "   " + getString(R.string.paid) + " " + getString(R.string.rs) + " " + result.getString("total_paid")
                        + "   " + getString(R.string.unpaid) + " " + getString(R.string.rs) + " " + result.getString("total_balance"));
                rows = result.getJSONArray("lists");
            });
            // Runs after readReply returns, so the list and empty view are refreshed from whatever
            // rows holds at that point.
            adapter.notifyDataSetChanged();
            view.findViewById(R.id.llEmptyView).setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        });
    }
}
