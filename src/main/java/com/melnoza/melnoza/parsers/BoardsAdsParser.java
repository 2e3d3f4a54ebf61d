/*
 * Parses a combined response object that holds an "ads" array and a "boards" array into one list
 * of location-based models. All ads come first in their JSON order, followed by all boards.
 */
package com.melnoza.melnoza.parsers;

import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.LocationBasedModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardsAdsParser implements ServerModelParserable<List<LocationBasedModel>> {
    @Override
    public List<LocationBasedModel> parse(String s) {
        List<LocationBasedModel> adsBoards = new ArrayList<>();
        try {
            JSONObject main = new JSONObject(s);
            JSONArray ads = main.getJSONArray("ads");
            // Both arrays are fetched before any element is parsed, so a missing "boards" key
            // returns an empty list even when ads are present. A failure inside a board keeps all
            // ads and the boards before it.
            JSONArray boards = main.getJSONArray("boards");
            int i;

            for (i = 0; i < ads.length(); i++) {
                JSONObject jo = ads.getJSONObject(i);
                Ad ad = new AdParser().parseSingleFromJO(jo);
                adsBoards.add(ad);
            }
            for (i = 0; i < boards.length(); i++) {
                JSONObject jo = boards.getJSONObject(i);
                Board board = new BoardParser().parseSingleFromJO(jo);
                adsBoards.add(board);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adsBoards;
    }
}
