/*
 * Mutable bean of an item's id, text and position, with no logic beyond getters and setters.
 */
package com.melnoza.melnoza.models;

/**
 * The fields boards and ads share, so search results can mix both in one list.
 */
public class LocationBasedModel {
    /**
     * A Long, so it stays null until set.
     */
    private Long id;
    private String title;
    private String description;
    /**
     * Primitives that read 0.0 until set, so an unset position looks the same as the point 0,0.
     */
    private double lat;
    private double lon;
    private String address;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
