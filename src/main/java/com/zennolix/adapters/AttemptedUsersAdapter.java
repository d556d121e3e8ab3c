/*
 * Lists the users who attempted a question paper, one row each with name, class, attempt date and
 * marks. The rows come from a list handed in through setItems; the adapter keeps that reference
 * and binds straight from it.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.AttemptedUser;

import java.util.ArrayList;

/**
 * Users who attempted a question paper: name, class, when they attempted it and their marks.
 */
public class AttemptedUsersAdapter extends RecyclerView.Adapter<AttemptedUsersAdapter.AttemptedUserViewHolder> {

    private ArrayList<AttemptedUser> items = new ArrayList<>();

    /**
     * Only the reference is replaced and nothing is notified, so new items appear once the caller
     * notifies the adapter.
     */
    public void setItems(ArrayList<AttemptedUser> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(AttemptedUserViewHolder holder, int position) {
        AttemptedUser user = items.get(position);
        holder.name.setText(user.name);
        holder.className.setText(user.className);
        holder.date.setText(user.attemptDate);
        holder.marks.setText(user.marks);
    }

    @Override
    public AttemptedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attempted_user_row, parent, false);
        return new AttemptedUserViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // setItems accepts null, so a null list is shown as no rows.
        return items == null ? 0 : items.size();
    }

    protected static class AttemptedUserViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView name, className, date, marks;

        public AttemptedUserViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvAttemptedName);
            className = itemView.findViewById(R.id.tvAttemptedClass);
            date = itemView.findViewById(R.id.tvAttemptedDate);
            marks = itemView.findViewById(R.id.tvAttemptedMarks);
        }
    }
}
