/*
 * Lists a class section's syllabus and opens a tapped item. onViewAdded picks the class section,
 * requests its syllabus, fills the shared items list from the reply and refreshes the adapter,
 * which reads that same list through getSyllabusItems. A tap hands the item's url to
 * FileNameUtils.openDocument.
 */
package app.core.fragments.syllabus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.adapters.SyllabusAdapter;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.models.SyllabusItem;
import com.zennolix.networkOperations.ApiRequest;

import app.core.utils.FileNameUtils;
import app.prefs.UserPreferences;
import app.ui.base.BaseFragment;
import app.ui.base.syllabus.items.SyllabusItemsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The syllabus of a class section (a parent's: the current child's; others': their current class
 * section); a tap opens the item's document.
 */
public class SyllabusFragment extends BaseFragment implements SyllabusItemsView {

    /**
     * Filled only by the request callback in onViewAdded. getSyllabusItems returns this list
     * itself, not a copy, so the adapter sees new rows once notifyDataSetChanged runs.
     */
    private final ArrayList<SyllabusItem> items = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView list = view.findViewById(R.id.rvList);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(new SyllabusAdapter(this));
        UserPreferences prefs = getHomeActivity().userInfo;
        // Role id 5 takes the class section of StudentRepository's current student; any other role
        // takes that of ClassSectionRepository's current specification.
        int classSectionId = prefs.getRoleId() == 5 ? StudentRepository.getInstance(prefs).getCurrentStudent().getClassSectionId()
                : ClassSectionRepository.getInstance(prefs.getSpecification()).getCurrentSpecification().getClassSectionId();
        ApiRequest.getSyllabus(getActivity(), prefs, classSectionId, (success, response) -> {
            // The reply can arrive after the view is destroyed; this check keeps the callback from
            // touching the list and empty view of a layout that is gone.
            if (getView() == null) return;
            // Each element of the reply's "result" array becomes one SyllabusItem with its "name"
            // and "url" strings, appended in reply order.
            readReply(response, null, json -> {
                JSONArray result = json.getJSONArray("result");
                for (int i = 0; i < result.length(); i++) {
                    SyllabusItem item = new SyllabusItem();
                    item.name = result.getJSONObject(i).getString("name");
                    item.url = result.getJSONObject(i).getString("url");
                    items.add(item);
                }
            });
            list.getAdapter().notifyDataSetChanged();
            // Runs after readReply returns, so an empty result shows the empty view over the list.
            view.findViewById(R.id.llEmptyView).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public List<SyllabusItem> getSyllabusItems() {
        return items;
    }

    @Override
    public void onSyllabusItemClick(SyllabusItem item, View view) {
        // openDocument uses only the url and launches it in PDFViewer; the name and the other
        // arguments go unused there.
        FileNameUtils.openDocument(mContext, item.url, item.getName(), 0, false);
    }
}
