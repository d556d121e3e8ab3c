/*
 * Service stand-in for the YouTube Android Player API's YouTubePlayerView
 * (com.google.android.youtube.player), which no registry serves. The player runs in the YouTube
 * app's service, which this device does not have, so initialize() reports SERVICE_MISSING to the
 * listener, as the API does on a device without the YouTube app.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING));
    }
}
