/*
 * Part of a service stand-in for the Zoom Android SDK (us.zoom.sdk), which no registry serves and
 * whose meeting service is outside this app. Written for this app: only the members it calls.
 */
package us.zoom.sdk;

/**
 * What the meeting screen hides. The stand-in shows no meeting screen, so these are only carried.
 */
public class JoinMeetingOptions {
    public boolean no_invite;
    public boolean no_share;
    public boolean no_driving_mode;
    public boolean no_webinar_register_dialog;
    public boolean no_unmute_confirm_dialog;
    public boolean no_meeting_end_message;
    public int meeting_views_options;
    public String participant_id;
}
