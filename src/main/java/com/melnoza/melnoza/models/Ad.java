/*
 * Holds one ad's data as a mutable bean on top of LocationBasedModel: its owner and board, contact
 * fields, tags and media links, the window in which it is shown, and the timing of an event it may
 * describe. The three contact setters turn the literal text "null" into an empty string. Every
 * other accessor reads or writes its field directly with no checks. Callers must therefore handle
 * null for the object-typed fields. The address is kept in this class's own field, overriding the
 * parent's accessors.
 */
package com.melnoza.melnoza.models;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class Ad extends LocationBasedModel {

	private User owner;
    private boolean everyBodyCanComment;
    private Board board;
    /**
     * LinkedHashSet keeps tags unique and in insertion order; getTags returns this same set, so
     * changes a caller makes to it show up in the ad.
     */
    private LinkedHashSet<String> tags;
    private String phone;
    private String picture;
    private String address;
    private String email;
    private String website;
    private Date updatedTime;
    /**
     * Boxed, so it can be null when never set, unlike the primitive flag of the same name on
     * Board.
     */
    private Boolean shouldDisplayLocation;
    private Date showAddStartTime;
    private Date showAddEndTime;
    private Date eventStartTime;
    private Date eventEndTime;
    /**
     * Boxed, so null means no interval was set; this class sets no unit or range for it.
     */
    private Integer eventRepeatInterval;
    private Date nextEventOccurence;	// the next date where this repeating event occurs (if it's a repeating event).
    private Boolean eventHappensNow;	// used at times when an event is currently in action.
    /**
     * Boxed Long; null means no forced radius was given.
     */
    private Long forcedRadius;

    @Override
    public String getAddress() {
        return address;
    }

    /**
     * Overrides the parent's setter so the address lands in this class's field, which the
     * overridden getter reads back.
     */
    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    public Long getForcedRadius() {
        return forcedRadius;
    }

    public void setForcedRadius(Long forcedRadius) {
        this.forcedRadius = forcedRadius;
    }

    public String getPhone() {
		return phone;
	}

	// the literal string "null" is stored as an empty value
	public void setPhone(String phone){
		this.phone = phone.equals("null")?"":phone;
	}

	public String getWebsite() {
		return website;
	}

	/**
	 * Same rule as setPhone: the text "null" becomes "", and the argument must not be a Java null.
	 */
	public void setWebsite(String website) {
		this.website = website.equals("null")?"":website;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Same rule as setPhone: the text "null" becomes "", and the argument must not be a Java null.
	 */
	public void setEmail(String email) {
		this.email = email.equals("null")?"":email;
	}

	public String getPicture() {
		return picture;
	}

	/**
	 * Unlike the contact setters, the value is stored as given with no "null" check.
	 */
	public void setPicture(String picUrl) {
		this.picture = picUrl;
	}

	/**
	 * The same list object is stored and handed out by the accessors; this class makes no copy.
	 */
	private List<MediaURLAndType> photoUrls;

	public Boolean getShouldDisplayLocation() {
		return shouldDisplayLocation;
	}

	public void setShouldDisplayLocation(Boolean shouldDisplayLocation) {
		this.shouldDisplayLocation = shouldDisplayLocation;
	}

	public Date getShowAddStartTime() {
		return showAddStartTime;
	}

	public void setShowAddStartTime(Date showAddStartTime) {
		this.showAddStartTime = showAddStartTime;
	}

	public Date getShowAddEndTime() {
		return showAddEndTime;
	}

	public void setShowAddEndTime(Date showAddEndTime) {
		this.showAddEndTime = showAddEndTime;
	}

	public Date getEventStartTime() {
		return eventStartTime;
	}

	public void setEventStartTime(Date eventStartTime) {
		this.eventStartTime = eventStartTime;
	}

	public Date getEventEndTime() {
		return eventEndTime;
	}

	public void setEventEndTime(Date eventEndTime) {
		this.eventEndTime = eventEndTime;
	}

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

	public boolean isEveryBodyCanComment() {
		return everyBodyCanComment;
	}

	public void setEveryBodyCanComment(boolean everyBodyCanComment) {
		this.everyBodyCanComment = everyBodyCanComment;
	}

	public Board getBoard() {
		return board;
	}

	public void setBoard(Board board) {
		this.board = board;
	}

	public LinkedHashSet<String> getTags() {
		return tags;
	}

	public void setTags(LinkedHashSet<String> tags) {
		this.tags = tags;
	}

	public Date getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}

	public Integer getEventRepeatInterval() {
		return eventRepeatInterval;
	}

	public void setEventRepeatInterval(Integer eventRepeatInterval) {
		this.eventRepeatInterval = eventRepeatInterval;
	}

	public void setNextEventOccurence(Date nextEventOccurence) {
		this.nextEventOccurence = nextEventOccurence;
	}

	public Date getNextEventOccurence() {
		return nextEventOccurence;
	}

	public Boolean getEventHappensNow() {
		return eventHappensNow;
	}

	public void setEventHappensNow(Boolean eventHappensNow) {
		this.eventHappensNow = eventHappensNow;
	}

	public List<MediaURLAndType> getPhotoUrls() {
		return photoUrls;
	}

	public void setPhotoUrls(List<MediaURLAndType> photoUrls) {
		this.photoUrls = photoUrls;
	}

	public Boolean getEventShouldRepeat() {
		return eventShouldRepeat;
	}

	public void setEventShouldRepeat(Boolean eventShouldRepeat) {
		this.eventShouldRepeat = eventShouldRepeat;
	}

	/**
	 * Declared after its accessors; field order does not matter in Java, and as a Boolean it
	 * starts as null.
	 */
	private Boolean eventShouldRepeat;
}
