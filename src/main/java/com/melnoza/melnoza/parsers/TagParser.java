/*
 * Reads a JSON array string into a list of tag strings, keeping their order and any repeats.
 * Malformed input gives an empty list, and a failure partway through keeps the tags read so far.
 */
package com.melnoza.melnoza.parsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TagParser implements ServerModelParserable<List<String>> {
    @Override
    public List<String> parse(String s) {
        List<String> tags = new ArrayList<>();
        try {
            JSONArray tagList = new JSONArray(s);
            for (int i = 0; i < tagList.length(); i++) {
                String tag = tagList.getString(i);
                tags.add(tag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tags;
    }
}
