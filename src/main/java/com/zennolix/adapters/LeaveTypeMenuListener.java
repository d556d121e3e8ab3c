/*
 * Applies a leave choice from the popup to the row's record. It sets attendance to 4 and the leave
 * type code taken from the item's title, then refreshes the row and, outside standalone mode, the
 * attendance count.
 */
package com.zennolix.adapters;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zennolix.models.AttendanceStatus;

import app.core.utils.Logger;

class LeaveTypeMenuListener implements PopupMenu.OnMenuItemClickListener {

    final LeaveTypeClickListener clickListener;

    LeaveTypeMenuListener(LeaveTypeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only records whose status is NONE change; for any other status the click is used up with
        // no effect.
        if (clickListener.record.getStatus() == AttendanceStatus.NONE) {
            clickListener.record.attendance = 4; // leave
            clickListener.record.leaveType = AttendanceAdapter2.getLeaveTypeCode(menuItem.getTitle().toString());
            Logger.log("leave_type=" + clickListener.record.leaveType);

            clickListener.adapter.notifyItemChanged(clickListener.position);
            if (!clickListener.adapter.standalone) {
                clickListener.adapter.attendanceView.setAttendanceCount(clickListener.adapter.attendanceView.isAttendanceLocked() ? View.VISIBLE : View.GONE);
            }
        }
        // Returning true marks the menu click as handled.
        return true;
    }
}
