package com.zennolix.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Audio streams, given as playlist links (.m3u, .m3u8, .pls), go to the device's audio player
 * app. Single audio files play in the app through {@link AudioPlayerDialog}.
 */
public class AudioPlayer {

    private static final String[] STREAM_EXTENSIONS = {"m3u", "m3u8", "pls"};

    public static boolean isSupportedUrl(String url) {
        String extension = MediaFiles.extension(url);
        for (String streamExtension : STREAM_EXTENSIONS) {
            if (streamExtension.equals(extension)) return true;
        }
        return false;
    }

    public static void play(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*"));
    }
}
