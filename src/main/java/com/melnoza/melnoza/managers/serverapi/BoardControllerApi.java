/*
 * Wraps the server's board endpoints: most request methods start a new thread, build a URL from
 * getBaseUrl() and query parameters, call an inherited HTTP helper, and hand either the parsed
 * result or the raw response message to a success or failure callback on that worker thread.
 * BoardParser, AdParser and BoardCategoryParser do the JSON parsing. Static lists hold the boards
 * gathered by paging and the blocked boards, and are shared by every instance. Both location
 * fetches can return the cached list once, synchronously, when RuntimeStatusManager reports a
 * return from back navigation. Per-instance cursor and loading-flag fields let repeated calls to
 * getBoardsInLocationWithPaging walk the server's pages until the cursor becomes null.
 */
package com.melnoza.melnoza.managers.serverapi;

import android.graphics.Bitmap;

import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TAction2Params;
import com.melnoza.melnoza.interfaces.TActionListReloader;
import com.melnoza.melnoza.managers.RuntimeStatusManager;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.BoardCategory;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.parsers.AdParser;
import com.melnoza.melnoza.parsers.BoardCategoryParser;
import com.melnoza.melnoza.parsers.BoardParser;
import com.melnoza.melnoza.utils.RLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synchronized request methods hold the instance lock only while they start their thread, so
 * two calls can still have requests in flight at the same time.
 */
public class BoardControllerApi extends AbstractServerControllerConnector {
    /**
     * Shared by all instances. getBoardsInLocationWithPaging fills it page by page, and
     * initLoadedBoards empties it. getLoadedBoards hands out this same list object, so a caller
     * that changes it changes the cache.
     */
    private static List<Board> loadedBoards = new ArrayList<>();
    /**
     * Only the static getter and setter read or write this list; the network method
     * getBlockedBoards does not fill it.
     */
    private static List<Board> blockedBoards = new ArrayList<>();
    /**
     * Milliseconds since the epoch, recorded by setPreventCacheForTenSecondsSinceGivenTimestamp;
     * it stays zero until that is called.
     */
    private static long preventCacheForTenSecondsSinceGivenTimestamp = 0;


    public static List<Board> getLoadedBoards() {
        return loadedBoards;
    }

    /**
     * Swaps in a new list rather than clearing the old one, so a list already passed to a callback
     * keeps its contents.
     */
    public static void initLoadedBoards() {
        BoardControllerApi.loadedBoards = new ArrayList<Board>();
    }

    public static List<Board> getBlockedBoards() {
        return blockedBoards;
    }

    public static void setBlockedBoards(List<Board> blockedBoards) {
        BoardControllerApi.blockedBoards = blockedBoards;
    }

