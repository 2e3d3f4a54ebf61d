/*
 * Holds the state of an ad listing inside one board: a paging value, the board, a time filter and
 * selected tags, two lists of loaded ads, the list's scroll position and the last coordinates.
 * Fields start at defaults: "after" is "0", the filter is off, the scroll values are 0 and the
 * coordinates are 0.0, 0.0. Apart from toString, every method simply reads or writes one field.
 */
package com.melnoza.melnoza.models;

import java.util.List;

public class AdsInBoardsExtraData {

    /**
     * Kept as a string starting at "0"; only setAfter changes it.
     */
    private String after = "0";
    private Board board;
    private boolean isFilteredByTime = false;
    private List<String> selectedTags = null;
    /**
     * loadedAds and currentLoadedAds are separate fields with separate accessors; this class
     * neither copies them nor keeps them in step.
     */
    private List<Ad> loadedAds = null;
    private int lastListViewTopY = 0;
    private int lastListViewOffsetY = 0;
    /**
     * Set by neither constructor, so it stays null until setCurrentLoadedAds is called.
     */
    private List<Ad> currentLoadedAds;
    private double lastLat = 0.0;
    private double lastLon = 0.0;

    public List<Ad> getCurrentLoadedAds() {
        return currentLoadedAds;
    }

    public Board getBoard() {
        return board;
    }

    public void setBoard(Board board) {
        this.board = board;
    }

    public AdsInBoardsExtraData() {
    }

    /**
     * Sets only the filter, tags and loaded ads; the rest keep their field defaults, so after
     * stays "0" and the board stays null.
     */
    public AdsInBoardsExtraData(boolean isFilteredByTime, List<String> selectedTags, List<Ad> loadedAds) {
        this.isFilteredByTime = isFilteredByTime;
        this.selectedTags = selectedTags;
        this.loadedAds = loadedAds;
    }

    public boolean isFilteredByTime() {
        return isFilteredByTime;
    }

    public void setFilteredByTime(boolean isFilteredByTime) {
        this.isFilteredByTime = isFilteredByTime;
    }

    public List<String> getSelectedTags() {
        return selectedTags;
    }

    public void setSelectedTags(List<String> selectedTags) {
        this.selectedTags = selectedTags;
    }

    @Override
    public String toString() {
        return selectedTags != null ? "isFilteredByTime = " + isFilteredByTime + ", selectedTags = " + selectedTags : "isFilteredByTime = " + isFilteredByTime;
    }

    public List<Ad> getLoadedAds() {
        return loadedAds;
    }

    public void setLoadedAds(List<Ad> loadedAds) {
        this.loadedAds = loadedAds;
    }

    public int getLastListViewTopY() {
        return lastListViewTopY;
    }

    public void setLastListViewTopY(int lastListViewTopY) {
        this.lastListViewTopY = lastListViewTopY;
    }

    public int getLastListViewOffsetY() {
        return lastListViewOffsetY;
    }

    public void setLastListViewOffsetY(int lastListViewOffsetY) {
        this.lastListViewOffsetY = lastListViewOffsetY;
    }

    public void setCurrentLoadedAds(List<Ad> currentLoadedAds) {
        this.currentLoadedAds = currentLoadedAds;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public double getLastLat() {
        return lastLat;
    }

    public void setLastLat(double lastLat) {
        this.lastLat = lastLat;
    }

    public double getLastLon() {
        return lastLon;
    }

    public void setLastLon(double lastLon) {
        this.lastLon = lastLon;
    }
}
