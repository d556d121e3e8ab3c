/*
 * Lists the syllabus items of a SyllabusItemsView by name and gives each bound row's indicator a
 * random tint. Taps on a row go back to the view's onSyllabusItemClick with the item and the
 * tapped row. Items are read from the view on every bind and count, and a null view gives an empty
 * list.
 */
package com.zennolix.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.SyllabusItem;

import app.ui.base.syllabus.items.SyllabusItemsView;

import java.util.Random;

public class SyllabusAdapter extends RecyclerView.Adapter<SyllabusAdapter.SyllabusViewHolder> {
    SyllabusItemsView view;

    public SyllabusAdapter(SyllabusItemsView view) {
        this.view = view;
    }


    /**
     * Each channel is drawn from 0 to 255 with alpha 255, so the colour is opaque, and a tint list
     * with one enabled-state entry applies it. Because a new colour is drawn on every bind, a
     * row's colour changes whenever it is bound again.
     */
    private void tintRandomly(SyllabusViewHolder holder) {
        // create a new random number generator
        Random rnd = new Random();
        int r = rnd.nextInt(256);
        int g = rnd.nextInt(256);
        int b = rnd.nextInt(256);
        int randomColor = Color.argb(255, r, g, b); // create a random color instance
        ColorStateList list = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled},
        }, new int[]{
                randomColor,
        });
        holder.indicatorView.setSupportBackgroundTintList(list);
    }

    @Override
    public void onBindViewHolder(SyllabusViewHolder holder, int position) {
        if (view == null) {
            return;
        }


        final SyllabusItem item = view.getSyllabusItems().get(position);
        holder.nameView.setText(item.getName());

        tintRandomly(holder);


        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // view1 is the tapped row, while view is the adapter's SyllabusItemsView field.
                view.onSyllabusItemClick(item, view1);
            }
        });

    }

    @Override
    public SyllabusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.syllabus_items_row, parent, false);
        return new SyllabusViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return view == null ? 0 : view.getSyllabusItems().size();
    }

    /**
     * Looks up the row, name and indicator views once per inflated row; the indicator must support
     * a background tint list.
     */
    protected static class SyllabusViewHolder extends RecyclerView.ViewHolder {
        protected View rowView;
        protected MyTextView nameView;
        protected MyTextView indicatorView;

        public SyllabusViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            nameView = (MyTextView) itemView.findViewById(R.id.name);
            indicatorView = itemView.findViewById(R.id.indicator);
        }
    }
}
