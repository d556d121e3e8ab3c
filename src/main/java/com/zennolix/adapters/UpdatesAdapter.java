/*
 * Builds one card per student record from the UpdatesView's sections: each section is a list of
 * key-value fields. The first photo-like field found is not listed but loaded into the round
 * photo, and the other fields become "label: value" lines under it. Tapping the photo asks the
 * view to enlarge it, and the edit button, visible only after setUpdateEnabled(true), hands the
 * record's fields and current position to the view's edit dialog.
 */
package com.zennolix.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.StudentKeyValue;

import app.updates.UpdatesFragment;
import app.updates.UpdatesView;

import java.util.ArrayList;

/**
 * One card per student record: the photo (a field whose name holds "image", "photo" or
 * "avatar"), then every other field as "label: value". Tapping the photo enlarges it; the edit
 * button, shown only while updates are enabled, opens the record's edit dialog.
 */
public class UpdatesAdapter extends RecyclerView.Adapter<UpdatesAdapter.UpdatesViewHolder> {

    private final UpdatesView view;
    /**
     * Starts false, so edit buttons stay hidden until setUpdateEnabled(true) is called and rows
     * are bound again.
     */
    private boolean updateEnabled = false;

    public UpdatesAdapter(UpdatesView view) {
        this.view = view;
    }

    public void setUpdateEnabled(boolean updateEnabled) {
        this.updateEnabled = updateEnabled;
    }

    /**
     * The match is a case-insensitive substring test, so a key such as "profileImage" counts as a
     * photo field.
     */
    static boolean isPhotoField(String key) {
        String lower = key.toLowerCase();
        return lower.contains("image") || lower.contains("photo") || lower.contains("avatar");
    }

    @Override
    public void onBindViewHolder(UpdatesViewHolder holder, int position) {
        ArrayList<StudentKeyValue> fields = view.getSections().get(position);
        // When several fields match, the last one's value becomes the photo.
        String photo = "";
        // Holders are recycled, so the field lines of the previously bound record are removed
        // before adding this record's.
        holder.fieldsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
        for (StudentKeyValue field : fields) {
            if (isPhotoField(field.key)) {
                photo = field.value;
                continue;
            }
            MyTextView line = (MyTextView) inflater.inflate(R.layout.student_field_line, holder.fieldsLayout, false);
            line.setText(UpdatesFragment.getLabel(field.key) + ": " + field.value);
            holder.fieldsLayout.addView(line);
        }
        // A final copy is needed because the click lambda below captures it.
        final String photoUrl = photo;
        if (TextUtils.isEmpty(photoUrl)) {
            // The placeholder is set explicitly so a recycled holder does not keep another
            // student's photo.
            holder.photo.setImageResource(R.drawable.image_placeholder);
        } else {
            Glide.with(holder.photo.getContext().getApplicationContext()).load(photoUrl).circleCrop().into(holder.photo);
        }
        holder.photo.setOnClickListener(v -> {
            // With no photo, tapping does nothing.
            if (!TextUtils.isEmpty(photoUrl))
                view.showProfileDialog(photoUrl, holder.photo);
        });
        holder.edit.setVisibility(updateEnabled ? View.VISIBLE : View.GONE);
        // The fields list is passed as it is, with the position read at tap time.
        holder.edit.setOnClickListener(v -> view.openEditDialog(fields, holder.getAdapterPosition()));
    }

    @Override
    public UpdatesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UpdatesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.student_record_row, parent, false));
    }

    @Override
    public int getItemCount() {
        return view.getSections().size();
    }

    protected static class UpdatesViewHolder extends RecyclerView.ViewHolder {
        protected ImageView photo;
        protected MyTextView edit;
        protected LinearLayout fieldsLayout;

        public UpdatesViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.ivStudentPhoto);
            edit = itemView.findViewById(R.id.tvEditStudent);
            fieldsLayout = itemView.findViewById(R.id.llStudentFields);
        }
    }
}
