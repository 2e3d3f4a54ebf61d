/*
 * Parses notification JSON into NotificationShadow objects and also reads the token and user id
 * from a login response. The array path runs parse, then parseFromJA, then parseSingleFromJO for
 * each element. parseSingle wraps the per-object parser for one object string.
 */
package com.melnoza.melnoza.parsers;

import com.melnoza.melnoza.models.NotificationShadow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser implements ServerModelParserable<List<NotificationShadow>> {

    /**
     * Both login helpers expect a JSON object string and throw JSONException if the key is absent
     * or the text is not an object.
     */
    public String parseLoginToken(String s) throws JSONException {
        return new JSONObject(s).getString("token");
    }

    public long parseUserIdFromLoginToken(String s) throws JSONException {
        return new JSONObject(s).getLong("user_id");

    }

    @Override
    public List<NotificationShadow> parse(String s) {
        List<NotificationShadow> notifications = new ArrayList<>();
        try {
            // parseFromJA catches its own errors, so this catch only sees a string that is not a
            // JSON array. Either way the result is a list, possibly empty.
            notifications = parseFromJA(new JSONArray(s));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notifications;
    }

    public List<NotificationShadow> parseFromJA(JSONArray ja) {
        List<NotificationShadow> notifications = new ArrayList<>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonNotification = ja.getJSONObject(i);
                NotificationShadow notification = parseSingleFromJO(jsonNotification);
                notifications.add(notification);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notifications;
    }

    public NotificationShadow parseSingle(String s) {
        NotificationShadow shadow;
        try {
            JSONObject jsonNotification = new JSONObject(s);
            shadow = parseSingleFromJO(jsonNotification);
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error gives a blank shadow rather than null.
            shadow = new NotificationShadow();
        }
        return shadow;
    }

    public NotificationShadow parseSingleFromJO(JSONObject json) throws JSONException {
        NotificationShadow notificationShadow = new NotificationShadow();

        // Every field except picUrl and user is required. A missing one throws and, through
        // parseFromJA, drops this notification and all later ones.
        notificationShadow.setId(json.getLong("id"));
        notificationShadow.setNotificationType(json.getInt("notificationType"));
        notificationShadow.setObjectId(json.getLong("objectId"));
        notificationShadow.setText(json.getString("text"));
        notificationShadow.setTitle(json.getString("title"));

        if (!json.isNull("picUrl")) {
            notificationShadow.setImageUrl(json.getString("picUrl"));
        } else {
            notificationShadow.setImageUrl(null);
        }

        // The key is spelled createAt and is read as epoch milliseconds.
        notificationShadow.setCreatedAt(new Date(json.getLong("createAt")));
        notificationShadow.setRead(json.getBoolean("read"));
        notificationShadow.setSeen(json.getBoolean("seen"));
        // A missing key counts as null here too, giving a notification with no user.
        if (json.isNull("user")) {
            notificationShadow.setUser(null);
        } else {
            notificationShadow.setUser(new UserParser().parseSingleFromJO(json.getJSONObject("user")));
        }
        return notificationShadow;
    }

}
