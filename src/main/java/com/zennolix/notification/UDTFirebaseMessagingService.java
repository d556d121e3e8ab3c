/*
 * Handles Firebase Cloud Messaging data messages for a logged-in user. onMessageReceived reads the
 * numeric "type" and hands the data to showRemoteNotification, which posts one system notification
 * opening HomeScreen. It then logs a "ReceivedNotification" analytics event. Type 22 first
 * broadcasts parsed feedback to local receivers and only notifies when the app is not in the
 * foreground. Type 24 marks the app active and posts true to syncStatus before notifying.
 * onNewToken stores a refreshed device token in UserPreferences.
 */
package com.zennolix.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennolix.R;
import com.zennolix.activities.feedback.FeedbackFragment2;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.common.AlmanacParser;
import com.zennolix.common.ESchoolApp;

import app.prefs.UserPreferences;
import app.core.utils.AnalyticsBundleBuilder;
import app.core.utils.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UDTFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reads the message keys "title", "sub_title", "activity_id" and, for type 22, "feedbackData".
     */
    private void showRemoteNotification(Map<String, String> data, int type) {
        if (type == 22) {
            Intent localIntent = new Intent(FeedbackFragment2.FEEDBACK_ACTION);
            if (data.containsKey("feedbackData")) {
                try {
                    // If the JSON fails to parse, the extra is left off, but the broadcast below
                    // is still sent.
                    JSONObject object = new JSONObject(data.get("feedbackData"));
                    localIntent.putExtra("feedbackData", AlmanacParser.parseFeedback(object));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

            // In the foreground, the local broadcast is the only effect of type 22. No system
            // notification is posted and no session event is sent.
            if (ESchoolApp.isAppInForeground(this)) {
                return;
            }
        }
        else if (type == 24) {
            // Type 24 does not return here. It goes on to post the usual notification.
            UserPreferences.getInstance(this).setAppActive(true);
            ((ESchoolApp)getApplicationContext()).syncStatus.postValue(true);
        }

        String title = data.get("title");
        String message = data.get("sub_title");

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager.getNotificationChannel("UDTeSchool01") == null) {

            // The channel is created only once, so its name stays the title of the first message
            // that created it. Later titles do not rename it.
            NotificationChannel notificationChannel = new NotificationChannel("UDTeSchool01",
                    title,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
            notificationChannel.setDescription(message);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "UDTeSchool01")
                .setContentTitle(title)
                .setContentText(message);

        Intent intent = new Intent(this, HomeScreen.class);
        intent.putExtra("type", type);
        intent.putExtra("is_notification", type);
        if (data.containsKey("activity_id")) {
            intent.putExtra("activity_id", data.get("activity_id"));
        }
        // The fixed request code 1 with FLAG_UPDATE_CURRENT makes each new message replace the
        // extras of the one shared PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(data.get("title"))
                .bigText(data.get("sub_title")));

        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        builder.setLights(Color.GREEN, 3000, 3000);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The fixed id 1000 makes each message replace the previous notification. Only the latest
        // one is shown.
        notificationManager.notify(1000, builder.build());

        ((ESchoolApp) getApplication()).getSession().sendNotificationEvent(type, data.get("title"), data.get("sub_title"), null);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            UserPreferences preferences = UserPreferences.getInstance(this);
            // When either stored id is 0, the message is dropped before any notification or
            // analytics event.
            if(preferences.getUserId()==0||preferences.getRoleId()==0){
                return;
            }
            Map<String, String> data = message.getData();
            Logger.log("" + data.toString());
            // A missing or non-numeric "type" throws NumberFormatException. The catch below then
            // skips both the notification and the analytics event.
            int type = Integer.parseInt(data.get("type"));
            // Role 4 gets no notification for type 3, but the event is still logged
            if(preferences.getRoleId() != 4 || type != 3) {
                showRemoteNotification(data, type);
            }

            // Runs whether or not a notification was shown. A role 4, type 3 message is still
            // counted.
            Bundle params = AnalyticsBundleBuilder.getInstance(this).build();
            params.putInt("type", type);
            if(data.containsKey("activity_id")){
                params.putString("activity_id", data.get("activity_id"));
            }
            FirebaseAnalytics.getInstance(this).logEvent("ReceivedNotification", params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        UserPreferences preferences = UserPreferences.getInstance(this);
        // A null token, or one of 0 or 1 characters, is ignored and the stored token is kept.
        if (s != null && s.length() > 1) {
            Logger.log("" + s);
            preferences.setDeviceToken(s);
        }
    }
}
