/*
 * Feeds a RecyclerView of class specifications to one of two screens, the homework screen or the
 * class-selection screen, chosen by which constructor ran and remembered in isHomework. Counting
 * and binding both read the list from that screen on every call, so the screen owns the data and
 * the adapter keeps no copy. Each row shows a "Class X-Y" title and a one-character badge tinted
 * from a rotating palette. A tap goes back to the same screen: createHomework for homework, or
 * onClassSelected with the row's progress bar and clicked view for class selection.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.homework.specifications.HomeworkView;
import com.zennolix.models.Specification;

import app.ui.base.classselect.view.SelectClassView;

import java.util.ArrayList;

@Keep
public class ClassSpecificationAdapter extends RecyclerView.Adapter<ClassSpecificationAdapter.SpecificationViewHolder> {

    /**
     * Only one of the two screen references is set by a constructor; the other stays null, and
     * isHomework says which one every method reads.
     */
    HomeworkView mHomeworkView;
    SelectClassView mSelectClassView;
    /**
     * Position in the ten-colour cycle; it is shared by all rows and advances once per bind.
     */
    private int index = 0;
    private boolean isHomework = false;

    public ClassSpecificationAdapter(HomeworkView mHomeworkView) {
        this.mHomeworkView = mHomeworkView;
        isHomework = true;
    }

    public ClassSpecificationAdapter(SelectClassView mSelectClassView) {
        this.mSelectClassView = mSelectClassView;
        isHomework = false;
    }

    // Cycles through ten indicator colours, one per bound row
    private void setIndicateColor(SpecificationViewHolder holder, Context context) {
        // Wrapping at 10 keeps index in 0 to 9, so the eleventh bind reuses the first colour.
        // Colour therefore follows the order rows are bound in, not their adapter position, so a
        // row scrolled away and back can return with a different colour.
        if (index == 10) {
            index = 0;
        }

        if (index == 0) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, R.color.colorPrimary));
        } else if (index == 1) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, R.color.orange));
        } else if (index == 2) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, android.R.color.holo_blue_dark));
        } else if (index == 3) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, android.R.color.holo_green_light));
        } else if (index == 4) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, android.R.color.holo_orange_light));
        } else if (index == 5) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, android.R.color.holo_blue_bright));
        } else if (index == 6) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, android.R.color.holo_orange_dark));
        } else if (index == 7) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, android.R.color.holo_green_dark));
        } else if (index == 8) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, android.R.color.holo_purple));
        } else if (index == 9) {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, R.color.present));
        } else {
            holder.indicator.setSupportBackgroundTintList(
                    ContextCompat.getColorStateList(context, R.color.absent));
        }
        index++;
    }

    @Override
    public int getItemCount() {
        ArrayList<Specification> specifications;
        if (isHomework) {
            // A homework adapter whose screen reference is null reports an empty list.
            if (mHomeworkView == null) return 0;
            specifications = mHomeworkView.getSpecifications();
        } else {
            specifications = mSelectClassView.getSpecifications();
        }
        return specifications.size();
    }

    @Override
    public void onBindViewHolder(SpecificationViewHolder holder, int position) {
        // Matches the null guard in getItemCount, so binding does nothing when the homework screen
        // reference is null.
        if (isHomework && mHomeworkView == null) return;
        final Specification specification;
        if (isHomework) {
            specification = mHomeworkView.getSpecifications().get(position);
        } else {
            specification = mSelectClassView.getSpecifications().get(position);
        }
        // Adds the "Class " prefix only when the name lacks it and appends "-section" only when a
        // section is present. Name "5" with section "A" gives "Class 5-A", and name "Class 10"
        // with no section gives "Class 10".
        String productTitle = (specification.getClassName().startsWith("Class") ? "" : "Class ")
                + specification.getClassName()
                + (TextUtils.isEmpty(specification.getSection()) ? "" : ("-" + specification.getSection()));
        holder.title.setText(productTitle);
        // The badge uses the first character of the raw class name, so "Class 10" shows "C" while
        // "5" shows "5".
        holder.indicator.setText("" + specification.getClassName().charAt(0));
        setIndicateColor(holder, holder.title.getContext());
        // The listener captures this row's specification and holder, so a tap reports the item
        // that was bound here together with that row's progress bar.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isHomework) {
                    mHomeworkView.createHomework(specification);
                } else {
                    mSelectClassView.onClassSelected(specification, holder.progress, view);
                }
            }
        });
    }

    @Override
    public SpecificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.malmanac_items_row, parent, false);

        return new SpecificationViewHolder(view);
    }

    /**
     * Holds the row views of the shared layout; it hides the subtitle and time fields, which this
     * list does not fill, and centres the title block vertically.
     */
    protected static class SpecificationViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        protected MyTextView title, subTitle, ago, indicator;
        protected ProgressBar progress;

        public SpecificationViewHolder(View v) {
            super(v);
            rootView = v;
            title = (MyTextView) v.findViewById(R.id.title);
            subTitle = (MyTextView) v.findViewById(R.id.subTitle);
            ago = (MyTextView) v.findViewById(R.id.ago);
            indicator = v.findViewById(R.id.indiCircle);
            progress = v.findViewById(R.id.mProgressBar);
            ago.setVisibility(View.GONE);
            subTitle.setVisibility(View.GONE);
            // The cast requires llTitle's parent to be a RelativeLayout; any other layout
            // parameters type throws ClassCastException here.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.findViewById(R.id.llTitle).getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
    }
}
