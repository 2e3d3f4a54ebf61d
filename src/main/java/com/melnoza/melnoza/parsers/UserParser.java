/*
 * Turns server JSON into User objects and pulls the token and user id out of a login reply. parse
 * reads a JSON array and hands it to parseFromJA, which feeds each element to parseSingleFromJO;
 * parseSingle does the same for one object. The list and single-object parsers print JSON errors
 * and return a fallback value, while the login helpers and parseSingleFromJO throw JSONException
 * to their caller.
 */
package com.melnoza.melnoza.parsers;

import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.RLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserParser implements ServerModelParserable<List<User>> {

    public String parseLoginToken(String body) throws JSONException {
        return new JSONObject(body).getString("token");
    }

    public long parseUserIdFromLoginToken(String body) throws JSONException {
        return new JSONObject(body).getLong("user_id");
    }

    @Override
    public List<User> parse(String body) {
        // Malformed input leaves this empty list in place, so the result is an empty list rather
        // than null.
        List<User> users = new ArrayList<>();
        try {
            users = parseFromJA(new JSONArray(body));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }

    public List<User> parseFromJA(JSONArray jsonArray) {
        List<User> users = new ArrayList<>();

        try {
            // One bad element ends the loop: the users already added are returned and every later
            // element is dropped.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonUser = jsonArray.getJSONObject(i);

                User user = parseSingleFromJO(jsonUser);
                users.add(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return users;
    }

    public User parseSingle(String data) {
        User user = null;

        try {
            JSONObject jsonUser = new JSONObject(data);
            user = parseSingleFromJO(jsonUser);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure an empty User is returned instead of null.
            user = new User();
        }

        return user;
    }

    public User parseSingleFromJO(JSONObject data) throws JSONException {
        User user = new User();

        RLog.d("HTTPsss", "LIST : " + data);
        // id, firstName, lastName and outerUserId are required keys; a missing one throws and the
        // whole user is rejected.
        user.setId(data.getLong("id"));

        // The name is firstName, plus a space and lastName when lastName is not empty: "Ann" and
        // "Lee" give "Ann Lee", while "Ann" and "" give "Ann".
        String name = "";
        String firstName = data.getString("firstName");
        String lastName = data.getString("lastName");
        if (firstName != null)
            name += firstName;
        if (lastName != null && !lastName.isEmpty())
            name += " " + lastName;

        user.setName(name);
        user.setUserName(data.getString("outerUserId"));
        // The optional fields below fall back to an empty string, so a missing key becomes ""
        // rather than being left unset.
        if(data.has("profilePicture"))
            user.setProfilePicture(data.getString("profilePicture"));
        else
            user.setProfilePicture("");
        if(data.has("coverPicture"))
            user.setCoverPicture(data.getString("coverPicture"));
        else
            user.setCoverPicture("");
        if(data.has("phone"))
            user.setPhone(data.getString("phone"));
        else
            user.setPhone("");
        if(data.has("email"))
            user.setEmail(data.getString("email"));
        else
            user.setEmail("");
        if(data.has("website"))
            user.setWebsite(data.getString("website"));
        else
            user.setWebsite("");

        return user;
    }

}
