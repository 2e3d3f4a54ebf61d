/*
 * Turns the position of an ad or board, or the user's own position, into display text and passes
 * it to a callback. Distance is measured from a forced point or from the last known position, and
 * is wrapped in bold tags. The address comes from the model itself, or from a local cache keyed by
 * the hashCode of a LatLng, or from a geocoding lookup. A lookup result is written into that
 * cache, so the next call for the same coordinates is answered without a request. Two static maps
 * keyed by signed ids sit beside this, and the clear methods remove entries from the weak one.
 */
package com.melnoza.melnoza.utils;

import android.location.Location;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.db.DBModelSync;
import com.melnoza.melnoza.db.models.LocationCache;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.outerservices.GeocodingService;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.melnoza.melnoza.models.temp.AddressKeeper;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;

public class LocationStringGetter {

    public static HashMap<Integer, AddressKeeper> addressKeepers = new HashMap<>();

    /**
     * Keys follow the sign rule of getLbmHashKey, as the clear methods show: a board's key is its
     * negated id and an ad's key is its plain id.
     */
    public static WeakHashMap<Integer, AddressKeeper> weakHashMap = new WeakHashMap<>();

    // Board ids are negated so they never collide with ad ids
    private static long getLbmHashKey(LocationBasedModel lbm){
        // A null model or a null id gives 0; otherwise a board with id 7 gives -7 and an ad with
        // id 7 gives 7.
        return lbm!=null && lbm.getId() !=null ? lbm.getId() * (lbm instanceof Board ? -1 : 1) : 0;
    }

    /**
     * Uses the full address form unless the place is over 500 km away.
     */
    public static void getLocationString(final Double forcedLat, final Double forcedLon, final LocationBasedModel lbm, TAction<String> callback) {
        getLocationString(forcedLat, forcedLon, lbm, false, callback);
    }


    public static void getLocationString(final LocationBasedModel lbm, TAction<String> callback) {
        getLocationString(lbm, false, callback);
    }


    /**
     * Null coordinates make the main method measure from the last known position.
     */
    public static void getLocationString(final LocationBasedModel lbm, boolean forceShort, TAction<String> callback) {
        getLocationString(null, null, lbm, forceShort, callback);
    }



    /**
     * lbm must not be null, since its coordinates are read first; the callback is called once on
     * every path, either right away or when geocoding finishes.
     */
    public static void getLocationString(final Double forcedLat, final Double forcedLon, final LocationBasedModel lbm, boolean forceShort, final TAction<String> callback) {

        final double lat = lbm.getLat();
        final double lon = lbm.getLon();

        float[] result = new float[3];
        // Each axis falls back to LocManager on its own when its forced value is null or 0, so a
        // forced latitude can be paired with the last known longitude. result[0] is the distance
        // in metres.
        Location.distanceBetween((forcedLat != null && forcedLat != 0 ? forcedLat : LocManager.getInstance().getLastLat()), (forcedLon != null && forcedLon != 0 ? forcedLon : LocManager.getInstance().getLastLon()), lat, lon, result);
        // The cast drops the fraction, so 1234.9 m is formatted as 1234.
        final String disString = LatLonCalaculator.getDistanceStringFromDistance((int) result[0]);

        // A model that hides its location only ever reveals its distance, never an address.
        if ((lbm instanceof Ad && !((Ad) lbm).getShouldDisplayLocation())
                || (lbm instanceof Board && !((Board) lbm).isShouldDisplayLocation())) {
            callback.execute("<b>" + disString + "</b>");

        } else if (lbm instanceof Ad && !((Ad) lbm).getShouldDisplayLocation()) {
            callback.execute("<b>" + disString + "</b>");

        } else if (lbm instanceof Board && !((Board) lbm).isShouldDisplayLocation()) {
            callback.execute("<b>" + disString + "</b>");

        } else {

            // Far away places (over 500 km) only show the short address
            final boolean shortAddr = forceShort || (result[0] > 500000);


            // An address stored on the model is used as it is in both forms; an empty string
            // counts as no address.
            if (lbm.getAddress() != null && !lbm.getAddress().equals("")) {
                // The short form drops the distance, so a place 600 km away (600000 > 500000)
                // shows only its address.
                if (shortAddr) {
                    callback.execute(lbm.getAddress());
                } else {
                    callback.execute("<b>" + disString + "</b> | " + lbm.getAddress());
                }
            } else {

                // The cache key is the int hashCode of a LatLng built from the model's
                // coordinates, the same key the insert below writes, so a second call for the same
                // point is answered from the database.
                if (DBModelSync.getInstance().hasLocationCache(MelnozaApplication.getContext(), new LatLng(lat, lon).hashCode())) {
                    LocationCache locationCache = DBModelSync.getInstance().getLocationCache(MelnozaApplication.getContext(), new LatLng(lat, lon).hashCode());
                    AddressKeeper addressKeeper = new AddressKeeper(locationCache);

                    RLog.d("addressCacher", "used hash " + new LatLng(lat, lon).hashCode() + " , short = " + addressKeeper.getShortAddress() + " , full = " + addressKeeper.getFullAddress());

                    if (shortAddr) {
                        callback.execute(addressKeeper.getShortAddress());
                    } else {
                        callback.execute("<b>" + disString + "</b> | " + addressKeeper.getFullAddress());
                    }
                } else {
                    // The geocoding answer arrives later through one of two callbacks: success
                    // caches the address and then reports it, and failure reports the bold
                    // distance alone.
                    new GeocodingService().getAddressJsonArray(lat, lon, new TAction<JSONArray>() {
                        @Override
                        public void execute(JSONArray param) {
                            AddressKeeper addressKeeper = new AddressKeeper(param);
                            RLog.d("addressCacher", "insert hash " + new LatLng(lat, lon).hashCode() + " , short = " + addressKeeper.getShortAddress() + " , full = " + addressKeeper.getFullAddress());
                            // The address is stored before the callback runs, so a caller that
                            // asks again from inside its callback already finds the cached entry.
                            DBModelSync.getInstance().insertLocationCache(MelnozaApplication.getContext(), new LocationCache(new LatLng(lat, lon).hashCode(),
                                    addressKeeper.getShortAddress(), addressKeeper.getFullAddress()));
                            if (shortAddr) {
                                callback.execute(addressKeeper.getShortAddress());
                            } else {
                                callback.execute("<b>" + disString + "</b> | " + addressKeeper.getFullAddress());
                            }
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            callback.execute("<b>" + disString + "</b>");
                        }
                    });
                }
            }
        }
    }



