/*
 * Builds Board objects from server JSON, as a list from an array string or one at a time.
 * parseSingleFromJO is strict about most keys and throws JSONException when one is missing, but
 * treats tags, ad, category and the display times as optional. Owners are delegated to UserParser,
 * the embedded ad to AdParser and the category to BoardCategoryParser.
 */
package com.melnoza.melnoza.parsers;

import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardParser implements ServerModelParserable<List<Board>> {
    @Override
    public List<Board> parse(String s) {
        // A board that throws ends the loop, so the result holds only the boards before it; the
        // list itself is never null.
        List<Board> boards = new ArrayList<>();
        try {
            JSONArray jsonBoardList = new JSONArray(s);
            for (int i = 0; i < jsonBoardList.length(); i++) {
                JSONObject jsonBoard = jsonBoardList.getJSONObject(i);
                Board board = parseSingleFromJO(jsonBoard);
                boards.add(board);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return boards;
    }

    /**
     * Unlike the other parsers' parseSingle, this lets errors reach the caller instead of
     * returning a blank Board.
     */
    public Board parseSingle(String json) throws JSONException {
        return parseSingleFromJO(new JSONObject(json));
    }

    public Board parseSingleFromJO(JSONObject jsonBoard) throws JSONException {
        Board board = new Board();
        RLog.d("HTTPsss", "LIST : " + jsonBoard);
        board.setId(jsonBoard.getLong("id"));

        // Id 0 and id -1 get their setup calls right after the id is set and before any JSON field
        // below is read, so the values assigned afterwards are set after those calls.
        if (board.getId() == 0) {
            board.setDefault();
        } else if (board.getId() == -1) {
            board.setHereAndNow();
        }

        board.setTitle(jsonBoard.getString("title"));
        board.setDescription(jsonBoard.getString("description"));
        board.setEveryBodyCanPostAnAd(jsonBoard.getBoolean("everyBodyCanPostAnAd"));
        // A missing shouldDisplayLocation defaults to true instead of throwing.
        board.setShouldDisplayLocation(jsonBoard.optBoolean("shouldDisplayLocation", true));
        board.setPicUrl(jsonBoard.getString("picUrl"));
        // A picUrl whose text begins with "null" is stored as a null reference, so callers check
        // for null rather than for that text.
        if (board.getPicUrl().startsWith("null")) {
            board.setPicUrl(null);
        }
        board.setAddress(jsonBoard.getString("address"));
        board.setLat(jsonBoard.getDouble("lat"));
        board.setLon(jsonBoard.getDouble("lon"));
        board.setLocationlessBoard(jsonBoard.getBoolean("locationlessBoard"));

        // isNull is true both for a JSON null and for a missing key, and either case gives an
        // empty set rather than null.
        if (!jsonBoard.isNull("tags")) {
            JSONArray tagsJA = jsonBoard.getJSONArray("tags");
            HashSet<String> tags = new HashSet<>();
            for (int i = 0; i < tagsJA.length(); i++) {
                tags.add(tagsJA.getString(i));
            }
            board.setTags(tags);
        } else {
            board.setTags(new HashSet<String>());
        }

        List<User> users = new UserParser().parseFromJA(jsonBoard.getJSONArray("owners"));
        board.setOwners(users);

        // A missing or unparseable ad or category sets that field to null instead of failing the
        // board.
        try {
            board.setAd(new AdParser().parseSingleFromJO(jsonBoard.getJSONObject("ad")));
        } catch (Exception e) {
            board.setAd(null);
        }
        try {
            board.setCategory(new BoardCategoryParser().parseSingleFromJO(jsonBoard.getJSONObject("category")));
        } catch (Exception e) {
            board.setCategory(null);
        }

        try {
            if (jsonBoard.has("showBoardStartTime")) {
                board.setShowBoardStartTime(new Date(jsonBoard.getLong("showBoardStartTime")));
            }
            if (jsonBoard.has("showBoardEndTime")) {
                board.setShowBoardEndTime(new Date(jsonBoard.getLong("showBoardEndTime")));
            }
        } catch (Exception e) {
        }


        return board;
    }
}
