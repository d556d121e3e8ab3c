package app.ui.base.syllabus.items;

import android.view.View;

import com.zennolix.models.SyllabusItem;

import java.util.List;

/**
 * Host of SyllabusAdapter: the syllabus rows and the tap on one.
 */
public interface SyllabusItemsView {
    List<SyllabusItem> getSyllabusItems();

    void onSyllabusItemClick(SyllabusItem item, View view);
}
