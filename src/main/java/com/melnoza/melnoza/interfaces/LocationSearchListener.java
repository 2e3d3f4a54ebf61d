/*
 * Callback taking a latitude and longitude in one execute call.
 */
package com.melnoza.melnoza.interfaces;

public interface LocationSearchListener {
    public void execute(double lat, double lon);
}
