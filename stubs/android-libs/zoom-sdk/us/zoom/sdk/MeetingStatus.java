/*
 * Part of a service stand-in for the Zoom Android SDK (us.zoom.sdk), which no registry serves and
 * whose meeting service is outside this app. Written for this app: only the members it calls.
 */
package us.zoom.sdk;

public enum MeetingStatus {
    MEETING_STATUS_IDLE,
    MEETING_STATUS_CONNECTING,
    MEETING_STATUS_INMEETING,
    MEETING_STATUS_DISCONNECTING,
    MEETING_STATUS_FAILED
}
