package app.core.utils;

import android.content.Context;
import android.os.Bundle;

import app.prefs.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the parameter bundle sent with every analytics event (who the user is) and gives the
 * timestamps that screens log as the start and end of a visit.
 */
public class AnalyticsBundleBuilder {

    private static AnalyticsBundleBuilder instance;

    private final Context context;

    private AnalyticsBundleBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One shared builder; the first caller's application context is kept.
     */
    public static AnalyticsBundleBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsBundleBuilder(context);
        }
        return instance;
    }

    public static AnalyticsBundleBuilder create(Context context) {
        return getInstance(context);
    }

    /**
     * A new bundle with the logged-in user's id, role, name, school code and session id.
     */
    public Bundle build() {
        UserPreferences prefs = UserPreferences.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", prefs.getUserId());
        bundle.putInt("role_id", prefs.getRoleId());
        bundle.putString("name", prefs.getName());
        bundle.putString("school_code", prefs.getSchoolCode());
        bundle.putInt("session_id", prefs.getSessionId());
        return bundle;
    }

    public Bundle createBundle() {
        return build();
    }

    public Bundle getBundle() {
        return build();
    }

    /**
     * The current date and time as "yyyy-MM-dd HH:mm:ss".
     */
    public String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    public String getCurrentDate() {
        return getCurrentTime();
    }

    public String getEndDate() {
        return getCurrentTime();
    }

    public String getSessionStart() {
        return getCurrentTime();
    }
}
