/*
 * Builds a uniform list of attachment maps from the "images" extra in onCreate and shows it in a
 * RecyclerView. Image entries get a Glide thumbnail and every other entry a generic icon. A tap
 * goes to open, which picks a viewer by checking, in order: the image flag, the audio, video,
 * audio-dialog and PDF helpers on the path, and finally an ACTION_VIEW intent. The list is filled
 * once and never changed afterwards; the adapter reads it by position.
 */
package com.zennolix.activities.show_images;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.LogMedia;
import com.zennolix.pdf.PDFViewer;
import com.zennolix.player.AudioPlayer;
import com.zennolix.player.AudioPlayerDialog;
import com.zennolix.player.PlayerActivity;

import app.storage.StorageLocation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the attachments of a post ("images" as LogMedia) or of a feedback message ("images" as
 * paths, with "is_feedback"). Images open in ShowImages; audio, video and PDF in their players;
 * anything else in whatever app handles it.
 */
public class ShowAttachments extends BaseActivity {

    /**
     * One map per attachment: "image_name" (address or path), "title" and "media_type" ("1" for
     * an image).
     */
    private final ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_attachments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getBooleanExtra("is_feedback", false) ? R.string.screens_attachment : R.string.screens_attachments);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // An extra that is missing or not an ArrayList leaves the list empty, so an empty screen
        // is shown.
        Serializable extra = getIntent().getSerializableExtra("images");
        if (extra instanceof ArrayList) {
            for (Object item : (ArrayList<?>) extra) {
                HashMap<String, String> map = new HashMap<>();
                if (item instanceof LogMedia) {
                    LogMedia media = (LogMedia) item;
                    // A server file's name is its address; a device file is opened from its path.
                    String path = media.storageLocation == StorageLocation.SERVER ? media.getFileUrl() : media.getFilePath();
                    map.put("image_name", path);
                    // With no media name, the title is the last path segment; for example,
                    // ".../files/notes.pdf" gives "notes.pdf". A null path becomes the text
                    // "null".
                    map.put("title", media.getMediaName() == null || media.getMediaName().isEmpty() ? new File(String.valueOf(path)).getName() : media.getMediaName());
                    // The media type is LogMedia's numeric type written as text. Only "1" is
                    // treated as an image in this activity.
                    map.put("media_type", String.valueOf(media.type));
                } else {
                    // Any other item is used by its string form, and its type comes from the file
                    // extension alone.
                    String path = String.valueOf(item);
                    map.put("image_name", path);
                    map.put("title", new File(path).getName());
                    map.put("media_type", isImagePath(path) ? "1" : "0");
                }
                attachments.add(map);
            }
        }

        RecyclerView list = findViewById(R.id.attachmentsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new AttachmentAdapter());
    }

    /**
     * The check ignores case, so "Photo.JPG" counts as an image. Any extension not listed, such as
     * ".bmp" or ".pdf", gives "0".
     */
    private static boolean isImagePath(String path) {
        String lower = path.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".gif") || lower.endsWith(".webp");
    }

    private void open(int position) {
        String path = attachments.get(position).get("image_name");
        if ("1".equals(attachments.get(position).get("media_type"))) {
            // All images of the post go to the pager, opened at the tapped one.
            ArrayList<HashMap<String, String>> images = new ArrayList<>();
            // Example: for attachments [image, pdf, image, image] and a tap on position 2, images
            // collects entries 0, 2 and 3. When i is 2, images already holds one entry, so
            // imagePosition is 1 and the pager opens on its second page.
            int imagePosition = 0;
            for (int i = 0; i < attachments.size(); i++) {
                if ("1".equals(attachments.get(i).get("media_type"))) {
                    // The index is taken before the add, so it equals the entry's place in images.
                    if (i == position)
                        imagePosition = images.size();
                    images.add(attachments.get(i));
                }
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("gallery", images);
            startActivity(new Intent(this, ShowImages.class).putExtras(bundle).putExtra("position", imagePosition));
        } else if (AudioPlayer.isSupportedUrl(path)) {
            AudioPlayer.play(this, path);
        } else if (PlayerActivity.isSupportedVideo(path)) {
            PlayerActivity.launchWithPath(this, path);
        } else if (AudioPlayerDialog.isAudioFile(path)) {
            new AudioPlayerDialog(this, path).show();
        } else if (PDFViewer.isPdfName(path)) {
            PDFViewer.launchWithUrl(this, path);
        } else {
            // Anything starting with "http", which includes "https", is opened as an address;
            // everything else is treated as a file on the device.
            Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
            try {
                // With no app to handle the Uri, startActivity throws; the exception is logged and
                // the tap does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentViewHolder> {

        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AttachmentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
            HashMap<String, String> item = attachments.get(position);
            holder.name.setText(item.get("title"));
            if ("1".equals(item.get("media_type"))) {
                // Glide is given the application context, so the load is tied to the app rather
                // than to this activity.
                Glide.with(holder.thumb.getContext().getApplicationContext()).load(item.get("image_name")).centerCrop().into(holder.thumb);
            } else {
                holder.thumb.setImageResource(R.drawable.attachment);
            }
            // The position is read when the click happens, not when the row is bound, so it
            // matches the holder's current place in the list.
            holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

    private static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final MyTextView name;

        AttachmentViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.ivAttachmentThumb);
            name = view.findViewById(R.id.tvAttachmentName);
        }
    }
}
