/*
 * `SQLiteOpenHelper` for one table of cached locations, keyed by an integer id, with short and
 * long address text columns. `onCreate` builds the schema at version 1. `onUpgrade` is empty, so
 * raising `DATABASE_VERSION` leaves the schema unchanged. Public operations are synchronized on
 * the instance. Inserts replace rows with the same id, and reads map cursor columns by position in
 * the order id, short address, long address.
 */
package com.melnoza.melnoza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melnoza.melnoza.db.models.LocationCache;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;

public class SQLiteWorker extends SQLiteOpenHelper {


    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "melnoza.db";

    /**
     * Field initializers run right after the superclass constructor, so creating a worker already
     * opens the database, running `onCreate` on first use; methods below use their own local `db`.
     */
    SQLiteDatabase db = this.getWritableDatabase();

    public SQLiteWorker(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes the whole database file through the context and only logs whether that worked.
     */
    public static void dropDB(Context ctx){
        boolean isDeleted = ctx.deleteDatabase(DATABASE_NAME);
        if(isDeleted)
            RLog.d("HTTPsss","DB SUCCESSFULLY DELETED:-)");
        else
            RLog.d("HTTPsss","DB DID NOT DELETED!:-;");
    }

    public synchronized void deleteTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + LocationCache.TBL_NAME);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase database) {

        // The id column is the `INTEGER PRIMARY KEY` that the replace-on-conflict insert matches
        // against.
        final String createLocationCacheTable = "CREATE TABLE " + LocationCache.TBL_NAME + "("
                + LocationCache.COL_ID + " INTEGER PRIMARY KEY," + LocationCache.COL_SHORT_ADDR + " TEXT,"
                + LocationCache.COL_LONG_ADDR + " TEXT"
                + ")";

        // A failed table creation is only logged, and later queries on the missing table throw.
        try{
            database.execSQL(createLocationCacheTable);
            RLog.d("DataBase", "---TABLES CREATED----");
        }catch(Exception e){
            RLog.d("DataBase", "Erro @ SQLiteWorker.onCreate " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    public synchronized void insertChachedLocation(LocationCache lc) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LocationCache.COL_ID, lc.getId());
        values.put(LocationCache.COL_SHORT_ADDR, lc.getShortAddr());
        values.put(LocationCache.COL_LONG_ADDR, lc.getLongAddr());

        // With `CONFLICT_REPLACE`, storing id 5 twice keeps only the second row's addresses.
        db.insertWithOnConflict(LocationCache.TBL_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        RLog.d("DataBase", "---VALUE STORED----");
        // Later calls get a freshly opened database from `getWritableDatabase` or
        // `getReadableDatabase`.
        db.close();
    }

    public synchronized ArrayList<LocationCache> getAllLocationCache() {
        ArrayList<LocationCache> locationCache = new ArrayList<LocationCache>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The projection order fixes the indexes 0, 1 and 2 read below.
        Cursor cursor = db.query(LocationCache.TBL_NAME, new String[]{LocationCache.COL_ID, LocationCache.COL_SHORT_ADDR,
                LocationCache.COL_LONG_ADDR}, null, null, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        // An empty table yields an empty list rather than null.
        if (cursor.getCount() == 0) {
            RLog.d("DataBase", " FEEDS EMPTY");
        } else {

            for (int i = 0; i < cursor.getCount(); i++) {

                LocationCache f = new LocationCache();

                f.setId(cursor.getInt(0));
                f.setShortAddr(cursor.getString(1));
                f.setLongAddr(cursor.getString(2));


                locationCache.add(f);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return locationCache;
    }

    /**
     * When no row has this id, `moveToFirst` leaves the cursor before any row, so `getInt(0)`
     * throws. The cursor is still closed by `finally`, and the exception reaches the caller, where
     * `DBModelSync` turns it into its default object.
     */
    public synchronized LocationCache getLocationCache(int id) {
        ArrayList<LocationCache> locationCache = new ArrayList<LocationCache>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(LocationCache.TBL_NAME, new String[]{LocationCache.COL_ID, LocationCache.COL_SHORT_ADDR,
                LocationCache.COL_LONG_ADDR}, LocationCache.COL_ID + "=?", new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();


        LocationCache f = new LocationCache();

        try {
            f.setId(cursor.getInt(0));
            f.setShortAddr(cursor.getString(1));
            f.setLongAddr(cursor.getString(2));
        } finally {
            cursor.close();
        }


        locationCache.add(f);

        return f;
    }


    // ******************************** REF METHODS ***************************************************

    private float parseFloat(String str) {
        // Both null and the text "null" give 0; other text is parsed, and malformed text throws
        // `NumberFormatException`.
        if (str != null && (!str.equals("null")))
            return Float.parseFloat(str);

        return 0;
    }

    private long parseLong(String str) {
        // Same null and "null" rule as `parseFloat`, for long values.
        if (str != null && (!str.equals("null")))
            return Long.parseLong(str);

        return 0;
    }

    private int parseInt(String str) {
        // Same null and "null" rule as `parseFloat`, for int values.
        if (str != null && (!str.equals("null")))
            return Integer.parseInt(str);

        return 0;
    }

}
