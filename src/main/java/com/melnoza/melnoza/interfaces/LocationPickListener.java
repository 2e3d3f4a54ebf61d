/*
 * Receives a picked point's coordinates, address, and its edited and confirmed flags.
 */
package com.melnoza.melnoza.interfaces;

public interface LocationPickListener {
    public void onLocationPicked(double lat, double lon, String address, boolean isAddressEditted, boolean isAddressConfirmedByUser);
}
