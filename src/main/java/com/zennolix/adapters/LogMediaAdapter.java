/*
 * Shows a grid of LogMedia attachments, each with a title, a thumbnail or type icon, a download
 * toggle and a delete button. Binding picks the thumbnail look from getMediaType, flips
 * item.isDownload in place and removes items straight from the list passed in, so the caller sees
 * toggles and deletions in that same list. Tapping a row opens it by item.type: type 1 goes to
 * ShowImages as a one-image gallery, and other types open an http path through an ACTION_VIEW
 * intent or a local file through FileNameUtils.openFile.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zennolix.R;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.LogMedia;

import app.core.utils.FileNameUtils;
import app.core.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class LogMediaAdapter extends RecyclerView.Adapter<LogMediaAdapter.LogMediaViewHolder> {

    /**
     * The caller's list itself, not a copy; removeItem changes it directly.
     */
    private ArrayList<LogMedia> items = new ArrayList<>();

    public LogMediaAdapter(ArrayList<LogMedia> items) {
        this.items = items;
    }

    /**
     * Rebinding every row, not only the removed one, makes each delete listener capture its new
     * position; after removing index 1 of 3, the old index 2 rebinds as 1.
     */
    private void removeItem(int position, View view) {
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final LogMediaViewHolder holder, final int position) {

        final LogMedia item = items.get(position);
        final Context context = holder.thumb.getContext();
        int mediaType = item.getMediaType();

        // The title is hidden when empty or when it is the literal text "null" in any letter case.
        if (TextUtils.isEmpty(item.title) == false && item.title.equalsIgnoreCase("null") == false) {
            holder.title.setText(item.title);
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // Reset on every bind because holders are reused; only the video branch turns it back on.
        holder.playIcon.setVisibility(View.GONE);

        // Drops any load still pending for the item this holder showed before.
        Glide.with(context.getApplicationContext()).clear(holder.thumb);

        // 1 = image, 2 = audio, 3 = video, anything else is shown as a file
        if (mediaType == 1) {
            holder.thumb.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_divider));
            int margin = context.getResources().getDimensionPixelSize(R.dimen.size_1);
            holder.thumb.setPadding(0, margin, 0, margin);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Images and videos try the thumbnail first and the file path second; with neither,
            // the picture is cleared so a recycled row doesn't keep an old one.
            if (!TextUtils.isEmpty(item.getThumbnail())) {
                // override with one size asks Glide for a square the height of the thumb, which
                // the holder sets to the grid cell width.
                Glide.with(holder.thumb.getContext().getApplicationContext())
                        .load(item.getThumbnail())
                        .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                        .into(holder.thumb);
            } else {
                if (!TextUtils.isEmpty(item.getFilePath())) {
                    // A path starting with "https:" is loaded as a URL string; anything else, such
                    // as "/storage/a.jpg", is wrapped in a File and loaded from disk.
                    Glide.with(holder.thumb.getContext().getApplicationContext())
                            .load(item.getFilePath().startsWith("https:") ? item.getFilePath() : new File(item.getFilePath()))
                            .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                            .into(holder.thumb);
                } else {
                    holder.thumb.setImageDrawable(null);
                }
            }
        } else if (mediaType == 2) {
            holder.thumb.setImageResource(R.drawable.ic_audio);
            holder.thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.thumb.setBackgroundResource(R.drawable.green_stroke_rectangle);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.size_30);
            // Vertical padding is 1.2 times the horizontal; if size_30 resolves to 30 px, the
            // sides get 30 px and the top and bottom 36 px.
            double height = padding * 1.2;
            holder.thumb.setPadding(padding, (int) height, padding, (int) height);
        } else if (mediaType == 3) {
            // Videos use the same loading steps as images and add the play icon over the
            // thumbnail.
            holder.playIcon.setVisibility(View.VISIBLE);

            holder.thumb.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_divider));
            int margin = context.getResources().getDimensionPixelSize(R.dimen.size_1);
            holder.thumb.setPadding(0, margin, 0, margin);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (TextUtils.isEmpty(item.getThumbnail()) == false) {
                Glide.with(holder.thumb.getContext().getApplicationContext())
                        .load(item.getThumbnail())
                        .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                        .into(holder.thumb);
            } else {
                if (!TextUtils.isEmpty(item.getFilePath())) {
                    Glide.with(holder.thumb.getContext().getApplicationContext())
                            .load(item.getFilePath().startsWith("https:") ? item.getFilePath() : new File(item.getFilePath()))
                            .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                            .into(holder.thumb);
                } else {
                    holder.thumb.setImageDrawable(null);
                }
            }
        } else {
            holder.thumb.setImageResource(R.drawable.file_download_icon);
            holder.thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.thumb.setBackgroundResource(R.drawable.green_stroke_rectangle);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.size_45);
            // Same 1.2 ratio as audio but based on size_45, so the file icon gets more padding
            // inside the fixed-height cell.
            final int margin = (int) (padding * 1.2);
            holder.thumb.setPadding(padding, margin, padding, margin);
        }

        // isDownload 1 shows the on icon. Any other value shows off.
        holder.download.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isDownload == 1 ? R.drawable.ic_on : R.drawable.ic_off, 0);
        holder.download.setOnClickListener(view -> {
            // Flips the item's own flag and redraws only this icon; no notify is needed because
            // the value lives in the item and is applied again on the next bind.
            item.isDownload = item.isDownload == 1 ? 0 : 1;
            holder.download.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isDownload == 1 ? R.drawable.ic_on : R.drawable.ic_off, 0);
        });

        holder.deleteIcon.setOnClickListener(view -> {
            removeItem(position, view);
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opening goes by item.type and item.path, while the thumbnail above uses
                    // getMediaType and getFilePath; the image viewer is still given getFilePath
                    // and getMediaType.
                    if (item.type == 1) {
                        ArrayList<HashMap<String, String>> mGallery = new ArrayList();
                        HashMap<String, String> mMap = new HashMap();
                        mMap.put("image_name", item.getFilePath());
                        // position 0 selects the single gallery entry, and sharing is switched off
                        // for it.
                        mMap.put("is_download", "0");
                        mMap.put("media_type", item.getMediaType() + "");
                        mGallery.add(mMap);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("gallery", mGallery);
                        view.getContext().startActivity(new Intent(context, ShowImages.class)
                                .putExtra("position", 0).putExtra("allow_sharing", false).putExtras(mBundle));
                    } else {
                        // Paths that don't start with "http" are treated as local files and opened
                        // with the item's file name, type and download flag.
                        if (item.path.startsWith("http")) {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.path)));
                        } else {
                            FileNameUtils.openFile(view.getContext(), new File(item.path), item.fileName, item.type, item.isDownload == 1 ? true : false);
                        }
                    }
                } catch (Exception e) {
                    // A failure to start a viewer, such as no app handling the intent, is only
                    // printed, so the tap shows nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public LogMediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mgallery_item_row, parent, false);
        LogMediaViewHolder holder = new LogMediaViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected static class LogMediaViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        protected MyTextView title, count, download;
        protected ImageView thumb;
        protected ImageView playIcon, deleteIcon;

        public LogMediaViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            title = itemView.findViewById(R.id.title);
            count = itemView.findViewById(R.id.count);
            thumb = itemView.findViewById(R.id.thumb);
            playIcon = itemView.findViewById(R.id.ivPlay);
            download = itemView.findViewById(R.id.tvDownload);
            deleteIcon = itemView.findViewById(R.id.ivDelete);

            int margin = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.size_10);
            // Two columns with three margins: left, middle and right; with a 1080 px screen and a
            // 30 px margin, (1080 - 90) / 2 = 495 px, which becomes the thumb's fixed height.
            int gridItemWidth = (itemView.getContext().getResources().getDisplayMetrics().widthPixels - 3 * margin) / 2;
            thumb.getLayoutParams().height = gridItemWidth;

            // The shared gallery row has count areas this adapter never fills, so they are hidden,
            // and the download toggle and delete button are shown instead.
            View count_container = itemView.findViewById(R.id.view1);
            count_container.setVisibility(View.GONE);
            View count_container2 = itemView.findViewById(R.id.view2);
            count_container2.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
            download.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.VISIBLE);

            ImageLoader.setBackgroundWithColor(deleteIcon, R.drawable.circle, R.color.orange);
        }
    }
}
