/*
 * Holds two address strings, a full one-line address and a short "city, country" form, taken from
 * a cached location record, from two given strings, or from a JSON results array whose first entry
 * carries "formatted_address" and "address_components". Both fields start as empty strings. So a
 * JSON input that is empty, or that fails before a field is reached, leaves that field as "".
 */
package com.melnoza.melnoza.models.temp;

import com.melnoza.melnoza.db.models.LocationCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressKeeper {

    private String fullAddress = "";
    private String ShortAddress = "";

    public AddressKeeper(LocationCache locationCache) {
        this.fullAddress = locationCache.getLongAddr();
        this.ShortAddress = locationCache.getShortAddr();
    }

    public AddressKeeper(String fullAddress, String shortAddress) {
        this.fullAddress = fullAddress;
        ShortAddress = shortAddress;
    }

    /**
     * Only the first result is read. Each component's "types" array is scanned: a component typed
     * "locality" supplies the city and one typed "country" supplies the country, both from
     * "long_name". For example, components Paris (locality) and France (country) give the short
     * address "Paris, France". If an error occurs after formatted_address is read, the full
     * address is kept and the short one stays empty.
     */
    public AddressKeeper(JSONArray jsonAr) {
        if(jsonAr.length()!=0){
            // get the full address line
            try {
                this.fullAddress = jsonAr.getJSONObject(0).getString("formatted_address");
                // now parse a short address

                String city = "";
                String country = "";

                JSONArray addressComponentsJA = jsonAr.getJSONObject(0).getJSONArray("address_components");
                for(int i = 0; i < addressComponentsJA.length(); i++){
                    JSONObject adressJsonObject = addressComponentsJA.getJSONObject(i);

                    JSONArray typesJA = adressJsonObject.getJSONArray("types");
                    for (int j = 0; j < typesJA.length(); j++) {
                        if(typesJA.getString(j).equalsIgnoreCase("locality")){
                            city = adressJsonObject.getString("long_name");
                        }

                        if(typesJA.getString(j).equalsIgnoreCase("country")){
                            country = adressJsonObject.getString("long_name");
                        }
                    }

                    if(city!="" && country!=""){
                        this.ShortAddress=city+", "+country;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public String getShortAddress() {
        return ShortAddress;
    }

    public void setShortAddress(String shortAddress) {
        ShortAddress = shortAddress;
    }
}
