/*
 * Lets a staff member mark their own attendance only when close enough to the school and after
 * taking a photo. Once location permission is given, each enabled provider's last known fix is
 * shown and updates are requested every 5 seconds. Every fix goes through showLocation, which
 * measures the distance to the school and enables the mark button only within MAX_DISTANCE. The
 * camera result stops location updates, disables events and starts PostingService with the photo
 * path. Upload progress and results come back as local broadcasts; a successful upload calls
 * onAttendanceMarked, which posts the form to attendances/markStaffAttendance. onDestroy
 * unregisters the receiver and removes the location listener.
 */
package com.zennolix.activities.taking_attendace;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.zennolix.R;
import com.zennolix.activities.BaseActivity;
import com.zennolix.common.TimeSlotRepository;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiCallback;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.PostingService;

import app.core.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * A staff member marks their own attendance: the device location is compared with the school's
 * ("lat,lng" in the preferences); within range a photo is taken, uploaded, and the attendance is
 * sent with the photo's address and the location.
 */
public class MyAttendance extends BaseActivity implements AttendanceLocationView {

    /**
     * Farthest distance from the school, in meters, at which attendance can be marked.
     */
    private static final int MAX_DISTANCE = 200;

    private LocationManager locationManager;
    private Location currentLocation;
    private MyTextView locationText, distanceText, markButton;
    private ImageView photoView;
    private ProgressBar progressBar;
    private String photoPath;

