/*
 * Shows media or album thumbnails in one of two modes, fixed by which constructor is used. In
 * media mode a MediaSource2 supplies the items; in album mode a GalleryView does. Each item is a
 * string map read for "title" and "image_name", plus "photo_count" in album mode. A tap passes the
 * map back to the source that supplied it, with the row's clicks locked for 100 ms.
 */
package com.zennolix.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zennolix.R;
import com.zennolix.customViews.MyTextView;

import app.gallery.presenter.GalleryView;
import app.core.ui.media.MediaSource2;

import java.util.HashMap;

public class GalleryAdapter2 extends RecyclerView.Adapter<GalleryAdapter2.GalleryViewHolder> {

    private MediaSource2 mediaSource;
    private GalleryView albumSource;
    /**
     * Set only by the GalleryView constructor; it decides which source every method reads, and the
     * other source stays null.
     */
    private boolean albumMode = false;

    public GalleryAdapter2(MediaSource2 mediaSource) {
        this.mediaSource = mediaSource;
    }

    public GalleryAdapter2(GalleryView albumSource) {
        this.albumSource = albumSource;
        albumMode = true;
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {

        // Skips binding when the active mode's source is null, matching getItemCount, which then
        // reports zero rows.
        if((albumMode && albumSource == null) || (!albumMode && mediaSource == null)) {
            return;
        }

        final HashMap<String, String> data = (albumMode ? albumSource.getGalleryList() : mediaSource.getMediaList()).get(position);
        holder.title.setText(data.get("title"));

        if(albumMode) {
            // photo_count must be a numeric string, since parseInt throws on null or other text;
            // "1" shows "1 photo" and "3" shows "3 photos".
            int count = Integer.parseInt(data.get("photo_count"));
            holder.count.setText(count + (count > 1 ? " photos" : " photo"));
        } else {
            holder.count.setVisibility(View.GONE);
            holder.playIcon.setVisibility(View.VISIBLE);
        }

        if(!TextUtils.isEmpty(data.get("image_name"))) {
            // Glide is bound to the application context rather than the view's activity, and the
            // image is center-cropped with override set to the view's current height.
            Glide.with(holder.thumb.getContext().getApplicationContext())
                    .load(data.get("image_name"))
                    .apply(new RequestOptions().centerCrop().override(holder.thumb.getHeight()))
                    .into(holder.thumb);
        } else {
            // Clearing the image keeps a recycled holder from showing the previous item's
            // thumbnail.
            holder.thumb.setImageDrawable(null);
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clicks are disabled before the callback and restored 100 ms later so a double
                // tap does not select the item twice.
                view.setClickable(false);

                if(albumMode) {
                    albumSource.onEventSelected(data);
                } else {
                    mediaSource.onMediaSelected(data);
                }

                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 100);
            }
        });

    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mgallery_item_row, viewGroup, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return albumMode ? (albumSource == null ? 0 : albumSource.getGalleryList().size())
                            : (mediaSource == null ? 0 : mediaSource.getMediaList().size());
    }

    protected static class GalleryViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        protected MyTextView title, count;
        protected ImageView thumb, playIcon;

        public GalleryViewHolder(View view) {
            super(view);
            rootView = view;
            title = (MyTextView) view.findViewById(R.id.title);
            count = (MyTextView) view.findViewById(R.id.count);
            thumb =(ImageView) view.findViewById(R.id.thumb);
            playIcon =(ImageView) view.findViewById(R.id.ivPlay);

            Resources resources = view.getContext().getResources();
            // Three padding units are subtracted before halving; a 1080 px screen with size_10 at
            // 30 px gives (1080 - 90) / 2 = 495 px of thumbnail height.
            int padding = resources.getDimensionPixelSize(R.dimen.size_10) * 3;
            int width = (resources.getDisplayMetrics().widthPixels - padding)/2;
            thumb.getLayoutParams().height = width;
        }
    }
}
