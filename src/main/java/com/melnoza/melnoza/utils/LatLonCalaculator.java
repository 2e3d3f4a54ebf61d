/*
 * Formats the distance between two points, or a given number of meters, as short text with a unit
 * string taken from the app's resources.
 */
package com.melnoza.melnoza.utils;

import android.content.Context;
import android.location.Location;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;

import java.util.Locale;

public class LatLonCalaculator {

    /**
     * The distance between the two points as text, see getDistanceStringFromDistance.
     */
    public static String getDistanceString(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        // The cast drops the fraction, so 999.9 m still reads as meters: "999 m".
        return getDistanceStringFromDistance((int) result[0]);
    }

    /**
     * Whole meters under 1 km ("850 m"), otherwise kilometers with one decimal ("2.4 km").
     */
    public static String getDistanceStringFromDistance(int meters) {
        Context context = MelnozaApplication.getContext();
        if (meters < 1000) {
            return meters + " " + context.getString(R.string.lat_lon_dist_utils_meter);
        }
        // Locale.US keeps a point as the decimal mark on any device. For example, 2449 m gives
        // 2.449 and "2.4 km", and 1000 m gives "1.0 km".
        return String.format(Locale.US, "%.1f", meters / 1000.0) + " " + context.getString(R.string.lat_lon_dist_utils_kilometer);
    }
}
