/*
 * Holds a board category's id, an ordinary and a Hebrew name, and a promoted flag; getName picks
 * which name to return from the device's default locale.
 */
package com.melnoza.melnoza.models;

import java.util.Locale;

public class BoardCategory {
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    private Long id;

    public String getName() {
        // Returns hebrewName when the default locale's language code is "iw", and name for any
        // other code such as "en"; hebrewName is null if setHebrewName was never called.
        return Locale.getDefault().getLanguage().equals("iw") ? hebrewName : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String name;
    private String hebrewName;

    public void setHebrewName(String hebrewName) {
        this.hebrewName = hebrewName;
    }

    private boolean promoted;

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    public boolean isPromoted() {
        return promoted;
    }
}
