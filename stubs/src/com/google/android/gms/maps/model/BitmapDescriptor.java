// Stand-in for Google Maps (Play Services) for this app's local runs:
// names the drawable a marker would be drawn with (markers are not drawn here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
