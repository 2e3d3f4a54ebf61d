// Stand-in for Google Maps (Play Services) for this app's local runs:
// the picture a marker would be drawn with; markers are not drawn here, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
