package com.melnoza.melnoza.fragments;

import com.google.android.gms.maps.MapFragment;

/**
 * Small map of an ad's place on the ad details page.
 */
public class StaticMapFragment extends MapFragment {

    public StaticMapFragment(double lat, double lon, String title, String description, boolean showLocation) {
    }
}
