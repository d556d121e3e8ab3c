/*
 * Service stand-in for the YouTube Android Player API's YouTubePlayerView
 * (com.google.android.youtube.player), which no registry serves. It takes the path of a device with
 * the YouTube app's player service: initialize() hands the listener a player, and the player cues
 * the video the app names (the view gives its id as its content description), then reports it
 * loaded and started, as loadVideo does. Nothing is streamed, so the position moves only by seeks.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Handler main = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        main.post(() -> listener.onInitializationSuccess(this, new Player(), false));
    }

    /** The player the service hands out; its events reach the listeners on the main thread. */
    private class Player implements YouTubePlayer {

        private int position;
        private boolean playing;
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            setContentDescription(videoId);
            position = timeMillis;
            playing = true;
            main.post(() -> {
                if (stateListener != null) {
                    stateListener.onLoading();
                    stateListener.onLoaded(videoId);
                    stateListener.onVideoStarted();
                }
                if (playbackListener != null)
                    playbackListener.onPlaying();
            });
        }

        @Override
        public void play() {
            playing = true;
            if (playbackListener != null)
                playbackListener.onPlaying();
        }

        @Override
        public void pause() {
            playing = false;
            if (playbackListener != null)
                playbackListener.onPaused();
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void seekToMillis(int milliSeconds) {
            position = milliSeconds;
            if (playbackListener != null)
                playbackListener.onSeekTo(milliSeconds);
        }

        @Override
        public int getCurrentTimeMillis() {
            return position;
        }

        /** Nothing is streamed, so no length is known. */
        @Override
        public int getDurationMillis() {
            return 0;
        }

        /** The stand-in draws no player, so the screen modes and styles are only carried. */
        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void release() {
            playing = false;
            stateListener = null;
            playbackListener = null;
        }
    }
}
