package com.melnoza.melnoza.models;

/**
 * One media slot of an ad: a photo (type 0), or a video (type 1) whose image is its thumbnail.
 * The order stays -1, meaning no slot number is assigned yet.
 */
public class MediaURLAndType {
    private String imageUrl;
    private String videoUrl;
    private int type;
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
}
