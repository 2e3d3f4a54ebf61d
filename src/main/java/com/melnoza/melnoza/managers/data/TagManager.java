/*
 * Returns a new list of eight fixed tag strings on each call, so a caller's changes don't reach
 * later calls.
 */
package com.melnoza.melnoza.managers.data;

import java.util.ArrayList;
import java.util.List;

public class TagManager {

    public List<String> getTags() {
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("New Year");
        tags.add("Acmesoft");
        tags.add("2013");
        tags.add("Design");
        tags.add("Bananasplit");
        tags.add("Development");
        tags.add("Technology");
        tags.add("Entrepernuership");
        return tags;
    }
}
