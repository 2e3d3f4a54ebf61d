/*
 * Holds one notification from the server list and maps its raw notificationType to a display type
 * through a static switch. getNotificationTypeToDisplay applies that switch to the stored value on
 * every call. The other members are plain getters and setters with no checks.
 */
package com.melnoza.melnoza.models;

import java.util.Date;

/**
 * A notification as the server lists it. The display type tells what a tap opens: 0 the ad named by
 * objectId, 1 the board named by objectId, 2 nothing.
 */
public class NotificationShadow {
    private long id;
    private int notificationType;
    /**
     * A boxed Long, so it can be null; display types 0 and 1 use it to name what to open.
     */
    private Long objectId;
    private String text;
    private String title;
    private String imageUrl;
    private Date createdAt;
    private boolean read;
    private boolean seen;
    private User user;

    /**
     * Ad comments, updates and new ads, and ads moved off a deleted board open the ad. Board
     * updates, added or removed admins and blocks open the board. A deleted ad opens nothing.
     */
    public static int notificationTypeToDisplayType(int notificationType) {
        // Example: type 5 returns 0, type 8 returns 1, and type 1, 9 or any negative or unlisted
        // value falls to default and returns 2.
        switch (notificationType) {
            case 0:
            case 2:
            case 5:
            case 7:
                return 0;
            case 3:
            case 4:
            case 6:
            case 8:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Derived on each call, so a later setNotificationType changes the result.
     */
    public int getNotificationTypeToDisplay() {
        return notificationTypeToDisplayType(notificationType);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
