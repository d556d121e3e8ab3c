/*
 * Implements the Android LocationListener, but only onProviderEnabled does anything: it logs the
 * provider name, while location and status changes are ignored.
 */
package com.zennolix.activities.taking_attendace;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.core.utils.Logger;

public class LocationStatusListener implements LocationListener {
    @Override
    public void onProviderEnabled(String s) {
        Logger.log("onProviderEnabled=" + s);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
}
