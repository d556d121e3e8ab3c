package com.zennolix.CEOLogin.approvals;

/**
 * Approvals tab for the students' leave requests: the staff tab's list with type 2.
 */
public class StudentLeaveApprovalFragment extends StaffLeaveApprovalFragment {

    @Override
    protected int getExecutor() {
        return 2;
    }
}
