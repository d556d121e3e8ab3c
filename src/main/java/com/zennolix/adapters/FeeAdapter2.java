/*
 * Shows a list of fee components, each row with its name, amount and a checkbox mirroring the
 * component's selected flag. Tapping a row flips that flag on the FeeComponent object itself and
 * rebinds the row. The adapter keeps the caller's list by reference, so the selection state lives
 * in that shared list.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.FeeComponent;

import java.util.ArrayList;

public class FeeAdapter2 extends RecyclerView.Adapter<FeeAdapter2.FeeViewHolder> {

    private ArrayList<FeeComponent> fees;

    public FeeAdapter2(ArrayList<FeeComponent> fees) {
        this.fees = fees;
    }

    /**
     * Flips the model's flag rather than the checkbox, then rebinds the row so onBindViewHolder
     * redraws the checkbox from the flag.
     */
    private void toggleSelection(FeeComponent fee, final int position, View convertView) {
        fee.selected = !fee.selected;
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(FeeViewHolder holder, int position) {

        FeeComponent fee = fees.get(position);
        holder.month.setText(fee.name);
        // Appending an empty string turns the amount into its string form, whatever its numeric
        // type.
        holder.amount.setText(fee.amount + "");

        holder.selectBox.setChecked(fee.selected);

        holder.itemView.setOnClickListener(view -> toggleSelection(fee, position, view));
    }

    @Override
    public FeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View transactionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mheadfee_row, parent, false);
        return new FeeViewHolder(transactionView);
    }

    @Override
    public int getItemCount() {
        return fees.size();
    }

    protected static class FeeViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView month, amount;
        protected CheckBox selectBox;

        public FeeViewHolder(View view) {
            super(view);
            month = view.findViewById(R.id.month);
            amount = view.findViewById(R.id.amount);
            selectBox = view.findViewById(R.id.cbSelect);
            // The checkbox is made non-clickable so touches reach the row's click listener, the
            // only path that changes selection.
            selectBox.setFocusableInTouchMode(false);
            selectBox.setClickable(false);
        }
    }
}
