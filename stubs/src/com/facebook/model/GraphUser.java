// Stand-in for the Facebook SDK 3.x for this app's local runs:
// a Facebook user: id and name (no user name).
package com.facebook.model;

public class GraphUser {

    private final String id;
    private final String name;

    public GraphUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        // Always null here, unlike the SDK's user.
        return null;
    }
}
