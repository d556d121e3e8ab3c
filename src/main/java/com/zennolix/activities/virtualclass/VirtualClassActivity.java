/*
 * Hosts a class video meeting through the meeting SDK. On a fresh launch it initializes the SDK
 * with the app key and secret, and when onZoomSDKInitializeResult reports success it registers
 * itself as meeting listener and either joins the meeting named by the "meeting_id" extra or
 * returns to one already running. The status callback ends this activity when a meeting is
 * disconnecting or has failed, and onDestroy removes the listener again. When recreated with saved
 * state, onCreate skips initialization and only re-registers the listener if the SDK is already
 * initialized, so no join starts from that path.
 */
package com.zennolix.activities.virtualclass;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.common.StudentRepository;
import com.zennolix.models.AttendanceRecord;

import app.core.utils.Logger;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitParams;
import us.zoom.sdk.ZoomSDKInitializeListener;

public class VirtualClassActivity extends BaseActivity implements MeetingServiceListener, ZoomSDKInitializeListener {

    /**
     * Join or return to the meeting according to the state
     * of whether it has already started and if
     * already started do not destroy meeting but call returnTo API.
     */
    private void joinOrReturnToMeeting() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        if (!zoomSDK.isInitialized()) {
            Toast.makeText(this, "VideoSdk has not been initialized successfully", Toast.LENGTH_LONG).show();
            return;
        }

        MeetingService meetingService = zoomSDK.getMeetingService();
        if(meetingService == null)
            return;

        MeetingStatus ms = meetingService.getMeetingStatus();
        // Any status other than idle means a meeting is already in progress. In that case the
        // SDK's meeting screen is brought back instead of starting a second join; for example, an
        // in-meeting status leads to returnToMeeting, and only idle calls joinMeeting.
        if(ms != MeetingStatus.MEETING_STATUS_IDLE) {
            meetingService.returnToMeeting(this);
        }else {
            joinMeeting();
        }

