package app.ui.base.classselect.view;

import android.view.View;
import android.widget.ProgressBar;

import com.zennolix.models.Specification;

import java.util.ArrayList;

/**
 * Class-section picker driving ClassSpecificationAdapter: the class sections and the tap on one,
 * with the row's progress bar and view.
 */
public interface SelectClassView {
    ArrayList<Specification> getSpecifications();

    void onClassSelected(Specification specification, ProgressBar progressBar, View view);
}
