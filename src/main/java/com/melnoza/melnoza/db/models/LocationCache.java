/*
 * Plain holder for one row of the location cache table, with the table and column names as
 * constants. It keeps an int id and a short and a long address string, with getters and setters
 * that do no checks.
 */
package com.melnoza.melnoza.db.models;

/**
 * A cached reverse-geocoded place. The id is the hash of its coordinates. A new empty instance has
 * id 0 and null addresses, which DBModelSync reads as "not cached".
 */
public class LocationCache {
    /**
     * Table and column names for this model.
     */
    public static final String TBL_NAME = "location_cache";
    public static final String COL_ID = "id";
    public static final String COL_SHORT_ADDR = "short_addr";
    public static final String COL_LONG_ADDR = "long_addr";

    private int id;
    private String shortAddr;
    private String longAddr;

    /**
     * Leaves every field at its default, the empty state.
     */
    public LocationCache() {
    }

    public LocationCache(int id, String shortAddr, String longAddr) {
        this.id = id;
        this.shortAddr = shortAddr;
        this.longAddr = longAddr;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getShortAddr() {
        return shortAddr;
    }

    public void setShortAddr(String shortAddr) {
        this.shortAddr = shortAddr;
    }

    public String getLongAddr() {
        return longAddr;
    }

    public void setLongAddr(String longAddr) {
        this.longAddr = longAddr;
    }
}
