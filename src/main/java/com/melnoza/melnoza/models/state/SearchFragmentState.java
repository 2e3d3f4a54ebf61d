/*
 * Keeps a search screen's state in one process-wide instance: search type, text and hint, tag and
 * map selections, found results, saved map items, last location, pin position and map zoom.
 * getInstance creates the instance on its first call and returns that same object afterwards.
 * Every caller therefore reads and changes shared state. A fresh instance starts in location
 * search with empty lists and strings and every coordinate at 0.
 */
package com.melnoza.melnoza.models.state;

import com.melnoza.melnoza.models.LocationBasedModel;

import java.util.ArrayList;
import java.util.List;

public class SearchFragmentState {
    /**
     * setSearchType accepts any int and does not check it against these three values.
     */
    public static final int SEARCH_TYPE_KEYWORDS = 0;
    public static final int SEARCH_TYPE_LOCATION = 1;
    public static final int SEARCH_TYPE_TAGS = 2;

    /**
     * Static, so the state lasts as long as the class stays loaded, independent of any screen's
     * lifetime.
     */
    private static SearchFragmentState instance = null;

    private int searchType = SEARCH_TYPE_LOCATION;
    /**
     * getFoundModels returns this list itself, so a caller that adds to it changes the shared
     * state; setFoundModels swaps the reference instead.
     */
    private List<LocationBasedModel> foundModels = new ArrayList<>();
    private List<String> searchedTag = new ArrayList<>();
    private String textSearched = "";
    private String hintSearched = "";
    private boolean inMapModeListSelected = false;
    private boolean inTagModeTagsFound = false;
    /**
     * Kept apart from foundModels; neither list is copied by this class.
     */
    private List<LocationBasedModel> savedItemsFromMap = new ArrayList<>();
    /**
     * Both start at 0, and this class keeps no flag saying whether a location was ever stored.
     */
    private double lastLocationLat = 0;
    private double lastLocationLon = 0;
    private double pinLat = 0;
    private double pinLon = 0;
    /**
     * No initializer, so the zoom is 0.0f until setMapZoom is called.
     */
    private float mapZoom;

    public static SearchFragmentState getInstance() {
        // The first call builds the instance; later calls skip this branch and return the same
        // object.
        if (instance == null) {
            instance = new SearchFragmentState();
        }

        return instance;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public List<LocationBasedModel> getFoundModels() {
        return foundModels;
    }

    /**
     * Accepts null, after which getFoundModels returns null instead of the initial empty list.
     */
    public void setFoundModels(List<LocationBasedModel> foundModels) {
        this.foundModels = foundModels;
    }

    public boolean isInMapModeListSelected() {
        return inMapModeListSelected;
    }

    public void setInMapModeListSelected(boolean inMapModeListSelected) {
        this.inMapModeListSelected = inMapModeListSelected;
    }

    public boolean isInTagModeTagsFound() {
        return inTagModeTagsFound;
    }

    public void setInTagModeTagsFound(boolean inTagModeTagsFound) {
        this.inTagModeTagsFound = inTagModeTagsFound;
    }

    public List<String> getSearchedTag() {
        return searchedTag;
    }

    public void setSearchedTag(List<String> searchedTag) {
        this.searchedTag = searchedTag;
    }

    public String getTextSearched() {
        return textSearched;
    }

    public void setTextSearched(String textSearched) {
        this.textSearched = textSearched;
    }

    public String getHintSearched() {
        return hintSearched;
    }

    public void setHintSearched(String hintSearched) {
        this.hintSearched = hintSearched;
    }

    public void setLastLocationLat(double lastLocationLat) {
        this.lastLocationLat = lastLocationLat;
    }

    public double getLastLocationLat() {
        return lastLocationLat;
    }

    public double getLastLocationLon() {
        return lastLocationLon;
    }

    public void setLastLocationLon(double lastLocationLon) {
        this.lastLocationLon = lastLocationLon;
    }

    public double getPinLat() {
        return pinLat;
    }

    public void setPinLat(double pinLat) {
        this.pinLat = pinLat;
    }

    public double getPinLon() {
        return pinLon;
    }

    public void setPinLon(double pinLon) {
        this.pinLon = pinLon;
    }

    public void setMapZoom(float mapZoom){
        this.mapZoom = mapZoom;
    }

    public float getMapZoom() {
        return mapZoom;
    }

    public List<LocationBasedModel> getSavedItemsFromMap() {
        return savedItemsFromMap;
    }

    public void setSavedItemsFromMap(List<LocationBasedModel> savedItemsFromMap) {
        this.savedItemsFromMap = savedItemsFromMap;
    }
}
