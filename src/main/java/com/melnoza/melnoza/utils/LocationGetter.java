/*
 * Picks the best enabled location provider. It then either uses that provider's last known
 * location at once, or asks for a single update delivered on the main looper. Both routes end in
 * onFix, which stores the point in the static lastLat and lastLon, forwards the location to
 * LocManager, and then posts the caller's action to the UI thread. The statics are shared by every
 * instance.
 */
package com.melnoza.melnoza.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.melnoza.melnoza.managers.LocManager;

/**
 * Gets one location fix from the best enabled provider: the last known one if there is one,
 * otherwise the next one. The fix is also handed to LocManager, so its last position is the same.
 */
public class LocationGetter {

    public interface LocationAction {
        void execute(double lat, double lon);
    }

    /**
     * These stay 0 until the first location reaches any instance, so a read before then can't be
     * told apart from a real point at 0, 0.
     */
    public static double lastLat = 0;
    public static double lastLon = 0;
    public static String lastShortAddress;

    /**
     * action runs on the UI thread once a fix is known. With no enabled provider it never runs.
     */
    public void get(Activity activity, LocationAction action) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers. The empty Criteria sets no
        // requirement, and null comes back when no provider is enabled.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            return;
        }
        // No age check is made, so an old cached location is used as it is rather than waiting for
        // a new one.
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            onFix(activity, location, action);
        } else {
            requestFix(activity, locationManager, provider, action);
        }
    }

    /**
     * Asks for a fresh fix, which only updates the last position.
     */
    public void getCurrentLocation(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null) {
            requestFix(activity, locationManager, provider, null);
        }
    }

    private void requestFix(final Activity activity, LocationManager locationManager, String provider, final LocationAction action) {
        // Delivers one location and then stops. The listener holds the activity until that
        // location arrives.
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onFix(activity, location, action);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }

    private void onFix(Activity activity, Location location, final LocationAction action) {
        final double lat = location.getLatitude();
        final double lon = location.getLongitude();
        // The statics are written before the action is posted, so code run by the action already
        // reads the new point.
        lastLat = lat;
        lastLon = lon;
        LocManager.getInstance().onLocationChanged(location);
        if (action != null) {
            // runOnUiThread runs the task at once when called on the UI thread. So a get made
            // there, with a last known location, runs action before get returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    action.execute(lat, lon);
                }
            });
        }
    }
}
