/*
 * Converts a notification to and from a JSON string using the key names in Config, so it can be
 * stored as text and rebuilt later.
 */
package com.melnoza.melnoza.models;

import com.melnoza.melnoza.gcm.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push notification kept on the device. toString gives the JSON that fromJSON reads back, under
 * the same keys as the push message.
 */
public class Notification {
    private String title;
    private String message;
    private String notificationType;
    private String objectId;
    private String imageUrl;

    /**
     * Fills this object and returns it, so it can follow new Notification() directly. Missing keys
     * become null; malformed JSON is only printed, and every field keeps its old value.
     */
    public Notification fromJSON(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            title = jo.optString(Config.TITLE_KEY, null);
            message = jo.optString(Config.MESSAGE_KEY, null);
            notificationType = jo.optString(Config.NOTIFICATION_TYPE_KEY, null);
            objectId = jo.optString(Config.OBJECT_ID_KEY, null);
            imageUrl = jo.optString(Config.IMAGE_URL_KEY, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // fromJSON reads them back as null.
            jo.put(Config.TITLE_KEY, title);
            jo.put(Config.MESSAGE_KEY, message);
            jo.put(Config.NOTIFICATION_TYPE_KEY, notificationType);
            jo.put(Config.OBJECT_ID_KEY, objectId);
            jo.put(Config.IMAGE_URL_KEY, imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
