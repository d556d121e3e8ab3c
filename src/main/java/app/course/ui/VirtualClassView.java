/*
 * Extends AlmanacView with what the presenter needs for the theme, week, day and paper selection:
 * reading the picked ids, handing over the option lists and papers, and reaching the theme loader.
 */
package app.course.ui;

import android.widget.ProgressBar;

import com.zennolix.models.KeyValue;
import com.zennolix.models.Paper;

import app.fenrotra.activity.presenter.AlmanacView;

import java.util.ArrayList;

public interface VirtualClassView extends AlmanacView {

    String getSelectedThemeId();

    String getSelectedWeekId();

    String getSelectedDayId();

    String getSelectedPaperId();

    void showSelectionOptions(ArrayList<KeyValue> themes, ArrayList<KeyValue> weeks, ArrayList<KeyValue> days);

    void setPapers(ArrayList<Paper> papers);

    void initThemeWeeksDaysLayout();

    ProgressBar getThemeLoader();

    void clearSelections();
}
