/*
 * The screen contract that TakeAttendanceByTeacherPresenter drives. It supplies the date,
 * attendance mode, time slot and the mutable student list, and receives progress, edit-state and
 * refresh calls.
 */
package com.zennolix.activities.taking_attendace;

import com.zennolix.models.AttendanceRecord;

import java.util.ArrayList;

public interface TeacherAttendanceView {
    void showProgress();

    void hideProgress();

    void setAttendanceCount(int count);

    void setEditState(int isPreviousEdit, boolean isOneMarked);

    void setPreviousFlag(int optInt);

    TakeAttendanceByTeacher getActivity();

    void refreshList();

    String getAttendanceDate();

    boolean isAttendanceLocked();

    void setAdapter();

    ArrayList<AttendanceRecord> getStudents();
    int getAttendanceType();

    int getTimeSlotId();
}
