/*
 * Lists the school's vehicles. ApiRequest.getVehicles is handed the vehicles list, and the
 * callback then turns each Vehicle into a map with its number and a "person, phone" contact line.
 * Each map is appended to rows for the SimpleAdapter, and the empty view shows when rows stays
 * empty.
 */
package app.core.fragments.locate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolix.R;
import com.zennolix.models.Vehicle;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.MessageUtils;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The school's vehicles: each one's number and whom to contact about it.
 */
public class StaffLocateFragment extends BaseFragment {

    /**
     * Handed to getVehicles and read only in its callback.
     */
    private final ArrayList<Vehicle> vehicles = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> rows = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SimpleAdapter adapter = new SimpleAdapter(mContext, rows, android.R.layout.simple_list_item_2,
                new String[]{"number", "contact"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) view.findViewById(R.id.lvList)).setAdapter(adapter);
        ApiRequest.getVehicles(getActivity(), vehicles, (success, response) -> {
            if (getView() == null) return;
            // A failed request shows an error but still runs the loop below over whatever vehicles
            // holds.
            if (!success)
                MessageUtils.showMessage(mContext, R.string.internet_error);
            for (Vehicle vehicle : vehicles) {
                HashMap<String, String> row = new HashMap<>();
                row.put("number", vehicle.vehicleNo);
                // For example, contact person Ravi with number 98765 gives "Ravi, 98765".
                row.put("contact", vehicle.contactPerson + ", " + vehicle.contactNo);
                rows.add(row);
            }
            adapter.notifyDataSetChanged();
            view.findViewById(R.id.llEmptyView).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
