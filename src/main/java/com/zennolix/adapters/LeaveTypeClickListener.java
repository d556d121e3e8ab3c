/*
 * Opens a popup menu of leave types next to the tapped option icon of an attendance row. The
 * chosen item goes to LeaveTypeMenuListener, which reads this listener's adapter, record and
 * position.
 */
package com.zennolix.adapters;

import android.view.View;
import android.widget.PopupMenu;

import com.zennolix.models.AttendanceRecord;

class LeaveTypeClickListener implements View.OnClickListener {
    final AttendanceAdapter adapter;
    final AttendanceRecord record;
    final int position;

    LeaveTypeClickListener(AttendanceAdapter adapter, AttendanceRecord record, int position) {
        this.adapter = adapter;
        this.record = record;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        // The icon stays unclickable for 200 ms, so a quick second tap does not open another
        // popup.
        view.setClickable(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, 200);


        PopupMenu popup = new PopupMenu(adapter.attendanceView.getActivity(), view);


        // Titles are plain text; LeaveTypeMenuListener turns the chosen title back into a code
        // through AttendanceAdapter2.getLeaveTypeCode, so these titles must match what that method
        // accepts.
        popup.getMenu().add("Half Day");
        popup.getMenu().add("Full Day");
        popup.getMenu().add("Medical Leave");
        popup.getMenu().add("Preparation Leave");
        popup.getMenu().add("Activity Leave");
        popup.getMenu().add("First Half Day");
        popup.getMenu().add("Second Half Day");

        popup.setOnMenuItemClickListener(new LeaveTypeMenuListener(LeaveTypeClickListener.this));

        popup.show();
    }
}
