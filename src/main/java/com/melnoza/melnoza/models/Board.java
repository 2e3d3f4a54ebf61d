/*
 * Holds one board's data on top of LocationBasedModel: posting rights, forced radius, category,
 * address, picture, owners, tags, display window, an optional linked Ad and a special mark. The
 * mark is one nullable Special field, DEFAULT, HERE_AND_NOW or null. setDefault, isDefault,
 * setHereAndNow and isHereAndNow are shortcuts over it, so a board carries at most one mark at a
 * time. compareTo orders boards by the updated time of their linked ads, newest first.
 */
package com.melnoza.melnoza.models;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class Board extends LocationBasedModel implements Comparable<Board> {
    private boolean everyBodyCanPostAnAd;
    private Long forcedRadius;
    private BoardCategory category = null;
    private String address;

    public boolean isLocationlessBoard() {
        return isLocationlessBoard;
    }

    public void setLocationlessBoard(boolean isLocationlessBoard) {
        this.isLocationlessBoard = isLocationlessBoard;
    }

    /**
     * Starts false; only setLocationlessBoard changes it.
     */
    private boolean isLocationlessBoard = false;

    public enum Special {
        DEFAULT, HERE_AND_NOW
    }

    /**
     * null means neither special kind, so isDefault and isHereAndNow both return false.
     */
    private Special special = null;

    public Special getSpecial() {
        return special;
    }

    public void setSpecial(Special special) {
        this.special = special;
    }

    private String picUrl;

    public BoardCategory getCategory() {
        return category;
    }

    public void setCategory(BoardCategory category) {
        this.category = category;
    }

    private List<User> owners;
    /**
     * Stays null until setAd; compareTo then treats this board as equal to any other.
     */
    private Ad ad = null;
    private boolean shouldDisplayLocation;
    private Date showBoardStartTime;
    private Date showBoardEndTime;
    private HashSet<String> tags;

    public Long getForcedRadius() {
        return forcedRadius;
    }

    public void setForcedRadius(Long forcedRadius) {
        this.forcedRadius = forcedRadius;
    }

    public boolean isEveryBodyCanPostAnAd() {
        return everyBodyCanPostAnAd;
    }

    public void setEveryBodyCanPostAnAd(boolean everyBodyCanPostAnAd) {
        this.everyBodyCanPostAnAd = everyBodyCanPostAnAd;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Overwrites any earlier mark: after setHereAndNow then setDefault, isHereAndNow returns
     * false.
     */
    public void setDefault() {
        special = Special.DEFAULT;
    }

    public boolean isDefault() {
        return special == Special.DEFAULT;
    }

    public void setHereAndNow() {

        special = Special.HERE_AND_NOW;
    }

    /**
     * Enum constants are single objects, so == matches them, and a null mark gives false.
     */
    public boolean isHereAndNow() {
        return special == Special.HERE_AND_NOW;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public List<User> getOwners() {
        return owners;
    }

    public void setOwners(List<User> owners) {
        this.owners = owners;
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public boolean isShouldDisplayLocation() {
        return shouldDisplayLocation;
    }

    public void setShouldDisplayLocation(boolean shouldDisplayLocation) {
        this.shouldDisplayLocation = shouldDisplayLocation;
    }

    public HashSet<String> getTags() {
        return tags;
    }

    public Date getShowBoardStartTime() {
        return showBoardStartTime;
    }

    public void setShowBoardStartTime(Date showBoardStartTime) {
        this.showBoardStartTime = showBoardStartTime;
    }

    public Date getShowBoardEndTime() {
        return showBoardEndTime;
    }

    public void setShowBoardEndTime(Date showBoardEndTime) {
        this.showBoardEndTime = showBoardEndTime;
    }

    public void setTags(HashSet<String> tags) {
        this.tags = tags;
    }

    // newest ad update first; boards without an ad compare as equal
    @Override
    public int compareTo(Board board) {
        // The operands are swapped to reverse the order: if this ad was updated at 10:00 and the
        // other at 11:00, the result is positive, so this board sorts after the other. Both linked
        // ads need a non-null updated time, or the call throws NullPointerException.
        return getAd() != null && board.getAd() != null ? board.getAd().getUpdatedTime().compareTo(getAd().getUpdatedTime()) : 0;
    }
}
