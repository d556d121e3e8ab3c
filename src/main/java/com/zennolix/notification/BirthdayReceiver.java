/*
 * Posts a birthday notification for each student whose date of birth matches today's day and
 * month, but only when the stored role is 5. An alarm drives it: scheduleBirthdayAlarm arms it,
 * onReceive handles it, and cancelBirthdayAlarm removes it. Scheduling and cancelling build the
 * same PendingIntent, with this receiver class, the default category and ALARM_ID, so a cancel
 * matches the armed alarm. On API 23 and up the alarm fires once, so onReceive arms the next one
 * 12 hours ahead. Below that, setRepeating keeps firing every 15 minutes and nothing is
 * rescheduled.
 */
package com.zennolix.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.common.StudentRepository;
import com.zennolix.models.AttendanceRecord;

import app.prefs.UserPreferences;
import app.core.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class BirthdayReceiver extends BroadcastReceiver {

    /**
     * Request code shared by scheduling and cancelling. A PendingIntent with another code would
     * not match, and cancel would leave the alarm armed.
     */
    private static final int ALARM_ID = 5407;

    public static void cancelBirthdayAlarm(Context context) {
        // Must match the intent in scheduleBirthdayAlarm, meaning the same class and category.
        // Otherwise AlarmManager.cancel finds no alarm to remove.
        Intent intent = new Intent(context, BirthdayReceiver.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(sender);
    }

    /**
     * With schecudleNextAlarm true, the alarm goes to 18:00 today when the current hour is 6–17
     * inclusive, to 06:00 tomorrow when it is 18 or later, otherwise to 06:00 of today's date.
     * For example, 09:30 gives 18:00 and 02:10 gives 06:00.
     */
    public static void scheduleBirthdayAlarm(Context context, boolean schecudleNextAlarm) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(System.currentTimeMillis());
        if(schecudleNextAlarm){
            int h = cal.get(Calendar.HOUR_OF_DAY);
            // Hour 6 is set before the checks. Before 06:00 it stays 06:00 today, and from 18:00
            // the day is moved forward while the hour stays 6.
            cal.set(Calendar.HOUR_OF_DAY, 6);
            if(h>=6 && h<18){
                cal.set(Calendar.HOUR_OF_DAY, 18);
            }
            if(h>=18){
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }

        }else{
            // Twelve hours from now, then rounded down to the hour below. An alarm firing at
            // 06:00:00 gives 18:00. A run at 18:07 gives 06:00 the next day.
            cal.add(Calendar.HOUR_OF_DAY, 12);
        }
        // MILLISECOND is not cleared, so the trigger time keeps the current millisecond.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BirthdayReceiver.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setAlarmClock fires once at the exact time. The older path repeats every 900000 ms,
        // which is 15 * 60 * 1000, or 15 minutes.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), pendingIntent), pendingIntent);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 15 * 60 * 1000, pendingIntent);
        }
    }

    private void showBirthdayNotification(Context context, String studentName) {
        String message = "Wishing you a day filled with happiness and a year filled with joy. Happy birthday! " + studentName;

        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once. Its name, sound and vibration are fixed after that,
        // and the messaging service below also uses this id, so whichever code runs first sets the
        // channel's name.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && notificationManager.getNotificationChannel("UDTeSchool01") == null) {

            NotificationChannel notificationChannel = new NotificationChannel("UDTeSchool01",
                    "Happy Birthday ",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
            notificationChannel.setDescription(message);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "UDTeSchool01")
                .setContentTitle("Happy Birthday ")
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.GREEN, 3000, 3000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // A random request code keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT cannot overwrite another birthday's tap intent.
        int REQUEST_CODE = new Random().nextInt();
        Intent intent = new Intent(context, HomeScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // Sound, vibration and lights set on the builder apply only before API 26. From API 26 the
        // channel's settings govern.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The id follows the student name, so several birthdays on one day each keep their own
        // notification.
        notificationManager.notify(studentName.hashCode(), builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any exception thrown here or in the loop is printed. It also skips the rescheduling
            // at the end, so no next alarm is set on that run.
            UserPreferences preferences = UserPreferences.getInstance(context);
            // Birthday reminders are only shown for role 5
            if(preferences.getRoleId()!= 5) return;

            StudentRepository studentRepository = StudentRepository.getInstance(preferences);

            // The English locale gives stable month names, for example "07 Mar". record.dob must
            // begin with exactly this text.
            String dateStr = new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(System.currentTimeMillis());
            Logger.log("onReceive:"+dateStr);
            // The count is read again on each pass. The loop makes one dob prefix check per stored
            // student.
            for (int i = 0; i < studentRepository.getStudentCount(); i++) {
                AttendanceRecord record = studentRepository.getStudent(i);
                if (record.dob.startsWith(dateStr)) {
                    showBirthdayNotification(context, record.getName());
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The application context is passed on, not the receiver's short-lived context.
                scheduleBirthdayAlarm(context.getApplicationContext(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
