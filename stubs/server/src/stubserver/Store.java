// Replacement of the app's backend for local runs and tests, written from the app's calls:
// the in-memory data (users, tokens, boards, ads, media files, comments, notifications) and its JSON as the app's
// parsers read it. Times are epoch milliseconds.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    static final double RANGE_KM = 30;
    static final long DAY = 24L * 60 * 60 * 1000;

    static final class User {
        long id;
        boolean facebook, blockNotifications;
        String userName, password, deviceToken;
        String firstName = "", lastName = "", phone = "", email = "", website = "";
        Long photo, cover;
        final Set<Long> favoriteBoards = new LinkedHashSet<>();
        final Set<Long> favoriteAds = new LinkedHashSet<>();
    }

    static final class Board {
        long id;
        String title = "", description = "", address = "";
        double lat, lon;
        boolean locationless, everyBodyCanPost = true, shouldDisplayLocation = true;
        Long showStart, showEnd, category, pic;
        Set<Long> owners = new LinkedHashSet<>();
        final Set<Long> blocked = new HashSet<>();
    }

    static final class Media {
        Long image, video;
    }

    static final class Ad {
        long id, owner, updated;
        Long board, showStart, showEnd, eventStart, eventEnd;
        String title = "", description = "", address = "", phone = "", website = "", email = "";
        double lat, lon;
        boolean shouldDisplayLocation = true, everyBodyCanComment = true;
        int repeat;
        List<String> tags = new ArrayList<>();
        List<Media> media = new ArrayList<>();
    }

    static final class Comment {
        long id, ad, user, time;
        String text;
        boolean everybodyCanSee;
    }

    static final class Note {
        long id, user, actor, objectId, time;
        int type;
        String title, text;
        Long pic;
        boolean read, seen;
    }

    static final class Report {
        long ad, reporter;
        boolean block;
    }

    static final class Blob {
        final byte[] data;
        final String type;

        Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Board> boards = new LinkedHashMap<>();
    final Map<Long, Ad> ads = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Note> notes = new ArrayList<>();
    final List<Report> reports = new ArrayList<>();
    final Map<Long, Blob> blobs = new HashMap<>();
    final Set<String> gcmIds = new HashSet<>();
    final JSONObject settings;
    final JSONArray categories;
    private long lastId;
    String base = "";

    Store() {
        try {
            JSONObject data = new JSONObject(resource("/stubserver-settings.json"));
            settings = data.getJSONObject("settings");
            categories = data.getJSONArray("categories");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String resource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One id sequence for every kind keeps ids small, positive and unique. */
    long nextId() {
        return ++lastId;
    }

    Long blob(byte[] data, String type) {
        long id = nextId();
        blobs.put(id, new Blob(data, type));
        return id;
    }

    String url(Long blob) {
        return base + "/files/" + blob;
    }

    // ---- rules ----

    static boolean shown(Long start, Long end, long now) {
        return (start == null || start <= now) && (end == null || now <= end);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Start and end of the ad's event occurrence that ends now or later (repeated every repeat days). */
    static long[] occurrence(Ad a, long now) {
        long start = a.eventStart, end = a.eventEnd != null ? a.eventEnd : a.eventStart;
        if (a.repeat > 0 && end < now) {
            long period = a.repeat * DAY, k = (now - end) / period + 1;
            start += k * period;
            end += k * period;
        }
        return new long[]{start, end};
    }

    List<Ad> adsOfBoard(long board, Double lat, Double lon, long now) {
        List<Ad> list = new ArrayList<>();
        for (Ad a : ads.values()) {
            if (!shown(a.showStart, a.showEnd, now)) continue;
            if (board == -1) {
                if (a.eventStart == null || occurrence(a, now)[1] < now) continue;
            } else if (board == 0 ? a.board != null : a.board == null || a.board != board) {
                continue;
            }
            if (board <= 0 && lat != null && lon != null && km(lat, lon, a.lat, a.lon) > RANGE_KM) continue;
            list.add(a);
        }
        if (board == -1) sortByNextEvent(list, now);
        else Collections.reverse(list);
        return list;
    }

    List<Ad> happeningNow(long now) {
        List<Ad> list = new ArrayList<>();
        for (Ad a : ads.values()) {
            if (a.eventStart == null || !shown(a.showStart, a.showEnd, now)) continue;
            long[] o = occurrence(a, now);
            if (o[0] <= now && now < o[1]) list.add(a);
        }
        sortByNextEvent(list, now);
        return list;
    }

    private static void sortByNextEvent(List<Ad> list, final long now) {
        Collections.sort(list, new Comparator<Ad>() {
            @Override
            public int compare(Ad a, Ad b) {
                return Long.compare(occurrence(a, now)[0], occurrence(b, now)[0]);
            }
        });
    }

    static void sortByDistance(List<Board> list, final double lat, final double lon) {
        Collections.sort(list, new Comparator<Board>() {
            @Override
            public int compare(Board a, Board b) {
                return Double.compare(a.locationless ? 0 : km(lat, lon, a.lat, a.lon), b.locationless ? 0 : km(lat, lon, b.lat, b.lon));
            }
        });
    }

    /** Shown boards within range km, and the boards without a location; nearest first. */
    List<Board> boardsNear(double lat, double lon, double range, long now) {
        List<Board> list = new ArrayList<>();
        for (Board b : boards.values()) {
            if (shown(b.showStart, b.showEnd, now) && (b.locationless || km(lat, lon, b.lat, b.lon) <= range)) list.add(b);
        }
        sortByDistance(list, lat, lon);
        return list;
    }

    Set<String> tagsOfBoard(Board b, long now) {
        Set<String> tags = new TreeSet<>();
        for (Ad a : adsOfBoard(b.id, null, null, now)) tags.addAll(a.tags);
        return tags;
    }

    void notify(long user, long actor, int type, long objectId, String title, String text, Long pic) {
        if (user == actor || !users.containsKey(user)) return;
        Note n = new Note();
        n.id = nextId();
        n.user = user;
        n.actor = actor;
        n.type = type;
        n.objectId = objectId;
        n.title = title;
        n.text = text;
        n.pic = pic;
        n.time = System.currentTimeMillis();
        notes.add(n);
    }

    static Long firstImage(Ad a) {
        return a.media.isEmpty() ? null : a.media.get(0).image;
    }

    String name(long user) {
        User u = users.get(user);
        return u == null ? "" : (u.firstName + (u.lastName.isEmpty() ? "" : " " + u.lastName));
    }

    // ---- JSON as the app's parsers read it ----

    JSONObject userJson(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("firstName", u.firstName);
        o.put("lastName", u.lastName);
        o.put("outerUserId", u.userName);
        if (u.photo != null) o.put("profilePicture", base + "/users/" + u.id + "/photo");
        if (u.cover != null) o.put("coverPicture", base + "/users/" + u.id + "/cover");
        o.put("phone", u.phone);
        o.put("email", u.email);
        o.put("website", u.website);
        o.put("blockNotifications", u.blockNotifications);
        return o;
    }

    JSONObject boardJson(Board b, boolean withAd) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        o.put("id", b.id);
        o.put("title", b.title);
        o.put("description", b.description);
        o.put("everyBodyCanPostAnAd", b.everyBodyCanPost);
        o.put("picUrl", b.pic == null ? JSONObject.NULL : url(b.pic));
        o.put("address", b.address);
        o.put("lat", b.lat);
        o.put("lon", b.lon);
        o.put("locationlessBoard", b.locationless);
        o.put("shouldDisplayLocation", b.shouldDisplayLocation);
        JSONArray owners = new JSONArray();
        for (long id : b.owners) {
            if (users.containsKey(id)) owners.put(userJson(users.get(id)));
        }
        o.put("owners", owners);
        o.put("tags", new JSONArray(tagsOfBoard(b, now)));
        if (b.category != null) {
            for (int i = 0; i < categories.length(); i++) {
                if (categories.getJSONObject(i).getLong("id") == b.category) o.put("category", categories.getJSONObject(i));
            }
        }
        if (b.showStart != null) o.put("showBoardStartTime", b.showStart);
        if (b.showEnd != null) o.put("showBoardEndTime", b.showEnd);
        if (withAd) {
            List<Ad> list = adsOfBoard(b.id, null, null, now);
            if (!list.isEmpty()) o.put("ad", adJson(list.get(0), false));
        }
        return o;
    }

    /** The default board (0) and the here-and-now board (-1), placed at the caller's position. */
    JSONObject specialBoardJson(long id, double lat, double lon) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", id == 0 ? "General board" : "Events here and now");
        o.put("description", "");
        o.put("everyBodyCanPostAnAd", true);
        o.put("picUrl", JSONObject.NULL);
        o.put("address", "");
        o.put("lat", lat);
        o.put("lon", lon);
        o.put("locationlessBoard", false);
        o.put("owners", new JSONArray());
        List<Ad> list = adsOfBoard(id, lat, lon, System.currentTimeMillis());
        if (!list.isEmpty()) o.put("ad", adJson(list.get(0), false));
        return o;
    }

    JSONObject adJson(Ad a, boolean withBoard) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject o = new JSONObject();
        o.put("id", a.id);
        o.put("title", a.title);
        o.put("description", a.description);
        o.put("address", a.address);
        o.put("phone", a.phone);
        o.put("website", a.website);
        o.put("email", a.email);
        o.put("lat", a.lat);
        o.put("lon", a.lon);
        o.put("everyBodyCanComment", a.everyBodyCanComment);
        o.put("shouldDisplayLocation", a.shouldDisplayLocation);
        o.put("updatedTime", a.updated);
        if (a.showStart != null) o.put("showAdStartTime", a.showStart);
        if (a.showEnd != null) o.put("showAdEndTime", a.showEnd);
        if (a.eventStart != null) {
            long[] next = occurrence(a, now);
            o.put("eventStartTime", a.eventStart);
            if (a.eventEnd != null) o.put("eventEndTime", a.eventEnd);
            o.put("repeatInterval", a.repeat);
            o.put("nextEventOccurrence", next[0]);
            o.put("eventHappensNow", next[0] <= now && now < next[1]);
        }
        JSONArray media = new JSONArray();
        for (Media m : a.media) {
            JSONObject mo = new JSONObject();
            mo.put("type", m.video == null ? 0 : 1);
            mo.put("imageUrl", m.image == null ? JSONObject.NULL : url(m.image));
            if (m.video != null) mo.put("videoUrl", url(m.video));
            media.put(mo);
        }
        o.put("media", media);
        o.put("tags", new JSONArray(a.tags));
        if (users.containsKey(a.owner)) o.put("owner", userJson(users.get(a.owner)));
        if (withBoard && a.board != null && boards.containsKey(a.board)) o.put("board", boardJson(boards.get(a.board), false));
        return o;
    }

    JSONObject commentJson(Comment c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("text", c.text);
        o.put("updatedTime", c.time);
        o.put("everybodyCanSee", c.everybodyCanSee);
        o.put("user", users.containsKey(c.user) ? userJson(users.get(c.user)) : JSONObject.NULL);
        return o;
    }

    JSONObject noteJson(Note n) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", n.id);
        o.put("notificationType", n.type);
        o.put("objectId", n.objectId);
        o.put("title", n.title);
        o.put("text", n.text);
        o.put("picUrl", n.pic == null ? JSONObject.NULL : url(n.pic));
        o.put("createAt", n.time);
        o.put("read", n.read);
        o.put("seen", n.seen);
        o.put("user", users.containsKey(n.actor) ? userJson(users.get(n.actor)) : JSONObject.NULL);
        return o;
    }
}
