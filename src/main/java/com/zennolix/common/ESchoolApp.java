/*
 * Sets up process-wide state when the app starts. It chooses the storage root kept in the static
 * storagePath, creates the single Session and empties the temporary sent-files directory. It also
 * offers helpers that cancel all of the app's notifications and that check whether the app's own
 * process is in the foreground.
 */
package com.zennolix.common;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.zennolix.R;
import com.zennolix.models.Session;

import app.storage.StoragePaths;

import app.core.utils.FileNameUtils;
import app.core.utils.Logger;

import java.io.File;
import java.util.List;

public class ESchoolApp extends MultiDexApplication {

    /**
     * Observable sync flag that components can watch; it holds no value until something posts one.
     */
    public MutableLiveData<Boolean> syncStatus = new MutableLiveData<>();
    public static String storagePath = "";
    public static Boolean hasLmRestrictions = false;

    private Session session;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes outside the main dex
        // can load.
        MultiDex.install(this);
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        hasLmRestrictions = getResources().getBoolean(R.bool.has_lm_restrictions);

        // The default root sits inside the app-specific external files directory, as
        // <externalFiles>/UDTeSchool/.
        storagePath = getExternalFilesDir(null).getAbsolutePath() + "/UDTeSchool/";

        //: For legacy storage from external storage
        if(Build.VERSION.SDK_INT < 29 && !hasLmRestrictions) {
            // Below API 29 and without the restriction flag, the app-specific suffix is stripped
            // to reach the shared storage root, so
            // /storage/emulated/0/Android/data/<package>/files becomes
            // /storage/emulated/0/UDTeSchool/.
            storagePath = getExternalFilesDir(null).getAbsolutePath();
            storagePath = storagePath.replace("/Android/data/" + getPackageName() + "/files", "");
            storagePath = storagePath + "/UDTeSchool/";
            if (TextUtils.isEmpty(storagePath)) {
                storagePath = getCacheDir().getAbsolutePath();
                storagePath = storagePath.replace("/Android/data/" + getPackageName() + "/files", "");
                storagePath = storagePath + "/UDTeSchool/";
            }
            Logger.log("Dir:" + storagePath);
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // One Session per process, created here and returned by getSession.
        this.session = new Session();

        // Clear the Temp folder
        File cacheDocsDir = new File(StoragePaths.sentTempDir);
        // Temp files from a previous run are removed on every start; this reads
        // StoragePaths.sentTempDir, so that path must already be set by this point.
        FileNameUtils.clearDirectory(cacheDocsDir);

    }

    public void cancelNotifications() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Returns true only if some running process has foreground importance and its name equals this
     * package name. A NullPointerException during the lookup, such as one from a null process
     * list, is caught and gives false.
     */
    public static boolean isAppInForeground(Context context) {

        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

            for (int i = 0; i < appProcesses.size(); i++) {
                if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (appProcesses.get(i).processName.equals(context.getPackageName())) {
                        return true;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

}
