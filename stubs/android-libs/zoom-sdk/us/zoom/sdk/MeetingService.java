/*
 * Part of a service stand-in for the Zoom Android SDK (us.zoom.sdk), which no registry serves and
 * whose meeting service is outside this app. Written for this app: only the members it calls. A
 * join moves the meeting from idle to connecting to in-meeting, reported to the listeners on the
 * main thread; there is no audio, video or meeting screen.
 */
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MeetingService {

    /** Returned by joinMeetingWithParams when the join has started. */
    public static final int MEETING_ERROR_SUCCESS = 0;

    private final List<MeetingServiceListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;

    public void addListener(MeetingServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MeetingServiceListener listener) {
        listeners.remove(listener);
    }

    public MeetingStatus getMeetingStatus() {
        return status;
    }

    public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options) {
        main.post(() -> setStatus(MeetingStatus.MEETING_STATUS_CONNECTING));
        main.post(() -> setStatus(MeetingStatus.MEETING_STATUS_INMEETING));
        return MEETING_ERROR_SUCCESS;
    }

    /** Brings the running meeting's screen to the front; the stand-in has none to show. */
    public void returnToMeeting(Context context) {
    }

    private void setStatus(MeetingStatus newStatus) {
        status = newStatus;
        for (MeetingServiceListener listener : new ArrayList<>(listeners)) {
            listener.onMeetingStatusChanged(newStatus, 0, 0);
        }
    }
}
