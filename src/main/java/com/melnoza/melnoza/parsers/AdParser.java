/*
 * Turns ad JSON from the server into Ad objects, from an array string, a single object string, or
 * an already parsed JSONObject. Both string entry points send each element through
 * parseSingleFromJO, which reads a field only when its key is present, so absent keys leave the
 * Ad's defaults. Nested owner and board objects go to UserParser and BoardParser. BoardParser
 * calls back into this class for a board's own ad, so the nesting continues for as long as the
 * JSON keeps nesting "board" and "ad" keys.
 */
package com.melnoza.melnoza.parsers;

import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.MediaURLAndType;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParser implements ServerModelParserable<List<Ad>>{
    @Override
    public List<Ad> parse(String s) {
        // If the array is malformed or an element throws, the exception is printed and the ads
        // parsed before the failure are returned. Input that cannot be parsed at all gives an
        // empty list, never null.
        List<Ad> ads = new ArrayList<>();
        try {
            JSONArray jsonAdList = new JSONArray(s);
            for (int i = 0; i < jsonAdList.length(); i++) {
                JSONObject jsonAd = jsonAdList.getJSONObject(i);
                Ad ad = parseSingleFromJO(jsonAd);
                ads.add(ad);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ads;
    }

    public Ad parseSingle(String s) {
        Ad ad;
        try {
            JSONObject jsonAd = new JSONObject(s);
            ad = parseSingleFromJO(jsonAd);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse error the caller still gets a blank Ad rather than null.
            ad = new Ad();
        }
        return ad;
    }

    public Ad parseSingleFromJO(JSONObject jsonAd) throws JSONException {
        Ad ad = new Ad();


        // All timing fields share one try block that discards any exception, so a bad value stops
        // the remaining timing fields while keeping those already set. For example, a non-numeric
        // eventStartTime leaves both show times set and leaves the event end, repeat interval,
        // next occurrence and happens-now flag unset. Times are epoch milliseconds passed to Date.
        try {
            if (jsonAd.has("showAdStartTime")) {
                ad.setShowAddStartTime(new Date(jsonAd.getLong("showAdStartTime")));
            }
            if (jsonAd.has("showAdEndTime")) {
                ad.setShowAddEndTime(new Date(jsonAd.getLong("showAdEndTime")));
            }
            if (jsonAd.has("eventStartTime")) {
                ad.setEventStartTime(new Date(jsonAd.getLong("eventStartTime")));
            }
            if (jsonAd.has("eventEndTime")) {
                ad.setEventEndTime(new Date(jsonAd.getLong("eventEndTime")));
            }
            if (jsonAd.has("repeatInterval")) {
                ad.setEventRepeatInterval(jsonAd.getInt("repeatInterval"));
            }
            if (jsonAd.has("nextEventOccurrence")) {
                ad.setNextEventOccurence(new Date(jsonAd.getLong("nextEventOccurrence")));
            }
            if (jsonAd.has("eventHappensNow")) {
                ad.setEventHappensNow(jsonAd.getBoolean("eventHappensNow"));
            }
        } catch (Exception e) {
        }

        // From here on, a present key whose value cannot be converted throws JSONException out of
        // this method, to be caught by the list or single-string caller.
        if (jsonAd.has("lat")) {
            ad.setLat(jsonAd.getDouble("lat"));
        }

        if (jsonAd.has("lon")) {
            ad.setLon(jsonAd.getDouble("lon"));
        }

        if (jsonAd.has("id")) {
            ad.setId(jsonAd.getLong("id"));
        }
        if (jsonAd.has("title")) {
            ad.setTitle(jsonAd.getString("title"));
        }

        if (jsonAd.has("everyBodyCanComment")) {
            ad.setEveryBodyCanComment(jsonAd.getBoolean("everyBodyCanComment"));
        }

        if (jsonAd.has("description")) {
            ad.setDescription(jsonAd.getString("description"));
        }

        if (jsonAd.has("address")) {
            ad.setAddress(jsonAd.getString("address"));
        }

        if (jsonAd.has("shouldDisplayLocation")) {
            ad.setShouldDisplayLocation(jsonAd.getBoolean("shouldDisplayLocation"));
        }

        if (jsonAd.has("updatedTime")) {
            ad.setUpdatedTime(new Date(jsonAd.getLong("updatedTime")));
        }

        if (jsonAd.has("phone")) {
            ad.setPhone(jsonAd.getString("phone"));
        }

        if (jsonAd.has("website")) {
            ad.setWebsite(jsonAd.getString("website"));
        }

        if (jsonAd.has("email")) {
            ad.setEmail(jsonAd.getString("email"));
        }

        if (jsonAd.has("media")) {
            // parse the Media list of the AD
            JSONArray mediaJSON = jsonAd.getJSONArray("media");
            List<MediaURLAndType> mediaURLAndTypeArrayList = new ArrayList<>();

            for (int i = 0; i < mediaJSON.length(); i++) {
                JSONObject jo = mediaJSON.getJSONObject(i);
                // Entries without a type are skipped. Type 0 makes an image-only item, and any
                // other type reads both imageUrl and videoUrl.
                if (jo.has("type")) {
                    int type = jo.getInt("type");
                    if (type == 0) {
                        mediaURLAndTypeArrayList.add(new MediaURLAndType(jo.getString("imageUrl")));
                    } else {
                        mediaURLAndTypeArrayList.add(new MediaURLAndType(jo.getString("imageUrl"),
                                jo.getString("videoUrl")));
                    }
                }
            }

            ad.setPhotoUrls(mediaURLAndTypeArrayList);
        }

        if (jsonAd.has("tags")) {
            // parse tags
            JSONArray tagsJA = jsonAd.getJSONArray("tags");
            // A LinkedHashSet keeps the server's tag order while dropping repeats, so
            // ["a","b","a"] becomes {a, b}.
            LinkedHashSet<String> tags = new LinkedHashSet<>();
            for (int i = 0; i < tagsJA.length(); i++) {
                tags.add(tagsJA.getString(i));
            }
            ad.setTags(tags);
        }
        // Owner and board failures are swallowed one by one, leaving that field unset while the
        // rest of the Ad is still returned.
        try {
            if (jsonAd.has("owner")) {
                JSONObject joOwner = jsonAd.getJSONObject("owner");
                ad.setOwner(new UserParser().parseSingleFromJO(joOwner));
            }
        } catch (Exception e) {
        }
        try {
            if (jsonAd.has("board")) {
                JSONObject joBoard = jsonAd.getJSONObject("board");
                ad.setBoard(new BoardParser().parseSingleFromJO(joBoard));
            }
        } catch (Exception e) {
        }

        return ad;

    }
}
