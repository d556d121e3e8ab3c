/*
 * Activity showing one post passed in the "almanac" extra. onCreate fills the header, the HTML
 * description and a two-column media grid whose GalleryAdapter reads the post's media through this
 * class as GalleryHost. Then setupLiveClass wires the join button and, for chat posts,
 * FeedbackFragment2 is placed in the thread container. setBackBlocked gates onBackPressed for as
 * long as it is set.
 */
package com.zennolix.activities.activity_details;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.feedback.FeedbackFragment2;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.activities.virtualclass.VirtualClassActivity;
import com.zennolix.adapters.GalleryAdapter;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.models.LogMedia;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.player.LMYoutubePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one post ("almanac" in the extras): its title, author, text and attachments, the join
 * button of a live class, and, for posts that allow a conversation, the feedback thread below it.
 * While the thread is sending, back is blocked.
 */
public class DetailsScreen extends BaseActivity implements GalleryHost {

    private Almanac almanac;
    private boolean backBlocked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_screen);
        almanac = (Almanac) getIntent().getExtras().getSerializable("almanac");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(almanac.getDisplayTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        MyTextView title = findViewById(R.id.tvDetailTitle);
        title.setText(almanac.title);
        title.setVisibility(TextUtils.isEmpty(almanac.title) ? View.GONE : View.VISIBLE);
        MyTextView postedBy = findViewById(R.id.tvDetailPostedBy);
        postedBy.setText(almanac.getPostedBy() + " · " + almanac.getTimeAgo());
        MyTextView description = findViewById(R.id.tvDetailDescription);
        // Newlines become <br> before HTML parsing, which would otherwise fold them into spaces; a
        // null description shows as empty.
        String text = almanac.getDescription() == null ? "" : almanac.getDescription().replaceAll("\n", "<br>");
        // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices use the one-argument form.
        description.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(text));

        RecyclerView mediaView = findViewById(R.id.rvDetailMedia);
        mediaView.setLayoutManager(new GridLayoutManager(this, 2));
        mediaView.setAdapter(new GalleryAdapter(this));
        mediaView.setVisibility(getMediaList().isEmpty() ? View.GONE : View.VISIBLE);

        setupLiveClass();

        // Posts with a conversation carry the feedback thread of this activity.
        if (almanac.isChat == 1 && savedInstanceState == null) {
            // Built only on first creation, since after recreation the fragment manager brings the
            // thread back itself and a second one would be stacked; the arguments carry the post's
            // ids and its author.
            Bundle args = new Bundle();
            args.putInt("id", almanac.getId());
            args.putInt("session_id", almanac.sessionId);
            args.putInt("sender_id", almanac.senderId);
            args.putString("created_by", almanac.getPostedBy());
            args.putInt("class_section_id", almanac.getClassSectionId());
            args.putInt("is_upload_document", almanac.isUploadDocument);
            FeedbackFragment2 thread = new FeedbackFragment2();
            thread.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.flDetailThread, thread).commit();
        } else if (almanac.isChat != 1) {
            // On recreation of a chat post neither branch runs, so the container stays visible
            // with the restored thread.
            findViewById(R.id.flDetailThread).setVisibility(View.GONE);
        }
    }

    /**
     * A live class (type 15) is joined through its meeting or its YouTube address; joining is
     * reported to the school as class attendance.
     */
    private void setupLiveClass() {
        View join = findViewById(R.id.tvDetailJoin);
        boolean hasMeeting = !TextUtils.isEmpty(almanac.meetingId);
        boolean hasVideo = !TextUtils.isEmpty(almanac.youtubeUrl);
        // Both conditions are needed: a type 15 post with neither a meeting id nor a YouTube
        // address gets no button.
        if (almanac.type != 15 || (!hasMeeting && !hasVideo)) {
            join.setVisibility(View.GONE);
            return;
        }
        join.setVisibility(View.VISIBLE);
        join.setOnClickListener(v -> {
            // Attendance is reported on every tap, before and independent of which way the class
            // is opened.
            ApiRequest.vcAttendance(this, userInfo, almanac);
            // When a post has both, the meeting wins over the video.
            if (hasMeeting) {
                // The meeting SDK needs the school's keys, fetched once per login.
                if (TextUtils.isEmpty(zoom_app_key))
                    ApiRequest.getVirtualClassConfig(this, (success, o) -> {
                        // On failure only a toast shows; the next tap checks the key again.
                        if (success)
                            openMeeting();
                        else
                            Toast.makeText(this, R.string.internet_error, Toast.LENGTH_SHORT).show();
                    });
                else
                    openMeeting();
            } else {
                // The post's video, if it has one, is what the player falls back to.
                Intent player = new Intent(this, LMYoutubePlayer.class).putExtra("url", almanac.youtubeUrl);
                // hasExtra keeps the first media item of type 3, so with several only that one is
                // passed.
                for (LogMedia media : getMediaList())
                    if (media.type == 3 && !player.hasExtra("s3_media_url"))
                        player.putExtra("s3_media_url", media.getFileUrl());
                startActivity(player);
            }
        });
    }

    private void openMeeting() {
        startActivity(new Intent(this, VirtualClassActivity.class)
                .putExtra("meeting_id", almanac.meetingId)
                .putExtra("meeting_password", almanac.meetingPassword));
    }

    /**
     * While blocked is true both back and the toolbar's up arrow do nothing, since the arrow calls
     * onBackPressed.
     */
    public void setBackBlocked(boolean blocked) {
        backBlocked = blocked;
    }

    @Override
    public void onBackPressed() {
        if (!backBlocked)
            super.onBackPressed();
    }

    @Override
    public List<LogMedia> getMediaList() {
        return almanac.getMediaList();
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    /**
     * Opens the images of the post full screen, at the tapped one.
     */
    @Override
    public void showGalleryAt(int position) {
        // position counts all media of the post, but the viewer only gets type 1 items, so page is
        // converted: with media [a non-image, image, image] a tap on position 2 opens page 1. A
        // tapped item that is not type 1 opens page 0.
        ArrayList<HashMap<String, String>> gallery = new ArrayList<>();
        int page = 0;
        for (int i = 0; i < getMediaList().size(); i++) {
            LogMedia media = getMediaList().get(i);
            if (media.type == 1) {
                if (i == position)
                    page = gallery.size();
                HashMap<String, String> map = new HashMap<>();
                map.put("image_name", media.getFileUrl());
                map.put("media_type", "1");
                gallery.add(map);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("gallery", gallery);
        startActivity(new Intent(this, ShowImages.class).putExtras(bundle)
                .putExtra("position", page).putExtra("allow_sharing", true));
    }
}
