/*
 * Shows a list of KeyValue items as cells with a name and a thumbnail loaded from the item's image
 * URL. setItems copies the given list into the adapter's own list and redraws every cell. A tap on
 * a cell passes the tapped view and its bound position to the listener given at construction, then
 * redraws every cell, because that listener may already have swapped the contents through
 * setItems.
 */
package app.course.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.KeyValue;

import app.core.utils.ImageLoader;
import app.core.utils.ThemeItemClickListener;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    /**
     * Owned by the adapter: setItems copies the elements in, so later changes to the caller's list
     * object don't show here until setItems runs again.
     */
    private final ArrayList<KeyValue> items;
    private ThemeItemClickListener listener;

    ThemeAdapter(ThemeItemClickListener listener) {
        items = new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public ThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.mtheme_item, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ThemeViewHolder holder, int position) {
        final KeyValue keyValue = items.get(position);
        holder.nameText.setText(keyValue.value);
        // The position is captured at bind time, and the listener uses it to index whichever list
        // it holds for the current step.
        holder.itemView.setOnClickListener(view -> onItemClick(keyValue, position, view));

        ImageLoader.loadImage(holder.thumbnail, keyValue.imageUrl);
    }

    private void onItemClick(KeyValue keyValue, int position, View view) {
        listener.onItemClick(view, position);
        // A full redraw runs after the listener returns, so it also covers a listener that
        // replaced the items during the call.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(ArrayList<KeyValue> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Looks up the text and image views once per inflated cell so that binding doesn't search the
     * layout again.
     */
    protected class ThemeViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView nameText;
        protected ImageView thumbnail;

        public ThemeViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = (MyTextView) itemView.findViewById(R.id.tvName);
            thumbnail = (ImageView) itemView.findViewById(R.id.ivThumbnail);
        }
    }
}
