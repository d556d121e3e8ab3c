package com.zennolix.models;

/**
 * Process-wide state held by the application. It passes each push notification on to the screen
 * that has registered for them, if any.
 */
public class Session {

    /**
     * Told of each push notification: its type number, title, text and any extra data.
     */
    public interface NotificationListener {
        void onNotification(int type, String title, String subTitle, Object data);
    }

    public NotificationListener notificationListener;

    public Session() {
    }

    public void sendNotificationEvent(int type, String title, String subTitle, Object data) {
        if (notificationListener != null)
            notificationListener.onNotification(type, title, subTitle, data);
    }

}
