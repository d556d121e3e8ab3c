/*
 * Lists the session's e-class items in a two-line ListView. onViewAdded builds a SimpleAdapter
 * over the contents list and sets the tap handler, then calls ApiRequest.getContentList; the reply
 * appends one map per item and the adapter and empty view are refreshed. A tap hands the row's
 * url, title and media type to FileNameUtils.openMedia.
 */
package app.core.fragments.eclass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolix.R;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.FileNameUtils;
import app.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The e-class content of the session: each item's title and subject; a tap opens it.
 */
public class EClassFragment extends BaseFragment {

    /**
     * One map per item with the keys title, subject, url and media_type; the adapter shows the
     * first two and the tap handler uses all four.
     */
    private final ArrayList<HashMap<String, String>> contents = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ListView list = view.findViewById(R.id.lvList);
        SimpleAdapter adapter = new SimpleAdapter(mContext, contents, android.R.layout.simple_list_item_2,
                new String[]{"title", "subject"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
        // The item's media_type is kept as a string and parsed here into the int that openMedia
        // takes.
        list.setOnItemClickListener((parent, row, position, id) -> FileNameUtils.openMedia(mContext, row,
                contents.get(position).get("url"), contents.get(position).get("title"), Integer.parseInt(contents.get(position).get("media_type")), false));
        ApiRequest.getContentList(getActivity(), getHomeActivity().userInfo, (success, response) -> {
            if (getView() == null) return;
            readReply(response, null, json -> {
                JSONArray result = json.getJSONArray("result");
                for (int i = 0; i < result.length(); i++) {
                    HashMap<String, String> content = new HashMap<>();
                    // Copies the same four keys from each item; getString needs every one of them
                    // present.
                    for (String key : new String[]{"title", "subject", "url", "media_type"})
                        content.put(key, result.getJSONObject(i).getString(key));
                    contents.add(content);
                }
            });
            adapter.notifyDataSetChanged();
            view.findViewById(R.id.llEmptyView).setVisibility(contents.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }
}