    public static void getMyShortLocationString(TAction<String> callback) {
        getMyShortLocationString(null, null, callback);
    }


    /**
     * Gives only the short address of the given point, or of the last known position, with no
     * distance.
     */
    public static void getMyShortLocationString(Double lat, Double lon, TAction<String> callback) {

        // As in the main method, null or 0 on either axis is replaced by the last known value of
        // that axis.
        if(lat == null || lat == 0) {
            lat = LocManager.getInstance().getLastLat();
        }

        if(lon == null || lon == 0){
            lon = LocManager.getInstance().getLastLon();
        }

        // Final copies are needed because lat and lon are reassigned above, and the anonymous
        // callback below can only capture final variables.
        final Double finalLat = lat;
        final Double finalLon = lon;

        // The cache is only checked when a DBModelSync instance exists; without one the point is
        // always geocoded.
        if (DBModelSync.getInstance() != null && DBModelSync.getInstance().hasLocationCache(MelnozaApplication.getContext(), new LatLng(lat, lon).hashCode())) {
            LocationCache locationCache = DBModelSync.getInstance().getLocationCache(MelnozaApplication.getContext(), new LatLng(lat, lon).hashCode());
            AddressKeeper addressKeeper = new AddressKeeper(locationCache);

            RLog.d("addressCacher", "used hash " + new LatLng(lat, lon).hashCode() + " , short = " + addressKeeper.getShortAddress() + " , full = " + addressKeeper.getFullAddress());

            callback.execute(addressKeeper.getShortAddress());
        } else {
            new GeocodingService().getAddressJsonArray(lat, lon, new TAction<JSONArray>() {
                @Override
                public void execute(JSONArray param) {
                    AddressKeeper addressKeeper = new AddressKeeper(param);
                    RLog.d("addressCacher", "insert hash " + new LatLng(finalLat, finalLon).hashCode() + " , short = " + addressKeeper.getShortAddress() + " , full = " + addressKeeper.getFullAddress());
                    DBModelSync.getInstance().insertLocationCache(MelnozaApplication.getContext(), new LocationCache(new LatLng(finalLat, finalLon).hashCode(),
                            addressKeeper.getShortAddress(), addressKeeper.getFullAddress()));

                    callback.execute(addressKeeper.getShortAddress());
                }
            }, new Action() {
                @Override
                public void execute() {
                    // Unlike the model method, a failed lookup yields an empty string, because
                    // there is no distance to fall back on.
                    callback.execute("");
                }
            });
        }
    }


    /**
     * Removes the board's entry using the negated id as its key.
     */
    public static void clearFromCache(Board board) {
        if (board != null && weakHashMap.containsKey(board.getId() * -1)) {
            weakHashMap.remove(board.getId() * -1);
        }
    }

    /**
     * Removes the ad's entry using the id as it is.
     */
    public static void clearFromAd(Ad ad) {
        if (ad != null && weakHashMap.containsKey(ad.getId())) {
            weakHashMap.remove(ad.getId());
        }
    }


    /**
     * A latitude or longitude of exactly 0.0 counts as no location and yields an empty string.
     * Otherwise the string comes straight from the geocoding service, skipping both the distance
     * and the cache.
     */
    public static void getLocationStringForCalender(Ad ad, final TAction<String> action){
        if(ad.getLat() == 0.0 || ad.getLon() == 0.0){
            action.execute("");
        }
        else {
            new GeocodingService().getAddressString(ad.getLat(), ad.getLon(), true, new TAction<String>() {
                @Override
                public void execute(String param) {
                    action.execute(param);
                }
            }, new Action() {
                @Override
                public void execute() {
                    // A failed lookup also gives an empty string, so the action is called once
                    // either way.
                    action.execute("");
                }
            });
        }
    }
}
