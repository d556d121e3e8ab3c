/*
 * Builds its views in code when the dialog is created, then prepares a MediaPlayer asynchronously.
 * Once prepared, it sets the bar's range to the duration, enables the button and starts playing.
 * While playing, a task on the main-thread handler moves the bar and the time every half second,
 * and it stops rescheduling itself once playback pauses or ends. The prepared flag guards seeking
 * and the progress task, because positions mean nothing before preparation. Dismissing the dialog
 * releases the player and cancels the task.
 */
package com.zennolix.player;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Plays one audio file, local or remote, in a small dialog with play/pause, a position bar and
 * the elapsed and total time. The player is released when the dialog closes.
 */
public class AudioPlayerDialog extends Dialog {

    /**
     * Compared with MediaFiles.extension, which lower-cases, so "Song.MP3" matches mp3; a name
     * without a dot gives "" and matches none of these.
     */
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "wav", "aac", "ogg", "amr", "flac"};

    private final String url;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean prepared;
    private Button playPause;
    private SeekBar seekBar;
    private TextView timeView;

    public AudioPlayerDialog(Context context, String url) {
        super(context);
        this.url = url;
    }

    public static boolean isAudioFile(String url) {
        String extension = MediaFiles.extension(url);
        for (String audioExtension : AUDIO_EXTENSIONS) {
            if (audioExtension.equals(extension)) return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(MediaFiles.name(url));
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        playPause = new Button(getContext());
        playPause.setText("Play");
        // Stays disabled until preparation finishes, so togglePlayback cannot call start on an
        // unprepared player.
        playPause.setEnabled(false);
        playPause.setOnClickListener(v -> togglePlayback());
        seekBar = new SeekBar(getContext());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only after preparation; the setProgress calls
                // from progressTask also reach this callback, but with fromUser false, so they do
                // not seek.
                if (fromUser && prepared) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        timeView = new TextView(getContext());
        timeView.setText("Loading...");
        root.addView(playPause);
        root.addView(seekBar);
        root.addView(timeView);
        setContentView(root);
        // Releasing on dismiss frees the player whether the user or the code closes the dialog.
        setOnDismissListener(dialog -> release());
        preparePlayer();
    }

    private void preparePlayer() {
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        try {
            // Any string that starts with http, https included, is treated as a remote URL;
            // anything else is taken as a local file path.
            Uri uri = url.toLowerCase(Locale.ENGLISH).startsWith("http") ? Uri.parse(url) : Uri.fromFile(new File(url));
            player.setDataSource(getContext(), uri);
        } catch (IOException e) {
            // No listeners are set on this path, so the button stays disabled and prepared stays
            // false; release still frees the player on dismiss.
            timeView.setText("Cannot play this file");
            return;
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            seekBar.setMax(mp.getDuration());
            playPause.setEnabled(true);
            togglePlayback();
        });
        player.setOnCompletionListener(mp -> {
            playPause.setText("Play");
            showTime();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            timeView.setText("Cannot play this file");
            // Returning true marks the error as handled, so the completion listener is not called
            // after it.
            return true;
        });
        player.prepareAsync();
    }

    private void togglePlayback() {
        if (player.isPlaying()) {
            player.pause();
            playPause.setText("Play");
        } else {
            player.start();
            playPause.setText("Pause");
            // Restarts the progress loop, which stopped rescheduling itself when playback last
            // stopped.
            handler.post(progressTask);
        }
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player == null || !prepared) return;
            seekBar.setProgress(player.getCurrentPosition());
            showTime();
            if (player.isPlaying()) handler.postDelayed(this, 500);
        }
    };

    private void showTime() {
        timeView.setText(format(player.getCurrentPosition()) + " / " + format(player.getDuration()));
    }

    /**
     * 65000 ms gives "1:05".
     */
    private static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
