// Stand-in for Google Maps (Play Services) for this app's local runs:
// the visible region: a box around the camera target, 360 / 2^zoom degrees of longitude wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // The library measures the real viewport; this box ignores view size and tilt, so zoom 1
        // gives 180° of longitude by 90° of latitude.
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng t = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - half / 2, t.longitude - half), new LatLng(t.latitude + half / 2, t.longitude + half)));
    }
}
