package com.zennolix.player;

import java.util.Locale;

/**
 * File-name checks shared by the players.
 */
class MediaFiles {

    /**
     * The name after the last slash, without a query or fragment: "https://x/a/Song.MP3?t=1"
     * gives "Song.MP3".
     */
    static String name(String path) {
        int end = path.length();
        for (char c : new char[]{'?', '#'}) {
            int index = path.indexOf(c);
            if (index >= 0 && index < end) end = index;
        }
        return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
    }

    /**
     * The lower-case extension of the name without its dot, "" when there is none:
     * "https://x/a/Song.MP3?t=1" gives "mp3".
     */
    static String extension(String path) {
        if (path == null) return "";
        String name = name(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }
}
