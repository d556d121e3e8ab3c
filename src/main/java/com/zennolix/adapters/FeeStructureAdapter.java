/*
 * Shows one row per fee record from TeacherFeeFragment, each record being a map of strings. The
 * student and father names open a call through the fragment when the matching mobile number has
 * more than five characters. The paid/balance cell and the show icon open the student and remarks
 * dialogs, and both hand back the whole record map. Each holder sets the fine cell's padding and
 * icon and makes the fine cell, dividers and show icon visible.
 */
package com.zennolix.adapters;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;

import fees.view.TeacherFeeFragment;

import java.util.HashMap;

/**
 * Each row is a HashMap from feeFragment.getFeeRecords(). The month, amount and fine views show
 * student name, father's name and paid/balance.
 */
public class FeeStructureAdapter extends RecyclerView.Adapter<FeeStructureAdapter.FeeRowViewHolder> {
    /**
     * Null here means no rows: getItemCount reports 0 and binding returns early.
     */
    private TeacherFeeFragment feeFragment;

    public FeeStructureAdapter(TeacherFeeFragment feeFragment) {
        this.feeFragment = feeFragment;
    }

    @Override
    public void onBindViewHolder(FeeRowViewHolder holder, int position) {
        if (feeFragment == null) {
            return;
        }
        // Captured final so the listeners act on this record; the keys read are m_mobile_no,
        // f_mobile_no, student_name, father_name, paid and balance.
        final HashMap<String, String> fee = feeFragment.getFeeRecords().get(position);

        // Names with a usable phone number are underlined and can be tapped to call
        if (fee.get("m_mobile_no").length() > 5) {
            SpannableString spanString = new SpannableString(fee.get("student_name"));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            holder.monthText.setText(spanString);
        } else {
            holder.monthText.setText(fee.get("student_name"));
        }

        // The father's number follows the same rule: "12345" has five characters and stays plain,
        // while a six-character number is underlined.
        if (fee.get("f_mobile_no").length() > 5) {
            SpannableString spanString = new SpannableString(fee.get("father_name"));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            holder.amountText.setText(spanString);
        } else {
            holder.amountText.setText(fee.get("father_name"));
        }
        // E.g. paid "500" and balance "1500" show "500/1500"; a missing key is concatenated as
        // "null".
        holder.fineText.setText(fee.get("paid") + "/" + fee.get("balance"));

        holder.monthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length check is repeated here because the view stays clickable for short
                // numbers, and those taps must not dial.
                if (fee.get("m_mobile_no").length() > 5) {
                    feeFragment.onCallClicked(v, fee.get("m_mobile_no"));
                }
            }
        });

        holder.amountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fee.get("f_mobile_no").length() > 5) {
                    feeFragment.onCallClicked(v, fee.get("f_mobile_no"));
                }
            }
        });

        holder.fineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 150 ms lock so a double tap opens only one student dialog.
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 150);
                feeFragment.showStudentDialog(fee);
            }
        });


        holder.showIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same 150 ms lock, guarding the remarks dialog.
                v.setClickable(false);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 150);
                feeFragment.showRemarksDialog(fee);
            }
        });

    }

    @Override
    public FeeRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mfee_structure_row, parent, false);
        return new FeeRowViewHolder(parentView);
    }

    @Override
    public int getItemCount() {
        return feeFragment == null ? 0 : feeFragment.getFeeRecords().size();
    }

    protected static class FeeRowViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView monthText;
        protected MyTextView amountText;
        protected MyTextView fineText;
        protected ImageView showIcon;

        public FeeRowViewHolder(View parentView) {
            super(parentView);
            monthText = (MyTextView) parentView.findViewById(R.id.month);
            amountText = (MyTextView) parentView.findViewById(R.id.amount);
            fineText = (MyTextView) parentView.findViewById(R.id.fine);
            showIcon = (ImageView) parentView.findViewById(R.id.ivShow);


            // The fine cell gets twice as much vertical padding as horizontal (if size_5 were 5
            // px: 5 px at the sides, 10 px above and below) and an edit icon on its right. The
            // fine column, both dividers and the show icon are made visible once per holder, since
            // every row uses them.
            int padding = parentView.getResources().getDimensionPixelSize(R.dimen.size_5);
            fineText.setPadding(padding, padding * 2, padding, padding * 2);
            fineText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(parentView.getContext(), R.drawable.ic_edit), null);
            fineText.setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.dividerFine).setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.selectDivider).setVisibility(View.VISIBLE);
            showIcon.setVisibility(View.VISIBLE);

        }
    }
}
