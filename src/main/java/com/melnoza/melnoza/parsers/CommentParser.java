package com.melnoza.melnoza.parsers;

import com.melnoza.melnoza.models.Comment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser implements ServerModelParserable<List<Comment>> {
    @Override
    public List<Comment> parse(String s) {
        List<Comment> comments = new ArrayList<>();
        try {
            JSONArray jsonBoardList = new JSONArray(s);
            for (int i = 0; i < jsonBoardList.length(); i++) {
                // "text" is required. A failure ends the loop, and the comments read so far are
                // returned.
                Comment co = new Comment();
                JSONObject jsonBoard = jsonBoardList.getJSONObject(i);
                co.setComment(jsonBoard.getString("text"));
                // Missing updatedTime falls back to the device's current time.
                if (jsonBoard.has("updatedTime")) {
                    co.setPostTime(new Date(jsonBoard.getLong("updatedTime")));
                } else {
                    co.setPostTime(new Date());
                }
                // The user is null when the key is missing or holds JSON null.
                co.setUser(
                        jsonBoard.isNull("user")
                                ? null
                                : new UserParser().parseSingleFromJO(jsonBoard.getJSONObject("user")));
                comments.add(co);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comments;
    }

}
