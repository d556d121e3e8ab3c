/*
 * Loads a class section's students for a teacher and submits the attendance marked for them, both
 * through ApiClient requests to the app's attendance endpoints. getStudentsList turns the server's
 * JSON into AttendanceRecord objects, appends them to the list the view owns, and sets the view's
 * edit state. submitAttendance reads that same list and sends only records still at NONE, then
 * updates them locally once the server confirms. Each callback checks that the view is not null,
 * so onDestory should be called when the screen goes away, and late responses are then dropped.
 */
package com.zennolix.activities.taking_attendace;

import androidx.annotation.Keep;

import com.zennolix.R;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.models.AttendanceStatus;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;

import app.prefs.UserPreferences;

import app.core.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TakeAttendanceByTeacherPresenter {
    /**
     * Set to null by onDestory. Each entry point and callback returns early when it is null.
     */
    TeacherAttendanceView mTeacherAttendanceView;
    /**
     * Holds the running list request so a new getStudentsList call can cancel it first. Submit
     * requests are not stored here and cannot be cancelled this way.
     */
    private ApiClient netorkRequest;
    /**
     * Taken from the list response's is_previous_edit and passed to setEditState again after a
     * successful submit, so that call sees the same value.
     */
    private int isPreviousEdit = 0;

    TakeAttendanceByTeacherPresenter(TeacherAttendanceView mTeacherAttendanceView) {
        this.mTeacherAttendanceView = mTeacherAttendanceView;
    }

    @Keep
    void onDestory() {
        // Requests still in flight are not cancelled here. Their callbacks see the null view and
        // return.
        mTeacherAttendanceView = null;
    }

    @Keep
    void getStudentsList(final int classSecId) {
        if (mTeacherAttendanceView == null) return;
        mTeacherAttendanceView.showProgress();
        // Cancelling the earlier request stops a slower older response from adding a second copy
        // of the students.
        if (netorkRequest != null) netorkRequest.cancel();
        // The body is empty because every parameter of this request goes in the query string built
        // below.
        FormBody formBody = new FormBody.Builder()
                .build();
        netorkRequest = new ApiClient(mTeacherAttendanceView.getActivity(), new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                if (mTeacherAttendanceView == null) return;
                try {
                    JSONObject jobj = new JSONObject((String) result);
                    if (jobj.getBoolean("success")) {
                        JSONObject jResult = jobj.getJSONObject("result");
                        // The view gets is_previous before the students are parsed. It defaults to
                        // 0 when the key is absent.
                        mTeacherAttendanceView.setPreviousFlag(jResult.optInt("is_previous", 0));
                        final JSONArray jStudents = jResult.getJSONArray("studentList");
                        AttendanceRecord user;
                        boolean isOneMarked = false;
                        for (int j = 0; j < jStudents.length(); j++) {
                            JSONObject jbj = jStudents.getJSONObject(j);
                            user = new AttendanceRecord();
                            user.setStudentId(jbj.getInt("student_id"));
                            // The key is read exactly as the server sends it. A missing key throws
                            // a JSONException, which the catch below shows as a message.
                            user.setStudentSessionMapId(jbj.getInt("student_sessin_map_id"));
                            user.setSessionId(jbj.getInt("session_id"));
                            user.setClassSectionId(classSecId);
                            user.setAvatar(jbj.getString("avatar"));
                            user.setName(jbj.getString("name"));
                            user.setFatherName(jbj.getString("f_name"));
                            user.setRollNo(jbj.getString("roll_no"));
                            user.regNo = jbj.optString("reg_no","");
                            user.isFullDay = jbj.optInt("is_full_day",-1);
                            // The order of these checks matters. HL and PL must be tested before
                            // the contains("L") test, or they would fall into LEAVE. For example,
                            // "pl" is PREPARATORY_LEAVE, while "L" or "SL" become LEAVE. NM
                            // contains no L, so its later position is safe.
                            if (jbj.getString("attendance_status").equalsIgnoreCase("P")) {
                                user.setStatus(AttendanceStatus.PRESENT);
                                isOneMarked = true;
                            } else if (jbj.getString("attendance_status").equalsIgnoreCase("A")) {
                                user.setStatus(AttendanceStatus.ABSENT);
                                isOneMarked = true;
                            } else if (jbj.getString("attendance_status").equalsIgnoreCase("HL")) {
                                user.status = AttendanceStatus.HALF_LEAVE;
                                isOneMarked = true;
                            } else if (jbj.getString("attendance_status").equalsIgnoreCase("PL")) {
                                user.status = AttendanceStatus.PREPARATORY_LEAVE;
                                isOneMarked = true;
                            } else if (jbj.getString("attendance_status").toUpperCase().contains("L")) {
                                user.status = (AttendanceStatus.LEAVE);
                                isOneMarked = true;
                            } else if (jbj.getString("attendance_status").equalsIgnoreCase("NM")) {
                                user.status = (AttendanceStatus.NOT_MARKED);
                                isOneMarked = true;
                            } else {
                                // Any other value, including an empty string, counts as not yet
                                // marked. isOneMarked stays false, and submitAttendance will send
                                // this record.
                                user.setStatus(AttendanceStatus.NONE);
                            }

                            // Records are appended to the view's list. This method does not clear
                            // the list, so the view must do that before a reload.
                            mTeacherAttendanceView.getStudents().add(user);
                        }
                        isPreviousEdit = jResult.optInt("is_previous_edit", 0);
                        // isOneMarked is true if at least one student came back with a recognised
                        // status.
                        mTeacherAttendanceView.setEditState(isPreviousEdit, isOneMarked);

                        mTeacherAttendanceView.setAdapter();

                    } else
                        MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), jobj.getString("message"));
                } catch (Exception e) {
                    // Any parsing failure, including a missing key or a failed cast of the result,
                    // is shown to the user as the exception message.
                    e.printStackTrace();
                    MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), e.getMessage());
                }
            }

            @Override
            public void onError() {
                if (mTeacherAttendanceView == null) return;
                MessageUtils.showMessageRes(mTeacherAttendanceView.getActivity(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                if (mTeacherAttendanceView == null) return;
                mTeacherAttendanceView.hideProgress();
            }
        });
        UserPreferences userInfo = mTeacherAttendanceView.getActivity().userInfo;
        String params = "";
        // The time slot is added to the query only in attendance mode 2.
        if (userInfo.getAttendanceType() == 2) {
            params = "&time_slot_id=" + mTeacherAttendanceView.getTimeSlotId();

        }
        netorkRequest.execute("attendances/userListsV2?user_id=" + userInfo.getUserId() + "&class_section_id=" + classSecId + params + "&attendance_date=" + mTeacherAttendanceView.getAttendanceDate() + "&session_id=" + userInfo.getSessionId(), userInfo.getSchoolCode(), formBody, true, ApiClient.RequestType.APP1);
    }

    @Keep
    void submitAttandence(final int class_section_id) {
        if (mTeacherAttendanceView == null) return;
        mTeacherAttendanceView.showProgress();
        // Screen events are disabled for the whole request and enabled again in onComplete.
        mTeacherAttendanceView.getActivity().disableEvents();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("created_by", "" + mTeacherAttendanceView.getActivity().userInfo.getUserId());
        // The mode check here reads the view, not userInfo. The time slot goes under the same
        // key as in the list request.
        if(mTeacherAttendanceView.getAttendanceType()==2){
            builder.add("time_slot_id", "" + mTeacherAttendanceView.getTimeSlotId());

        }
        builder.add("attendance_date", mTeacherAttendanceView
                .getAttendanceDate());
        // The current device time is sent as 24-hour HH:mm, using an English locale so the digits
        // do not depend on the device locale.
        builder.add("attendance_time", new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis()));
        builder.add("class_section_id", "" + class_section_id);

        int count = 0;
        // The session id starts from the user's preferences. When the list is not empty, it is
        // replaced by the first student's own sessionId.
        int sessionId = mTeacherAttendanceView.getActivity().userInfo.getSessionId();
        for (int j = 0; j < mTeacherAttendanceView.getStudents().size(); j++) {
            AttendanceRecord student = mTeacherAttendanceView.getStudents().get(j);
            if (j == 0)
                sessionId = student.getSessionId();
            // attendance 1 is sent as P, 2 as A, and 4 as L with is_full_day. Any other value
            // is sent as NM.
            if (student.getStatus() == AttendanceStatus.NONE) {
                builder.add("studentInfo[" + count + "][student_session_id]", "" + student.getStudentSessionId());
                if(student.attendance == 1){
                    builder.add("studentInfo[" + count + "][attendance_status]", "P");

                }  else if (student.attendance == 2) {
                    builder.add("studentInfo[" + count + "][attendance_status]", "A");

                } else if(student.attendance == 4){
                    builder.add("studentInfo[" + count + "][is_full_day]", student.isFullDay + "");
                    builder.add("studentInfo[" + count + "][attendance_status]", "L");
                }
                else builder.add("studentInfo[" + count + "][attendance_status]", "NM");
                count++;
            }
        }
        builder.add("session_id", "" + sessionId);


        FormBody formBody = builder.build();

        ApiClient apiClient = new ApiClient(mTeacherAttendanceView.getActivity(), new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                if (mTeacherAttendanceView == null) return;
                try {
                    JSONObject jobj = new JSONObject((String) result);
                    if (jobj.getBoolean("success")) {
                        MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), jobj.getString("message"));
                        // On success, each record that was sent is given the status that matches
                        // the code sent. The records then no longer read as NONE, so a repeat
                        // submit skips them.
                        for (int j = 0; j < mTeacherAttendanceView.getStudents().size(); j++) {
                            AttendanceRecord activityEntity = mTeacherAttendanceView.getStudents().get(j);
                            if (activityEntity.status == AttendanceStatus.NONE)
                                if(activityEntity.attendance==1)
                                activityEntity.status = (AttendanceStatus.PRESENT);
                                else if (activityEntity.attendance == 2)
                                    activityEntity.status = (AttendanceStatus.ABSENT);
                                else if (activityEntity.attendance == 4)
                                    activityEntity.status = (AttendanceStatus.LEAVE);
                                else activityEntity.status =(AttendanceStatus.NOT_MARKED);
                        }
                        // The second argument is true because the records that were submitted now
                        // have a status.
                        mTeacherAttendanceView.setEditState(isPreviousEdit, true);
                        mTeacherAttendanceView.refreshList();
                    } else
                        MessageUtils.showMessage(mTeacherAttendanceView.getActivity(), jobj.getString("message"));

                } catch (
                        JSONException e) {
                    // Only JSON errors are caught here; the internet error is shown for them.
                    e.printStackTrace();
                    MessageUtils.showMessageRes(mTeacherAttendanceView.getActivity(), R.string.internet_error);
                }
            }

            @Override
            public void onError() {
                if (mTeacherAttendanceView == null) return;
                MessageUtils.showMessageRes(mTeacherAttendanceView.getActivity(), R.string.internet_error);
            }

            @Override
            public void onComplete() {
                if (mTeacherAttendanceView == null) return;
                // This matches the disableEvents call above, so events come back whether the
                // request succeeds or fails.
                mTeacherAttendanceView.getActivity().enableEvents();
                mTeacherAttendanceView.hideProgress();
            }
        });
        apiClient.execute("Attendances/takeStudentAttendance.json",
                mTeacherAttendanceView.getActivity().userInfo.getSchoolCode(), formBody, false, ApiClient.RequestType.APP1);

    }


}
