package app.core.teacher.attendance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolix.R;
import com.zennolix.activities.taking_attendace.MyAttendance;
import com.zennolix.activities.taking_attendace.TakeAttendanceByTeacher;

import app.attendance.MonthlyAttendanceFragment;
import app.ui.base.BaseFragment;

/**
 * Attendance of the staff roles (menu 2): the staff member's own record by month
 * (MonthlyAttendanceFragment, which loads it by user id), marking their own attendance at school
 * with location and photo (MyAttendance), and taking a class section's attendance
 * (TakeAttendanceByTeacher). A mark saved in MyAttendance reloads the record.
 */
public class TeacherAttendanceFragment extends BaseFragment {

    private static final int MARK_OWN = 100;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_attendance, container, false);
    }

    @Override
    public void onViewAdded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.tvMarkMyAttendance).setOnClickListener(v -> startActivityForResult(new Intent(mContext, MyAttendance.class), MARK_OWN));
        view.findViewById(R.id.tvTakeAttendance).setOnClickListener(v -> startActivity(new Intent(mContext, TakeAttendanceByTeacher.class)));
        if (savedInstanceState == null)
            showOwnRecord();
    }

    private void showOwnRecord() {
        Bundle args = new Bundle();
        args.putBoolean("attendance", true);
        MonthlyAttendanceFragment record = new MonthlyAttendanceFragment();
        record.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.flMyAttendance, record).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MARK_OWN && resultCode == Activity.RESULT_OK)
            showOwnRecord();
    }
}
