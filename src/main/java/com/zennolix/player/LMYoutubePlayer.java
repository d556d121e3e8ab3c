/*
 * Plays one YouTube video, taken from the "url" intent extra, full screen in a chromeless YouTube
 * player, and draws its own play/pause buttons, seek bar and time labels over it. onResume
 * initializes the player view, onInitializationSuccess loads the video at resumeTimeMillis and
 * attaches the listeners, and the playback and state callbacks then start main-looper handler
 * loops that refresh the remaining time, the seek bar and the elapsed time. onPause records the
 * position so the next onResume reloads from it, while onSaveInstanceState and onDestroy release
 * the player. When initialization fails or the player reports an error, a non-empty "s3_media_url"
 * extra is handed to PlayerActivity and this activity finishes.
 */
package com.zennolix.player;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zennolix.R;

import app.core.utils.MessageUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LMYoutubePlayer extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private YouTubePlayerView playerView;
    /**
     * Position written in onPause and passed to every loadVideo call, so a reload continues where
     * playback stopped; it starts at 0, so the first load begins at the start.
     */
    private int resumeTimeMillis;
    private YouTubePlayer player;
    private String videoId = "wKJ9KzGQq0w";
    private TextView playTimeView, currentTimeView;
    private ImageView playButton, pauseButton;
    private SeekBar seekBar;
    private LinearLayout controlLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lm_youtube_player);
        // setTurnScreenOn exists only from API 27 (O_MR1), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // extractVideoId returns null when the link has no match, and the isEmpty check treats
        // that the same as an empty id.
        videoId = extractVideoId(getIntent().getStringExtra("url"));
        if (TextUtils.isEmpty(videoId)) {
            MessageUtils.showMessage(this, "Invalid video content");
            onBackPressed();
        }
        seekBar = findViewById(R.id.video_seekbar);
        playerView = findViewById(R.id.youtube_player);
        playTimeView = findViewById(R.id.play_time);
        pauseButton = findViewById(R.id.pause_video);
        playButton = findViewById(R.id.play_video);
        currentTimeView = findViewById(R.id.current_time_running);
        controlLayout = findViewById(R.id.video_control);
        // Only onStopTrackingTouch acts, so the player seeks once when the thumb is released
        // rather than on every drag step.
        seekBar.setOnSeekBarChangeListener(seekListener);
        playButton.setOnClickListener(this::playVideo);
        pauseButton.setOnClickListener(this::pauseVideo);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the repeating remaining-time and progress tasks before the player is released.
            remainingTimeHandler.removeCallbacks(tickTask);
            // A null token removes every pending progressTick post on this handler, not just one.
            progressHandler.removeCallbacksAndMessages(null);
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        if (getIntent().hasExtra("s3_media_url") && !TextUtils.isEmpty(getIntent().getStringExtra("s3_media_url"))) {
            fallbackAllowed = false;
            PlayerActivity.launchWithPath(LMYoutubePlayer.this, getIntent().getStringExtra("s3_media_url"));
            LMYoutubePlayer.this.finish();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
        this.player = youTubePlayer;
        // b is the SDK's wasRestored flag; a restored player already holds its video, so loadVideo
        // runs only for a fresh player.
        if (!b) {
            try {
                player.loadVideo(videoId, resumeTimeMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            player.addFullscreenControlFlag(8);
            player.setFullscreenControlFlags(8);
            player.setFullscreen(true);
            // CHROMELESS hides the player's own controls, which is why the layout supplies
            // controlLayout, the seek bar and the buttons.
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            player.setPlayerStateChangeListener(stateListener);
            player.setPlaybackEventListener(playbackListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            if (player != null) {
                // Captured here so that onResume can reload the video at the same millisecond.
                resumeTimeMillis = player.getCurrentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // player is null on the first resume and after onSaveInstanceState released it, so the
            // view is initialized again; otherwise the existing player reloads from
            // resumeTimeMillis.
            if (videoId != null) {
                if (player != null) {
                    player.loadVideo(videoId, resumeTimeMillis);
                } else {
                    playerView.initialize(getString(R.string.map_api_key), this);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Releasing here sends the next onResume through initialize, which delivers a new
            // player to onInitializationSuccess.
            if (player != null) {
                player.release();
            }
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    public String formatTime(int millis) {
        // Integer division truncates each unit; 3,725,000 ms gives 3725 s, 62 min, 1 h and returns
        // "1:02:05", while 65,000 ms has no hour part and returns "01:05".
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        return (hours == 0 ? "" : hours + ":") + String.format("%02d:%02d", minutes % 60, seconds % 60);
    }

    private void updatePlayPauseButton() {
        // Exactly one of the two buttons is visible at a time, chosen by the player's live
        // isPlaying state.
        if (player != null && player.isPlaying()) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateProgress() {
        try {
            if (player != null) {
                int cT = player.getCurrentTimeMillis();
                int dT = player.getDurationMillis();
                // The seek bar is read as a 0-100 range; 30,000 ms played of 120,000 ms gives 0.25
                // and a progress of 25.
                float progress = (float) cT / dT;
                seekBar.setProgress((int) (progress * 100));
            }
            if (player != null && player.isPlaying()) {
                try {
                    // Removing before posting keeps a single tickTask chain alive even though
                    // updateProgress runs on every onPlaying and every seek.
                    remainingTimeHandler.removeCallbacks(tickTask);
                    remainingTimeHandler.post(tickTask);
                    // progressTick calls back into this method, so the one-second refresh
                    // continues only while the player is playing and stops once paused until the
                    // next onPlaying.
                    progressHandler.postDelayed(this::progressTick, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateRemainingTime() {
        try {
            if (player == null) return;
            int dT = player.getDurationMillis();
            int pT = player.getCurrentTimeMillis();
            // Remaining time is duration minus position; 200,000 ms long at 50,000 ms shows
            // formatTime(150,000) = "02:30".
            int tU = dT - pT;
            timeText = formatTime(tU);
            playTimeView.setText(timeText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCurrentTime() {
        try {
            if (player != null) {
                try {
                    int currentTimeLive = player.getCurrentTimeMillis();
                    currentTimeView.setText(formatTime(currentTimeLive));
                } catch (Exception ignored) {
                }
            }
            // This loop reschedules itself every second as long as a player exists, whether or not
            // it is playing.
            if (player != null) {
                Runnable currentTimeTask = this::currentTimeTick;
                currentTimeHandler.postDelayed(currentTimeTask, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDuration() {
        try {
            if (player == null) return;
            int pT = player.getDurationMillis();
            timeText = formatTime(pT);
            playTimeView.setText(timeText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * All three handlers run on the main looper, so their tasks may touch the views directly;
     * createAsync marks their messages asynchronous.
     */
    private Handler currentTimeHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    private Handler remainingTimeHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    private Handler progressHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    /**
     * Repeats every 100 ms with no stop condition of its own; only the removeCallbacks calls in
     * updateProgress and onDestroy end a chain.
     */
    private Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            updateRemainingTime();
            remainingTimeHandler.postDelayed(this, 100);
        }
    };

    private YouTubePlayer.PlaybackEventListener playbackListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            // The total duration is written first, then the tickTask posted by updateProgress
            // replaces it with the remaining time on its first run.
            showDuration();
            updateProgress();
            updatePlayPauseButton();
        }

        @Override
        public void onPaused() {
            updatePlayPauseButton();
        }

        @Override
        public void onStopped() {
            updatePlayPauseButton();
        }

        @Override
        public void onBuffering(boolean b) {
        }

        @Override
        public void onSeekTo(int i) {
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                if (player != null) {
                    int duration = player.getDurationMillis();
                    int sAt = progressToMillis(seekBar.getProgress(), duration);
                    player.seekToMillis(sAt);
                    updateProgress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Converts a 0-100 progress value to a position in whole seconds, expressed in milliseconds
    public int progressToMillis(int progress, int totalDuration) {
        // The duration is cut to whole seconds before scaling; progress 37 of 215,500 ms gives 215
        // s, 0.37 × 215 = 79.55, truncated to 79 and returned as 79,000 ms.
        int tD = totalDuration / 1000;
        double tP = (double) progress / 100 * tD;
        int timeMillis = (int) tP;
        return timeMillis * 1000;
    }


    // Extracts the 11-character video id from a youtube.com or youtu.be link
    private String extractVideoId(String github) {
        String pattern = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w]*";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(github);
        // find searches anywhere in the text, and group 1 holds the 11-character id; null is
        // returned when nothing matches.
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Shared by showDuration and updateRemainingTime, which both write it to playTimeView.
     */
    String timeText;
    /**
     * Ensures PlayerActivity is launched at most once from onError; onInitializationFailure clears
     * it whenever it launches the fallback itself.
     */
    private boolean fallbackAllowed = true;


    private YouTubePlayer.PlayerStateChangeListener stateListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(String s) {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
            try {
                controlLayout.setVisibility(View.VISIBLE);
                updatePlayPauseButton();
                updateCurrentTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoEnded() {
            try {
                if (player != null) {
                    // Returns to the start, then pauses 100 ms later through pauseButton's message
                    // queue, leaving the video paused at its beginning.
                    player.seekToMillis(0);
                    pauseButton.postDelayed(() -> pausePlayer(), 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            // Falls back only when the extra holds a non-empty path; otherwise the error leaves
            // the activity as it is.
            if (fallbackAllowed && getIntent().hasExtra("s3_media_url") && !TextUtils.isEmpty(getIntent().getStringExtra("s3_media_url"))) {
                fallbackAllowed = false;
                PlayerActivity.launchWithPath(LMYoutubePlayer.this, getIntent().getStringExtra("s3_media_url"));
                LMYoutubePlayer.this.finish();
            }
        }

        private void pausePlayer() {
            player.pause();
        }
    };


    /**
     * Gives updateCurrentTime a method reference to post, which is what keeps the one-second
     * elapsed-time loop going.
     */
    private void currentTimeTick() {
        updateCurrentTime();
    }

    private void playVideo(View v) {
        try {
            // isPlaying guards make repeated taps on play or pause do nothing rather than restart
            // the command.
            if (player != null && !player.isPlaying()) {
                player.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseVideo(View v) {
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void progressTick() {
        updateProgress();
    }
}
