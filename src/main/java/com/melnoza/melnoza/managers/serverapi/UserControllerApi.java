/*
 * Provides the client side of the user endpoints: version check, sign-in, profile and cover
 * photos, boards, ads, favorites, friends, search, push registration and notifications. Almost
 * every public method starts a new Thread that either sends a GET or DELETE through inherited
 * helpers returning a RemoteResponseString, or builds an HttpPost with a form or multipart body
 * and reads the status itself. Bodies are turned into models by the parser classes and handed to
 * TAction or Action callbacks, which run on that background thread. signIn writes the user id into
 * LoginManager, and getAdsOfUser reads it back to tell the signed-in user's own profile from
 * another user's.
 */
package com.melnoza.melnoza.managers.serverapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.NotificationShadow;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.parsers.AdParser;
import com.melnoza.melnoza.parsers.BoardParser;
import com.melnoza.melnoza.parsers.NotificationParser;
import com.melnoza.melnoza.parsers.UserParser;
import com.melnoza.melnoza.utils.RLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synchronized modifier on the asynchronous methods holds the instance lock only while a
 * thread is created and started, not while its request runs, so several requests can be in flight
 * at once and their callbacks can arrive in any order.
 */
public class UserControllerApi extends AbstractServerControllerConnector {

    /**
     * Compares the installed versionCode with the minimum the server publishes under the settings
     * key android_version; onSuccess gets true when the app is at or above it, and onFail gets the
     * response message only when the request itself does not succeed.
     */
    public synchronized void getVersionCheck(final TAction<Boolean> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString response = performHTTPGet(getBaseUrl() + "/settings" + "/?key=android_version");
                if (response.isSuccess()) {
                    boolean isValid = false;
                    try {
                        JSONObject jo = new JSONObject(response.getMessage());
                        // A body without a "value" key throws JSONException, which is caught below
                        // and reported as onSuccess(false).
                        String sVersion = jo.getString("value");
                        // Any non-digit character, including a sign or a decimal point, makes the
                        // check report false through onSuccess rather than onFail, as does an empty
                        // value or one too large for an int.
                        if (!isNumeric(sVersion)) {
                            onSuccess.execute(isValid);
                            return;
                        }
                        PackageInfo pInfo = MelnozaApplication.getContext().getPackageManager().getPackageInfo(MelnozaApplication.getContext().getPackageName(), 0);
                        int iVersion = Integer.valueOf(sVersion);
                        // For example, an installed versionCode of 14 against a server value "12"
                        // gives 14 >= 12, so true; a server value "15" gives false.
                        isValid = pInfo.versionCode >= iVersion;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Reached after every caught exception as well, so a bad body, an unknown
                    // package name or an overflowing number all arrive as false rather than as a
                    // failure.
                    onSuccess.execute(isValid);
                } else {
                    onFail.execute(response.getMessage());
                }
            }
        }).start();
    }

    /**
     * Returns true for an empty string, because the loop has nothing to reject; a null argument
     * throws NullPointerException from toCharArray. Character.isDigit accepts any Unicode decimal
     * digit, not only ASCII 0 to 9, and Integer.valueOf parses those as well.
     */
    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    /**
     * Posts the credentials as a UTF-8 form to /login; on a 200 or 201 reply it stores the user id
     * taken from the login token and passes the parsed token to onSuccess, and otherwise onFail
     * gets a fixed message or the exception's message.
     */
    public synchronized void signIn(final String userName, final String name, final String password, final String deviceToken, final boolean isFBUser, final TAction<String> onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/login");
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    // The empty-string prefix turns a null userName, name or deviceToken into the
                    // text "null"; password is passed as given, and isFBUser becomes "true" or
                    // "false".
                    nameValuePairs.add(new BasicNameValuePair("user_name", ""+userName));
                    nameValuePairs.add(new BasicNameValuePair("password", password));
                    nameValuePairs.add(new BasicNameValuePair("name", ""+name));
                    nameValuePairs.add(new BasicNameValuePair("device_token", ""+deviceToken));
                    nameValuePairs.add(new BasicNameValuePair("is_facebook_user", ""+isFBUser));
                    // The capacity of 2 given to the list above is only its initial size; the list
                    // grows to hold all five pairs.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    RLog.d("HTTPsss", "Got getUserCustomButtonStats request for "+userName);
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        // The id is parsed and stored before onSuccess runs, so code in the
                        // callback can already read it through LoginManager.getUserId.
                        Long userId = new UserParser().parseUserIdFromLoginToken(strResponse);
                        LoginManager.storeUserId(MelnozaApplication.getContext(), userId);
                        onSuccess.execute(new UserParser().parseLoginToken(strResponse));
                        RLog.d("HTTPsss", "ServerApi.signIn success");
                    } else {
                        // The reply body is only logged here; the caller sees a fixed message
                        // whatever the server returned.
                        onFail.execute("Error sending pin");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.signIn: " + getBaseUrl() + "/login " + strResponse );
                    }

                } catch (Exception e) {
                    // onSuccess runs inside this try block, so an exception thrown by the callback
                    // itself, or by either parser, also reaches onFail; e.getMessage() may be
                    // null.
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.signIn exception : " + e.getMessage());
                }

            }
        }).start();
    }

    /**
     * Loads boards near a position; with a user the public path for that user's id is used and
     * inAppToken is not sent, and with a null user the /users/me path identifies the caller by the
     * token instead.
     */
    public synchronized void getBoardsOfUser(final User user, final String inAppToken, final double lat, final double lon, final TAction<List<Board>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;

                if (user != null) {
                    // The coordinates are joined with the default double-to-string form, for
                    // example lat 32.08 and lon 34.78 give ?lat=32.08&lon=34.78, while a value as
                    // small as 0.0001 is written as 1.0E-4.
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/users/" + user.getId() + "/boards" + "?lat=" + lat + "&lon=" + lon);
                } else {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me/boards" + "?in_app_token=" + inAppToken + "&lat=" + lat + "&lon=" + lon);
                }
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new BoardParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * Reads the user's blockNotifications flag from /users/me and passes it to onSuccess.
     */
    public synchronized void getNotificationSettings(final String inAppToken, final TAction<Boolean> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me" + "/?in_app_token=" + inAppToken);
                if (remoteResponseString.isSuccess()) {
                    try {
                        JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                        // When the key is absent or the body is not valid JSON, neither callback
                        // runs, so a caller waiting for one of them gets no answer.
                        if (jo.has("blockNotifications")) {
                            onSuccess.execute(jo.getBoolean("blockNotifications"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * Lists a user's ads, choosing the public path or the token-based /users/me path by comparing
     * the user with the id stored at sign-in.
     */
    public synchronized void getAdsOfUser(final User user, final String inAppToken, final TAction<List<Ad>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;

                // A null user, or one whose id equals the stored id, is treated as the signed-in
                // user, so their own ads come from /users/me with the token.
                if (user != null && !user.getId().equals(LoginManager.getUserId(MelnozaApplication.getContext()))) {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/users/" + user.getId() + "/ads");
                } else {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me/ads" + "?in_app_token=" + inAppToken);
                }
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new AdParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * Uploads a Bitmap as the signed-in user's cover image in a multipart POST, with the token in
     * the query string rather than in the body.
     */
    public synchronized void uploadCoverPhoto(final String accessToken, final Bitmap image, final TAction<String> sucAction, final TAction<String> failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me/cover" + "?in_app_token=" + accessToken);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                try {
                    // Add your data
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Compresses to JPEG at quality 60 into memory; the whole encoded image is
                    // held as one byte array before it is sent.
                    image.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                    byte[] dat = bos.toByteArray();
                    // The part is named "image" and the byte body is given the file name "image".
                    entity.addPart("image", new ByteArrayBody(dat, "image"));
                    httppost.setEntity(entity);
                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);
                    RLog.d("HTTPsss", "/users/cover"+"?in_app_token=" + strResponse);
                    // Verify response
                    if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        // Only status 200 counts as success here; a 201, which the form-based
                        // methods accept, goes to failAction along with the reply body.
                        failAction.execute(strResponse);
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.uploadCoverPhoto: " + getBaseUrl() + "/auth/user/image");
                    } else {
                        // The raw reply body is handed over unparsed.
                        sucAction.execute(strResponse);
                        RLog.d("HTTPsss", "ServerApi.uploadCoverPhoto success " + strResponse);
                    }

                } catch (Exception e) {
                    failAction.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.uploadCoverPhoto exception : " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Builds an image URL without any request; a null user means the signed-in user and adds the
     * token, otherwise the public path for user.getId() is used. The trailing a=Math.random()
     * makes each call produce a different URL, for example ...?a=0.4182..., so anything caching by
     * URL fetches the image again.
     */
    public String getUserProfileCover(String inAppToken, User user) {
        return user == null ? (getBaseUrl() + "/users/me/cover"+"?in_app_token=" + inAppToken+"&a="+Math.random()) : (getBaseUrl() + "/users/" + user.getId() + "/cover" + "?a=" + Math.random());
    }

    /**
     * Works the same way as uploadCoverPhoto, but sends to the /users/me/photo path.
     */
    public synchronized void uploadProfilePhoto(final String accessToken, final Bitmap image, final TAction<String> sucAction, final TAction<String> failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me/photo" + "?in_app_token=" + accessToken);
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                try {
                    // Add your data
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                    byte[] dat = bos.toByteArray();
                    entity.addPart("image", new ByteArrayBody(dat, "image"));
                    httppost.setEntity(entity);
                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);
                    RLog.d("HTTPsss", "/users/photo"+"?in_app_token=" + strResponse);
                    // Verify response
                    if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        failAction.execute(strResponse);
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.uploadCoverPhoto: " + getBaseUrl() + "/auth/user/photo");
                    } else {
                        sucAction.execute(strResponse);
                        RLog.d("HTTPsss", "ServerApi.uploadCoverPhoto success " + strResponse);
                    }

                } catch (Exception e) {
                    failAction.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.uploadCoverPhoto exception : " + e.getMessage());
                }
            }
        }).start();
    }


    /**
     * Profile-photo counterpart of getUserProfileCover, with the same null-user rule and random a
     * parameter.
     */
    public String getUserProfilePhoto(String inAppToken, User user) {
        return user == null ? (getBaseUrl() + "/users/me/photo"+"?in_app_token=" + inAppToken+"&a="+Math.random()) : (getBaseUrl() + "/users/" + user.getId() + "/photo" + "?a=" + Math.random());
    }


    /**
     * Fetches the signed-in user's favorite boards, sending the position in the same form as
     * getBoardsOfUser.
     */
    public synchronized void getFavoriteBoards(final String inAppToken, final double lat, final double lon, final TAction<List<Board>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me/favorites/boards" + "?in_app_token=" + inAppToken + "&lat=" + lat + "&lon=" + lon);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new BoardParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * Fetches the signed-in user's favorite ads, identified only by the token.
     */
    public synchronized void getFavoriteAds(final String inAppToken, final TAction<List<Ad>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me/favorites/ads" + "?in_app_token=" + inAppToken);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new AdParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * Adds one board to the signed-in user's favorites with a form POST; a 200 or 201 reply counts
     * as success.
     */
    public synchronized void addBoardToFavorites(final String inAppToken, final Long boardId, final TAction<String> onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me/favorites/boards");
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("in_app_token", ""+inAppToken));
                    // A null boardId is sent as the text "null", because String.valueOf on a null
                    // object returns that text.
                    nameValuePairs.add(new BasicNameValuePair("board_id", ""+String.valueOf(boardId)));
                    // No charset is passed here, unlike signIn and searchForUsers, so the form is
                    // encoded with the library's default charset.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    RLog.d("HTTPsss", "Got addBoardToFavorites request");
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        // onSuccess gets the fixed string "Favorite", not the reply body, which is
                        // only logged.
                        onSuccess.execute("Favorite");
                        RLog.d("HTTPsss", "ServerApi.addBoardToFavorites success : " + strResponse);
                    } else {
                        onFail.execute("Error addBoardToFavorites");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.addBoardToFavorites: " + getBaseUrl() + "/me/favorites/boards " + strResponse);
                    }
                } catch (Exception e) {
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.addBoardToFavorites exception : " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Removes a board from favorites with a DELETE request, sending both the board id and the
     * token as query parameters.
     */
    public synchronized void deleteBoardFromFavorites(final String inAppToken, final Long boardId, final TAction<String> onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                RemoteResponseString response = performHTTPDelete(getBaseUrl() +"/users/me/favorites/boards" +"?board_id="+String.valueOf(boardId) + "&in_app_token="+inAppToken);
                if (response.isSuccess()){
                    // onSuccess gets the fixed string "SUCCESS"; any reply body is not passed on.
                    onSuccess.execute("SUCCESS");
                }else{
                    onFail.execute(response.getMessage());
                }
            }
        }).start();
    }


    /**
     * Ad counterpart of addBoardToFavorites, posting ad_id to the ads favorites path with the same
     * success and failure handling.
     */
    public synchronized void addAdToFavorites(final String inAppToken, final Long adId, final TAction<String> onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me/favorites/ads");
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("in_app_token", ""+inAppToken));
                    nameValuePairs.add(new BasicNameValuePair("ad_id", ""+String.valueOf(adId)));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    RLog.d("HTTPsss", "Got addAdToFavorites request");
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        onSuccess.execute("Favorite");
                        RLog.d("HTTPsss", "ServerApi.addAdToFavorites success : " + strResponse);
                    } else {
                        onFail.execute("Error addAdToFavorites");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.addBoardToFavorites: " + getBaseUrl() + "/me/favorites/ads " + strResponse);
                    }
                } catch (Exception e) {
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.addAdToFavorites exception : " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The adId parameter is sent as ad_id to the ads favorites endpoint.
     */
    public synchronized void deleteAdsFromFavorites(final String inAppToken, final Long adId, final TAction<String> onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // For example, adId 57 with token t gives
                // /users/me/favorites/ads?ad_id=57&in_app_token=t.
                RemoteResponseString response = performHTTPDelete(getBaseUrl() +"/users/me/favorites/ads" +"?ad_id="+String.valueOf(adId) + "&in_app_token="+inAppToken);
                if (response.isSuccess()){
                    onSuccess.execute("SUCCESS");
                }else{
                    onFail.execute(response.getMessage());
                }
            }
        }).start();
    }

    /**
     * Sends the user names of the given users to /users/friends and passes the users parsed from
     * the reply to onSuccess; a null list throws inside the try block and so reaches onFail.
     */
    public synchronized void getFriends(final List<User> friends, final TAction<List<User>> onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/friends");
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    List<String> friendIds = new ArrayList<String>();
                    // Null entries and users without a user name are skipped, so the list sent can
                    // be shorter than the one given.
                    for(User u : friends) {
                        if(u != null && u.getUserName() != null) {
                            friendIds.add(u.getUserName());
                        }
                    }
                    String friendsString = friendIds.toString();
                    // List.toString gives "[anna, ben]", and cutting off the first and last
                    // character leaves "anna, ben", separated by a comma and a space; an empty
                    // list gives "[]" and so an empty value.
                    nameValuePairs.add(new BasicNameValuePair("friend_list", ""+friendsString.substring(1, friendsString.length()-1)));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    RLog.d("HTTPsss", "Got getFriends request");
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        // Like the other form posts, a reply of 200 or 201 counts as success, and
                        // the body is parsed as a list of users.
                        onSuccess.execute(new UserParser().parse(strResponse));
                        RLog.d("HTTPsss", "ServerApi.getFriends success : " + strResponse);
                    } else {
                        onFail.execute("Error addAdToFavorites");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.addBoardToFavorites: " + getBaseUrl() + "/users/friends " + strResponse);
                    }
                } catch (Exception e) {
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.getFriends exception : " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Loads the signed-in user's own profile through the token and parses it as one User.
     */
    public synchronized void getMe(final String inAppToken, final TAction<User> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me" + "?in_app_token=" + inAppToken);
                if (remoteResponseString.isSuccess()) {
                    // onFail runs when the request failed, or when it succeeded and onSuccess is
                    // null.
                    if (onSuccess != null) {
                        onSuccess.execute(new UserParser().parseSingle(remoteResponseString.getMessage()));
                    } else if (onFail != null) {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else if (onFail != null) {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * With a null userId the token-based /users/me path is used; otherwise the public path for
     * that id is used and no token is sent. Callbacks follow the same null rules as getMe.
     */
    public synchronized void getMeOrUser(final Long userId, final String inAppToken, final TAction<User> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;
                if (userId == null) {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me" + "?in_app_token=" + inAppToken);
                } else {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/users/" + String.valueOf(userId));
                }
                if (remoteResponseString.isSuccess()) {
                    if (onSuccess != null) {
                        onSuccess.execute(new UserParser().parseSingle(remoteResponseString.getMessage()));
                    } else if (onFail != null) {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else if (onFail != null) {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * Updates the signed-in user's profile as a UTF-8 multipart POST and passes the user parsed
     * from the reply to onSuccess.
     */
    public synchronized void updateMe(final String inAppToken, final String name, final String email, final String website, final String phone, final boolean blockNotifications, final TAction<User> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me");
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
                // Each null text argument is left out of the body entirely rather than sent empty.
                if (inAppToken != null) {
                    multipartEntityBuilder.addTextBody("in_app_token", inAppToken);
                }
                if (name != null) {
                    multipartEntityBuilder.addTextBody("name", name);
                }
                if (email != null) {
                    multipartEntityBuilder.addTextBody("email", email);
                }
                if (phone != null) {
                    multipartEntityBuilder.addTextBody("phone", phone);
                }
                if (website != null) {
                    multipartEntityBuilder.addTextBody("website", website);
                }
                // Unlike the text fields, the flag is sent on every call as "true" or "false".
                multipartEntityBuilder.addTextBody("block_notifications", String.valueOf(blockNotifications));

                // Only IOException is caught here, so an exception from parseSingle or from either
                // callback is not turned into an onFail call and ends the background thread
                // instead.
                try {
                    httppost.setEntity(multipartEntityBuilder.build());
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream = response.getEntity().getContent();
                    String strResponse = convertStreamToString(inputStream);
                    // Any status other than 200 gives the fixed message "No OK Error", and the
                    // body read above is not passed on.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        onFail.execute("No OK Error");
                    } else {
                        onSuccess.execute(new UserParser().parseSingle(strResponse));
                    }
                } catch (IOException e) {
                    onFail.execute(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Replaces the signed-in user's favorite boards and ads in one multipart POST, reporting only
     * success or failure through no-argument Actions.
     */
    public synchronized void uploadFavoriteCollection(final String inAppToken, final Set<Long> boards, final Set<Long> ads, final Action onSuccess, final Action onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me/favorites");
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));
                if (inAppToken != null) {
                    multipartEntityBuilder.addTextBody("in_app_token", inAppToken);
                }
                if (boards != null) {
                    // For example, the set {3, 7, 12} prints as "[3, 7, 12]"; removing "]" and
                    // spaces gives "[3,7,12", and substring(1) drops the "[" to leave "3,7,12". An
                    // empty set leaves an empty string, and the order of ids follows the set's own
                    // iteration order.
                    multipartEntityBuilder.addTextBody("boards", boards.toString().replaceAll("]", "").replaceAll(" ", "").substring(1));
                }
                if (ads != null) {
                    multipartEntityBuilder.addTextBody("ads", ads.toString().replaceAll("]", "").replaceAll(" ", "").substring(1));
                }

                // As in updateMe, only IOException is caught, and only status 200 counts as
                // success.
                try {
                    httppost.setEntity(multipartEntityBuilder.build());
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream = response.getEntity().getContent();
                    // The body is read only to consume the reply; its text is discarded.
                    convertStreamToString(inputStream);
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        onFail.execute();
                    } else {
                        onSuccess.execute();
                    }
                } catch (IOException e) {
                    onFail.execute();
                }
            }
        }).start();
    }

    /**
     * Searches users with a GET; only spaces in the text are replaced by %20, and every other
     * character goes into the URL unchanged.
     */
    public synchronized void searchForUsersOld(final String textParam, final TAction<List<User>> onSuccess, final TAction<String> onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/users" + "/search?text=" + textParam.replaceAll(" ", "%20"));
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new UserParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }
    /**
     * Searches users by posting the text as a UTF-8 form, which needs no escaping in the URL, and
     * passes the parsed users to onSuccess on a 200 or 201 reply.
     */
    public synchronized void searchForUsers(final String textParam, final TAction<List<User>> onSuccess, final TAction<String> onFail) {
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/search");
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("text", textParam));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        onSuccess.execute(new UserParser().parse(strResponse));
                        RLog.d("HTTPsss", "ServerApi.SearchUser success : " + strResponse);
                    } else {
                        onFail.execute("Error sending pin");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.SearchUser: " + getBaseUrl());
                    }

                } catch (Exception e) {
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.SearchUser exception : " + e.getMessage());
                }

            }
        }).start();
    }

    /**
     * Posts a push registration id to /users/gcm; only reg_id is sent, with no token.
     */
    public synchronized void registerGCMRegId(Context context, final String regId, final TAction<String> onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/gcm");
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    // A null regId is sent as the text "null" because of the empty-string prefix.
                    nameValuePairs.add(new BasicNameValuePair("reg_id", ""+regId));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    RLog.d("HTTPsss", "Got registerGCMRegId request");
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        onSuccess.execute("Favorite");
                        RLog.d("HTTPsss", "ServerApi.registerGCMRegId success : " + strResponse);
                    } else {
                        onFail.execute("Error registerGCMRegId");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.registerGCMRegId: " + getBaseUrl() + "/users/gcm?regId="+regId+" " + strResponse);
                    }

                } catch (Exception e) {
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.registerGCMRegId exception : " + e.getMessage());
                }

            }
        }).start();
    }

    /**
     * Callback rules are the same as in getMe.
     */
    public synchronized void getNotificationsOfUser(final String inAppToken, final TAction<List<NotificationShadow>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me/notifications" + "?in_app_token=" + inAppToken);
                if (remoteResponseString.isSuccess()) {
                    if (onSuccess != null) {
                        // The body is parsed into a list of NotificationShadow by
                        // NotificationParser.
                        onSuccess.execute(new NotificationParser().parse(remoteResponseString.getMessage()));
                    } else if (onFail != null) {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else if (onFail != null) {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }
    /**
     * Reads the number of notifications from the "count" field of the reply and passes it to
     * onSuccess as an Integer.
     */
    public synchronized void getNotificationsOfUserCount(final String inAppToken, final TAction<Integer> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/users/me/notifications/count" + "?in_app_token=" + inAppToken);
                if (remoteResponseString.isSuccess()) {
                    if (onSuccess != null) {
                        try {
                            JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                            // For example, a body {"count":4} gives onSuccess(4); a body without
                            // the key, or with a value that is not an integer, throws
                            // JSONException.
                            onSuccess.execute(jo.getInt("count"));
                        } catch (JSONException e) {
                            // A parse failure goes to onFail with the exception's message; this
                            // call is made without the null check used in the other branches.
                            onFail.execute(e.getMessage());
                        }
                    } else if (onFail != null) {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else if (onFail != null) {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * Posts the token to the notifications collection path; a 200 or 201 reply runs onSuccess, and
     * anything else gives onFail a fixed message.
     */
    public synchronized void setShadowNotificationSeen(Context context, final String inAppToken, final Action onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me/notifications");
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    // The token is added without the empty-string prefix used elsewhere, so a null
                    // value is passed to the form as it is.
                    nameValuePairs.add(new BasicNameValuePair("in_app_token", inAppToken));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    RLog.d("HTTPsss", "Got setShadowNotificationSeen request");
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        // onSuccess runs inside the try block, so an exception it throws is caught
                        // and also reported through onFail.
                        onSuccess.execute();
                        RLog.d("HTTPsss", "ServerApi.setShadowNotificationSeen success : " + strResponse);
                    } else {
                        onFail.execute("Error setShadowNotificationSeen");
                    }

                } catch (Exception e) {
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.setShadowNotificationSeen exception : " + e.getMessage());
                }

            }
        }).start();
    }

    /**
     * Posts the token to the path of a single notification, with the same status handling as
     * setShadowNotificationSeen.
     */
    public synchronized void setShadowNotificationRead(Context context, final long notificationId, final String inAppToken, final Action onSuccess, final TAction<String> onFail){
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // The id becomes part of the path; for example, 42 gives
                // /users/me/notifications/42.
                HttpPost httppost = new HttpPost(getBaseUrl() + "/users/me/notifications/" + notificationId);
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("in_app_token", inAppToken));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream inputStream  = response.getEntity().getContent();
                    RLog.d("HTTPsss", "Got setShadowNotificationRead request");
                    // Read response to string
                    String strResponse = convertStreamToString(inputStream);

                    // Verify response
                    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                        onSuccess.execute();
                        RLog.d("HTTPsss", "ServerApi.setShadowNotificationRead success : " + strResponse);
                    } else {
                        onFail.execute("Error setShadowNotificationRead");
                    }

                } catch (Exception e) {
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.setShadowNotificationRead exception : " + e.getMessage());
                }

            }
        }).start();
    }
}
