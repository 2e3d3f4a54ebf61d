/*
 * Parses board category JSON, either an array string into a list or a single object string, with
 * parseSingleFromJO doing the per-object work on both paths. Only the id is required. The other
 * fields fall back to "" or false when they are missing or of the wrong type.
 */
package com.melnoza.melnoza.parsers;

import com.melnoza.melnoza.models.BoardCategory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardCategoryParser implements ServerModelParserable<List<BoardCategory>> {
    @Override
    public List<BoardCategory> parse(String s) {
        // A failure partway through the array returns the categories parsed so far, and malformed
        // input returns an empty list.
        List<BoardCategory> categories = new ArrayList<>();
        try {
            JSONArray jsonCategoryList = new JSONArray(s);
            for (int i = 0; i < jsonCategoryList.length(); i++) {
                JSONObject jsonCategory = jsonCategoryList.getJSONObject(i);
                BoardCategory category = parseSingleFromJO(jsonCategory);
                categories.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categories;
    }

    public BoardCategory parseSingleFromJO(JSONObject json) throws JSONException {
        BoardCategory cat = new BoardCategory();


        // Unlike the fields below, a missing or non-numeric id throws, which ends the list in
        // parse and gives a blank category in parseSingle.
        cat.setId(json.getLong("id"));

        try {
            cat.setName(json.getString("name"));
        } catch (Exception e) {
            cat.setName("");
        }

        try {
            cat.setHebrewName(json.getString("hebrewName"));
        } catch (Exception e) {
            cat.setHebrewName("");
        }
        try {
            cat.setPromoted(json.getBoolean("promoted"));
        } catch (Exception e) {
            cat.setPromoted(false);
        }

        return cat;
    }

    public BoardCategory parseSingle(String s) {
        BoardCategory category;
        try {
            JSONObject jsonCategory = new JSONObject(s);
            category = parseSingleFromJO(jsonCategory);
        } catch (JSONException e) {
            e.printStackTrace();
            category = new BoardCategory();
        }
        return category;
    }
}
