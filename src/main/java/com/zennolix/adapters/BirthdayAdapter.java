/*
 * Shows each birthday entry from a BirthdayView as a row with a name and a class-section line. The
 * list is read afresh from the view on every bind and count, and each entry is a string map keyed
 * by "name" and "class_section".
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;

import app.ui.base.birthday.BirthdayView;

import java.util.HashMap;

public class BirthdayAdapter extends RecyclerView.Adapter<BirthdayAdapter.BirthdayViewHolder> {

    BirthdayView dataSource;

    public BirthdayAdapter(BirthdayView dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void onBindViewHolder(@NonNull BirthdayViewHolder holder, int position) {
        final HashMap<String, String> map = dataSource.getBirthdays().get(position);
        holder.nameView.setText(map.get("name"));
        // A class_section holding the literal text "null" is shown blank; any other value,
        // including an empty one, is shown as it is.
        holder.classSectionView.setText(map.get("class_section").equalsIgnoreCase("null") ? "" : map.get("class_section"));
    }

    @NonNull
    @Override
    public BirthdayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BirthdayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.birthday_item_row, parent, false));
    }

    @Override
    public int getItemCount() {
        // The count comes from the same list as binding, so the two stay in step; the adapter
        // keeps no copy.
        return dataSource.getBirthdays().size();
    }

    protected class BirthdayViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView nameView, classSectionView;

        public BirthdayViewHolder(View itemView) {
            super(itemView);
            nameView = (MyTextView) itemView.findViewById(R.id.tvName);
            classSectionView = (MyTextView) itemView.findViewById(R.id.tvClassSection);
        }
    }
}
