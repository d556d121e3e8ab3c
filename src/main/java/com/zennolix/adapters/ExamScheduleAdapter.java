/*
 * Lists scheduled exams from the ExamListView's exam list and formats each one's name, date,
 * times, duration and maximum marks into labelled text. Each row also has an action label, tinted
 * by exam type. When the exam has a usable paper link, the label opens it through the view after
 * hiding the keyboard. A null view gives an empty list and binds nothing.
 */
package com.zennolix.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.examination.mvp.ExamListView;
import com.zennolix.models.ExamItem;

import app.core.utils.ViewUtils;

public class ExamScheduleAdapter extends RecyclerView.Adapter<ExamScheduleAdapter.ExamScheduleViewHolder> {

    private ExamListView fragment;

    public ExamScheduleAdapter(ExamListView fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(ExamScheduleViewHolder viewHolder, int position) {
        if(fragment == null)
            return;

        final ExamItem item = fragment.getExamList().get(position);

        viewHolder.nameView.setText(item.name);

        // Fields are joined as they are, so a null value prints as the text "null".
        viewHolder.dateView.setText("Exam Date:"+item.scheduleDate);

        viewHolder.timeView.setText("Start Time-"+item.startTime +", End Time-"+ item.endTime);

        viewHolder.durationView.setText("Duration:"+item.duration +", Max Mark:"+item.maxMarks +"");

        viewHolder.paperView.setText(item.paper);

        viewHolder.actionView.setText(item.actionText);

        // Reset on every bind, because a recycled holder may still be INVISIBLE from an earlier
        // type-0 row that had no link.
        viewHolder.actionView.setVisibility(View.VISIBLE);

        // Exam type 0 gets the orange background, others the "present" colour
        ViewUtils.setBackground(viewHolder.actionView, ViewUtils.getTintedDrawable(fragment.getHomeScreen(), R.drawable.round_corner_rectangle, item.examType == 0 ? R.color.orange : R.color.present));

        // INVISIBLE rather than GONE keeps the label's space, so rows keep the same layout whether
        // or not the action shows.
        if(item.examType == 0 && TextUtils.isEmpty(item.paperLink))
            viewHolder.actionView.setVisibility(View.INVISIBLE);

        viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty links and links of three characters or fewer, such as "abc", are ignored.
                // For non-zero exam types the label stays visible even then, but tapping it does
                // nothing.
                if(TextUtils.isEmpty(item.paperLink) || item.paperLink.length() <= 3)
                    return;

                ViewUtils.hideKeyboard(v);
                fragment.openExam(item);
            }
        });
    }

    @Override
    public ExamScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_exam_items_row, parent, false);
        ExamScheduleViewHolder rcv = new ExamScheduleViewHolder(view);
        return rcv;
    }

    @Override
    public int getItemCount() {
        if (fragment == null)
            return 0;

        return fragment.getExamList().size();
    }

    protected static class ExamScheduleViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;

        protected MyTextView nameView, dateView, timeView, durationView, paperView, actionView;

        public ExamScheduleViewHolder(View view) {
            super(view);
            rootView = view;
            nameView = (MyTextView) view.findViewById(R.id.tvName);
            dateView = (MyTextView) view.findViewById(R.id.tvDate);
            timeView = (MyTextView) view.findViewById(R.id.tvTime);
            durationView = (MyTextView) view.findViewById(R.id.tvDuration);
            paperView = (MyTextView) view.findViewById(R.id.tvPaper);
            actionView = (MyTextView) view.findViewById(R.id.tvAction);
        }
    }
}
