/*
 * Lists the user's leave requests. onViewAdded attaches a LeaveAdapter that reads records through
 * getLeaves, then calls ApiRequest.getLeaves; the reply turns each entry of the "result" array
 * into a LeaveRecord appended to leaves, after which the adapter is refreshed and the empty view
 * shown when the list stays empty.
 */
package app.core.fragments.leave;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.adapters.LeaveAdapter;
import com.zennolix.models.LeaveRecord;
import com.zennolix.networkOperations.ApiRequest;

import app.ui.base.BaseFragment;
import app.ui.base.leave.LeaveDataSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The user's leave requests (a parent's: the current child's), each with its dates, reason and
 * status.
 */
public class LeaveFragment extends BaseFragment implements LeaveDataSource {

    /**
     * Filled only by the reply and read by LeaveAdapter through getLeaves.
     */
    private final ArrayList<LeaveRecord> leaves = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView list = view.findViewById(R.id.rvList);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(new LeaveAdapter(this));
        ApiRequest.getLeaves(getActivity(), getHomeActivity().userInfo, (success, response) -> {
            if (getView() == null) return;
            readReply(response, null, json -> {
                JSONArray result = json.getJSONArray("result");
                for (int i = 0; i < result.length(); i++) {
                    LeaveRecord record = new LeaveRecord();
                    record.date = result.getJSONObject(i).getString("date");
                    record.reason = result.getJSONObject(i).getString("reason");
                    record.status = result.getJSONObject(i).getString("status");
                    // Unlike the getString calls above, optString leaves an empty string when an
                    // entry has no admin_reason, so its absence does not stop parsing.
                    record.adminReason = result.getJSONObject(i).optString("admin_reason");
                    leaves.add(record);
                }
            });
            // The adapter is read back from the list because no field keeps it.
            list.getAdapter().notifyDataSetChanged();
            view.findViewById(R.id.llEmptyView).setVisibility(leaves.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public List<LeaveRecord> getLeaves() {
        // Returns the live list, so records added later reach the adapter after
        // notifyDataSetChanged.
        return leaves;
    }
}
