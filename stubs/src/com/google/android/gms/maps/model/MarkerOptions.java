// Stand-in for Google Maps (Play Services) for this app's local runs:
// what a new marker gets (its snippet and icon are not kept: nothing shows them here); each setter
// returns the options.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        // The library keeps this and shows it under the title in the info window.
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
