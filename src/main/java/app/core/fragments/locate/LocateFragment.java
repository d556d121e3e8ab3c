/*
 * Shows the stops of the stored route and, when offered, a tracking button. onViewAdded binds a
 * SimpleAdapter to stops, then calls ApiRequest.getRouteStopages with the stored school code and
 * route id. The reply appends one name/time map per stop and sets up the tracking button from the
 * result's tracking_url; the list is then refreshed and the empty view shown when no stops came.
 */
package app.core.fragments.locate;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolix.R;
import com.zennolix.activities.webview.UDTWebview;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stops of the user's route (the route id the login stored), with their times; when the
 * route's vehicle can be tracked, a button opens its tracking page.
 */
public class LocateFragment extends BaseFragment {

    /**
     * One map per stop with keys name and time, in the order the server sends them.
     */
    private final ArrayList<HashMap<String, String>> stops = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        SimpleAdapter adapter = new SimpleAdapter(mContext, stops, android.R.layout.simple_list_item_2,
                new String[]{"name", "time"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) view.findViewById(R.id.lvList)).setAdapter(adapter);
        UserPreferences prefs = getHomeActivity().userInfo;
        // Both ids come from the user preferences the home activity holds.
        ApiRequest.getRouteStopages(getActivity(), prefs.getSchoolCode(), prefs.getRouteId(), (success, response) -> {
            if (getView() == null) return;
            readReply(response, null, json -> {
                JSONObject result = json.getJSONObject("result");
                JSONArray stopages = result.getJSONArray("stopages");
                for (int i = 0; i < stopages.length(); i++) {
                    HashMap<String, String> stop = new HashMap<>();
                    stop.put("name", stopages.getJSONObject(i).getString("name"));
                    stop.put("time", stopages.getJSONObject(i).getString("time"));
                    stops.add(stop);
                }
                // optString gives an empty string when the key is absent, which hides the button
                // below.
                String trackingUrl = result.optString("tracking_url");
                View track = view.findViewById(R.id.btnTrack);
                // For example, a reply without tracking_url leaves the button gone; any non-empty
                // value makes it visible, and a click opens that value.
                track.setVisibility(trackingUrl.isEmpty() ? View.GONE : View.VISIBLE);
                // UDTWebview shows a service_url without is_receipt as the vehicle tracking page.
                track.setOnClickListener(v -> startActivity(new Intent(mContext, UDTWebview.class).putExtra("service_url", trackingUrl)));
            });
            adapter.notifyDataSetChanged();
            view.findViewById(R.id.llEmptyView).setVisibility(stops.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
