/*
 * Looks up addresses through an HTTP geocoding JSON API whose base URL comes from a string
 * resource. It works in both directions: from an address to its coordinates and formatted address,
 * and from coordinates to a full address, a "city, country" string or the raw result array. Each
 * method starts a new thread and builds the URL with the language stored under "locale_override",
 * which defaults to "en". It then runs a GET through the inherited HTTP client and parses the
 * JSON. Outcomes reach the caller only through the given callbacks, which run on that background
 * thread rather than the caller's.
 */
package com.melnoza.melnoza.managers.outerservices;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.serverapi.AbstractServerControllerConnector;
import com.melnoza.melnoza.models.temp.LatLngAddress;
import com.melnoza.melnoza.utils.RLog;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodingService extends AbstractServerControllerConnector {
    /**
     * MessageFormat fills {0} with the language and {1} with the URL-encoded address.
     */
    private static final String GEOCODING_URL_TEMPLATE = "/maps/api/geocode/json?language={0}&address={1}&sensor=false";
    private static final String REVERSE_GEOCODING_URL_TEMPLATE = "/maps/api/geocode/json?" ;

    public GeocodingService() {
    }

    /**
     * Uses only the first result. An empty result list calls onFail with "error". Any exception
     * (network, a missing JSON key or bad JSON) calls onFail with the exception message, which may
     * be null.
     */
    public void getFullLocationAndCoordsFromAddress(final String address,
                                                    final TAction<LatLngAddress> onSuccess,
                                                    final TAction onFail) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    RLog.d("getFullLocationAndCoordsFromAddress",address);
                    // Encodes the address as a query value, e.g. "Main St & 5th" becomes
                    // "Main+St+%26+5th".
                    String addressToFind = URLEncoder.encode(address, "UTF-8");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MelnozaApplication.getContext());
                    String language = settings.getString("locale_override", "en");

                    String url = MelnozaApplication.getContext().getString(R.string.geocoding_base_url) + MessageFormat.format(GEOCODING_URL_TEMPLATE, language, addressToFind);

                    InputStream response = getHTTPClient().execute(new HttpGet(
                            url)).getEntity().getContent();

                    String strResponse = convertStreamToString(response);
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    JSONArray results = jsonResponse.getJSONArray("results");
                    if (results.length() == 0) {
                        onFail.execute("error");
                    } else {
                        // The coordinates come from geometry.location of that first result, and
                        // the formatted address from the same result.
                        String fullAddress = results.getJSONObject(0).getString("formatted_address");
                        JSONObject jsonGeometry = results.getJSONObject(0).getJSONObject("geometry");
                        double lng = jsonGeometry.getJSONObject("location").getDouble("lng");
                        double lat = jsonGeometry.getJSONObject("location").getDouble("lat");
                        onSuccess.execute(new LatLngAddress(lat, lng, fullAddress));
                    }
                } catch (Exception ex) {
                    onFail.execute(ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * getFullAddress picks between the first result's formatted_address and a short "city,
     * country" string built from its address components.
     */
    public void getAddressString(final double lat,final double lon,final boolean getFullAddress,
                                                    final TAction<String> sucAction,
                                                    final Action failAction) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String url = MessageFormat.format(REVERSE_GEOCODING_URL_TEMPLATE, lat, lon);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MelnozaApplication.getContext());
                    String language = settings.getString("locale_override", "en");
                    // Built by concatenation, so the doubles use Java's default text form, e.g.
                    // lat 32.08 and lon 34.78 give "latlng=32.08,34.78".
                    url = MelnozaApplication.getContext().getString(R.string.geocoding_base_url) + "/maps/api/geocode/json?language="+language+"&latlng="+lat+","+lon+"&sensor=false";
                    InputStream response = getHTTPClient().execute(new HttpGet(
                            url)).getEntity().getContent();

                    String strResponse = convertStreamToString(response);
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    JSONArray results = jsonResponse.getJSONArray("results");
                    if (results.length() != 0) {
                        if (getFullAddress){
                            RLog.d("getAddressString","full= "+results.getJSONObject(0).getString("formatted_address"));
                            sucAction.execute(results.getJSONObject(0).getString("formatted_address"));
                        }else {
                            JSONArray addressComponentsJA = results.getJSONObject(0).getJSONArray("address_components");
                            String city="",country="";
                            // Checks every component of the first result. A "locality" type sets
                            // the city and a "country" type sets the country, and a later match
                            // overwrites an earlier one. A missing part stays "", so a result with
                            // only a country found gives ", " followed by the country name.
                            for (int i=0; i<addressComponentsJA.length();i++) {
                                JSONObject adressJsonObject = addressComponentsJA.getJSONObject(i);
                                JSONArray typesJA = adressJsonObject.getJSONArray("types");

                                for (int j=0; j<typesJA.length(); j++){
                                    if (typesJA.getString(j).equalsIgnoreCase("locality")) {
                                        city = adressJsonObject.getString("long_name");
                                    }
                                    if (typesJA.getString(j).equalsIgnoreCase("country")) {
                                        country = adressJsonObject.getString("long_name");
                                    }
                                }
                            }
                            RLog.d("getAddressString","short= "+city+", "+country);
                            sucAction.execute(city+", "+country);
                        }
                    } else {
                        // Zero results and any exception both call failAction, which carries no
                        // detail.
                        failAction.execute();
                    }

                } catch (Exception ex) {
                    failAction.execute();
                }
            }
        }).start();
    }

    /**
     * Passes the whole results array on unprocessed. Success needs only the "results" key, so an
     * empty array still reaches sucAction. A missing key or any exception calls failAction.
     */
    public void getAddressJsonArray(final double lat, final double lon,
                               final TAction<JSONArray> sucAction,
                               final Action failAction) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String url = MessageFormat.format(REVERSE_GEOCODING_URL_TEMPLATE, lat, lon);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MelnozaApplication.getContext());
                    String language = settings.getString("locale_override", "en");
                    url = MelnozaApplication.getContext().getString(R.string.geocoding_base_url) + "/maps/api/geocode/json?language="+language+"&latlng="+lat+","+lon+"&sensor=false";
                    InputStream response = getHTTPClient().execute(new HttpGet(
                            url)).getEntity().getContent();

                    String strResponse = convertStreamToString(response);
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    if (jsonResponse.has("results")) {
                        sucAction.execute(jsonResponse.getJSONArray("results"));
                    } else {
                        failAction.execute();
                    }

                } catch (Exception ex) {
                    failAction.execute();
                }
            }
        }).start();
    }

}
