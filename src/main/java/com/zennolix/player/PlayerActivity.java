/*
 * Checks a path's extension against the video types it plays and offers a launcher that puts the
 * path in the intent. onCreate builds a full-screen VideoView in code, attaches a MediaController
 * to it and starts playback from the prepared callback.
 */
package com.zennolix.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

/**
 * Plays one video, from a local path or an http(s) URL, full screen with the standard media
 * controls. Playback starts as soon as the video is ready.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String EXTRA_PATH = "path";
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "webm", "mkv", "m4v"};

    /**
     * Case and any query or fragment are ignored, so "clip.MP4?x=1" passes; a null path gives
     * false.
     */
    public static boolean isSupportedVideo(String path) {
        String extension = MediaFiles.extension(path);
        for (String videoExtension : VIDEO_EXTENSIONS) {
            if (videoExtension.equals(extension)) return true;
        }
        return false;
    }

    public static void launchWithPath(Context context, String path) {
        context.startActivity(new Intent(context, PlayerActivity.class).putExtra(EXTRA_PATH, path));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        FrameLayout root = new FrameLayout(this);
        VideoView videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Playback starts only in the prepared callback, because the source is not ready before
        // then.
        videoView.setOnPreparedListener(mp -> videoView.start());
        // A path that starts with http or https is streamed as a URL; any other path is opened as
        // a local file.
        videoView.setVideoURI(path.toLowerCase(Locale.ENGLISH).startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path)));
    }
}
