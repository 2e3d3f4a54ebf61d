/*
 * Keeps one LocationListener that caches the latest latitude and longitude reported by the
 * platform location service. getInstance creates it on first use and registers it on the network
 * provider. startUpdates moves it to the best enabled provider, and provider enable or disable
 * events redo that choice. getLastLat and getLastLon read the cache, which stays 0 until a fix
 * arrives.
 */
package com.melnoza.melnoza.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melnoza.melnoza.MelnozaApplication;

public class LocManager implements LocationListener {

    public static LocManager instnace = null;

    private LocManager() {
    }

    /**
     * Synchronized on the class, so two first callers can't create two listeners. The first call
     * registers the new listener on the network provider.
     */
    public static synchronized LocManager getInstance() {
        if (instnace == null) {
            instnace = new LocManager();
            LocationManager locationManager = (LocationManager) MelnozaApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
            // 300000 ms (5 minutes) and 20 metres are the minimum time and distance between
            // updates; startUpdates uses the same values.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 20, instnace);
        }
        return instnace;
    }
    private static double lastReportedLat = 0;
    private static double lastReportedLon = 0;
    private static String lastProvider = null;

    public static String getLastProvider() {
        return lastProvider;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites the cached pair, so readers only ever see the newest one.
        lastUpdateLat = location.getLatitude();
        lastUpdateLon = location.getLongitude();
    }

    public static void startUpdates(Context context) {

        // Locks on the singleton so start and stop calls don't interleave their remove and request
        // steps.
        synchronized (getInstance()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Empty Criteria with enabledOnly=true picks any enabled provider, or null when none
            // is enabled.
            String provider = locationManager.getBestProvider(criteria, true);

            // Drops every registration of this listener, including the network one made by
            // getInstance, so it ends up registered at most once.
            locationManager.removeUpdates(getInstance());

            Log.d("newGpsUpdater", "START " + provider);

            if (provider != null) {
                // Remembered for getLastProvider; left unchanged when no provider is found.
                lastProvider = provider;
                startUpdates(context, provider);
            } else {
                Toast.makeText(context, "Location isn't available", Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void startUpdates(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(provider, 300000, 20, getInstance());
    }

    public static void stopUpdates(Context context) {
        synchronized (getInstance()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(getInstance());
        }
    }
    private static double lastUpdateLat = 0;
    private static double lastUpdateLon = 0;

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("newGpsUpdater", "started");
        // Redoing the provider choice lets the newly enabled provider be picked if it now ranks
        // best.
        stopUpdates(MelnozaApplication.getContext());
        startUpdates(MelnozaApplication.getContext());
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("newGpsUpdater", "stoped");
        // If no provider remains enabled, startUpdates shows the unavailable toast and the
        // listener stays unregistered.
        stopUpdates(MelnozaApplication.getContext());
        startUpdates(MelnozaApplication.getContext());
    }

    /**
     * Returns 0 until the first fix; 0 is also a valid coordinate, so callers can't tell "no fix"
     * from this value alone.
     */
    public double getLastLat() {
        return lastUpdateLat;
    }

    public double getLastLon() {
        return lastUpdateLon;
    }
}
