/*
 * Shows the school's expenses in a list that grows page by page. onViewAdded wires the adapter and
 * scroll listener, then starts the first load; each reply appends its rows to one shared
 * JSONArray, which the adapter reads by position. The loading flag and the page count from the
 * last reply decide whether scrolling asks for more. The layout and row views are attendance ones,
 * reused with some columns hidden.
 */
package app.expense;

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

import app.core.utils.EndlessScrollListener;
import app.ui.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The school's expenses (menu 6) for the current school and session, newest first: head, amount
 * and date a row, under the total the server sends. Further pages load on scrolling, each after
 * the date of the last row shown.
 */
public class ExpenseFragment extends BaseFragment {

    /**
     * Rows are only appended and never cleared here, so each adapter position maps straight to an
     * index of this array.
     */
    private final JSONArray rows = new JSONArray();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private MyTextView totalText;
    private ProgressBar progressBar;
    /**
     * Set before each request and cleared in its callback, so onLoadMore cannot start a second
     * request while one is out.
     */
    private boolean loading;
    /**
     * Stays 0 until the first reply arrives, so scrolling before then requests nothing.
     */
    private int totalPage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The attendance-count layout supplies the summary text used for the total, the list and
        // the empty view.
        return inflater.inflate(R.layout.fragment_attendance_count, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        totalText = view.findViewById(R.id.tvCountSummary);
        progressBar = view.findViewById(R.id.pbAttendanceCount);
        RecyclerView list = view.findViewById(R.id.rvAttendanceCount);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        list.setLayoutManager(layoutManager);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Of the attendance row's columns, three are hidden and three are reused: month
                // shows the head, present the amount and leave the date.
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.yearly_attendance_items_row, parent, false);
                row.findViewById(R.id.indicator).setVisibility(View.GONE);
                row.findViewById(R.id.absent).setVisibility(View.GONE);
                row.findViewById(R.id.hleave).setVisibility(View.GONE);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                JSONObject row = rows.optJSONObject(position);
                ((TextView) holder.itemView.findViewById(R.id.month)).setText(row.optString("expense_head"));
                ((TextView) holder.itemView.findViewById(R.id.present)).setText(row.optString("amount"));
                ((TextView) holder.itemView.findViewById(R.id.leave)).setText(row.optString("date"));
            }

            @Override
            public int getItemCount() {
                return rows.length();
            }
        };
        list.setAdapter(adapter);
        list.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // With no_of_pages 1 the condition fails and no further page is requested; with 3
                // a scroll to the end while idle loads more.
                if (totalPage > 1 && !loading)
                    loadData(rows.optJSONObject(rows.length() - 1).optString("date"));
            }
        });
        // An empty sync date asks for the first page.
        loadData("");
    }

    /** syncDate "" loads the first page; otherwise the page after that date. */
    private void loadData(String syncDate) {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest.getSchoolExpense(getActivity(), getHomeActivity().userInfo, "", syncDate, (success, response) -> {
            View view = getView();
            // The reply can arrive after the fragment's view is gone, where getView() is null;
            // returning avoids touching detached views.
            if (view == null) return;
            loading = false;
            progressBar.setVisibility(View.GONE);
            // Each page's reply overwrites the total text, while its rows are appended after those
            // already shown.
            readReply(response, view, json -> {
                JSONObject result = json.getJSONObject("result");
                totalText.setText(getString(R.string.total) + " " + getString(R.string.rs) + " " + result.getString("total_amount"));
                totalPage = result.getInt("no_of_pages");
                JSONArray page = result.getJSONArray("lists");
                for (int i = 0; i < page.length(); i++)
                    rows.put(page.getJSONObject(i));
            });
            // Runs after readReply returns, whatever the reply held, so the list and empty view
            // always reflect the rows held so far.
            adapter.notifyDataSetChanged();
            // The empty view appears only when not a single row has loaded.
            view.findViewById(R.id.llEmptyView).setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        });
    }
}
