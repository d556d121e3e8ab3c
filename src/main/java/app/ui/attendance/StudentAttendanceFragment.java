package app.ui.attendance;

import com.zennolix.principal.impli.YearlyAttendanceFragment;

/**
 * STUDENTS tab of the principal's attendance: one row per class section with its counts for the
 * day in the "date" argument.
 */
public class StudentAttendanceFragment extends YearlyAttendanceFragment {

    @Override
    public int getListMode() {
        return 1;
    }
}
