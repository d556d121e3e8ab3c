/*
 * Binds the rows of an approval tab to the list held by the ApprovalView. getItemCount and
 * onBindViewHolder both read view.getDataList() on every call, so the view owns the data and must
 * notify the adapter after changing it. A pending row gets approve and reject buttons that call
 * back into the view with the view, the row's current position and the approval id; a decided row
 * gets only a coloured status label.
 */
package com.zennolix.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.CEOLogin.approvals.mvp.ApprovalView;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Approval;

/**
 * Rows of an approval tab, read from the view's list. A pending row (status 0) shows approve and
 * reject buttons that call back into the view; a decided row shows "Approved" (1) or
 * "Rejected" (2).
 */
public class ApprovalAdapter extends RecyclerView.Adapter<ApprovalAdapter.ApprovalViewHolder> {

    private ApprovalView view;

    public ApprovalAdapter(ApprovalView view) {
        this.view = view;
    }

    @Override
    public void onBindViewHolder(ApprovalViewHolder holder, int position) {
        // The list is read from the view on every bind rather than copied.
        Approval approval = view.getDataList().get(position);
        holder.title.setText(approval.title);
        holder.name.setText(approval.name);
        holder.date.setText(approval.date);
        holder.description.setText(approval.description);
        // Empty description and amount lines are collapsed, and the visibility is set both ways
        // because recycled holders keep the previous row's state.
        holder.description.setVisibility(TextUtils.isEmpty(approval.description) ? View.GONE : View.VISIBLE);
        holder.amount.setText(approval.amount);
        holder.amount.setVisibility(TextUtils.isEmpty(approval.amount) ? View.GONE : View.VISIBLE);

        // Every visibility is set in both branches so a recycled holder from a pending row never
        // keeps its buttons on a decided row, or the reverse.
        if (approval.status == 0) {
            holder.status.setVisibility(View.GONE);
            holder.approve.setVisibility(View.VISIBLE);
            holder.reject.setVisibility(View.VISIBLE);
            // getAdapterPosition is read when the button is tapped, so the position stays correct
            // after rows above were inserted or removed.
            holder.approve.setOnClickListener(v -> view.approve(v, holder.getAdapterPosition(), approval.id));
            holder.reject.setOnClickListener(v -> view.reject(v, holder.getAdapterPosition(), approval.id));
        } else {
            holder.approve.setVisibility(View.GONE);
            holder.reject.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
            // Any status other than 0 or 1 reaches this line and is shown as Rejected in the
            // absent colour.
            holder.status.setText(approval.status == 1 ? "Approved" : "Rejected");
            holder.status.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    approval.status == 1 ? R.color.present : R.color.absent));
        }
    }

    @Override
    public ApprovalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.approval_row, parent, false);
        return new ApprovalViewHolder(row);
    }

    @Override
    public int getItemCount() {
        return view.getDataList().size();
    }

    protected static class ApprovalViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView title, name, date, description, amount, status, approve, reject;

        public ApprovalViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tvApprovalTitle);
            name = v.findViewById(R.id.tvApprovalName);
            date = v.findViewById(R.id.tvApprovalDate);
            description = v.findViewById(R.id.tvApprovalDescription);
            amount = v.findViewById(R.id.tvApprovalAmount);
            status = v.findViewById(R.id.tvApprovalStatus);
            approve = v.findViewById(R.id.tvApprove);
            reject = v.findViewById(R.id.tvReject);
        }
    }
}
