/*
 * Shows exam results as rows of subject, marks and grade, each read from one string map in the
 * list given to the constructor. The adapter keeps the caller's list reference, so any later
 * change to that list shows once the adapter is notified.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamResultAdapter extends RecyclerView.Adapter<ExamResultAdapter.ExamResultViewHolder> {

    /**
     * Owned by the caller and not copied; one map per row.
     */
    private ArrayList<HashMap<String, String>> items;

    public ExamResultAdapter(ArrayList<HashMap<String, String>> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ExamResultViewHolder viewHolder, int position) {
        // Reads the keys "subject", "marks" and "grade" and shows their values as stored, without
        // any formatting.
        HashMap<String, String> item = items.get(position);
        viewHolder.subjectView.setText(item.get("subject"));
        viewHolder.marksView.setText(item.get("marks"));
        viewHolder.gradeView.setText(item.get("grade"));
    }

    @Override
    public ExamResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.mexam_result_row, parent, false);
        ExamResultViewHolder rcv = new ExamResultViewHolder(view);
        return rcv;
    }

    @Override
    public int getItemCount() {
        // The row count always follows the current size of the shared list.
        return items.size();
    }

    protected static class ExamResultViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView subjectView, gradeView, marksView;

        protected View rootView;

        public ExamResultViewHolder(View view) {
            super(view);
            rootView = view;
            subjectView = (MyTextView) view.findViewById(R.id.subject);
            gradeView = (MyTextView) view.findViewById(R.id.grade);
            marksView = (MyTextView) view.findViewById(R.id.marks);
        }
    }
}
