/*
 * Lists leave requests from a LeaveDataSource, one row per record. The list is read from the
 * source on every count and bind, so the source owns the data. Each row shows the date, status,
 * reason and any admin reason, with the status coloured by outcome.
 */
package com.zennolix.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.LeaveRecord;

import app.ui.base.leave.LeaveDataSource;

public class LeaveAdapter extends RecyclerView.Adapter<LeaveAdapter.LeaveViewHolder> {

    /**
     * When this is null the list is empty and binding returns at once.
     */
    LeaveDataSource source;

    public LeaveAdapter(LeaveDataSource source) {
        this.source = source;
    }

    @Override
    public void onBindViewHolder(LeaveViewHolder holder, int position) {
        if (source == null) return;
        LeaveRecord record = source.getLeaves().get(position);
        holder.date.setText(record.getDate());
        holder.status.setText(record.getStatus());
        holder.reason.setText(record.getReason());
        // An admin reason that is empty or the text "null" shows as blank. Setting it on every
        // bind also clears text left over from a recycled row.
        holder.adminReason.setText(!TextUtils.isEmpty(record.adminReason) && !record.adminReason.equalsIgnoreCase("null") ? record.adminReason : "");

        // Status colour ignores case: "Pending" uses the leave colour, "Approved" the present
        // colour, and any other value, e.g. "Rejected", the absent colour.
        if (record.getStatus().equalsIgnoreCase("Pending")) {
            holder.status.setTextColor(ContextCompat.getColor(holder.status.getContext(), R.color.leave));
        } else {
            holder.status.setTextColor(record.getStatus().equalsIgnoreCase("Approved") ? ContextCompat.getColor(holder.status.getContext(), R.color.present) : ContextCompat.getColor(holder.status.getContext(), R.color.absent));
        }
    }

    @Override
    public LeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mleave_items_row, parent, false);
        return new LeaveViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (source == null) return 0;
        return source.getLeaves().size();
    }

    protected static class LeaveViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        protected MyTextView date, reason, status, adminReason;

        public LeaveViewHolder(View v) {
            super(v);
            rootView = v;
            date = (MyTextView) v.findViewById(R.id.date);
            reason = (MyTextView) v.findViewById(R.id.reason);
            status = (MyTextView) v.findViewById(R.id.status);
            adminReason = (MyTextView) v.findViewById(R.id.adminReason);
        }
    }
}