    /**
     * Fixes from every provider arrive here, so the latest fix from any provider replaces
     * currentLocation.
     */
    private final LocationStatusListener locationListener = new LocationStatusListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }
    };

    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries one of three things. Progress has "percentage": 40 shows the
            // uploading text followed by "40%". A "result" of 1 carries the photo's address in
            // s3_media_url. Any other result, including a missing one that reads as -1, is treated
            // as a failure.
            if (intent.hasExtra("percentage")) {
                markButton.setText(getString(R.string.screens_uploading) + " " + intent.getIntExtra("percentage", 0) + "%");
            } else if (intent.getIntExtra("result", -1) == 1) {
                // Station 1 with the current time slot and class section 0.
                onAttendanceMarked(1, getTimeSlotId(), 0, intent.getStringExtra("s3_media_url"));
            } else {
                hideProgress();
                markButton.setText(R.string.screens_mark_attendance);
                MessageUtils.showMessage(mContext, getString(R.string.internet_error));
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_attendance);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.screens_my_attendance);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        locationText = findViewById(R.id.tvMyLocation);
        distanceText = findViewById(R.id.tvMyDistance);
        photoView = findViewById(R.id.ivMyPhoto);
        progressBar = findViewById(R.id.pbMyAttendance);
        markButton = findViewById(R.id.tvMarkAttendance);
        // The button stays disabled until a fix within range enables it in showDistance.
        markButton.setEnabled(false);
        markButton.setOnClickListener(v -> {
            // When the check returns true, the camera opens at once. Otherwise the callback opens
            // it later, if permission is granted.
            if (checkCameraPermissions(allowed -> {
                if (allowed) takePictureIntent();
            }))
                takePictureIntent();
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter("com.zennolix.activities.attendance"));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (checkLocationPermissions(allowed -> {
            if (allowed) startLocationUpdates();
            else onLocationError();
        }))
            startLocationUpdates();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        showProgress();
        try {
            // getProviders(true) lists only enabled providers. Each one supplies its last fix and
            // is registered for updates every 5000 ms, with a minimum distance of 0 meters.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null)
                    showLocation(last);
                locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onLocationError();
        }
    }

    private int getTimeSlotId() {
        // Attendance type 2 sends the current time slot's id; every other type sends 0.
        return userInfo.getAttendanceType() == 2 ? TimeSlotRepository.getInstance(userInfo.getTimeSlots()).getCurrentTimeSlot().id : 0;
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void stopLocationUpdates() {
        // removeUpdates detaches the one listener from every provider it was registered with.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Sends the attendance with the uploaded photo's address; station 1 means marked at the
     * school.
     */
    @Override
    public void onAttendanceMarked(int station, int time_slot_id, int class_section_id, String imagePath) {
        // The date and time come from the device clock at sending time, as "yyyy-MM-dd" and
        // 24-hour "HH:mm". Locale.ENGLISH keeps the digits in ASCII. Without a fix, lat and lng
        // are sent as empty strings.
        FormBody.Builder builder = new FormBody.Builder()
                .add("user_id", userInfo.getUserId() + "")
                .add("role_id", userInfo.getRoleId() + "")
                .add("session_id", userInfo.getSessionId() + "")
                .add("attendance_date", new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis()))
                .add("attendance_time", new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(System.currentTimeMillis()))
                .add("station", station + "")
                .add("time_slot_id", time_slot_id + "")
                .add("class_section_id", class_section_id + "")
                .add("image_url", imagePath)
                .add("lat", currentLocation == null ? "" : currentLocation.getLatitude() + "")
                .add("lng", currentLocation == null ? "" : currentLocation.getLongitude() + "");
        new ApiClient(this, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    MessageUtils.showMessage(mContext, json.optString("message", ""));
                    // A reply without "success" throws here, and the code then falls through to
                    // reset the button text. optString shows an empty message when "message" is
                    // absent.
                    if (json.getBoolean("success")) {
                        setResult(RESULT_OK);
                        markButton.setEnabled(false);
                        markButton.setText(R.string.screens_attendance_marked);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                markButton.setText(R.string.screens_mark_attendance);
            }

            @Override
            public void onError() {
                markButton.setText(R.string.screens_mark_attendance);
                MessageUtils.showMessage(mContext, getString(R.string.internet_error));
            }

            @Override
            public void onComplete() {
                hideProgress();
                // enableEvents undoes the disableEvents called when the photo came back.
                enableEvents();
            }
        }).execute("attendances/markStaffAttendance", userInfo.getSchoolCode(), builder.build(), false, ApiClient.RequestType.APP1);
    }

    @Override
    public void showLocation(Location mLocation) {
        hideProgress();
        currentLocation = mLocation;
        locationText.setText(String.format(Locale.ENGLISH, "%.5f, %.5f", mLocation.getLatitude(), mLocation.getLongitude()));
        // The school location is held as "lat,lng". A null location gives an empty array, so
        // school[0] throws and the catch runs; a non-numeric pair fails the same way.
        String[] school = userInfo.getSchoolLocation() == null ? new String[0] : userInfo.getSchoolLocation().split(",");
        try {
            float[] distance = new float[1];
            Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                    Double.parseDouble(school[0]), Double.parseDouble(school[1]), distance);
            // The distance in meters is truncated to an int, so 200.9 becomes 200 and counts as
            // within range.
            showDistance((int) distance[0], MAX_DISTANCE);
        } catch (Exception e) {
            // No school location is known, so the distance cannot be checked.
            distanceText.setText(R.string.screens_no_school_location);
        }
    }

    @Override
    public MyAttendance getActivity() {
        return this;
    }

    @Override
    public void onLocationError() {
        hideProgress();
        locationText.setText(R.string.screens_location_unavailable);
        markButton.setEnabled(false);
    }

    @Override
    public void showDistance(int meterDistance, int maxDistance) {
        distanceText.setText(getString(R.string.screens_distance_from_school, meterDistance, maxDistance));
        // The comparison is inclusive: a distance of exactly 200 enables the button, and 201
        // disables it.
        markButton.setEnabled(meterDistance <= maxDistance);
    }

    /**
     * The photo from the camera is shown and uploaded; the upload's result arrives through
     * uploadReceiver.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera result with a data Uri goes on; the Uri's path is used as the
        // photo's file path.
        if (requestCode == ACTION_REQUEST_CAMERA && resultCode == RESULT_OK && data != null && data.getData() != null) {
            photoPath = data.getData().getPath();
            Glide.with(this).load(photoPath).into(photoView);
            // Updates stop here, so the location that is sent is the one held when the photo was
            // taken.
            stopLocationUpdates();
            disableEvents();
            showProgress();
            startService(new Intent(this, PostingService.class).putExtra("path", photoPath));
        }
    }

    @Override
    protected void onDestroy() {
        // Both the location listener and the receiver are removed, so neither outlives the
        // activity.
        stopLocationUpdates();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }
}
