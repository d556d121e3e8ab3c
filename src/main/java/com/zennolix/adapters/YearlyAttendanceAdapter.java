/*
 * Shows one row per map in an AttendanceDataSource's list. It copies three string values into
 * three text views and tints an indicator with a colour stored as a string. The list is read from
 * the source on every count and bind.
 */
package com.zennolix.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;

import app.ui.reports.yearly.AttendanceDataSource;

import java.util.HashMap;

public class YearlyAttendanceAdapter extends RecyclerView.Adapter<YearlyAttendanceAdapter.YearlyAttendanceViewHolder> {

    /**
     * When this is null there are zero rows and binding returns at once.
     */
    private AttendanceDataSource source;

    public YearlyAttendanceAdapter(AttendanceDataSource source) {
        this.source = source;
    }

    private void applyTint(YearlyAttendanceViewHolder holder, int color) {
        // A one-entry state list keyed on state_enabled carrying the single colour, given to the
        // indicator as its background tint.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{color}
        );
        holder.indicator.setSupportBackgroundTintList(colorStateList);
    }

    @Override
    public void onBindViewHolder(YearlyAttendanceViewHolder holder, int position) {
        if (source == null) return;
        HashMap<String, String> productInfo = source.getDataList().get(position);
        // Map keys are used as they stand: income_head fills month, amount fills present, and
        // month fills leave.
        holder.month.setText(productInfo.get("income_head"));
        holder.present.setText(productInfo.get("amount"));
        holder.leave.setText(productInfo.get("month"));
        // color must hold a signed decimal int such as an ARGB value. parseInt throws
        // NumberFormatException for any other text, including null from a missing key.
        applyTint(holder, Integer.parseInt(productInfo.get("color")));
    }

    @Override
    public YearlyAttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.yearly_attendance_items_row, parent, false);
        return new YearlyAttendanceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (source == null) return 0;
        return source.getDataList().size();
    }

    protected static class YearlyAttendanceViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        protected MyTextView month, present, leave, indicator;

        public YearlyAttendanceViewHolder(View v) {
            super(v);
            rootView = v;
            month = (MyTextView) v.findViewById(R.id.month);
            present = (MyTextView) v.findViewById(R.id.present);
            // The absent and hleave views of the row layout are hidden, leaving month, present,
            // leave and the indicator visible.
            v.findViewById(R.id.absent).setVisibility(View.GONE);
            v.findViewById(R.id.hleave).setVisibility(View.GONE);
            leave = (MyTextView) v.findViewById(R.id.leave);
            indicator = v.findViewById(R.id.indicator);
        }
    }
}