    /**
     * The callbacks run on the new worker thread, not on the caller's thread.
     */
    public synchronized void getCategories(final TAction<List<BoardCategory>> onSuccess, final TAction<String> onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/categories");
                if (remoteResponseString.isSuccess()) {
                    List<BoardCategory> categories = new BoardCategoryParser().parse(remoteResponseString.getMessage());
                    // Promoted categories come first, and names are then compared in lower case;
                    // for example, a promoted "zoo" sorts before an unpromoted "Art", and among
                    // unpromoted ones "art" sorts before "Bike".
                    Collections.sort(categories, new Comparator<BoardCategory>() {
                        @Override
                        public int compare(BoardCategory lhs, BoardCategory rhs) {
                            String lhsName = lhs.getName().toLowerCase();
                            String rhsName = rhs.getName().toLowerCase();
                            return lhs.isPromoted() == rhs.isPromoted() ? lhsName.compareTo(rhsName) : lhs.isPromoted() ? -1 : 1;
                        }
                    });
                    onSuccess.execute(categories);
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void getBoardsUserCanCreateAdIn(final String inAppToken, final double lat, final double lon, final TAction<List<Board>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token and the coordinates are appended as they are; doubles use Java's
                // default text form, such as 32.08.
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/postable?in_app_token=" + inAppToken + "&lat=" + lat + "&lon=" + lon);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new BoardParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void deleteABoard(final String inAppToken, final long id, final Action onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A successful delete reads no body; the caller only gets a signal through
                // onSuccess.
                RemoteResponseString remoteResponseString = performHTTPDelete(getBaseUrl() + "/boards/" + id + "?in_app_token=" + inAppToken);
                if (remoteResponseString.isSuccess()) {

                    onSuccess.execute();
                } else {

                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void getBoardsByIds(final double lat, final double lon, final Set<Long> ids, final TAction<List<Board>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Turns the set's text into a comma-separated path segment: {3, 7} prints as "[3,
                // 7]", removing "]" gives "[3, 7", removing spaces gives "[3,7", and substring(1)
                // leaves "3,7". The ids follow the set's iteration order. An empty set leaves an
                // empty segment.
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/collection/" + ids.toString().replaceAll("]", "").replaceAll(" ", "").substring(1) + "?lat=" + lat + "&lon=" + lon);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new BoardParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void getBoardsInLocation(final double lat, final double lon, final double range, final boolean isLimited, final boolean isSpecial, final TAction<List<Board>> onSuccess, final TAction onFail) {
        // Back-navigation shortcut: when the flag is set and the cache is not empty, the flag is
        // cleared and onSuccess runs at once on the caller's thread with the shared list. Clearing
        // the flag sends the next call to the network.
        if (RuntimeStatusManager.isFromBack() && BoardControllerApi.loadedBoards != null && BoardControllerApi.loadedBoards.size() > 0) {
            RuntimeStatusManager.setFromBack(false);
            onSuccess.execute(loadedBoards);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;
                // The limited endpoint takes no range, so range is ignored when isLimited is true.
                if (!isLimited) {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/boards?lat=" + lat + "&lon=" + lon + "&range=" + range + "&include_special=" + isSpecial);
                } else {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/limited?lat=" + lat + "&lon=" + lon + "&include_special=" + isSpecial);
                }
                if (remoteResponseString.isSuccess()) {
                    try {
                        // The body must be an object with a "boards" array. Malformed JSON or a
                        // missing key sends the raw message to onFail. The boards fetched here are
                        // not stored in loadedBoards.
                        JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                        List<Board> boards = new BoardParser().parse(jo.getJSONArray("boards").toString());
                        onSuccess.execute(boards);
                    } catch (JSONException e) {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }


    /**
     * Paging cursor: "0" asks for the first page, and null means no pages are left. After the
     * first request, only the server's "next" value or null replaces it, so a fresh instance
     * starts over from "0".
     */
    private String after = "0";
    /**
     * Set to true when a paging call starts and back to false on every exit path, including
     * failures. Callers read it through isLoadingNextPage() to avoid starting a second page load.
     */
    private boolean isLoadingNextPage = false;

    public synchronized void getBoardsInLocationWithPaging(final double lat, final double lon, final double range, final boolean includeSpecial, final TActionListReloader<List<Board>> onSuccess, final TAction onFail) {

        // The flag is set before the checks, so each early return below has to reset it.
        isLoadingNextPage = true;
        // Once the last page has been loaded, the method fails with the integer 0 instead of a
        // server message, because the raw TAction accepts any object.
        if (after == null) {
            isLoadingNextPage = false;
            onFail.execute(0);
            return;
        }
        // Uses the same cached shortcut as getBoardsInLocation, but passes true to tell the
        // listener the list came from the cache.
        if (RuntimeStatusManager.isFromBack() && BoardControllerApi.loadedBoards != null && BoardControllerApi.loadedBoards.size() > 0) {
            RuntimeStatusManager.setFromBack(false);
            isLoadingNextPage = false;
            onSuccess.execute(loadedBoards, true);
            return;

        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;
                // The include_special parameter is added only when it is true, giving
                // "&include_special=true"; when it is false the parameter is left out altogether.
                remoteResponseString = performHTTPGet(getBaseUrl() + "/boards?lat=" + lat + "&lon=" + lon + "&range=" + range + (!includeSpecial ? "" : "&include_special=" + includeSpecial) + "&after=" + after);
                if (remoteResponseString.isSuccess()) {
                    try {
                        JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                        isLoadingNextPage = false;
                        // The first page replaces the shared cache with a new list, and later
                        // pages append to it.
                        if (after.equals("0")) {
                            loadedBoards = new ArrayList<>();
                        }
                        // An absent "next", a JSON null or the text "null" ends paging by setting
                        // the cursor to null. The cursor moves before the boards array is parsed,
                        // so a parse failure after this point still leaves it advanced.
                        if (!jo.isNull("next") && !jo.getString("next").equals("null"))
                            after = jo.getString("next");
                        else {
                            after = null;
                        }
                        List<Board> boards = new BoardParser().parse(jo.getJSONArray("boards").toString());
                        loadedBoards.addAll(boards);
                        // Passes the whole accumulated list, not just this page, with false
                        // marking it as fresh from the network.
                        onSuccess.execute(loadedBoards, false);
                    } catch (JSONException e) {
                        isLoadingNextPage = false;
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else {
                    isLoadingNextPage = false;
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void getAdsInBoards(final Board board, final TAction<List<Ad>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;
                // The default and here-and-now boards use fixed path words instead of an id. The
                // default check comes first, so a board flagged as both uses the default path.
                if (board.isDefault() || board.isHereAndNow()) {
                    if (board.isDefault()) {
                        remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/default/ads");
                    } else {
                        remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/hereandnow/ads");
                    }
                } else {
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/" + board.getId() + "/ads");
                }
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new AdParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void getBoardById(final Long id, final TAction<Board> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/" + String.valueOf(id));
                if (remoteResponseString.isSuccess()) {
                    try {
                        // parseSingle can throw JSONException; that sends the raw body to onFail.
                        onSuccess.execute(new BoardParser().parseSingle(remoteResponseString.getMessage()));
                    } catch (JSONException e) {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void getHereAndNowAdsNowOnly(final TAction<List<Ad>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetches only the here-and-now ads that the server's happens_now endpoint
                // returns.
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/hereandnow/happens_now");
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new AdParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    public synchronized void getLastAdInBoard(final Board board, final TAction<Ad> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;
                // Chooses the path the same way getAdsInBoards does, but asks for the single
                // latest ad.
                if (board.isDefault() || board.isHereAndNow()) {
                    if (board.isDefault()) {
                        remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/default/last_ad");
                    } else {
                        remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/hereandnow/last_ad");
                    }
                } else
                    remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/" + board.getId() + "/last_ad");
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new AdParser().parseSingle(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * A null id creates a board with POST /boards, and a non-null id edits it with POST
     * /boards/{id}. onErr gets no detail, and onProgress may be null.
     */
    public synchronized void createOrEditBoard(final String inAppToken, final Long id, final String imageURL,
                                               final String title, final String description, final double lat,
                                               final double lon, final String address, final boolean everyBodyCanPost,
                                               final boolean shouldDisplayLocation, final Long categoryId,
                                               final Set<User> owners, final boolean isLocationlessBoard,
                                               final Date showBoardStartTime, final Date showBoardEndTime,
                                               final TAction<Board> onSuc, final Action onErr,
                                               final TAction<Float> onProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Emptying the shared cache first means the back-navigation shortcut finds
                // nothing, so it cannot return boards from before this change.
                BoardControllerApi.initLoadedBoards();
                final HttpPost httppost = new HttpPost(getBaseUrl() + "/boards" + (id != null ? "/" + id : "") + "");
                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                // RFC6532 mode together with the UTF-8 charset lets non-ASCII titles, descriptions
                // and addresses travel as UTF-8.
                multipartEntityBuilder.setMode(HttpMultipartMode.RFC6532);
                ContentType textContentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
                multipartEntityBuilder.setCharset(Charset.forName("UTF-8"));

                File file;
                try {
                    long length = 0;
                    if (imageURL != null) {
                        file = new File(imageURL.replace("file://", ""));
                        // The file is opened here. A missing file throws, and the catch below
                        // turns that into onErr.
                        multipartEntityBuilder.addPart("photo", new InputStreamBody(new BufferedInputStream(new FileInputStream(file)), "photo"));
                        length += file.length();
                    }
                    if (inAppToken != null) {
                        multipartEntityBuilder.addTextBody("in_app_token", "" + inAppToken, textContentType);
                    }
                    if (title != null) {
                        multipartEntityBuilder.addTextBody("title", "" + title, textContentType);
                    }
                    if (description != null) {
                        multipartEntityBuilder.addTextBody("description", "" + description, textContentType);
                    }
                    // The locationless flag, lat and lon are sent on every request, even for a
                    // locationless board.
                    multipartEntityBuilder.addTextBody("is_locationless_board", "" + isLocationlessBoard, textContentType);
                    multipartEntityBuilder.addTextBody("lon", "" + lon, textContentType);
                    multipartEntityBuilder.addTextBody("lat", "" + lat, textContentType);
                    if (address != null) {
                        multipartEntityBuilder.addTextBody("address", "" + address, textContentType);
                    }
                    multipartEntityBuilder.addTextBody("every_body_can_post", "" + everyBodyCanPost, textContentType);
                    multipartEntityBuilder.addTextBody("should_display_location", "" + shouldDisplayLocation, textContentType);
                    if (showBoardStartTime != null) {

                        multipartEntityBuilder.addTextBody("show_board_start_time", "" + BoardControllerApi.this.formatToDateToSendWithoutGMTFix(showBoardStartTime), textContentType);
                    }

                    if (showBoardEndTime != null) {

                        multipartEntityBuilder.addTextBody("show_board_end_time", "" + BoardControllerApi.this.formatToDateToSend(showBoardEndTime), textContentType);
                    }

                    if (categoryId != null) {
                        multipartEntityBuilder.addTextBody("category", "" + String.valueOf(categoryId), textContentType);
                    }

                    // owners must not be null; iterating a null set throws inside the try and ends
                    // in onErr. Null users and ids of zero or below are skipped, and the HashSet
                    // removes duplicate ids.
                    Set<String> ownerArray = new HashSet<>();
                    for (User u : owners) {
                        if (u != null && u.getId() > 0) ownerArray.add("" + u.getId());
                    }
                    if (ownerArray != null) {
                        // Removes the brackets from the set's text: {"12","5"} prints as "[12, 5]"
                        // and is sent as "12, 5", in no fixed order. An empty set sends an empty
                        // string.
                        multipartEntityBuilder.addTextBody("owners", "" + ownerArray.toString().substring(1, ownerArray.toString().length() - 1), textContentType);
                    }
                    final long finalLength = length;
                    // Scales the wrapper's progress value against the file length plus 2500. For
                    // example, a 97500-byte file makes the divisor 100000, so a progress of 50000
                    // reports 50. With no image the divisor is 2500.
                    ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {

                        @Override
                        public void progress(float progress) {
                            RLog.d("YO", "--- > --- >" + progress);
                            if (onProgress != null)
                                onProgress.execute((progress / (finalLength + (long) 2500)) * 100);
                        }
                    };


                    // The wrapper reports progress while the built multipart entity is written to
                    // the connection.
                    httppost.setEntity(new ProgressHttpEntityWrapper(multipartEntityBuilder.build(), progressCallback));
                    RLog.d("HTTPsss", "ServerApi.createOrEditBoard Sendinf Request");

                    // This call blocks the worker thread until the server replies.
                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream content = response.getEntity().getContent();

                    String strResponse = convertStreamToString(content);
                    RLog.d("HTTPsss", "Got createOrEditBoard " + strResponse);
                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, goes to onErr.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

                        onErr.execute();
                    } else {
                        // A success body that is not a JSON object throws and falls through to
                        // onErr.
                        JSONObject jo = new JSONObject(strResponse);

                        onSuc.execute(new BoardParser().parseSingleFromJO(jo));
                    }

                } catch (Exception e) {

                    // Any failure here, whether I/O, JSON, a missing file or null owners, ends in
                    // onErr with no message.
                    onErr.execute();
                }

            }
        }).start();
    }

    /**
     * The bitmap is compressed to JPEG at quality 60 entirely in memory and sent as the "image"
     * part.
     */
    public synchronized void uploadBoardPhoto(final long id, final Bitmap image, final TAction<String> sucAction, final TAction<String> failAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpPost httppost = new HttpPost(getBaseUrl() + "/boards/" + id + "/photo");
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    image.compress(Bitmap.CompressFormat.JPEG, 60, bos);
                    byte[] imageBytes = bos.toByteArray();
                    entity.addPart("image", new ByteArrayBody(imageBytes, "image"));
                    httppost.setEntity(entity);

                    HttpResponse response = getHTTPClient().execute(httppost);
                    InputStream content = response.getEntity().getContent();

                    String strResponse = convertStreamToString(content);
                    RLog.d("HTTPsss", "sendImportedLead" + strResponse);
                    // A status other than 200 passes the response body to failAction. An exception
                    // passes e.getMessage(), which can be null.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        failAction.execute(strResponse);
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.uploadUserPhoto: " + getBaseUrl() + "/auth/user/image");
                    } else {
                        sucAction.execute(strResponse);
                        RLog.d("HTTPsss", "ServerApi.uploadUserPhoto success " + strResponse);
                    }
                } catch (Exception e) {
                    failAction.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.uploadUserPhoto exception : " + e.getMessage());
                }
            }
        }).start();
    }

    public String getGeneralBoardPicUrl() {

        return "drawable://2130837855";
    }

    public boolean isLoadingNextPage() {
        return isLoadingNextPage;
    }

    /**
     * Records the current time in milliseconds into the shared timestamp.
     */
    public static void setPreventCacheForTenSecondsSinceGivenTimestamp() {
        BoardControllerApi.preventCacheForTenSecondsSinceGivenTimestamp = new Date().getTime();
    }

    /**
     * This network fetch does not update the static blockedBoards list; the result has to go
     * through setBlockedBoards for getBlockedBoards() to return it.
     */
    public synchronized void getBlockedBoards(final String inAppToken, final TAction<List<Board>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/blocked?in_app_token=" + inAppToken);
                if (remoteResponseString.isSuccess()) {
                    onSuccess.execute(new BoardParser().parse(remoteResponseString.getMessage()));
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }

    /**
     * This method is not synchronized and keeps no cursor of its own. The caller passes back the
     * "next" value from the previous success, or "0" for the first page, which sends no after
     * parameter. after must not be null.
     */
    public void getPageableAdsInBoards(final Board board, final double lat, final double lon, final String after, final TAction2Params<List<Ad>, String> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteResponseString remoteResponseString;
                if (board.isDefault() || board.isHereAndNow()) {
                    if (board.isDefault()) {
                        if (after.equals("0")) {
                            remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/default/ads_pageable?lat=" + lat + "&lon=" + lon);
                        } else {
                            remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/default/ads_pageable?after=" + after + "&lat=" + lat + "&lon=" + lon);
                        }
                    } else {
                        if (after.equals("0")) {
                            remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/hereandnow/ads_pageable?lat=" + lat + "&lon=" + lon);
                        } else {
                            remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/hereandnow/ads_pageable?after=" + after + "&lat=" + lat + "&lon=" + lon);
                        }
                    }
                } else {
                    if (after.equals("0")) {
                        remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/" + board.getId() + "/ads_pageable?lat=" + lat + "&lon=" + lon);
                    } else {
                        remoteResponseString = performHTTPGet(getBaseUrl() + "/boards/" + board.getId() + "/ads_pageable?after=" + after + "&lat=" + lat + "&lon=" + lon);
                    }
                }
                if (remoteResponseString.isSuccess()) {
                    if (remoteResponseString.isSuccess()) {
                        try {
                            JSONObject jo = new JSONObject(remoteResponseString.getMessage());
                            JSONArray adsArray = jo.getJSONArray("ads");
                            // A missing "next" key throws JSONException and goes to onFail. The
                            // value is passed to the caller unchanged, for use as the next after.
                            String next = jo.getString("next");
                            onSuccess.execute(new AdParser().parse(adsArray.toString()), next);
                        } catch (JSONException e) {
                            onFail.execute(remoteResponseString.getMessage());
                            // The return comes after onFail, so nothing else runs for a response
                            // that fails to parse.
                            return;
                        }
                    } else {
                        onFail.execute(remoteResponseString.getMessage());
                    }
                } else {
                    onFail.execute(remoteResponseString.getMessage());
                }
            }
        }).start();
    }
}
