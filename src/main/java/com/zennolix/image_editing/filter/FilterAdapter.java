/*
 * Backs a strip with one centred text chip per PhotoFilter value, in enum order. Each chip is
 * labelled from the filter's enum name, and a tap passes that filter to the listener given in the
 * constructor.
 */
package com.zennolix.image_editing.filter;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ja.burhanrashid52.photoeditor.PhotoFilter;

/**
 * The strip of photo filters, one named chip per {@link PhotoFilter}. A tap reports the filter to
 * the listener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    public interface FilterListener {
        void onFilterSelected(PhotoFilter photoFilter);
    }

    /**
     * Called without a null check on every tap, so the constructor needs a non-null listener.
     */
    private final FilterListener listener;
    /**
     * values() returns the constants in declaration order, so adapter position i is filter i.
     */
    private final PhotoFilter[] filters = PhotoFilter.values();

    public FilterAdapter(FilterListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        // Chips wrap their text in width and fill the strip's height.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        PhotoFilter filter = filters[position];
        holder.name.setText(label(filter));
        // The listener is set again on each bind, so a reused chip reports the filter now at its
        // position.
        holder.name.setOnClickListener(v -> listener.onFilterSelected(filter));
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    /**
     * BLACK_WHITE becomes "Black White".
     */
    private static String label(PhotoFilter filter) {
        StringBuilder label = new StringBuilder();
        // Each underscore-separated word keeps its first character and lower-cases the rest; a
        // name with no underscore gives a single word.
        for (String word : filter.name().split("_")) {
            if (label.length() > 0) label.append(' ');
            label.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return label.toString();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        FilterViewHolder(TextView view) {
            super(view);
            this.name = view;
        }
    }
}
