/*
 * Declares the calls a screen uses to load its activity list, page through it, load theme choices
 * or papers, and detach when it is destroyed.
 */
package app.fenrotra.activity.presenter;

import com.zennolix.models.Specification;

public interface AlmanacPresenter {
    void fetchActivities(boolean isSync, String schoolCode);
    void fetchActivitiesWithSpec(boolean isSync, String schoolCode, Specification specification);
    void fetchActivityType6(boolean isSync, String schoolCode);
    void filterPapers();
    void setActivityType(int activityType);
    int getActivityType();
    void fetchThemeWeekDay();
    void onDestroy();
}
