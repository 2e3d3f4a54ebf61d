/*
 * Process-wide singleton that owns one `SQLiteWorker` and wraps its location-cache operations.
 * Every operation catches any exception and only logs it. Insert and delete failures are invisible
 * to callers, and reads fall back to a new `LocationCache` or an empty list.
 */
package com.melnoza.melnoza.db;

import android.content.Context;

import com.melnoza.melnoza.db.models.LocationCache;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;
import java.util.List;

public class DBModelSync {
    private static volatile DBModelSync instance = null;
    private SQLiteWorker sqLiteWorker = null;

    private DBModelSync() {
    }

    /**
     * Double-checked locking; the `volatile` field makes the constructed instance visible to other
     * threads once it is published.
     */
    public static DBModelSync getInstance() {
        if (instance == null) {
            synchronized (DBModelSync.class) {
                if (instance == null) {
                    instance = new DBModelSync();
                }
            }
        }
        return instance;
    }

    /**
     * The first caller's context builds the worker and later contexts are ignored; constructing it
     * already opens a writable database.
     */
    public synchronized SQLiteWorker getSQLiteWorker(Context context) {
        if (sqLiteWorker == null)
            sqLiteWorker = new SQLiteWorker(context);
        return sqLiteWorker;
    }

    public void insertLocationCache(Context context, LocationCache lc) {
        try {
            SQLiteWorker sw = getInstance().getSQLiteWorker(context);
            sw.insertChachedLocation(lc);
        } catch (Exception e) {
            RLog.d("DataBase", e.getMessage());
        }
    }

    public LocationCache getLocationCache(Context context, int id) {
        LocationCache locationCache = new LocationCache();
        try {
            SQLiteWorker sw = getInstance().getSQLiteWorker(context);
            locationCache = sw.getLocationCache(id);
        } catch (Exception e) {
            RLog.d("HTTPsss", "error at getting user by id " + e.getMessage());
        }

        return locationCache;
    }

    /**
     * A missing row makes the worker throw, so the default object is kept. Absence is judged by
     * content: an id of 0 with both addresses null counts as no cache, so a stored row with
     * exactly those values also reads as absent.
     */
    public boolean hasLocationCache(Context context, int id) {
        LocationCache locationCache = new LocationCache();
        try {
            SQLiteWorker sw = getInstance().getSQLiteWorker(context);
            locationCache = sw.getLocationCache(id);
        } catch (Exception e) {
            RLog.d("HTTPsss", "error at getting user by id " + e.getMessage());
        }

        return !(locationCache.getId() == 0 && locationCache.getLongAddr() == null && locationCache.getShortAddr() == null);
    }

    public List<LocationCache> getAllLocationCache(Context context) {
        List<LocationCache> locationCaches = new ArrayList<>();
        try {
            SQLiteWorker sw = getInstance().getSQLiteWorker(context);
            locationCaches = sw.getAllLocationCache();
        } catch (Exception e) {
            RLog.d("HTTPsss", "error at getting user by id " + e.getMessage());
        }

        return locationCaches;
    }

    /**
     * Clears the rows but keeps the table.
     */
    public void deleteAllCache(Context context) {
        try {
            SQLiteWorker sw = getInstance().getSQLiteWorker(context);
            sw.deleteTables();
        } catch (Exception e) {
            RLog.d("HTTPsss", "error at getting user by id " + e.getMessage());
        }
    }

}
