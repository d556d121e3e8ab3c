/*
 * Lists online exams from the ExamListView's exam list, showing name, exam date, start and end
 * time, duration, maximum marks and paper. Tapping anywhere on a row hides the keyboard and asks
 * the view to open that exam. It inflates the same row layout as the schedule adapter, but hides
 * the action label and shows an arrow.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.examination.mvp.ExamListView;
import com.zennolix.models.ExamItem;

import app.core.utils.ViewUtils;

public class OnlineExamAdapter extends RecyclerView.Adapter<OnlineExamAdapter.OnlineExamViewHolder> {

    private ExamListView fragment;

    public OnlineExamAdapter(ExamListView fragment) {
        this.fragment = fragment;
    }

    /**
     * The keyboard is hidden first; opening the exam is then left to the fragment.
     */
    private void onItemClick(ExamItem item, View view){
        ViewUtils.hideKeyboard(view);
        fragment.openExam(item);
    }

    @Override
    public void onBindViewHolder(OnlineExamViewHolder viewHolder, int position) {
        if(fragment == null)
            return;

        final ExamItem item = fragment.getExamList().get(position);

        viewHolder.titleView.setText(item.name);

        // Takes examDate, whereas the schedule adapter shows scheduleDate. Null fields print as
        // "null".
        viewHolder.dateView.setText("Exam Date:"+item.examDate);

        viewHolder.timeView.setText("Start Time-"+item.startTime +", End Time-"+ item.endTime);

        viewHolder.durationView.setText("Duration:"+item.duration +", Max Mark:"+item.maxMarks+"");

        viewHolder.paperView.setText(item.paper);

        // Unlike the schedule adapter there is no paper-link check, so every row opens its exam.
        viewHolder.rootView.setOnClickListener(v -> onItemClick(item, v));
    }

    @Override
    public OnlineExamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_exam_items_row, parent, false);
        OnlineExamViewHolder rcv = new OnlineExamViewHolder(view);
        return rcv;
    }

    @Override
    public int getItemCount() {
        if (fragment == null)
            return 0;

        return fragment.getExamList().size();
    }

    protected static class OnlineExamViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView titleView, dateView, timeView, durationView, paperView;

        protected View rootView;

        public OnlineExamViewHolder(View view) {
            super(view);
            rootView = view;
            titleView = (MyTextView) view.findViewById(R.id.tvName);
            dateView = (MyTextView) view.findViewById(R.id.tvDate);
            timeView = (MyTextView) view.findViewById(R.id.tvTime);
            durationView = (MyTextView) view.findViewById(R.id.tvDuration);
            paperView = (MyTextView) view.findViewById(R.id.tvPaper);

            // INVISIBLE keeps the label's space in the shared layout, and the arrow is shown
            // instead.
            view.findViewById(R.id.tvAction).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.ivArrow).setVisibility(View.VISIBLE);
        }


    }
}
