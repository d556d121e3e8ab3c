/*
 * Extends AlmanacView with the course screen's calls for resetting verification, hiding the code
 * card, supplying picker options and reading the chosen theme, week and day keys.
 */
package app.course.ui;

import android.widget.ProgressBar;

import com.zennolix.models.KeyValue;

import app.fenrotra.activity.presenter.AlmanacView;

import java.util.ArrayList;

public interface CourseView extends AlmanacView {

    void resetVerifyButton();

    void showOptions(ArrayList<KeyValue> themeOptions, ArrayList<KeyValue> topicOptions, ArrayList<KeyValue> chapterOptions);

    String getThemeCode();

    ProgressBar getThemeLoader();

    void hideCodeCard();

    String getWeekCode();

    String getDayCode();
}
