/*
 * Fetches the examination schedule for the view's session and academic session. It turns the
 * nested JSON reply into one ExamSchedule per category, each holding a list of time, date and
 * subject maps. The view supplies the request parameters and the list to fill, and receives
 * loading, progress, empty-view and error updates. onDestroy clears the view, so a reply that
 * arrives afterwards is ignored.
 */
package com.zennolix.fragments.examination.mvp;

import android.view.View;

import com.zennolix.R;
import com.zennolix.models.ExamSchedule;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.core.utils.MessageUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamSchedulePresenter implements ExamPresenter {
    ExamScheduleView view;

    public ExamSchedulePresenter(ExamScheduleView view) {
        this.view = view;
    }

    @Override
    public void loadSchedule() {
        if (view == null) return;

        view.setLoading(true);
        // A swipe gesture already shows its own spinner, so the separate progress view appears
        // only for loads not started by a swipe; the callback checks the same state to hide
        // whichever one is showing.
        if (!view.getSwipeRefreshLayout().isRefreshing()) {
            view.setProgressVisibility(View.VISIBLE);
        }

        UserPreferences userInfo = view.getHomeScreen().userInfo;
        ApiRequest.getExaminatinSchedule(view.getHomeScreen(), userInfo, view.getSessionId(), view.getAcademicSession(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                if (view == null) return;

                view.setLoading(false);
                if (view.getSwipeRefreshLayout().isRefreshing()) {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                } else {
                    view.setProgressVisibility(View.GONE);
                }

                try {
                    JSONObject object = new JSONObject((String) result);
                    if (object.getBoolean("success")) {
                        JSONArray jsonArray = object.getJSONArray("result");
                        // The list is cleared only after a true success flag, so a failed or error
                        // reply keeps the schedule already shown.
                        view.getScheduleList().clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ExamSchedule schedule = new ExamSchedule();
                            schedule.setCategoryName(jsonObject.getString("categoryName"));
                            JSONArray jsonArray2 = jsonObject.getJSONArray("ExamSchedule");
                            for (int j = 0; j < jsonArray2.length(); j++) {
                                JSONObject jsonObject1 = jsonArray2.getJSONObject(j);
                                HashMap<String, String> scheduleItem = new HashMap<>();
                                // Example: an entry with time, schedule_date and subject fields
                                // becomes a map with keys time, date and subject, so schedule_date
                                // is stored under date.
                                scheduleItem.put("time", jsonObject1.getString("time"));
                                scheduleItem.put("date", jsonObject1.getString("schedule_date"));
                                scheduleItem.put("subject", jsonObject1.getString("subject"));
                                schedule.getSchedules().add(scheduleItem);
                            }

                            view.getScheduleList().add(schedule);

                        }

                        view.onScheduleLoaded();
                    } else {
                        MessageUtils.showSnackbar(view.getRootView(), object.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse failure ends here with a generic error snackbar, including a reply
                    // that is not a JSON string, and onScheduleLoaded is then not called.
                    MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                }


                // Runs on every outcome, so the empty view also reflects a failed load.
                if (view.getScheduleList().isEmpty()) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        view = null;
    }

}
