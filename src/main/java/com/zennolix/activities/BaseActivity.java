/*
 * Shared setup and helpers for the app's activities. onCreate fills per-instance helpers and a
 * static screen scaler, and onResume uses the static isStart and isBackground flags, shared by
 * every subclass, to check for an app update and log an active-user event only on first launch or
 * after a stop. Capture and picker helpers start camera or file-picker screens whose results
 * onActivityResult turns into LogMedia objects for two overridable hooks. The check*Permissions
 * methods keep one callback in permissionListener, which onRequestPermissionsResult answers, so a
 * newer request replaces an older pending one. appLogout tears down session state and restarts at
 * Login.
 */
package com.zennolix.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageUtils;
import app.prefs.UserPreferences;
import app.storage.StorageLocation;
import app.storage.StoragePaths;
import app.ui.style.FontCache;
import app.ui.style.ScreenScaler;
import app.core.utils.AnalyticsBundleBuilder;
import app.core.utils.DialogUtils;
import app.core.utils.FileNameUtils;
import app.core.utils.ImageLoader;
import app.core.utils.Logger;
import app.core.utils.MessageUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennolix.R;
import com.zennolix.activities.feedback.FeedbackPresenter;
import com.zennolix.activities.login.Login;
import com.zennolix.activities.taking_attendace.MyAttendance;
import com.zennolix.activities.updation.UpdateActivity;
import com.zennolix.common.ClassSectionRepository;
import com.zennolix.common.StudentRepository;
import com.zennolix.filepicker.FilePickerBuilder;
import com.zennolix.filepicker.utils.FileUtils;
import com.zennolix.fragments.visitor.AddVisitorDetail;
import com.zennolix.models.LogMedia;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.notification.BirthdayReceiver;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {
    public Context mContext;
    public UserPreferences userInfo;
    /**
     * Refreshed from the analytics builder each time onStart runs.
     */
    public String startDate = "";
    /**
     * Of these activity request codes, this class's onActivityResult reads only
     * ACTION_REQUEST_CAMERA and ACTION_REQUEST_VIDEO.
     */
    public static final int ACTION_ADD_MORE = 6666;
    public static final int ACTION_ADD_VISITOR = 6667;
    public static final int ACTION_REQUEST_CAMERA = 2222;
    public static final int ACTION_REQUEST_VIDEO = 2223;
    public static final int ACTION_REQUEST_FULLVIEW_STREAMING = 2224;
    public static final int ACTION_REQUEST_CHAT = 2225;
    public static final int ACTION_SELECT_PARENT = 2226;
    public static final int ACTION_VIEW_UPDATE = 2227;
    public static final int ACTION_DETAIL = 2228;
    public static final int PERMISSIONS_REQUEST_CAMERA = 3333;
    public static final int PERMISSIONS_REQUEST_READ_WRITE = 4444;
    public static final int PERMISSIONS_REQUEST_AUDIO = 5555;
    public static final int ACTION_REQUEST_GALLERY = 1111;
    public static final int PERMISSIONS_CALENDER = 9991;
    public static final int JOIN_ONLINE_EXAM = 10111;
    public static final int EDIT_PHOTO = 10112;
    /**
     * Static, so shared by all activities: any onStop sets it true, onCreate and onResume set it
     * false, and onResume reads it first to detect a return from the background.
     */
    protected static boolean isBackground = true;
    /**
     * Built once from the first activity's display metrics and reused by all later ones.
     */
    public static ScreenScaler sizes;
    /**
     * True until the first onResume of the process, so the update check also runs on first launch.
     */
    protected static boolean isStart = true;
    /**
     * Set while an update request is in flight so another onResume cannot start a second one; the
     * request callback clears it.
     */
    protected static boolean isLoading = false;
    public static String zoom_app_key = "";
    public static String zoom_app_secret = "";
    private static final int LOCATION_PERMISSIONS_REQUEST = 7777;
    private static final int PHONE_CALL_REQUEST = 101010;
    public static final int PERMISSIONS_CAMERA_WITH_WRITE = 9999;
    public static final int RESOLUTION_REQUIRED_REQUEST = 8888;
    /**
     * Video size limit in bytes: 104857600 = 100 × 1024 × 1024, which the rejection toast shows as
     * 100.
     */
    public static int FILE_MAX_SIZE = 104857600;
    public FontCache mCustomTypeFace;
    public AnalyticsBundleBuilder mAnalyticDataUtils;
    /**
     * Single slot: each check*Permissions call on API 23 and above overwrites it, and
     * onRequestPermissionsResult calls whichever callback is stored.
     */
    private PermissionCallback permissionListener;
    public FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Default no-op hook given one captured photo or video from onActivityResult; subclasses
     * override it to receive the item.
     */
    public void onSelectedImageResult(LogMedia logMedia) {

    }

    /**
     * Default no-op hook given the non-empty list that getMedia builds from file-picker results.
     */
    public void onSelectedMedia(ArrayList<LogMedia> logMedias) {

    }

    /**
     * Answer for the check*Permissions helpers: true when granted, false after a denial.
     */
    public interface PermissionCallback {
        void onResult(boolean success);
    }

    @Override
    public void finishAndRemoveTask() {
        Logger.log("close App");
        super.finishAndRemoveTask();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mCustomTypeFace = FontCache.getInstance(this);
        userInfo = UserPreferences.getInstance(this);
        if (sizes == null)
            sizes = new ScreenScaler(getResources().getDisplayMetrics());
        isBackground = false;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mAnalyticDataUtils = AnalyticsBundleBuilder.create(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startDate = mAnalyticDataUtils.getCurrentTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume after launch or after any onStop; clearing both flags keeps
        // resumes that follow only a pause from repeating the check.
        if (isBackground || isStart) {
            isStart = false;
            isBackground = false;
            if (!isLoading && NetworkUtils.isNetworkAvailable(this)) {
                checkUpdate();
            }
            // Analytics errors are swallowed so event logging cannot stop the resume.
            try {
                mFirebaseAnalytics.logEvent("ActiveUser", mAnalyticDataUtils.build());
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isBackground = true;
    }

    private void checkUpdate() {
        // No request is made while either the user id or the role id is 0.
        if (userInfo.getUserId() == 0 || userInfo.getRoleId() == 0)
            return;
        isLoading = true;
        ApiRequest.checkUpdate(this, userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                // Cleared before parsing so a bad response cannot leave later checks blocked.
                isLoading = false;
                if (success) {
                    try {
                        JSONObject obj = new JSONObject(response.toString());
                        int error_code = obj.getInt("error_code");
                        // Only these four codes open UpdateActivity, passing on the code, title
                        // and message; any other code, or a JSON error, leaves the user on the
                        // current screen.
                        if (error_code == 101 || error_code == 100 || error_code == 111 || error_code == 112)
                            startActivity(new Intent(mContext, UpdateActivity.class).putExtra("error_code", error_code).putExtra("title", obj.getString("title")).putExtra("message", obj.getString("message")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Activity.onTouchEvent only receives touches that no view consumed, so tapping empty
        // space hides the keyboard.
        DialogUtils.hideKeyboard(mContext);
        return super.onTouchEvent(event);
    }

    public void takePictureIntent() {
        // Both capture paths need a network connection; without one a toast is shown and no dialog
        // opens.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showToast(mContext, R.string.internet);
            return;
        }
        final MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.title(R.string.select_option);
        dialog.items(new String[]{"Image", "Video"});
        dialog.itemsColor(Color.BLACK);
        dialog.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // Item 0 takes one still photo into captureDir, and the result returns under
                // ACTION_REQUEST_CAMERA.
                if (position == 0) {
                    com.afollestad.materialcamera.MaterialCamera cameraBuilder = new com.afollestad.materialcamera.MaterialCamera(BaseActivity.this);
                    cameraBuilder.allowRetry(false);
                    cameraBuilder.autoSubmit(true);
                    cameraBuilder.saveDir(StoragePaths.captureDir);
                    cameraBuilder.stillShot();
                    cameraBuilder.start(ACTION_REQUEST_CAMERA);
                } else {
                    // Any other item records a video with the frame rate and bit rates below into
                    // udtSentVideoDir, and the result returns under ACTION_REQUEST_VIDEO.
                    com.afollestad.materialcamera.MaterialCamera cameraBuilder = new com.afollestad.materialcamera.MaterialCamera(BaseActivity.this);
                    cameraBuilder.allowRetry(false);
                    cameraBuilder.autoSubmit(true);
                    cameraBuilder.videoFrameRate(30);
                    cameraBuilder.saveDir(StoragePaths.udtSentVideoDir);
                    cameraBuilder.audioEncodingBitRate(24000);
                    cameraBuilder.videoEncodingBitRate(840000);
                    cameraBuilder.start(ACTION_REQUEST_VIDEO);
                }
            }
        });
        dialog.show();
    }

    public void requestFileAttach(@NonNull ArrayList<LogMedia> medias) {
        // Each already attached item is turned back into a Uri from its string form so the picker
        // opens with it preselected.
        ArrayList<Uri> uris = new ArrayList<>();
        for (LogMedia path : medias)
            uris.add(Uri.parse(path.toString()));
        // Audio is offered as an AUDIO file type matched by these three extensions, with at most
        // 10 files selected.
        String[] mp3 = {".mp3", ".m4a", ".wav"};
        FilePickerBuilder pickerBuilder = FilePickerBuilder.getInstance();
        pickerBuilder.setTheme(R.style.AcitionBarAppTheme);
        pickerBuilder.setMaxCount(10);
        pickerBuilder.setSelectedFiles(uris);
        pickerBuilder.addFileType("AUDIO", mp3, R.drawable.ic_audio);
        pickerBuilder.start(this);
    }

    public void requestGallery(@NonNull ArrayList<LogMedia> paths) {
        Logger.log("requestGallery");
        ArrayList<Uri> uris = new ArrayList<>();
        for (LogMedia path : paths)
            uris.add(Uri.parse(path.toString()));
        // Images only, with multiple selection up to 10 and folder browsing; videos and documents
        // are switched off.
        FilePickerBuilder pickerBuilder = FilePickerBuilder.getInstance();
        pickerBuilder.setTheme(R.style.AcitionBarAppTheme);
        pickerBuilder.setMaxCount(10);
        pickerBuilder.setImagesEnabled(true);
        pickerBuilder.setSelectedFiles(uris);
        pickerBuilder.setVideosEnabled(false);
        pickerBuilder.setDocsEnabled(false);
        pickerBuilder.setFolderEnabled(true);
        pickerBuilder.setMultipleSelection(true);
        pickerBuilder.launch(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For these two subclasses nothing below runs after the super call.
        if (this instanceof AddVisitorDetail || this instanceof MyAttendance)
            return;
        if (requestCode == ACTION_REQUEST_CAMERA) {
            if (resultCode == RESULT_OK && data != null) {
                // The returned Uri's path is used directly as a file path.
                File srcFile = new File(data.getData().getPath());
                // The photo is re-encoded: decoded with 768 and 1024 as size limits, rotated using
                // the source file, then written as a new IMG_<millis>.jpg at quality 100.
                Bitmap bit_image = ImageUtils.decodeScaledBitmap(srcFile, 768, 1024);
                bit_image = ImageLoader.correctOrientation(srcFile.getAbsolutePath(), bit_image);
                File storageDir = new File(StoragePaths.captureDir);
                storageDir.mkdirs();
                File dstFile = new File(storageDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                // If the save fails the original capture is kept and no hook is called; the
                // original is deleted only after a successful save.
                if (!ImageUtils.saveBitmapWithQuality(bit_image, dstFile, 100))
                    return;
                if (srcFile.exists())
                    srcFile.delete();
                LogMedia logMedia = new LogMedia();
                logMedia.setStorageLocation(StorageLocation.LOCAL);
                logMedia.setMimeType("image/jpeg");
                // Media types follow MediaStore's MEDIA_TYPE values, 1 for image and 3 for video,
                // the same values getMedia reads from the store.
                logMedia.setMediaType(1);
                logMedia.setFilePath(dstFile.getAbsolutePath());
                logMedia.setLocalPath(dstFile.getAbsolutePath());
                logMedia.setFileName(dstFile.getName());
                logMedia.setFileType(FileNameUtils.getFileType(dstFile.getAbsolutePath()));
                onSelectedImageResult(logMedia);
            }
        } else if (requestCode == ACTION_REQUEST_VIDEO) {
            if (resultCode == RESULT_OK && data != null) {
                File srcFile = new File(data.getData().getPath());
                // Above FILE_MAX_SIZE the video is refused with a toast and nothing is delivered;
                // the file itself stays on disk.
                if (srcFile.length() > FILE_MAX_SIZE) {
                    MessageUtils.showToast(this, "More than " + (FILE_MAX_SIZE / (1024*1024)) + " file is not allowed");
                    return;
                }
                LogMedia logMedia = new LogMedia();
                logMedia.setStorageLocation(StorageLocation.LOCAL);
                // Unlike photos, videos are passed on as captured, keeping the original file and
                // the intent's MIME type.
                logMedia.setMimeType(data.getType());
                logMedia.setMediaType(3);
                logMedia.setFilePath(srcFile.getAbsolutePath());
                logMedia.setFileName(srcFile.getName());
                logMedia.setFileType(FileNameUtils.getFileType(srcFile.getAbsolutePath()));
                onSelectedImageResult(logMedia);
            }
        } else if (requestCode == 233) {
            // Photos chosen in the file picker
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                getMedia(uris);
            }
        } else if (requestCode == 234) {
            // Documents chosen in the file picker
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("SELECTED_DOCS");
                getMedia(uris);
            }
        }
    }

    /**
     * For each picked Uri the resolved path is looked up in the external MediaStore files table by
     * its DATA column to get the media type and MIME type.
     */
    private void getMedia(ArrayList<Uri> uris) {
        try {
            ArrayList<LogMedia> logMedias = new ArrayList<>();
            for (Uri uri : uris) {
                String path = FileUtils.FilePathResolver.resolve(this, uri);
                Uri contentUri = MediaStore.Files.getContentUri("external");
                String selection = MediaStore.Files.FileColumns.DATA + "=?";
                String[] projection = new String[]{MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.MediaColumns.MIME_TYPE};
                Cursor cursor = getContentResolver().query(contentUri, projection, selection, new String[]{path}, null);
                // A null cursor, no matching row or an empty file type skips that Uri silently;
                // the finally block still closes the cursor after the inner continue.
                if (cursor == null)
                    continue;
                try {
                    if (cursor.moveToFirst()) {
                        LogMedia logMedia = new LogMedia();
                        logMedia.setFilePath(path);
                        logMedia.setMediaType(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)));
                        logMedia.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
                        logMedia.setFileType(FileNameUtils.getFileType(path));
                        if (TextUtils.isEmpty(logMedia.getFileType()))
                            continue;
                        logMedia.setFileName(new File(path).getName());
                        // Keeps MediaStore's 1, 2 and 3 (image, audio, video) and folds every
                        // other value into 4.
                        if (logMedia.getMediaType() != 1 && logMedia.getMediaType() != 3 && logMedia.getMediaType() != 2)
                            logMedia.setMediaType(4);
                        logMedias.add(logMedia);

                    }
                } finally {
                    cursor.close();
                }
            }
            // The hook fires only with at least one item; any exception drops the whole batch
            // without calling it.
            if (logMedias.size() > 0)
                onSelectedMedia(logMedias);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23 and above it stores the callback, then either requests the missing storage
     * permissions and returns false, answering later, or calls the callback with true at once and
     * still returns false. Below 23 it returns true without calling the callback, so callers must
     * handle both a callback and a true return.
     */
    public boolean checkReadWritePermissions(@NonNull PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= 23) {
            permissionListener = callback;
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> list = new ArrayList<>();
                for (String permission : new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
                    if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission))
                        list.add(permission);
                }
                if (!list.isEmpty()) {
                    requestPermissions(list.toArray(new String[list.size()]), PERMISSIONS_REQUEST_READ_WRITE);
                    return false;
                }
            }
            permissionListener.onResult(true);
            return false;
        }
        return true;
    }

    /**
     * Checks camera, storage write and audio recording. When all are held, or below API 23, it
     * returns true and does not call the callback; the callback is used only after a request.
     */
    public boolean checkCameraPermissions(@NonNull PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= 23) {
            permissionListener = callback;
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> list = new ArrayList<>();
                // Only missing permissions are requested, so the result array has one to three
                // entries, and the handler requires every one of them granted.
                for (String permission : new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
                    if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission))
                        list.add(permission);
                }
                if (!list.isEmpty()) {
                    requestPermissions(list.toArray(new String[list.size()]), PERMISSIONS_REQUEST_CAMERA);
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Same pattern as checkReadWritePermissions for camera and storage write: callback with true
     * plus a false return when already granted, true with no callback below API 23.
     */
    public boolean checkCameraWithWritePermissions(@NonNull PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionListener = callback;
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> list = new ArrayList<>();
                for (String permission : new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
                    if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission))
                        list.add(permission);
                }
                if (!list.isEmpty()) {
                    requestPermissions(list.toArray(new String[list.size()]), PERMISSIONS_CAMERA_WITH_WRITE);
                    return false;
                }
            }
            permissionListener.onResult(true);
            return false;
        }
        return true;
    }


    //Ask permission to access location
    public boolean checkLocationPermissions(PermissionCallback callback) {
        // The callback is used only after a request; when fine location is already held, or below
        // API 23, the method just returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionListener = callback;
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Same shape as checkReadWritePermissions, for calendar read and write.
     */
    public boolean checkCalenderPermissions(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionListener = callback;
            if (checkSelfPermission(android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> list = new ArrayList<>();
                for (String permission : new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) {
                    if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(permission))
                        list.add(permission);
                }
                if (!list.isEmpty()) {
                    requestPermissions(list.toArray(new String[list.size()]), PERMISSIONS_CALENDER);
                    return false;
                }
            }
            permissionListener.onResult(true);
            return false;
        }
        return true;
    }


    /**
     * Like checkLocationPermissions: true when CALL_PHONE is held or below API 23, otherwise a
     * request answered through the callback.
     */
    public boolean checkCallPermissions(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionListener = callback;
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PHONE_CALL_REQUEST);
                return false;
            }
            return true;
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case grants only when every returned entry is granted, for any count of entries the
        // matching check can request; an empty array, as from a cancelled request, counts as
        // denial. Denials call the callback with false before showing the settings alert. Unlisted
        // codes do nothing, and permissionListener must have been set by the check that sent the
        // request.
        switch (requestCode) {
            case PERMISSIONS_CALENDER: {
                if (grantResults.length > 0 && ((grantResults.length == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    permissionListener.onResult(true);
                } else {
                    permissionListener.onResult(false);
                    showPermissionAlert("Schedule reminder access denied.");
                }
                break;
            }
            case PERMISSIONS_CAMERA_WITH_WRITE: {
                if (grantResults.length > 0 && ((grantResults.length == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    permissionListener.onResult(true);
                } else {
                    permissionListener.onResult(false);
                    showPermissionAlert("Media Files access denied.Please enable permissions to access.");
                }
                break;
            }
            case PERMISSIONS_REQUEST_CAMERA: {
                // Example: if only RECORD_AUDIO was missing, one entry comes back and only
                // grantResults[0] is tested.
                if (grantResults.length > 0 && ((grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) || (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) || (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    permissionListener.onResult(true);
                } else {
                    permissionListener.onResult(false);
                    showPermissionAlert("Media Files access denied.Please enable permissions to access.");
                }
                break;
            }
            case PERMISSIONS_REQUEST_READ_WRITE:
                if (grantResults.length > 0 && ((grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) || (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
                    permissionListener.onResult(true);
                } else {
                    permissionListener.onResult(false);
                    showPermissionAlert(getString(R.string.media_file_access_denied));
                }
                break;
            case LOCATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionListener.onResult(true);
                } else {
                    permissionListener.onResult(false);
                    showPermissionAlert("Location permission is required for accessing this feature.");
                }
                break;
            case PHONE_CALL_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionListener.onResult(true);
                    } else {
                        permissionListener.onResult(false);
                        showPermissionAlert("Phone call permission is required for accessing this feature.");
                    }
                } else {
                    // An empty result gets its own wording but the same false callback.
                    permissionListener.onResult(false);
                    showPermissionAlert("Phone call is required for accessing this feature.");
                }

                break;
        }
    }

    /**
     * The window ignores all touches until enableEvents clears the flag, so each call needs a
     * matching enableEvents.
     */
    public void disableEvents() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

    public void enableEvents() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    /**
     * OK opens this app's system settings page if some activity can show it; Cancel just closes
     * the dialog.
     */
    private void showPermissionAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    public void appLogout() {
        // Static lists held by another screen are emptied so the next user does not see the
        // previous one's data.
        FeedbackPresenter.teachers.clear();
        FeedbackPresenter.papers.clear();
        // The birthday alarm is cancelled only for role id 5.
        if (userInfo.getRoleId() == 5)
            BirthdayReceiver.cancelBirthdayAlarm(getApplicationContext());
        userInfo.clearSession();
        StudentRepository.clear();
        ClassSectionRepository.clear();
        // NEW_TASK with CLEAR_TASK removes every activity in the task before Login starts, and
        // finish ends this one as well.
        startActivity(new Intent(mContext, Login.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
