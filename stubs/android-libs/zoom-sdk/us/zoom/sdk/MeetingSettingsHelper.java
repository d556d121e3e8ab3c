/*
 * Part of a service stand-in for the Zoom Android SDK (us.zoom.sdk), which no registry serves and
 * whose meeting service is outside this app. Written for this app: only the members it calls.
 */
package us.zoom.sdk;

public class MeetingSettingsHelper {

    /** The stand-in's meetings have no audio to connect; kept for the call. */
    public void setAutoConnectVoIPWhenJoinMeeting(boolean autoConnect) {
    }
}
