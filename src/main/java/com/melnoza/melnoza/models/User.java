/*
 * A plain data holder for a user's profile fields whose identity is its id. equals and hashCode
 * look only at id, so two instances with the same id count as one in hash-based collections, and
 * the other fields take no part. Set the id before a user goes into a HashSet or serves as a
 * HashMap key: changing it afterwards changes its hash, and the collection no longer finds it.
 */
package com.melnoza.melnoza.models;

/**
 * A user as the server describes it. Two users are equal when their ids are equal, so sets of
 * users find a user again through another instance with the same id. Without an id, a user is
 * equal only to itself.
 */
public class User {
    private Long id;
    private String name;
    private String userName;
    private String password;
    private String profilePicture;
    private String coverPicture;
    private String phone;
    private String email;
    private String website;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getCoverPicture() {
        return coverPicture;
    }

    public void setCoverPicture(String coverPicture) {
        this.coverPicture = coverPicture;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public boolean equals(Object o) {
        // A null id on this side gives false at once, even against another user without an id. For
        // example, ids 7 and 7 are equal, while two null ids are equal only for the very same
        // object.
        return this == o || (o instanceof User && id != null && id.equals(((User) o).getId()));
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }
}
