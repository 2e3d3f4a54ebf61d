// Stand-in for Google Maps (Play Services) for this app's local runs:
// there are no controls to show or hide, so the settings do nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() { }

    /**
     * Does nothing, whereas the library shows or hides these controls.
     */
    public void setMyLocationButtonEnabled(boolean enabled) { }

    public void setZoomControlsEnabled(boolean enabled) { }
}
