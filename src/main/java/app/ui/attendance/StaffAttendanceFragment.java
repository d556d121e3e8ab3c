package app.ui.attendance;

import com.zennolix.principal.impli.YearlyAttendanceFragment;

/**
 * STAFF tab of the principal's attendance: one row per staff member with their status for the
 * day in the "date" argument.
 */
public class StaffAttendanceFragment extends YearlyAttendanceFragment {

    @Override
    public int getListMode() {
        return 2;
    }
}
