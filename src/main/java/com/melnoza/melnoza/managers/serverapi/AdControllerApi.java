/*
 * Client calls for ads, their comments and reports against a REST server, using the base URL, HTTP
 * client and request helpers inherited from AbstractServerControllerConnector. Each public method
 * starts a new thread and returns at once, so the request, the parsing and the callbacks all run
 * on that background thread, never on the caller's. Reads and deletes go through performHTTPGet or
 * performHTTPDelete and branch on RemoteResponseString.isSuccess: on success the body goes to
 * AdParser or CommentParser, otherwise the message goes to the fail callback. Writes build an
 * HttpPost by hand, as multipart for ads and comments or as a URL-encoded form for reports, and
 * judge success by the status code. The class declares no fields, so calls share no state here.
 */
package com.melnoza.melnoza.managers.serverapi;

import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Comment;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.RemoteResponseString;
import com.melnoza.melnoza.parsers.AdParser;
import com.melnoza.melnoza.parsers.CommentParser;
import com.melnoza.melnoza.utils.RLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * The synchronized modifier on every method holds the instance lock only while a thread is created
 * and started, so concurrent requests still overlap once their threads are running.
 */
public class AdControllerApi extends AbstractServerControllerConnector {

    /*
    * Delete an Ad by its ID
    * */
    public synchronized void deleteAnAd(final String inAppToken, final long id, final Action onSuccess, final TAction onFail) {
        // Work is moved off the caller's thread; onSuccess and onFail are invoked from this new
        // thread, so callers that touch UI state must switch threads themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is concatenated into the query string unchanged, and the id becomes a
                // path segment, e.g. id 42 gives /ads/42?in_app_token=....
                RemoteResponseString s = performHTTPDelete(getBaseUrl() + "/ads/" + id + "?in_app_token=" + inAppToken);
                if (s.isSuccess()) {
                    onSuccess.execute();
                } else {
                    onFail.execute(s.getMessage());
                }
            }
        }).start();
    }

    /*
    * Retrieve a List of ADs by all their IDs
    * */
    public synchronized void getAdsByIds(final Set<Long> ids, final TAction<List<Ad>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Builds a comma list from the Set's toString: [3, 7, 12] loses "]" to give "[3,
                // 7, 12", loses spaces to give "[3,7,12", and substring(1) drops the bracket,
                // giving /ads/collection/3,7,12. An empty set becomes "[" and then "", so the path
                // ends at /ads/collection/. Order follows the set's iteration order.
                RemoteResponseString s = performHTTPGet(getBaseUrl() + "/ads/collection/"+(ids.toString().replaceAll("]","").replaceAll(" ","").substring(1)));

                if (s.isSuccess()) {
                    // A fresh AdParser turns the whole response body into the list handed to
                    // onSuccess.
                    List<Ad> ads = new AdParser().parse(s.getMessage());
                    onSuccess.execute(ads);

                } else {
                    onFail.execute(s.getMessage());
                }
            }
        }).start();
    }

    /*
    * Retrieve the Complete list of ADs in an certain range
    *
    * If isLimited is true the limited endpoint is queried without a range
    * */
    public synchronized void getAdsInLocation(final double lat, final double lon, final double range, final boolean isLimited, final TAction<List<Ad>> onSuccess, final TAction onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                RemoteResponseString s;

                // The limited endpoint receives only lat and lon, so range is ignored whenever
                // isLimited is true.
                if (isLimited){
                    s = performHTTPGet(getBaseUrl() + "/ads/limited?lat=" + lat + "&lon=" + lon);
                }else{
                    // Coordinates and range are appended through Java's default double-to-text
                    // conversion, e.g. 48.1 becomes "48.1".
                    s = performHTTPGet(getBaseUrl() + "/ads?lat=" + lat + "&lon=" + lon + "&range=" + range);
                }

                if (s.isSuccess()) {
                    List<Ad> ads = new AdParser().parse(s.getMessage());
                    onSuccess.execute(ads);

                } else {
                    onFail.execute(s.getMessage());
                }
            }
        }).start();
    }


    /*
    * Create a new Ad, or edit an existing one when id is set, uploading its media as multipart
    * */
    public synchronized void createOrEditAdUsingImageUrl(final String inAppToken, final Long id, final Long boardId, final String phone,
                                                         final String website, final String email, final Set<String> tags, final String title, final List<MediaURLAndType> mediaList,
                                                         final String address, final Boolean shouldDisplayLocation, final Date showAdStartTime, final Date showAdEndTime, final Date eventStartTime,
                                                         final Date eventEndTime, final Integer eventShouldRepeat, final String description, final Boolean everyBodyCanPost, final Double lat, final Double lon, final TAction<Ad> onSuc, final TAction<String> onErr, final TAction<Float> onProgress) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A null id posts to /ads to create an ad; any id posts to /ads/{id} to edit that
                // ad, e.g. id 9 gives /ads/9.
                HttpPost httppost = new HttpPost(getBaseUrl() + "/ads" + ((id != null) ? ("/" + id) : ""));


                MultipartEntityBuilder b = MultipartEntityBuilder.create();
                ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
                // RFC6532 mode with a UTF-8 charset lets non-ASCII text appear in part headers,
                // and every text field below uses the text/plain UTF-8 content type built above.
                b.setMode(HttpMultipartMode.RFC6532);
                b.setCharset(Charset.forName("UTF-8"));

                try {

                    // Sums the on-disk length of every real file added, and later serves as the
                    // denominator for the progress percentage.
                    long totalSizeOfFiles = 0; //per byte needed


                    // Stays 0 when there is no media; otherwise it is set to one past the last
                    // assigned order found below.
                    int nextImgOrderNr = 0;
                    if (mediaList != null && !mediaList.isEmpty()) {
                        //Find the last assigned Content Order Nr, scanning from the end
                        int i = mediaList.size() - 1;
                        nextImgOrderNr = -1;
                        // Walks back from the last item until one has an order other than -1.
                        // Example: orders [0, 1, -1, -1] read -1, -1, then 1 and stop, so the next
                        // number is 2. If every order is -1 the loop ends at -1 and the increment
                        // yields 0.
                        while (i >= 0 && nextImgOrderNr == -1) {
                            nextImgOrderNr = mediaList.get(i).getOrder();
                            i--;
                        }
                        nextImgOrderNr++;


                        // Each item adds one or two parts, all under the field name "files"; the
                        // server tells them apart by file names of the form photo_N or video_N,
                        // where N is the item's order, or the running next number when the order
                        // is -1.
                        for (MediaURLAndType mediaURLAndType : mediaList) {
                            // Type 0 items are sent as photo parts; every other type takes the
                            // video branch below.
                            if (mediaURLAndType.getType() == 0) {
                                if (mediaURLAndType.getImageUrl() != null) {
                                    File fileB = new File(mediaURLAndType.getImageUrl().replace("file://", ""));
                                    if (mediaURLAndType.getOrder() != -1) {
                                        b.addPart("files", new InputStreamBody(new BufferedInputStream(new FileInputStream(fileB)), "photo_" + mediaURLAndType.getOrder()));
                                    } else {
                                        b.addPart("files", new InputStreamBody(new BufferedInputStream(new FileInputStream(fileB)), "photo_" + nextImgOrderNr));
                                        // Only items without an order consume the running number,
                                        // e.g. with next at 2 two unordered photos become photo_2
                                        // and photo_3.
                                        nextImgOrderNr++;
                                    }
                                    totalSizeOfFiles += fileB.length();
                                } else {
                                    //Potential future Photo
                                    if (mediaURLAndType.getOrder() != -1) {
                                        // An item without an image URL still adds an empty part,
                                        // so its photo_N slot is present in the request.
                                        b.addPart("files", new InputStreamBody(new ByteArrayInputStream(new byte[]{}), "photo_" + mediaURLAndType.getOrder()));
                                    } else {
                                        b.addPart("files", new InputStreamBody(new ByteArrayInputStream(new byte[]{}), "photo_" + nextImgOrderNr));
                                        nextImgOrderNr++;
                                    }
                                }
                            } else {
                                //Must have VideoURL!
                                if (mediaURLAndType.getImageUrl() != null) {
                                    //has alrdy potential thumb! caus was already sent
                                    File fileB = new File(mediaURLAndType.getImageUrl().replace("file://", ""));
                                    // Thumbnail and video share one number: for an unordered item
                                    // with next at 2 this sends photo_2 and then video_2.
                                    if (mediaURLAndType.getOrder() != -1) {

                                        b.addPart("files", new InputStreamBody(new BufferedInputStream(new FileInputStream(fileB)), "photo_" + mediaURLAndType.getOrder()));
                                    } else {
                                        b.addPart("files", new InputStreamBody(new BufferedInputStream(new FileInputStream(fileB)), "photo_" + nextImgOrderNr));
                                    }
                                    totalSizeOfFiles += fileB.length();


                                    //and already has Vid!
                                    fileB = new File(mediaURLAndType.getVideoUrl().replace("file://", ""));
                                    if (mediaURLAndType.getOrder() != -1) {

                                        b.addPart("files", new InputStreamBody(new BufferedInputStream(new FileInputStream(fileB)), "video_" + mediaURLAndType.getOrder()));
                                    } else {
                                        b.addPart("files", new InputStreamBody(new BufferedInputStream(new FileInputStream(fileB)), "video_" + nextImgOrderNr));
                                    }
                                    // The running number advances after each video pair whether or
                                    // not it was used for the names, unlike the photo branch,
                                    // which advances only for unordered items.
                                    nextImgOrderNr++;
                                    totalSizeOfFiles += fileB.length();
                                } else {
                                    //Since we have no Image :(
                                    if (mediaURLAndType.getOrder() != -1) {
                                        // With no thumbnail only an empty video_N part is sent,
                                        // and no bytes are added to the size total.
                                        b.addPart("files", new InputStreamBody(new ByteArrayInputStream(new byte[]{}), "video_" + mediaURLAndType.getOrder()));
                                    } else {
                                        b.addPart("files", new InputStreamBody(new ByteArrayInputStream(new byte[]{}), "video_" + nextImgOrderNr));
                                    }
                                    nextImgOrderNr++;
                                }
                            }
                        }
                    }

                    // Every text field below is added only when its argument is non-null, so an
                    // edit can send just the fields being changed.
                    if (inAppToken != null) {
                        b.addTextBody("in_app_token", inAppToken, contentType);
                    }
                    // A board is sent only for a positive id; zero or negative ids are left out
                    // like null.
                    if (boardId != null && boardId > 0) {
                        b.addTextBody("board", "" + String.valueOf(boardId), contentType);
                    }
                    if (phone != null) {
                        b.addTextBody("phone", phone, contentType);
                    }
                    if (website != null) {
                        b.addTextBody("website", website, contentType);
                    }
                    if (email != null) {
                        b.addTextBody("email", email, contentType);
                    }
                    if (title != null) {
                        b.addTextBody("title", title, contentType);
                    }
                    if (address != null) {
                        b.addTextBody("address", address, contentType);
                    }
                    if (shouldDisplayLocation != null) {
                        b.addTextBody("should_display_location", "" + String.valueOf(shouldDisplayLocation), contentType);
                    }
                    if (showAdStartTime != null) {
                        // The display start time goes through formatToDateToSendWithoutGMTFix,
                        // while the other three dates use formatToDateToSend.
                        b.addTextBody("show_ad_start_time", "" + formatToDateToSendWithoutGMTFix(showAdStartTime), contentType);
                    }
                    if (showAdEndTime != null) {
                        b.addTextBody("show_ad_end_time", "" + formatToDateToSend(showAdEndTime), contentType);
                    }
                    if (eventStartTime != null) {
                        b.addTextBody("event_start_time", "" + formatToDateToSend(eventStartTime), contentType);
                    }
                    if (eventEndTime != null) {
                        b.addTextBody("event_end_time", "" + formatToDateToSend(eventEndTime), contentType);
                    }
                    if (eventShouldRepeat != null) {
                        b.addTextBody("event_should_repeat", "" + String.valueOf(eventShouldRepeat), contentType);
                    }
                    if (lon != null) {
                        b.addTextBody("lon", "" + String.valueOf(lon), contentType);
                    }
                    if (lat != null) {
                        b.addTextBody("lat", "" + String.valueOf(lat), contentType);
                    }
                    if (everyBodyCanPost != null) {
                        b.addTextBody("everybody_can_post", "" + String.valueOf(everyBodyCanPost), contentType);
                    }
                    if (description != null) {
                        b.addTextBody("description", description, contentType);
                    }

                    if (tags != null) {
                        // Sends the tags as the Set's toString without its brackets: {"a", "b"}
                        // becomes "a, b", and an empty set sends an empty string.
                        b.addTextBody("tags", tags.toString().substring(1, tags.toString().length() - 1), contentType);
                    }

                    // The running total is copied into a final local because the anonymous
                    // callback below can only capture final variables.
                    final long finalLength = totalSizeOfFiles;

                    ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                        @Override
                        public void progress(float progress) {
                            RLog.d("YO", "--- > --- >" + (progress));
                            if (onProgress != null) {
                                // Scales the wrapper's progress value by the file total plus 2500
                                // and multiplies by 100. Example: with 7500 bytes of files, a
                                // progress of 5000 reports 5000 / 10000 * 100 = 50. No progress
                                // callback is made when onProgress is null.
                                onProgress.execute((progress / (finalLength + 2500)) * 100f);
                            }

                        }
                    };

                    // Wrapping the built multipart entity in ProgressHttpEntityWrapper makes
                    // progressCallback fire while the body is written during execute.
                    httppost.setEntity(new ProgressHttpEntityWrapper(b.build(), progressCallback));


                    RLog.d("HTTPsss", "ServerApi.createOrEditAd SendingRequest");
                    // Blocks this background thread until the server answers; the body is read
                    // fully before the status is checked.
                    HttpResponse response = getHTTPClient().execute(httppost);
                    HttpEntity httpEntity = response.getEntity();
                    InputStream stream = httpEntity.getContent();

                    String contentString = convertStreamToString(stream);

                    RLog.d("HTTPsss", "Got createOrEditAd " + contentString);

                    // Only status 200 counts as success, and on failure the body read above is not
                    // passed on, only the fixed message.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        onErr.execute("No OK Error");
                    } else {
                        // A 200 body is parsed as a single Ad and handed to onSuc.
                        Ad ad = new AdParser().parseSingle(contentString);
                        onSuc.execute(ad);
                    }

                } catch (Exception e) {
                    // Any exception ends here, including a failing file stream, a parse error or
                    // one thrown by onSuc itself, so a caller can see onSuc start and then onErr
                    // receive the generic message.
                    onErr.execute("SYSTEM ERROR");
                }
            }
        }).start();
    }

    /*
    * Post a Comment at an Ad
    * */
    public synchronized void postAComment(final String inAppToken, final Long adId, final String text, final Boolean everyBodyCanSee, final TAction<String> onSuccess, final TAction<String> onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // String.valueOf turns a null adId into the text "null" in the path.
                HttpPost httppost = new HttpPost(getBaseUrl() + "/ads/" + String.valueOf(adId) + "/comments");

                try {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                    // Comments use the older MultipartEntity class in BROWSER_COMPATIBLE mode
                    // rather than the builder used for ads; each field is still a UTF-8 text/plain
                    // part.
                    MultipartEntity b = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                    if (inAppToken != null) {
                        b.addPart("in_app_token", new StringBody(inAppToken, "text/plain", Charset.forName("UTF-8")));
                    }
                    if (text != null) {
                        b.addPart("text", new StringBody(text, "text/plain", Charset.forName("UTF-8")));
                    }
                    // The Boolean is sent as "true" or "false" only when it is non-null.
                    if (everyBodyCanSee != null) {
                        b.addPart("everybody_can_see", new StringBody("" + String.valueOf(everyBodyCanSee), "text/plain", Charset.forName("UTF-8")));

                    }

                    httppost.setEntity(b);

                    HttpResponse response = getHTTPClient().execute(httppost);
                    HttpEntity httpEntity = response.getEntity();
                    InputStream stream = httpEntity.getContent();

                    RLog.d("HTTPsss", "Got addBoardToFavorites request");

                    String contentString = convertStreamToString(stream);

                    // Both 200 and 201 count as success here; any other status calls onFail and
                    // logs the URL with the response body.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK &&
                            response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                        onFail.execute("Error addBoardToFavorites");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.addBoardToFavorites: " + getBaseUrl() + "/ads/" + String.valueOf(adId) + "/comments " + contentString);
                    } else {
                        // onSuccess receives a constant string rather than the server body, so
                        // callers learn only that the post succeeded.
                        onSuccess.execute("Favorite");
                        RLog.d("HTTPsss", "ServerApi.postAComment success : " + contentString);
                    }

                } catch (Exception e) {
                    // The exception's message is passed through and may itself be null.
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.postAComment exception : " + e.getMessage());
                }
            }
        }).start();
    }


    /*
    * Retrieve a List of All comments from an ad
    * */
    public synchronized void getComments(final String inAppToken, final Long adId, final TAction<List<Comment>> onSuccess, final TAction<String> onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                RemoteResponseString s;

                // The token is appended only when it is non-null and non-empty; otherwise the
                // comments are requested without it.
                if (inAppToken == null || inAppToken.isEmpty()) {
                    s = performHTTPGet(getBaseUrl() + "/ads/" + String.valueOf(adId) + "/comments");
                } else {
                    s = performHTTPGet(getBaseUrl() + "/ads/" + String.valueOf(adId) + "/comments?in_app_token=" + inAppToken);
                }

                if (s.isSuccess()) {
                    // A fresh CommentParser turns the body into the list handed to onSuccess.
                    List<Comment> comments = new CommentParser().parse(s.getMessage());
                    onSuccess.execute(comments);

                } else {
                    onFail.execute(s.getMessage());
                }
            }
        }).start();
    }


    /*
    * Retrieve an Ad by its ID
    * */
    public synchronized void getAdById(final Long adId, final TAction<Ad> onSuccess, final TAction<String> onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null adId would request /ads/null, since String.valueOf renders null as text.
                RemoteResponseString s = performHTTPGet(getBaseUrl() + "/ads/" + String.valueOf(adId));
                if (s.isSuccess()) {
                    // Unlike the list queries, the body is parsed with parseSingle into one Ad.
                    Ad ad = new AdParser().parseSingle(s.getMessage());
                    onSuccess.execute(ad);
                } else {
                    onFail.execute(s.getMessage());
                }
            }
        }).start();
    }


    /*
    * Report an Ad, optionally asking to block its user in the board
    * */
    public synchronized void postAReport(final String inAppToken, final Boolean shouldBlockUserInBoard, final Long adId, final TAction<String> onSuccess, final TAction<String> onFail) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpPost httppost = new HttpPost(getBaseUrl() + "/ads/" + String.valueOf(adId) + "/report");

                try {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    // Both fields are always sent; the "" + concatenation turns a null token or a
                    // null Boolean into the text "null" rather than leaving the field out.
                    nameValuePairs.add(new BasicNameValuePair("in_app_token", "" + inAppToken));
                    nameValuePairs.add(new BasicNameValuePair("should_block_user_in_board", "" + String.valueOf(shouldBlockUserInBoard)));

                    // Unlike the ad and comment posts, the report is sent as a URL-encoded form
                    // body.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = getHTTPClient().execute(httppost);
                    HttpEntity httpEntity = response.getEntity();
                    InputStream stream = httpEntity.getContent();

                    RLog.d("HTTPsss", "Got postAReport request");

                    String contentString = convertStreamToString(stream);

                    // As with comments, 200 or 201 is success and any other status logs the body
                    // and calls onFail with a fixed message.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK &&
                            response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                        onFail.execute("Error addBoardToFavorites");
                        RLog.d("HTTPsss", "GOT RESPONSE!=HttpStats.SC_OK @ ServerApi.postAReport: " + getBaseUrl() + "/ads/" + String.valueOf(adId) + "/report " + contentString);
                    } else {
                        onSuccess.execute("Favorite");
                        RLog.d("HTTPsss", "ServerApi.postAReport success : " + contentString);
                    }

                } catch (Exception e) {
                    // Network or stream errors reach onFail only as the exception message, which
                    // may be null.
                    onFail.execute(e.getMessage());
                    RLog.d("HTTPsss", "ServerApi.postAReport exception : " + e.getMessage());
                }
            }
        }).start();
    }

}
