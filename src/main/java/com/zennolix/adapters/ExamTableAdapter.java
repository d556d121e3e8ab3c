/*
 * Shows an exam's timetable, binding each map in the list to one row through its "subject", "date"
 * and "time" keys. The list is kept by reference from the constructor, so changes the owner makes
 * to it show after the adapter is notified.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;

import java.util.HashMap;
import java.util.List;

/**
 * The timetable of one exam: one row per paper with its "subject", "date" and "time".
 */
public class ExamTableAdapter extends RecyclerView.Adapter<ExamTableAdapter.ExamTableViewHolder> {

    private final List<HashMap<String, String>> entries;

    public ExamTableAdapter(List<HashMap<String, String>> entries) {
        this.entries = entries;
    }

    @Override
    public void onBindViewHolder(ExamTableViewHolder holder, int position) {
        HashMap<String, String> entry = entries.get(position);
        // A map without one of these keys yields null from get, and that row's text field gets
        // null.
        holder.subject.setText(entry.get("subject"));
        holder.date.setText(entry.get("date"));
        holder.time.setText(entry.get("time"));
    }

    @Override
    public ExamTableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mexam_subject_list_row, parent, false);
        return new ExamTableViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list from the constructor is shown as no rows.
        return entries == null ? 0 : entries.size();
    }

    protected static class ExamTableViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView subject, date, time;

        public ExamTableViewHolder(View itemView) {
            super(itemView);
            subject = itemView.findViewById(R.id.subject);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
        }
    }
}
