// Replacement of the app's backend for local runs and tests, written from the app's calls:
// answers /maps/api/geocode/json the way the app reads Google's geocoder, from the places in stubserver-places.json.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Geocoder {

    private final JSONArray places;

    Geocoder() {
        try {
            places = new JSONArray(Store.resource("/stubserver-places.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** latlng "lat,lng" gives every place, nearest first; address gives the places whose name or address matches. */
    JSONObject geocode(String latlng, String address) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) found.add(places.getJSONObject(i));
        if (latlng != null) {
            String[] p = latlng.split(",");
            final double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(Store.km(lat, lng, a.optDouble("lat"), a.optDouble("lng")),
                            Store.km(lat, lng, b.optDouble("lat"), b.optDouble("lng")));
                }
            });
        } else {
            String text = address == null ? "" : address.trim().toLowerCase();
            List<JSONObject> matching = new ArrayList<>();
            for (JSONObject place : found) {
                String name = place.getString("name").toLowerCase(), full = place.getString("formatted_address").toLowerCase();
                if (!text.isEmpty() && (name.contains(text) || full.contains(text) || text.contains(name))) matching.add(place);
            }
            found = matching;
        }
        JSONArray results = new JSONArray();
        for (JSONObject place : found) results.put(result(place));
        JSONObject reply = new JSONObject();
        reply.put("results", results);
        // Only OK or ZERO_RESULTS come out of this stub: a request with neither latlng nor address
        // gets ZERO_RESULTS, whereas Google's geocoder answers such a request with
        // INVALID_REQUEST.
        reply.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
        return reply;
    }

    private static JSONObject result(JSONObject place) throws JSONException {
        JSONArray components = new JSONArray();
        components.put(component(place.getString("locality"), "locality"));
        components.put(component(place.getString("country"), "country"));
        JSONObject location = new JSONObject();
        location.put("lat", place.getDouble("lat"));
        location.put("lng", place.getDouble("lng"));
        JSONObject geometry = new JSONObject();
        geometry.put("location", location);
        JSONObject o = new JSONObject();
        o.put("formatted_address", place.getString("formatted_address"));
        o.put("address_components", components);
        o.put("geometry", geometry);
        return o;
    }

    private static JSONObject component(String name, String type) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("long_name", name);
        // short_name always repeats long_name in this stub, unlike Google, whose short names can
        // be abbreviations such as a country's two-letter code.
        o.put("short_name", name);
        o.put("types", new JSONArray().put(type).put("political"));
        return o;
    }
}
