/*
 * Fixed apart from the slot order: the constructor chosen sets the type, and only order can change
 * afterwards.
 */
package com.melnoza.melnoza.models;

/**
 * One media slot of an ad: a photo (type 0), or a video (type 1) whose image is its thumbnail.
 * The order is -1 until a slot number is assigned: the ad form numbers the media already on the
 * server, so that a save keeps them in their slots.
 */
public class MediaURLAndType {
    private String imageUrl;
    /**
     * Stays null for photos, since only the two-argument constructor sets it.
     */
    private String videoUrl;
    private int type;
    /**
     * setOrder overwrites this with no range check.
     */
    private int order = -1;

    public MediaURLAndType(String imageUrl) {
        this.imageUrl = imageUrl;
        this.type = 0;
    }

    public MediaURLAndType(String imageUrl, String videoUrl) {
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.type = 1;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
