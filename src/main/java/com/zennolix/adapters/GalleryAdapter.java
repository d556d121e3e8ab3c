/*
 * Binds a host's media list into gallery tiles, styles each thumbnail by media type, and routes
 * taps to the matching viewer. The host supplies the list and the activity whose permission check
 * gates opening files, and count and bind read the list from it on every call. Type 1 opens the
 * host's gallery at the tapped position, types 2 and 3 play through FileNameUtils, and a type 4
 * PDF opens as a document. Any other item, and every download tap, goes through a read/write
 * permission check before showMedia opens it.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.content.res.Resources;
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
import com.zennolix.activities.activity_details.GalleryHost;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.LogMedia;

import app.core.utils.FileNameUtils;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

    /**
     * May be null; the grid is then empty and binding returns at once.
     */
    GalleryHost host;

    public GalleryAdapter(GalleryHost host) {
        this.host = host;
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        if (host == null)
            return;

        final LogMedia item = host.getMediaList().get(position);
        Context context1 = holder.thumb.getContext();

        // getMediaType() picks the tile style: 1 and 3 load a picture, 2 shows an audio icon, and
        // any other value shows a generic file icon.
        int type = item.getMediaType();
        // A title stored as the text "null" counts as missing and hides the label, just like an
        // empty one.
        if (TextUtils.isEmpty(item.title) || item.title.equalsIgnoreCase("null")) {
            holder.title.setVisibility(View.GONE);
        } else {
            holder.title.setText(item.title);
            holder.title.setVisibility(View.VISIBLE);
        }
        // The play overlay is reset on every bind because holders are recycled; only the type 3
        // branch turns it back on.
        holder.play.setVisibility(View.GONE);
        // Cancels any Glide request still tied to this recycled ImageView, so a late load for an
        // earlier item cannot land on this tile.
        Glide.with(holder.thumb.getContext().getApplicationContext()).clear(holder.thumb);
        switch (type) {
            case 1:
                // Image tile: grey background with thin top and bottom padding. The thumbnail URL
                // is preferred and the file URL is the fallback; with neither, the drawable is
                // cleared so a recycled tile shows no earlier picture.
                holder.thumb.setBackgroundColor(ContextCompat.getColor(context1, R.color.gray_divider));
                int padding = context1.getResources().getDimensionPixelSize(R.dimen.size_1);
                holder.thumb.setPadding(0, padding, 0, padding);
                holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (!TextUtils.isEmpty(item.getThumbnail())) {
                    // override with one size asks Glide for a square target whose side is the
                    // view's current measured height.
                    Glide.with(holder.thumb.getContext().getApplicationContext())
                            .load(item.getThumbnail())
                            .apply(new RequestOptions()
                                    .centerCrop()
                                    .override(holder.thumb.getHeight()))
                            .into(holder.thumb);
                } else if (!TextUtils.isEmpty(item.getFileUrl())) {
                    Glide.with(holder.thumb.getContext().getApplicationContext())
                            .load(item.getFileUrl())
                            .apply(new RequestOptions()
                                    .centerCrop()
                                    .override(holder.thumb.getHeight()))
                            .into(holder.thumb);
                } else {
                    holder.thumb.setImageDrawable(null);
                }

                break;
            case 3:
                // Video tile: same loading and fallbacks as the image tile, plus the play overlay.
                holder.play.setVisibility(View.VISIBLE);
                holder.thumb.setBackgroundColor(ContextCompat.getColor(context1, R.color.gray_divider));
                int pt = context1.getResources().getDimensionPixelSize(R.dimen.size_1);
                holder.thumb.setPadding(0, pt, 0, pt);
                holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (!TextUtils.isEmpty(item.getThumbnail())) {
                    Glide.with(holder.thumb.getContext().getApplicationContext())
                            .load(item.getThumbnail())
                            .apply(new RequestOptions()
                                    .centerCrop()
                                    .override(holder.thumb.getHeight()))
                            .into(holder.thumb);
                } else if (!TextUtils.isEmpty(item.getFileUrl())) {
                    Glide.with(holder.thumb.getContext().getApplicationContext())
                            .load(item.getFileUrl())
                            .apply(new RequestOptions()
                                    .centerCrop()
                                    .override(holder.thumb.getHeight()))
                            .into(holder.thumb);
                } else {
                    holder.thumb.setImageDrawable(null);
                }
                break;
            case 2:
                // Audio tile: a fixed icon fitted inside padding whose top and bottom are 1.2
                // times the sides. A 30 px dimension gives 30 px left and right and 36 px top and
                // bottom, and the int cast drops any fraction.
                holder.thumb.setImageResource(R.drawable.ic_audio);
                holder.thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.thumb.setBackgroundResource(R.drawable.green_stroke_rectangle);
                int p = context1.getResources().getDimensionPixelSize(R.dimen.size_30);
                int p1 = (int) (p * 1.2);
                holder.thumb.setPadding(p, p1, p, p1);
                break;
            default:
                // Any other type gets the file icon with the same layout as audio but the larger
                // size_45 padding, e.g. 45 px sides and 54 px top and bottom.
                holder.thumb.setImageResource(R.drawable.file_download_icon);
                holder.thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.thumb.setBackgroundResource(R.drawable.green_stroke_rectangle);
                int pn = context1.getResources().getDimensionPixelSize(R.dimen.size_45);
                int pn1 = (int) (pn * 1.2);
                holder.thumb.setPadding(pn, pn1, pn, pn1);
                break;
        }
        // Shown only when isDownload is exactly 1.
        holder.download.setVisibility(item.isDownload == 1 ? View.VISIBLE : View.GONE);
        // The download icon takes the permission-gated path whatever the media type.
        holder.download.setOnClickListener(v -> requestPermissionAndShow(item, v));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing reads item.type. Type 1 opens the gallery at the position captured at
                // bind time, 2 and 3 play, and 4 with a pdf extension opens as a document.
                // Anything else opens now only if checkReadWritePermissions returns true;
                // otherwise the callback decides later.
                if (item.type == 1) {
                    host.showGalleryAt(position);
                } else if (item.type == 3 || item.type == 2) {
                    FileNameUtils.playMedia(v.getContext(), item);
                } else if (item.type == 4 && FileNameUtils.getExtension(item.fileName).equalsIgnoreCase("pdf")) {
                    FileNameUtils.openDocument(v.getContext(), item.getFileUrl(), item.getName(), item.type, item.isDownload == 1 ? true : false);
                } else if (host.getActivity().checkReadWritePermissions(msg -> showMediaIfAllowed(v, item, msg))) {
                    showMedia(v, item);
                }
            }
        });
    }

    /**
     * Target of the permission callback; the media opens only when the callback passes true.
     */
    private void showMediaIfAllowed(View v, LogMedia item, boolean result) {
        if (result) {
            showMedia(v, item);
        }
    }

    /**
     * Opens at once when the check returns true; otherwise opening waits for showMediaIfAllowed to
     * run from the callback.
     */
    private void requestPermissionAndShow(LogMedia item, View v) {
        if (host.getActivity().checkReadWritePermissions(msg -> showMediaIfAllowed(v, item, msg))) {
            showMedia(v, item);
        }
    }

    /**
     * isDownload reaches the opener as a boolean that is true only for the value 1, alongside the
     * type from getMediaType().
     */
    private void showMedia(View v, LogMedia item) {
        FileNameUtils.openMedia(v.getContext(), v, item.getFileUrl(), item.getName(), item.getMediaType(), item.isDownload == 1 ? true : false);
    }

    @Override
    public int getItemCount() {
        if (host == null) return 0;
        return host.getMediaList().size();
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mgallery_item_row, parent, false);
        return new GalleryViewHolder(view);
    }


    protected static class GalleryViewHolder extends RecyclerView.ViewHolder {
        protected View rootView;
        protected MyTextView title, count;
        protected ImageView thumb, download, play;

        public GalleryViewHolder(View v) {
            super(v);
            rootView = v;
            title = (MyTextView) v.findViewById(R.id.title);
            count = (MyTextView) v.findViewById(R.id.count);
            thumb = (ImageView) v.findViewById(R.id.thumb);
            download = (ImageView) v.findViewById(R.id.ivDownload);
            play = (ImageView) v.findViewById(R.id.ivPlay);
            Resources resources = v.getContext().getResources();
            int totalPadding = 3 * resources.getDimensionPixelSize(R.dimen.size_10);
            // Tile height is half of the screen width left after three size_10 gaps: a 1080 px
            // wide screen with a 20 px gap gives (1080 - 60) / 2 = 510 px.
            int height = (resources.getDisplayMetrics().widthPixels - totalPadding) / 2;

            // The height is set once per holder, so every tile has this fixed height whatever
            // image it shows.
            thumb.getLayoutParams().height = height;

            // view1, view2 and count belong to the shared row layout and stay hidden because this
            // gallery does not fill them.
            v.findViewById(R.id.view1).setVisibility(View.GONE);
            v.findViewById(R.id.view2).setVisibility(View.GONE);
            count.setVisibility(View.GONE);
        }
    }
}
