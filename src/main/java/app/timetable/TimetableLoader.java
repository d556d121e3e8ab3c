/*
 * Requests a timetable from the server for the view's user or class section and parses the reply
 * into one list per day. loadTimetable marks the view as loading and shows one of two spinners. On
 * reply it clears the loading state, stops that spinner, replaces the view's shared map and asks
 * the view to redraw its pages. After detach, both loadTimetable and any pending reply do nothing.
 */
package app.timetable;

import android.view.View;

import com.zennolix.R;
import com.zennolix.models.ExamSubject;
import com.zennolix.networkOperations.ApiRequest;

import app.prefs.UserPreferences;
import app.core.utils.Logger;
import app.core.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimetableLoader {
    /**
     * Null after detach; both loadTimetable and the reply callback check it before use.
     */
    TimetableView view;

    TimetableLoader(TimetableView view) {
        this.view = view;
    }

    void loadTimetable() {
        if (view == null) {
            return;
        }

        UserPreferences userInfo = view.getHomeActivity().userInfo;
        StringBuilder postData = new StringBuilder();
        // Role 4 sends its own user and session ids; any other role sends the class section and
        // session ids supplied by the view.
        if (userInfo.getRoleId() == 4) {
            Logger.log(userInfo.getUsername());
            postData.append("&user_id=").append(userInfo.getUserId());
            postData.append("&session_id=").append(userInfo.getSessionId());
        } else {
            postData.append("&class_section_id=").append(view.getClassSectionId());
            postData.append("&session_id=").append(view.getSessionId());
        }

        // Setting loading before the request makes the fragment's onRefresh ignore pulls until the
        // reply arrives.
        view.setLoading(true);
        // A pull-to-refresh already shows its own spinner, so the progress bar appears only for
        // other loads; the reply stops whichever one was used.
        if (!view.getSwipeRefreshLayout().isRefreshing()) {
            view.showLoading();
        }


        ApiRequest.getTimeTableList(view.getHomeActivity(), userInfo, postData.toString(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                if (view == null) {
                    return;
                }
                // Cleared before parsing, so the fragment's pending-section check in setLoading
                // runs for every reply, whether it failed or not.
                view.setLoading(false);
                if (view.getSwipeRefreshLayout().isRefreshing()) {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                } else {
                    view.hideLoading();
                }
                if (success) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) result);
                        if (jsonObject.getBoolean("success")) {

                            JSONObject timetableObject = jsonObject.getJSONObject("result").getJSONObject("time_table");

                            // Parsed into a separate map that is copied over only at the end, so a
                            // JSONException part way through leaves the shown timetable unchanged.
                            HashMap<String, ArrayList<ExamSubject>> days = new HashMap<>();

                            for (int j = 0; j < TimetableFragment.DAYS.length; j++) {
                                ArrayList<ExamSubject> timetable = new ArrayList<>();
                                // A day missing from time_table gets an empty list, so a parsed
                                // reply always yields all seven keys and the pager's getCount
                                // becomes 7.
                                if (!timetableObject.has(TimetableFragment.DAYS[j])) {
                                    days.put(TimetableFragment.DAYS[j], timetable);
                                    continue;
                                }
                                JSONArray routines = timetableObject.getJSONArray(TimetableFragment.DAYS[j]);
                                for (int i = 0; i < routines.length(); i++) {
                                    JSONObject subject = routines.getJSONObject(i);
                                    ExamSubject ex = new ExamSubject();
                                    ex.setTeacherName(subject.getString("teacher_name"));
                                    ex.setSubjectName(subject.getString("subject_name"));
                                    ex.setClassName(subject.getString("Class_name"));
                                    ex.setTimeSlot(subject.getString("time_slot"));
                                    ex.setDay(subject.getString("day"));
                                    ex.setId(subject.getString("id"));
                                    ex.setSubjectId(subject.getString("subject_id"));
                                    timetable.add(ex);
                                }
                                days.put(TimetableFragment.DAYS[j], timetable);
                            }
                            view.getTimetables().clear();
                            view.getTimetables().putAll(days);
                            view.notifyPagesChanged();
                        } else {
                            MessageUtils.showText(view.getRootView(), jsonObject.getString("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                    }
                }
                // Decided from the map rather than from this reply, so after a failed request the
                // empty view stays hidden while an earlier load's days are still held. After a
                // successful parse the map is never empty, and empty days show each page's own
                // noRecord view instead.
                if (view.getTimetables().isEmpty()) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }
            }
        });
    }

    void detach() {
        view = null;
    }
}
