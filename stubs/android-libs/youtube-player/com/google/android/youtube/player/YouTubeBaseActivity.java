/*
 * Part of a service stand-in for the YouTube Android Player API
 * (com.google.android.youtube.player), which no registry serves and whose player service (the
 * YouTube app) the stand-in plays the part of (see YouTubePlayerView). Written for this app: only
 * the members it calls.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * The activity that hosts a {@link YouTubePlayerView}.
 */
public class YouTubeBaseActivity extends Activity {
}
