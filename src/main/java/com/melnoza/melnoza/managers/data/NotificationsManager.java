/*
 * Persists notifications as a set of strings in the default SharedPreferences and rebuilds them as
 * Notification objects. storeNotification adds one entry per call, and getNotifications parses
 * every stored entry back.
 */
package com.melnoza.melnoza.managers.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnoza.melnoza.models.Notification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationsManager {

    private static final String NOTIFICATION_KEY = "notification_key";

    public static void storeNotification(Context context, Notification notification) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // copy, since the set returned by getStringSet must not be modified
        Set<String> notificationsSet = new HashSet<String>(prefs.getStringSet(NOTIFICATION_KEY, new HashSet<String>()));
        // getNotifications later feeds this toString text to fromJSON, so the two formats must
        // match.
        String notJSON = notification.toString();
        // Set semantics keep only one copy of entries with identical text.
        notificationsSet.add(notJSON);
        editor.putStringSet(NOTIFICATION_KEY, notificationsSet);
        editor.commit();
    }

    public static List<Notification> getNotifications(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Empty list when nothing is stored; the stored set keeps no insertion order, so neither
        // does the list.
        Set<String> notificationsSet = prefs.getStringSet(NOTIFICATION_KEY, new HashSet<String>());
        List<Notification> notifications = new ArrayList<Notification>();
        for (String json : notificationsSet) {
            notifications.add(new Notification().fromJSON(json));
        }
        return notifications;
    }
}