        // Passing 0 for both animations switches screens without a visible transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Add meeting listener, then join or return to the meeting
     */
    private void addListenerAndJoin() {
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
        if (meetingService != null) {
            // The listener is added before joining so the status changes caused by the join reach
            // onMeetingStatusChanged.
            meetingService.addListener(this);
        }
        joinOrReturnToMeeting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_class);

        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        // A null bundle means a fresh launch, which is the only case that initializes the SDK.
        // After recreation, this branch only restores the listener and does not join.
        if (savedInstanceState == null) {
            ZoomSDKInitParams initParams = new ZoomSDKInitParams();
            initParams.appKey = zoom_app_key;
            initParams.appSecret = zoom_app_secret;
            initParams.domain = "zoom.us";

            // This activity is passed both as context and as the init listener. The join starts
            // from onZoomSDKInitializeResult once the result arrives.
            zoomSDK.initialize(this, this, initParams);
        } else if (zoomSDK.isInitialized()) {
            MeetingService meetingService = zoomSDK.getMeetingService();
            if (meetingService != null) {
                meetingService.addListener(this);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // unregister meeting service listener
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        // The listener is only removed when the SDK reached the initialized state, which is the
        // only state in which it can have been added.
        if(zoomSDK.isInitialized()){
            MeetingService meetingService = zoomSDK.getMeetingService();
            meetingService.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode,
                                       int internalErrorCode) {
        // error code 4: client version incompatible
        if (meetingStatus == MeetingStatus.MEETING_STATUS_FAILED && errorCode == 4) {
            Toast.makeText(this, "Version of VideoSdk is too low!", Toast.LENGTH_LONG).show();
        }
        Logger.log("status" + meetingStatus);
        // Both a disconnecting and a failed status finish this activity, so leaving a meeting or a
        // failed join also closes this screen.
        if (meetingStatus == MeetingStatus.MEETING_STATUS_DISCONNECTING || meetingStatus == MeetingStatus.MEETING_STATUS_FAILED) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(0, 0);
        // The ReturnFromMeeting action arrives when coming back from the meeting UI. A tabId of 2
        // keeps this screen open. Any other value finishes it, including the default of 1 used
        // when the extra is absent.
        if ("com.udteschool.zoom.action.ReturnFromMeeting".equals(intent.getAction())) {
            int tabId = intent.getIntExtra("tabId", 1);
            if (tabId != 2)
                finish();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Every stop logs one ZoomApp event with startDate as start and the current date as end,
        // so a visit that stops more than once logs several events.
        Bundle bundle = mAnalyticDataUtils.createBundle();
        bundle.putString("start", startDate);
        bundle.putString("end", mAnalyticDataUtils.getCurrentDate());
        mFirebaseAnalytics.logEvent("ZoomApp", bundle);
    }


    @Override
    public void onZoomAuthIdentityExpired() {

    }

    @Override
    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
        Logger.log("onVideoSdkInitializeResult, errorCode=" + errorCode + ", internalErrorCode=" + internalErrorCode);

        // A nonzero errorCode means initialization failed and only shows a message. Only the zero
        // case goes on to register the listener and join.
        if (errorCode != 0) {
            Toast.makeText(this, "Failed to initialize VideoSdk. Error: " + errorCode + ", internalErrorCode=" + internalErrorCode, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Initialize VideoSdk successfully.", Toast.LENGTH_LONG).show();
            addListenerAndJoin();
        }
    }

    public void joinMeeting() {
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (!zoomSDK.isInitialized()) {
            Toast.makeText(this, "Video has not been initialized successfully", Toast.LENGTH_LONG).show();
            return;
        }

        // An absent or empty meeting_id stops the join with a message, before any options are
        // built.
        String meetingNo = getIntent().getStringExtra("meeting_id");

        if (TextUtils.isEmpty(meetingNo)) {
            Toast.makeText(this, "MEETING_ID can not be NULL", Toast.LENGTH_LONG).show();
            return;
        }

        MeetingService meetingService = zoomSDK.getMeetingService();

        JoinMeetingOptions opts = new JoinMeetingOptions();

        /*
                     Hide the invite option.
                 */
        opts.no_invite = true;

        /**
         Hide share option button. If set it as true, meeting will hide the share screen button in toolbar.
         */
        opts.no_share = true;

        /**
            Hide the driving mode.
         */

        opts.no_driving_mode = true;

        /**
         Hide register dialog while it is webinar meeting.
         */
        opts.no_webinar_register_dialog = true;

        /**
         Hide confirm dialog while unmute video or audio.
         */
        opts.no_unmute_confirm_dialog = true;
        /**
         Block the meeting end message.
         */
        opts.no_meeting_end_message = true;

        /**
         Meeting view options.
         */
        opts.meeting_views_options = 96;

        // Concatenating with an empty string turns the numeric user id into the participant id
        // string.
        opts.participant_id = "" + userInfo.getUserId();


        JoinMeetingParams params = new JoinMeetingParams();
        String myName;
        // For role 5, the display name joins the current student's name, a relation marker chosen
        // by a case-insensitive "Male" check, and the user's own name. For example, a male student
        // A under user B shows as "A S/O B", and any other gender gives "A D/O B". Other roles use
        // the user's name alone.
        if(userInfo.getRoleId() == 5){
            AttendanceRecord attendanceRecord = StudentRepository.getInstance(userInfo).getCurrentStudent();
            myName = attendanceRecord.getName() + (attendanceRecord.getGender().equalsIgnoreCase("Male") ? " S/O " : " D/O " ) + userInfo.getName();

        } else {
            myName = userInfo.getName();
        }
        params.displayName = myName;
        // Reads the same meeting_id extra that was checked above; meeting_password may be absent.
        params.meetingNo = getIntent().getStringExtra("meeting_id");
        params.password = getIntent().getStringExtra("meeting_password");

        int ret = meetingService.joinMeetingWithParams(this, params, opts);
        // The VoIP auto-connect setting is applied after the join call returns, and ret is only
        // logged, with no branch on its value.
        ZoomSDK.getInstance().getMeetingSettingsHelper().setAutoConnectVoIPWhenJoinMeeting(true);
        Log.i("UDTZoom", "onClickBtnStartMeeting, ret=" + ret);

    }
}
