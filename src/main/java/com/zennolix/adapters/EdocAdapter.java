/*
 * Lists the documents held by an EdocFragment and shows each one's type and date from its string
 * map. Rows are read from fragment.getDocuments() on every bind, so the fragment owns the list and
 * must notify the adapter after it changes. The view button opens ShowImages with a one-entry
 * gallery built from the row's url. The delete button hands the row's position, id and progress
 * bar back to the fragment's deleteDocument.
 */
package com.zennolix.adapters;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.edoc.EdocFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class EdocAdapter extends RecyclerView.Adapter<EdocAdapter.EdocViewHolder> {

    /**
     * May be null; getItemCount and onBindViewHolder then both treat the list as empty.
     */
    private EdocFragment fragment;

    public EdocAdapter(EdocFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(final EdocViewHolder holder, final int position) {
        if (fragment == null) {
            return;
        }

        final HashMap<String, String> item = fragment.getDocuments().get(position);
        holder.docType.setText(item.get("document_type"));
        holder.date.setText(item.get("date"));

        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing or empty url makes the tap do nothing.
                if (!TextUtils.isEmpty(item.get("url"))) {
                    // ShowImages reads a list of maps under "gallery"; here it holds one map whose
                    // image_name is the document's url and whose media_type is copied from the
                    // row.
                    ArrayList<HashMap<String, String>> mGallery = new ArrayList();
                    HashMap<String, String> mMap = new HashMap();
                    mMap.put("media_type", item.get("media_type"));
                    mMap.put("image_name", item.get("url"));
                    mGallery.add(mMap);

                    fragment.getHomeScreen().startActivity(new Intent(fragment.getHomeScreen(),
                            ShowImages.class).putExtra("gallery", mGallery));
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position captured at bind time, the map's id value and this row's own
                // progress bar; what the list looks like afterwards depends on the fragment.
                fragment.deleteDocument(position, item.get("id"), holder.progressBar);
            }
        });
    }

    @Override
    public EdocViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edoc_items_row, parent, false);
        EdocViewHolder holder = new EdocViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return fragment == null ? 0 : fragment.getDocuments().size();
    }

    protected static class EdocViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        protected MyTextView docType, date, viewButton, deleteButton;
        protected ProgressBar progressBar;

        public EdocViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            docType = itemView.findViewById(R.id.tvDocType);
            date = itemView.findViewById(R.id.tvDate);
            viewButton = itemView.findViewById(R.id.tvView);
            deleteButton = itemView.findViewById(R.id.tvDelete);
            progressBar = itemView.findViewById(R.id.pbBar);
        }
    }
}
