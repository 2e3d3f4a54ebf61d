/*
 * Lets the user pick a point on a Google map by tapping: each tap moves a single custom pin and,
 * if a listener is set, passes the tapped coordinates to it. The pin is created in onResume once
 * getMap returns a map. getLat, getLon and setMarker read or move that same pin, so onResume must
 * have run with a non-null map before they are called. A camera callback object is also exposed,
 * but its onFinish and onCancel do nothing.
 */
package com.melnoza.melnoza.fragments;

import android.os.Bundle;

import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.TAction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapSelectLocationFragment  extends MapFragment implements GoogleMap.OnMapClickListener {

    /**
     * The single pin. It is null until the first onResume that finds a map, then reused across
     * later resumes.
     */
    Marker deviceLocationMarker = null;

    /**
     * Optional callback that receives each tapped position; while it is null, taps only move the
     * pin.
     */
    private TAction<LatLng> locationListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getMap can return null before the map is ready, and then this resume sets up neither the
        // click listener nor the pin.
        GoogleMap map = getMap();

        if (map != null) {

            map.setOnMapClickListener(this);

            map.getUiSettings().setZoomControlsEnabled(false);

            MarkerOptions mark = new MarkerOptions();
            mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pin_location));
            // The pin sits at 0,0 until a tap or setMarker moves it. A later resume keeps the
            // pin where it is.
            mark.position(new LatLng(0, 0));

            if (deviceLocationMarker == null)
                deviceLocationMarker = map.addMarker(mark);
        }


    }



    @Override
    public void onMapClick(LatLng latLng) {

        getMap();

        // Relies on onResume having created the pin. The pin moves before the listener runs, so
        // inside the listener getLat and getLon already equal latLng.
        deviceLocationMarker.setPosition(latLng);

        if (locationListener != null)
            locationListener.execute(latLng);
    }

    public void setLocationListener(TAction<LatLng> locationListener) {
        this.locationListener = locationListener;
    }

    public double getLat() {
        return deviceLocationMarker.getPosition().latitude;
    }

    public double getLon() {
        return deviceLocationMarker.getPosition().longitude;
    }

    public void setMarker(double lat, double lon) {
        deviceLocationMarker.setPosition(new LatLng(lat, lon));
    }

    public GoogleMap.CancelableCallback getCameraAnimation() {
        return cameraAnimation;
    }

    /**
     * These fields are initialised when the fragment object is constructed, so latLng takes the
     * map's camera target only if getMap returns a map at that moment, and otherwise falls back to
     * 0,0.
     */
    private GoogleMap.CancelableCallback cameraAnimation = new GoogleMap.CancelableCallback() {
        GoogleMap map = getMap();
        static final int initZoom = 8;


        private LatLng latLng = map == null ? new LatLng(0, 0) : map.getCameraPosition().target;

        int stepZoom = 0;
        int stepZoomMax = 5;
        // With integer division, 10 / 5 gives a zoom detent of 2, and 360 / 4 below gives a spin
        // detent of 90.
        int stepZoomDetent = 10 / stepZoomMax;
        int stepToSpin = 4;
        int stepSpin = 0;
        int stepSpinMax = 4;
        int stepSpinDetent = 360 / stepSpinMax;
        final int mapHopDelay = 2000;

        @Override
        public void onFinish() {}

        @Override
        public void onCancel() {}
    };
}
