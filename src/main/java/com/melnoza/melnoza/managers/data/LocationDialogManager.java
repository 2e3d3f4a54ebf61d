/*
 * Holds one picked location in static fields shared across the process: latitude, longitude,
 * address text and an edited flag, each with a plain getter and setter. Until they are set, the
 * values are false, 0.0, 0.0 and null.
 */
package com.melnoza.melnoza.managers.data;

public class LocationDialogManager {

    /**
     * Static state isn't persisted, so all four fields reset when the process restarts.
     */
    private static boolean isAddressEditted;
    private static double lat;
    private static double lon;
    private static String address;

    public static boolean isIsAddressEditted() {
        return LocationDialogManager.isAddressEditted;
    }

    public static double getLat() {
        return LocationDialogManager.lat;
    }

    public static void setLat(double lat) {
        LocationDialogManager.lat = lat;
    }

    public static double getLon() {
        return LocationDialogManager.lon;
    }

    public static void setLon(double lon) {
        LocationDialogManager.lon = lon;
    }

    public static String getAddress() {
        return LocationDialogManager.address;
    }

    public static void setAddress(String address) {
        LocationDialogManager.address = address;
    }

    public static void setIsAddressEditted(boolean isAddressEditted) {
        LocationDialogManager.isAddressEditted = isAddressEditted;
    }
}
