/*
 * Shows one row per month of yearly attendance, reading each row's "month", "present", "absent",
 * "leave" and "half_leave" strings from the provider's month maps. The provider's list is fetched
 * again on every count and bind, so the adapter always reflects the provider's current months.
 * Each holder hides the row layout's indicator when it is created.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;

import app.ui.attendance.data.AttendanceDataProvider;

import java.util.HashMap;

/**
 * One row per month of the yearly attendance: month name and the present, absent, leave and half
 * leave percentages, read from the provider's month rows.
 */
public class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.MonthViewHolder> {

    private AttendanceDataProvider provider;

    public MonthAdapter(AttendanceDataProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onBindViewHolder(MonthViewHolder holder, int position) {
        // Looked up again on each bind rather than cached, so a replaced month list is picked up
        // after a notify.
        HashMap<String, String> month = provider.getMonths().get(position);
        holder.month.setText(month.get("month"));
        holder.present.setText(month.get("present"));
        holder.absent.setText(month.get("absent"));
        holder.leave.setText(month.get("leave"));
        holder.halfLeave.setText(month.get("half_leave"));
    }

    @Override
    public MonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.yearly_attendance_items_row, parent, false);
        return new MonthViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A missing provider or a null month list both count as no rows.
        return provider == null || provider.getMonths() == null ? 0 : provider.getMonths().size();
    }

    protected static class MonthViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView month, present, absent, leave, halfLeave;

        public MonthViewHolder(View v) {
            super(v);
            month = (MyTextView) v.findViewById(R.id.month);
            present = (MyTextView) v.findViewById(R.id.present);
            absent = (MyTextView) v.findViewById(R.id.absent);
            leave = (MyTextView) v.findViewById(R.id.leave);
            halfLeave = (MyTextView) v.findViewById(R.id.hleave);
            // The month rows carry no colour of their own.
            v.findViewById(R.id.indicator).setVisibility(View.GONE);
        }
    }
}
