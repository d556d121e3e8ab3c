/*
 * Lifecycle contract for the schedule presenter: start a load, and drop the view on destroy.
 */
package com.zennolix.fragments.examination.mvp;

public interface ExamPresenter {
    void onDestroy();
    void loadSchedule();
}
