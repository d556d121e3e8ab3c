/*
 * Shows a splash screen, then after 2.5 seconds opens the home screen for a stored user and role,
 * or the login screen otherwise. onCreate first applies any forced logout, clears notifications,
 * stores a device id if none exists and draws a scaled background. The delayed route runs through
 * routeHandler, whose callbacks are dropped in onDestroy so no route starts after the activity is
 * gone. Back presses are ignored, so the only way out is the route.
 */
package com.zennolix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.zennolix.R;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.common.ESchoolApp;

import app.almanac.db.AlmanacDatabase;
import app.prefs.UserPreferences;
import app.core.utils.ViewUtils;

public class SplashScreen extends AppCompatActivity {

    private Context hostContext;
    private UserPreferences prefs;
    private final Handler routeHandler = new Handler();

    @Override
    public void onBackPressed() {
        // Prevent any back actions; just ignore the back press
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including the delayed route.
        routeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        hostContext = this;
        prefs = UserPreferences.getInstance(this);
        // This runs before the delayed route reads the user and role ids.
        prefs.logoutIfForced();

        ((ESchoolApp) getApplication()).cancelNotifications();

        Resources rs = getResources();

        try {
            // A device id is written only once. If ANDROID_ID comes back null, the current time in
            // milliseconds is stored instead.
            if (prefs.getDeviceId().length() < 1) {
                String strDeviceId = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                prefs.setDeviceId(strDeviceId == null ? "" + System.currentTimeMillis() : strDeviceId);
            }

            int cx = rs.getDisplayMetrics().widthPixels;
            int cy = rs.getDisplayMetrics().heightPixels;
            // The bitmap is decoded for the screen's pixel width and height. A failure here, or in
            // the device id step, is only logged and the splash continues.
            Bitmap b = ViewUtils.decodeScaledBitmap(rs, R.drawable.splash_bg, cx, cy);
            ViewUtils.setBackground(findViewById(R.id.activity_splash_screen), new BitmapDrawable(rs, b));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (ESchoolApp.hasLmRestrictions)
            ((ImageView) findViewById(R.id.logo)).setImageResource(0);

        routeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both the user id and the role id must be positive to skip login; role 4 also
                // resets the almanac status first.
                if (prefs.getUserId() > 0 && prefs.getRoleId() > 0) {
                    if (prefs.getRoleId() == 4) {
                        AlmanacDatabase almanacDatabase = AlmanacDatabase.getInstance(hostContext);
                        almanacDatabase.resetAlmanacStatus();
                    }
                    startActivity(new Intent(hostContext, HomeScreen.class));
                } else {
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(SplashScreen.this, findViewById(R.id.logo)
                                    , getString(R.string.app_name));
                    ContextCompat.startActivity(hostContext, new Intent(hostContext, Login.class), options.toBundle());
                }
                // Finishing removes the splash from the back stack, so Back on the next screen
                // does not return here.
                finish();
            }
        }, 2500);
    }
}
