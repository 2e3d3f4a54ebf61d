/*
 * Shows a Google Maps MapFragment fixed on one coordinate. The constructor's values are held in
 * fields and used only once the map view exists, in onViewCreated, which centres the camera and
 * adds a titled pin when showLocation is set.
 */
package com.melnoza.melnoza.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnoza.melnoza.R;

/**
 * Small map of an ad's place on the ad details page: centred on the place, with a pin only when
 * the ad lets its location show.
 */
public class StaticMapFragment extends MapFragment {

    /**
     * Set only by the five-argument constructor; the empty constructor leaves lat and lon at 0.0,
     * so the map then centres on 0,0.
     */
    private double lat;
    private double lon;
    private String title;
    private String description;
    private boolean showLocation;

    /** For the framework, which rebuilds attached fragments with it. */
    public StaticMapFragment() {
    }

    public StaticMapFragment(double lat, double lon, String title, String description, boolean showLocation) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.description = description;
        this.showLocation = showLocation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GoogleMap map = getMap();
        // Zoom is the map's maximum divided by 1.5; a maximum of 21 gives 14.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), map.getMaxZoomLevel() / 1.5f));

        if (showLocation) {
            // Title and description become the marker's info window text, and the pin uses the ad
            // location drawable.
            map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title(title).snippet(description)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_location_ad)));
        }
    }
}
