/*
 * Declares the callbacks a location-based attendance screen gives its presenter: progress,
 * location and distance display, location errors, stopping updates, recording marked attendance,
 * and the hosting activity.
 */
package com.zennolix.activities.taking_attendace;

import android.location.Location;

public interface AttendanceLocationView {
    void showProgress();

    void hideProgress();
    void stopLocationUpdates();
    void onAttendanceMarked(int station, int time_slot_id, int class_section_id, String imagePath);

    void showLocation(Location mLocation);

    MyAttendance getActivity();

    void onLocationError();

    void showDistance(int meterDistance, int maxDistance);

}
