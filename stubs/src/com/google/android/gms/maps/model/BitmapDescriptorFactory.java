// Stand-in for Google Maps (Play Services) for this app's local runs:
// builds BitmapDescriptors.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        // Ignores resourceId, whereas the library wraps that drawable.
        return new BitmapDescriptor();
    }
}
