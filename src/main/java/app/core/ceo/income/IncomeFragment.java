/*
 * Lists the CEO's income for the whole session. onViewAdded binds a YearlyAttendanceAdapter that
 * reads rows through getDataList, then calls ApiRequest.getSchoolIncome; the reply sets the total
 * line and turns each entry of the result's "lists" array into a map of income head, amount, month
 * and colour appended to dataList. The adapter is then refreshed and the empty view shown when
 * dataList is still empty.
 */
package app.core.ceo.income;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.adapters.YearlyAttendanceAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;

import app.ui.base.BaseFragment;
import app.ui.reports.yearly.AttendanceDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CEO's income (menu 5) for the current school and session: one row per income head and
 * month, each with its colour, under the total the server sends.
 */
public class IncomeFragment extends BaseFragment implements AttendanceDataSource {

    /**
     * Colour resources handed out in turn by row index, one per row.
     */
    private static final int[] COLORS = {R.color.present, R.color.absent, R.color.leave, R.color.half_leave,
            R.color.preparatory_leave, R.color.colorPrimary};
    /**
     * Shared with the adapter through getDataList; the reply only appends to it.
     */
    private final ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

    @Override
    public List<HashMap<String, String>> getDataList() {
        // Returns the live list, not a copy, so the adapter sees rows added later once
        // notifyDataSetChanged runs.
        return dataList;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attendance_count, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        MyTextView totalText = view.findViewById(R.id.tvCountSummary);
        ProgressBar progressBar = view.findViewById(R.id.pbAttendanceCount);
        RecyclerView list = view.findViewById(R.id.rvAttendanceCount);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter is built with this fragment as its AttendanceDataSource.
        YearlyAttendanceAdapter adapter = new YearlyAttendanceAdapter(this);
        list.setAdapter(adapter);
        progressBar.setVisibility(View.VISIBLE);
        // Type 1 with month "0": the whole session, month by month.
        ApiRequest.getSchoolIncome(getActivity(), getHomeActivity().userInfo, 1, "0", (success, response) -> {
            // Drops a reply that arrives after the view is gone.
            if (getView() == null) return;
            progressBar.setVisibility(View.GONE);
            readReply(response, view, json -> {
                JSONObject result = json.getJSONObject("result");
                totalText.setText(getString(R.string.total) + " " + getString(R.string.rs) + " " + result.getString("total_amount"));
                JSONArray rows = result.getJSONArray("lists");
                for (int i = 0; i < rows.length(); i++) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("income_head", rows.getJSONObject(i).getString("income_head"));
                    row.put("amount", rows.getJSONObject(i).getString("amount"));
                    row.put("month", rows.getJSONObject(i).getString("month"));
                    // Wraps around the six colours: row 0 gets present, row 5 colorPrimary and row
                    // 6 present again. The resolved colour int is stored as its decimal string,
                    // since the map holds only strings.
                    row.put("color", "" + ContextCompat.getColor(mContext, COLORS[i % COLORS.length]));
                    dataList.add(row);
                }
            });
            adapter.notifyDataSetChanged();
            view.findViewById(R.id.llEmptyView).setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
