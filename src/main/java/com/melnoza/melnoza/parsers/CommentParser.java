/*
 * Turns a JSON array of comments into Comment objects, reading the text, the post time and an
 * optional author. A failure at any element returns the comments already built.
 */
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
            JSONArray jsonCommentList = new JSONArray(s);
            for (int i = 0; i < jsonCommentList.length(); i++) {
                Comment co = new Comment();
                JSONObject jsonComment = jsonCommentList.getJSONObject(i);
                co.setComment(jsonComment.getString("text"));
                // Without updatedTime, the post time falls back to the moment of parsing;
                // otherwise the value is read as epoch milliseconds.
                if (jsonComment.has("updatedTime")) {
                    co.setPostTime(new Date(jsonComment.getLong("updatedTime")));
                } else {
                    co.setPostTime(new Date());
                }
                // A missing or JSON-null user leaves the comment without an author instead of
                // throwing.
                co.setUser(
                        jsonComment.isNull("user")
                                ? null
                                : new UserParser().parseSingleFromJO(jsonComment.getJSONObject("user")));
                comments.add(co);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comments;
    }

}
