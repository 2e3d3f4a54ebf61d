/*
 * Plain holder for one comment, filled either through the three-argument constructor or through
 * the empty one and its setters; nothing is validated, so any field may be null.
 */
package com.melnoza.melnoza.models;

import java.util.Date;

public class Comment {
    private Date postTime;
    private String comment;
    private User user;

    public Comment() {
    }

    public Comment(Date postTime, String comment, User user) {
        this.postTime = postTime;
        this.comment = comment;
        this.user = user;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getPostTime() {
        return postTime;
    }

    public void setPostTime(Date postTime) {
        this.postTime = postTime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
