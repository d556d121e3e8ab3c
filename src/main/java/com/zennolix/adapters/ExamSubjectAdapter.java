/*
 * Lists exam subjects with their date and time, reading each row from a list given at
 * construction. The useAlternateText flag picks getAlternateTime over getTime, and it is fixed for
 * the adapter's life and applies to every row.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.ExamSubject;

import java.util.ArrayList;

public class ExamSubjectAdapter extends RecyclerView.Adapter<ExamSubjectAdapter.ExamSubjectViewHolder> {

    /**
     * The constructor replaces this with the caller's list itself, so later changes to that list
     * show up once the caller notifies the adapter.
     */
    private ArrayList<ExamSubject> subjects = new ArrayList<>();
    private boolean useAlternateText = false;

    public ExamSubjectAdapter(ArrayList<ExamSubject> subjects, boolean useAlternateText) {
        this.subjects = subjects;
        this.useAlternateText = useAlternateText;
    }

    @Override
    public void onBindViewHolder(final ExamSubjectViewHolder holder, final int position) {
        // position must lie within subjects, whose size is what getItemCount reports.
        ExamSubject item = subjects.get(position);
        holder.subject.setText(item.getSubject());
        holder.date.setText(item.getDate());
        if (useAlternateText) {
            holder.time.setText(item.getAlternateTime());
        } else {
            holder.time.setText(item.getTime());
        }
    }

    @Override
    public ExamSubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mexam_subject_list_row, parent, false);
        ExamSubjectViewHolder holder = new ExamSubjectViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return subjects.size();
    }

    /**
     * Views are found once per inflated row and reused on every bind.
     */
    protected static class ExamSubjectViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        protected MyTextView subject, date, time;

        public ExamSubjectViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            subject = itemView.findViewById(R.id.subject);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
        }
    }
}
