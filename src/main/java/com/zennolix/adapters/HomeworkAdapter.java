/*
 * Lists Almanac entries taken from a CreateActivityActions host, which owns the list and the host
 * activity and handles resending and opening media. Each bind renders the description as HTML with
 * tappable links, a date and teacher line, and a thumbnail of the first media item with an
 * attachment count. It also sets labels for audience and upload state. Rows with status -1 offer a
 * reupload button and, on long press, deletion from AlmanacDatabase and the host list. A
 * HomeworkListener set through setListener receives delete-button taps on rows whose isDelete is
 * 1.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zennolix.R;
import com.zennolix.activities.creation.CreateActivityActions;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;
import com.zennolix.player.AudioPlayer;
import com.zennolix.player.AudioPlayerDialog;
import com.zennolix.player.PlayerActivity;

import app.almanac.db.AlmanacDatabase;
import app.storage.StorageLocation;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import java.io.File;

public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.HomeworkViewHolder> {

    /**
     * Every method reads items through this host; when it is null the adapter reports and binds no
     * rows.
     */
    CreateActivityActions creationFragment;
    /**
     * Optional; while null the delete button stays hidden and its taps return early.
     */
    private HomeworkListener listener;

    public HomeworkAdapter(CreateActivityActions creationFragment) {
        this.creationFragment = creationFragment;
    }

    /**
     * Link taps go to the first matching handler, checked in order: the streaming audio player,
     * the video player, then the audio dialog. Returning true consumes the tap; false leaves the
     * link to the movement method's default handling.
     */
    private boolean handleLinkClick(TextView view, String link) {

        if(AudioPlayer.isSupportedUrl(link)) {
            AudioPlayer.play(creationFragment.getHostActivity(), link);
            return true;
        }

        if(PlayerActivity.isSupportedVideo(link)) {
            PlayerActivity.launchWithPath(creationFragment.getHostActivity(), link);
            return true;
        }

        if(AudioPlayerDialog.isAudioFile(link)) {
            new AudioPlayerDialog(creationFragment.getHostActivity(), link).show();
            return true;
        }

        return false;
    }

    @Override
    public void onBindViewHolder(final HomeworkViewHolder holder, final int position) {

        if(creationFragment == null) {
            return;
        }

        final Almanac almanac = creationFragment.getAlmanacs().get(position);

        // A recycled holder may carry state from another row, so the progress frame, delete
        // button, horizontal translation and audience label are reset first.
        holder.progressFrame.setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.GONE);
        holder.itemView.setTranslationX(0);
        holder.forLabel.setVisibility(View.GONE);

        String description = "";

        if(!TextUtils.isEmpty(almanac.getDescription())) {
            // Newlines become <br> because Html.fromHtml treats plain line breaks as spaces;
            // "a\nb" becomes "a<br>b" and shows on two lines.
            description = almanac.getDescription().replaceAll("\n", "<br>");
        }

        // FROM_HTML_MODE_COMPACT exists from API 24; older versions use the single-argument form.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(description);

        holder.description.setText(spanned);
        holder.description.setVisibility(TextUtils.isEmpty(almanac.getDescription()) ? View.GONE : View.VISIBLE);
        // linkify makes links in the description tappable and routes taps through handleLinkClick;
        // long presses return false, so they are not consumed.
        BetterLinkMovementMethod linkFinder = BetterLinkMovementMethod.linkify(15, holder.description);
        linkFinder.setOnLinkClickListener(this::handleLinkClick);
        linkFinder.setOnLinkLongClickListener((view, link) -> false);

        // With a creation time, the line reads the formatted date, three spaces, then the teacher
        // name; otherwise it shows only the name.
        if(almanac.createdAt != null && !TextUtils.isEmpty(almanac.createdAt)) {
            holder.ago.setText(AlmanacAdapter2.formatDateTime(almanac.createdAt) + "   " + almanac.getTeacherName());
        } else {
            holder.ago.setText(almanac.getTeacherName());
        }

        // Only the first media item gets a thumbnail; the count label appears only for two or
        // more, so three items show "3 Attachments".
        int fileCount  = almanac.getMedia().size();
        if(fileCount > 0) {
            Context context = holder.thumbView.getContext();
            LogMedia media = almanac.getMedia().get(0);
            holder.thumbView.setVisibility(View.VISIBLE);

            // media types 4 and 2 are shown with a file or audio icon
            if(media.getStorage() == StorageLocation.LOCAL) {
                // Local media loads from its file path, remote media from its file URL.
                if(media.getType() == 4 || media.getType() == 2) {
                    int type = media.getType() == 4 ? R.drawable.ic_file : R.drawable.ic_audio;
                    Glide.with(context.getApplicationContext()).load(type)
                            .apply(new RequestOptions().fitCenter().dontAnimate()).into(holder.thumbView);

                } else {
                    // The target size is the screen width less two size_45 units; a 1080 px screen
                    // with 45 px units gives 990 px for both override dimensions.
                    int photoViewWidth = context.getResources().getDisplayMetrics().widthPixels - holder.thumbView.getContext().getResources().getDimensionPixelSize(R.dimen.size_45) * 2;

                    // A placeholder shows while loading, and thumbnail(0.5f) first draws a
                    // half-size version before the full image.
                    Glide.with(context.getApplicationContext()).load(new File(media.getPath())).apply(new RequestOptions()
                            .fitCenter()
                            .dontAnimate()
                            .override(photoViewWidth, photoViewWidth)
                            .placeholder(R.drawable.image_placeholder))
                            .thumbnail(0.5f)
                            .into(holder.thumbView);
                }
            } else {
                if(media.getType() == 4 || media.getType() == 2) {
                    int type = media.getType() == 4 ? R.drawable.ic_file : R.drawable.ic_audio;
                    Glide.with(context.getApplicationContext()).load(type)
                            .apply(new RequestOptions().fitCenter().dontAnimate()).into(holder.thumbView);

                } else {
                    int photoViewWidth = context.getResources().getDisplayMetrics().widthPixels - holder.thumbView.getContext().getResources().getDimensionPixelSize(R.dimen.size_45) * 2;
                    holder.thumbView.setVisibility(View.VISIBLE);

                    // A remote item without a URL clears the view so the recycled holder does not
                    // keep another row's image.
                    if(!TextUtils.isEmpty(media.getFileUrl())) {
                        Glide.with(holder.thumbView.getContext().getApplicationContext())
                                .load(media.getFileUrl())
                                .apply(new RequestOptions().centerCrop().override(photoViewWidth))
                                .into(holder.thumbView);
                    } else {
                        holder.thumbView.setImageDrawable(null);
                    }
                }

            }

            if(fileCount > 1) {
                holder.countLabel.setText(fileCount + " Attachments");
                holder.countLabel.setVisibility(View.VISIBLE);
            } else {
                holder.countLabel.setVisibility(View.GONE);
            }

        } else {
            holder.countLabel.setVisibility(View.GONE);
            holder.thumbView.setVisibility(View.GONE);
        }

        if(almanac.getStatus() == -1) {
            holder.reupload.setVisibility(View.VISIBLE);
            holder.reupload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The status is checked again at click time, so a row whose status changed
                    // after binding does not resend.
                    if(almanac.getStatus() == -1) {
                        creationFragment.resendActivity(position);
                    }
                }
            });
        } else {
            holder.reupload.setVisibility(View.GONE);
        }

        // A tap anywhere on the row asks the host to open the gallery for this item's media.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                creationFragment.showMediaGallery(almanac);
            }
        });

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only status -1 rows respond; for others false is returned, so the long press is
                // not consumed. Confirming deletes the entry from AlmanacDatabase by logId, then
                // removes it from the host list at the bound position.
                if(almanac.getStatus() == -1) {
                    new AlertDialog.Builder(view.getContext()).setTitle(R.string.delete_title)
                            .setMessage(R.string.do_you_want_to_delete)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    AlmanacDatabase.getInstance(view.getContext()).deleteAlmanac(almanac.logId);
                                    creationFragment.getAlmanacs().remove(position);
                                    // A full refresh rebinds every row, so each listener captures
                                    // a position that matches the shortened list.
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create().show();

                    return true;
                }

                return false;
            }
        });

        // The label shows only when sendStatus is 1 and audience is not 1; a forName is used if
        // present, otherwise audience 5 reads "For Parents" and any other value "For Teachers".
        if(almanac.sendStatus == 1 && almanac.audience != 1) {
            holder.forLabel.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(almanac.forName)) {
                holder.forLabel.setText(" For " + almanac.forName);
            } else {
                holder.forLabel.setText((almanac.audience == 5) ? " For Parents" : " For Teachers");
            }
        }

        // The button shows only when isDelete is 1 and a listener is set.
        if(almanac.isDelete == 1 && listener != null) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                if(listener == null) {
                    return;
                }

                // The tap feedback drops alpha to 0.5 and animates it back over 70 ms, while
                // clicks stay locked for 200 ms so a double tap sends one action.
                view.setAlpha((float) 0.5);
                view.animate().alpha(1.0f).setDuration(70).start();
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                }, 200);

                // The holder is passed along so the listener can reach its views, such as the
                // public progressFrame.
                listener.onItemAction(holder, position, almanac);
            }
        });
    }

    @Override
    public HomeworkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mhomework_row, parent, false);
        return new HomeworkViewHolder(view);
    }

    /**
     * The delete button's visibility reflects a new listener only after rows are bound again.
     */
    public void setListener(HomeworkListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return creationFragment == null ? 0 : creationFragment.getAlmanacs().size();
    }

    public static class HomeworkViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        MyTextView description, ago, forLabel, countLabel, reupload;
        private ImageView thumbView, deleteButton;
        public FrameLayout progressFrame;

        public HomeworkViewHolder(View view) {
            super(view);
            rootView = view;
            description = (MyTextView) view.findViewById(R.id.description);
            ago = (MyTextView) view.findViewById(R.id.ago);
            forLabel = (MyTextView) view.findViewById(R.id.tvFor);
            countLabel = (MyTextView) view.findViewById(R.id.count);
            reupload = (MyTextView) view.findViewById(R.id.reupload);
            thumbView =(ImageView) view.findViewById(R.id.mThumbView);
            deleteButton = (ImageView) view.findViewById(R.id.ivDelete);
            progressFrame = (FrameLayout) view.findViewById(R.id.flProgress);

            Resources resources = rootView.getContext().getResources();
            // The height matches the photo width used in onBindViewHolder, the screen width less
            // two size_45 units, so photo thumbnails come out square.
            int width = resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelSize(R.dimen.size_45) * 2;
            thumbView.getLayoutParams().height = width;
        }

    }

    /**
     * Callback for the per-row delete button; it receives the holder, the position captured at
     * bind time and the item.
     */
    public interface HomeworkListener {
        void onItemAction(HomeworkViewHolder holder, int position, Almanac almanac);
    }
}
