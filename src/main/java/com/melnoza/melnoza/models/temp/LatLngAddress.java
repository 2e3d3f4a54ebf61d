/*
 * An immutable value holding a latitude, a longitude and an address text, all fixed by the
 * constructor and only read back through the getters.
 */
package com.melnoza.melnoza.models.temp;

/**
 * A place found by forward geocoding: its coordinates and formatted address.
 */
public class LatLngAddress {
    private final double lat;
    private final double lon;
    private final String address;

    public LatLngAddress(double lat, double lon, String address) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getAddress() {
        return address;
    }
}
