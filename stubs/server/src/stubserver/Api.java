// Replacement of the app's backend for local runs and tests, written from the app's calls:
// the routes (every call the app makes) and what each one does with the in-memory data.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {

    static final int PAGE_SIZE = 10;

    // Notification types, as the app's push handler names them.
    static final int AD_COMMENT = 0, AD_DELETED_BY_BOARD_OWNER = 1, AD_UPDATED = 2, BOARD_UPDATED = 3,
            BOARD_OWNER_ADDED = 4, BOARD_DELETED_AD_MOVED = 5, USER_BLOCKED_IN_BOARD = 6, AD_CREATED_IN_BOARD = 7,
            BOARD_REMOVE_ADMIN = 8;

    private static final Pattern MEDIA_NAME = Pattern.compile("(photo|video)_(\\d+)");

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Store db;
    private final Geocoder geocoder;
    private String method;
    private Forms form;
    private long now;

    Api(Store db, Geocoder geocoder) {
        this.db = db;
        this.geocoder = geocoder;
    }

    synchronized Resp handle(String method, String path, Forms form, String base) {
        this.method = method;
        this.form = form;
        this.now = System.currentTimeMillis();
        db.base = base;
        List<String> s = new ArrayList<>();
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) s.add(seg);
        }
        try {
            return route(s.toArray(new String[0]));
        } catch (Fail f) {
            return error(f.status, f.getMessage());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return error(400, "bad request: " + e.getMessage());
        } catch (JSONException e) {
            return error(500, e.getMessage());
        }
    }

    // ---- routes ----

    private Resp route(String[] s) throws JSONException {
        int n = s.length;
        String a = n > 0 ? s[0] : "";
        if (a.equals("login") && n == 1 && is("POST")) return login();
        if (a.equals("settings") && n == 1 && is("GET")) return setting();
        if (a.equals("maps") && n == 4 && is("GET")) return json(geocoder.geocode(p("latlng"), p("address")));
        if (a.equals("files") && n == 2 && is("GET")) return file(Long.parseLong(s[1]));
        if (a.equals("tags") && is("GET") && (n == 1 || n == 2 && s[1].equals("visible"))) return tags(n == 2);
        if (a.equals("search") && n == 2 && (s[1].equals("tags") || s[1].equals("keywords"))) return search(s[1].equals("tags"));
        if (a.equals("boards")) return boards(s, n);
        if (a.equals("ads")) return ads(s, n);
        if (a.equals("users")) return users(s, n);
        throw new Fail(404, "no such path");
    }

    private Resp boards(String[] s, int n) throws JSONException {
        if (n == 1 && is("GET")) return pagedBoards(false);
        if (n == 1 && is("POST")) return saveBoard(null);
        if (n == 2 && is("GET")) {
            switch (s[1]) {
                case "limited": return pagedBoards(true);
                case "categories": return json(db.categories);
                case "postable": return postableBoards(me());
                case "blocked": return blockedBoards(me());
                case "collection": return json(new JSONArray());
                default: return json(boardJson(boardRef(s[1])));
            }
        }
        if (n == 2 && is("POST")) return saveBoard(board(Long.parseLong(s[1])));
        if (n == 2 && is("DELETE")) return deleteBoard(board(Long.parseLong(s[1])));
        if (n == 3 && is("GET")) {
            if (s[1].equals("categories") && s[2].equals("search")) return categorySearch();
            if (s[1].equals("collection")) return boardsByIds(s[2]);
            if (s[1].equals("hereandnow") && s[2].equals("happens_now")) return adList(db.happeningNow(now));
            long id = boardRef(s[1]);
            List<Store.Ad> list = db.adsOfBoard(id, p("lat") == null ? null : dbl("lat"), p("lon") == null ? null : dbl("lon"), now);
            switch (s[2]) {
                case "ads": return adList(list);
                case "ads_pageable": return pagedAds(list);
                case "last_ad":
                    if (list.isEmpty()) throw new Fail(404, "no ad in board " + id);
                    return json(db.adJson(list.get(0), true));
            }
        }
        if (n == 3 && is("POST") && s[2].equals("photo")) {
            Store.Board b = board(Long.parseLong(s[1]));
            b.pic = db.blob(image(), "image/jpeg");
            return json(db.boardJson(b, true));
        }
        throw new Fail(404, "no such path");
    }

    private Resp ads(String[] s, int n) throws JSONException {
        if (n == 1 && is("GET")) return adList(adsNear(dbl("lat"), dbl("lon"), range()));
        if (n == 1 && is("POST")) return saveAd(null);
        if (n == 2 && is("GET")) {
            if (s[1].equals("limited")) return adList(adsNear(dbl("lat"), dbl("lon"), Store.RANGE_KM));
            if (s[1].equals("collection")) return json(new JSONArray());
            return json(db.adJson(ad(Long.parseLong(s[1])), true));
        }
        if (n == 2 && is("POST")) return saveAd(ad(Long.parseLong(s[1])));
        if (n == 2 && is("DELETE")) return deleteAd(ad(Long.parseLong(s[1])));
        if (n == 3 && is("GET") && s[1].equals("collection")) return adsByIds(s[2]);
        if (n == 3 && s[2].equals("comments") && is("GET")) return comments(ad(Long.parseLong(s[1])));
        if (n == 3 && s[2].equals("comments") && is("POST")) return postComment(ad(Long.parseLong(s[1])));
        if (n == 3 && s[2].equals("report") && is("POST")) return report(ad(Long.parseLong(s[1])));
        throw new Fail(404, "no such path");
    }

    private Resp users(String[] s, int n) throws JSONException {
        if (n == 2) {
            switch (s[1]) {
                case "search": return userSearch();
                case "friends": if (is("POST")) return friends(); break;
                case "gcm": if (is("POST")) return gcm(); break;
                case "me": if (is("POST")) return updateMe(me()); break;
            }
            if (is("GET")) return json(db.userJson(userRef(s[1])));
        }
        if (n == 3) {
            switch (s[2]) {
                case "boards": if (is("GET")) return boardsOfUser(userRef(s[1])); break;
                case "ads": if (is("GET")) return adsOfUser(userRef(s[1])); break;
                case "photo":
                case "cover": return is("POST") ? upload(me(s[1]), s[2].equals("photo")) : picture(userRef(s[1]), s[2].equals("photo"));
                case "favorites": if (is("POST")) return mergeFavorites(me(s[1])); break;
                case "notifications": return is("POST") ? markAllSeen(me(s[1])) : notifications(me(s[1]));
            }
        }
        if (n == 4 && s[2].equals("favorites") && (s[3].equals("boards") || s[3].equals("ads"))) return favorites(me(s[1]), s[3].equals("boards"));
        if (n == 4 && s[2].equals("notifications")) {
            Store.User u = me(s[1]);
            if (s[3].equals("count") && is("GET")) return json(new JSONObject().put("count", unseen(u)));
            if (is("POST")) return markRead(u, Long.parseLong(s[3]));
        }
        throw new Fail(404, "no such path");
    }

    // ---- users ----

    private Resp login() throws JSONException {
        String userName = p("user_name"), password = p("password"), name = p("name");
        boolean facebook = bool("is_facebook_user", false);
        if (userName == null || userName.isEmpty()) throw new Fail(400, "user_name missing");
        Store.User u = null;
        for (Store.User x : db.users.values()) {
            if (x.facebook == facebook && x.userName.equalsIgnoreCase(userName)) u = x;
        }
        if (u == null) {
            u = new Store.User();
            u.id = db.nextId();
            u.userName = userName;
            u.facebook = facebook;
            u.password = password;
            if (!facebook) u.email = userName;
            setName(u, name == null || name.trim().isEmpty() ? userName : name);
            db.users.put(u.id, u);
        } else if (!facebook && !Objects.equals(password, u.password)) {
            throw new Fail(403, "wrong password");
        } else if (facebook) {
            u.password = password;
        }
        String device = p("device_token");
        if (device != null && !device.isEmpty() && !device.equals("null")) u.deviceToken = device;
        String token = UUID.randomUUID().toString().replace("-", "");
        db.tokens.put(token, u.id);
        return json(new JSONObject().put("token", token).put("user_id", u.id));
    }

    private static void setName(Store.User u, String name) {
        String[] parts = name.trim().split("\\s+", 2);
        u.firstName = parts[0];
        u.lastName = parts.length > 1 ? parts[1] : "";
    }

    private Resp updateMe(Store.User u) throws JSONException {
        if (p("name") != null) setName(u, p("name"));
        if (p("email") != null) u.email = p("email");
        if (p("phone") != null) u.phone = p("phone");
        if (p("website") != null) u.website = p("website");
        u.blockNotifications = bool("block_notifications", u.blockNotifications);
        return json(db.userJson(u));
    }

    private Resp upload(Store.User u, boolean photo) throws JSONException {
        Long blob = db.blob(image(), "image/jpeg");
        if (photo) u.photo = blob;
        else u.cover = blob;
        return json(db.userJson(u));
    }

    private Resp picture(Store.User u, boolean photo) {
        Long blob = photo ? u.photo : u.cover;
        if (blob == null) throw new Fail(404, "no picture");
        return file(blob);
    }

    private Resp userSearch() throws JSONException {
        String text = p("text") == null ? "" : p("text").trim().toLowerCase();
        JSONArray list = new JSONArray();
        for (Store.User u : db.users.values()) {
            String all = (u.firstName + " " + u.lastName + " " + u.userName).toLowerCase();
            if (!text.isEmpty() && all.contains(text)) list.put(db.userJson(u));
        }
        return json(list);
    }

    private Resp friends() throws JSONException {
        Set<String> ids = split(p("friend_list"));
        JSONArray list = new JSONArray();
        for (Store.User u : db.users.values()) {
            if (u.facebook && ids.contains(u.userName)) list.put(db.userJson(u));
        }
        return json(list);
    }

    private Resp gcm() throws JSONException {
        if (p("reg_id") == null) throw new Fail(400, "reg_id missing");
        db.gcmIds.add(p("reg_id"));
        return json(new JSONObject());
    }

    private Resp setting() throws JSONException {
        String key = p("key");
        if (key == null || !db.settings.has(key)) throw new Fail(404, "no setting " + key);
        return json(new JSONObject().put("value", System.getProperty("stubserver.setting." + key, db.settings.getString(key))));
    }

    private Resp boardsOfUser(Store.User u) throws JSONException {
        List<Store.Board> list = new ArrayList<>();
        for (Store.Board b : db.boards.values()) {
            if (b.owners.contains(u.id)) list.add(b);
        }
        Collections.reverse(list);
        return boardList(list);
    }

    private Resp adsOfUser(Store.User u) throws JSONException {
        List<Store.Ad> list = new ArrayList<>();
        for (Store.Ad a : db.ads.values()) {
            if (a.owner == u.id) list.add(a);
        }
        Collections.reverse(list);
        return adList(list);
    }

    // ---- favourites ----

    private Resp favorites(Store.User u, boolean boards) throws JSONException {
        Set<Long> set = boards ? u.favoriteBoards : u.favoriteAds;
        String key = boards ? "board_id" : "ad_id";
        if (is("POST")) {
            long id = Long.parseLong(p(key));
            if (boards) board(id);
            else ad(id);
            set.add(id);
            return json(new JSONObject());
        }
        if (is("DELETE")) {
            set.remove(Long.parseLong(p(key)));
            return json(new JSONObject());
        }
        return boards ? boardList(existingBoards(set)) : adList(existingAds(set));
    }

    private Resp mergeFavorites(Store.User u) throws JSONException {
        for (Store.Board b : existingBoards(ids(p("boards")))) u.favoriteBoards.add(b.id);
        for (Store.Ad a : existingAds(ids(p("ads")))) u.favoriteAds.add(a.id);
        return json(new JSONObject());
    }

    // ---- notifications ----

    private Resp notifications(Store.User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = db.notes.size() - 1; i >= 0; i--) {
            if (db.notes.get(i).user == u.id) list.put(db.noteJson(db.notes.get(i)));
        }
        return json(list);
    }

    private int unseen(Store.User u) {
        int count = 0;
        for (Store.Note x : db.notes) {
            if (x.user == u.id && !x.seen) count++;
        }
        return count;
    }

    private Resp markAllSeen(Store.User u) throws JSONException {
        for (Store.Note x : db.notes) {
            if (x.user == u.id) x.seen = true;
        }
        return json(new JSONObject());
    }

    private Resp markRead(Store.User u, long id) throws JSONException {
        for (Store.Note x : db.notes) {
            if (x.id == id && x.user == u.id) {
                x.read = true;
                x.seen = true;
                return json(new JSONObject());
            }
        }
        throw new Fail(404, "no notification " + id);
    }

    // ---- boards ----

    private Resp pagedBoards(boolean limited) throws JSONException {
        double lat = dbl("lat"), lon = dbl("lon");
        JSONArray all = new JSONArray();
        if (bool("include_special", false)) {
            all.put(db.specialBoardJson(0, lat, lon));
            all.put(db.specialBoardJson(-1, lat, lon));
        }
        for (Store.Board b : db.boardsNear(lat, lon, limited ? Store.RANGE_KM : range(), now)) all.put(db.boardJson(b, true));
        return page("boards", all, limited ? 0 : offset(), limited ? all.length() : PAGE_SIZE);
    }

    private Resp postableBoards(Store.User u) throws JSONException {
        double lat = dbl("lat"), lon = dbl("lon");
        List<Store.Board> list = new ArrayList<>();
        for (Store.Board b : db.boards.values()) {
            boolean owner = b.owners.contains(u.id);
            if ((owner || b.everyBodyCanPost && !b.blocked.contains(u.id) && Store.shown(b.showStart, b.showEnd, now)
                    && (b.locationless || Store.km(lat, lon, b.lat, b.lon) <= Store.RANGE_KM))) list.add(b);
        }
        Store.sortByDistance(list, lat, lon);
        JSONArray out = new JSONArray().put(db.specialBoardJson(0, lat, lon));
        for (Store.Board b : list) out.put(db.boardJson(b, true));
        return json(out);
    }

    private Resp blockedBoards(Store.User u) throws JSONException {
        List<Store.Board> list = new ArrayList<>();
        for (Store.Board b : db.boards.values()) {
            if (b.blocked.contains(u.id)) list.add(b);
        }
        return boardList(list);
    }

    private Resp categorySearch() throws JSONException {
        Set<Long> wanted = ids(p("categories"));
        List<Store.Board> list = new ArrayList<>();
        for (Store.Board b : db.boards.values()) {
            if (b.category != null && wanted.contains(b.category) && Store.shown(b.showStart, b.showEnd, now)) list.add(b);
        }
        Store.sortByDistance(list, dbl("lat"), dbl("lon"));
        return boardList(list);
    }

    private Resp boardsByIds(String csv) throws JSONException {
        return boardList(existingBoards(ids(csv)));
    }

    private Resp saveBoard(Store.Board b) throws JSONException {
        Store.User u = me();
        boolean created = b == null;
        if (created) {
            b = new Store.Board();
            b.id = db.nextId();
        } else if (!b.owners.contains(u.id)) {
            throw new Fail(403, "not an owner of board " + b.id);
        }
        if (p("title") != null) b.title = p("title");
        if (p("description") != null) b.description = p("description");
        if (p("address") != null) b.address = p("address");
        if (p("lat") != null) b.lat = dbl("lat");
        if (p("lon") != null) b.lon = dbl("lon");
        b.locationless = bool("is_locationless_board", b.locationless);
        b.everyBodyCanPost = bool("every_body_can_post", b.everyBodyCanPost);
        b.shouldDisplayLocation = bool("should_display_location", b.shouldDisplayLocation);
        b.showStart = optLong("show_board_start_time");
        b.showEnd = optLong("show_board_end_time");
        if (p("category") != null) b.category = optLong("category");
        Set<Long> old = b.owners;
        if (p("owners") != null) {
            Set<Long> owners = new LinkedHashSet<>();
            owners.add(u.id);
            for (long id : ids(p("owners"))) {
                if (db.users.containsKey(id)) owners.add(id);
            }
            b.owners = owners;
        } else if (created) {
            b.owners.add(u.id);
        }
        for (Forms.Part f : form.files) {
            if (f.name.equals("photo") && f.data.length > 0) b.pic = db.blob(f.data, "image/jpeg");
        }
        db.boards.put(b.id, b);
        String by = db.name(u.id);
        for (long id : b.owners) {
            if (created || !old.contains(id)) db.notify(id, u.id, BOARD_OWNER_ADDED, b.id, "New board owner",
                    by + " added you as an owner of \"" + b.title + "\"", b.pic);
        }
        if (!created) {
            for (long id : old) {
                if (!b.owners.contains(id)) db.notify(id, u.id, BOARD_REMOVE_ADMIN, b.id, "Board owner removed",
                        "You are no longer an owner of \"" + b.title + "\"", b.pic);
            }
            Set<Long> told = new TreeSet<>(old);
            told.retainAll(b.owners);
            for (Store.User x : db.users.values()) {
                if (x.favoriteBoards.contains(b.id)) told.add(x.id);
            }
            for (long id : told) db.notify(id, u.id, BOARD_UPDATED, b.id, "Board updated", "\"" + b.title + "\" was updated", b.pic);
        }
        return json(db.boardJson(b, true));
    }

    private Resp deleteBoard(Store.Board b) throws JSONException {
        Store.User u = me();
        if (!b.owners.contains(u.id)) throw new Fail(403, "not an owner of board " + b.id);
        db.boards.remove(b.id);
        for (Store.Ad a : db.ads.values()) {
            if (a.board != null && a.board == b.id) {
                a.board = null;
                db.notify(a.owner, u.id, BOARD_DELETED_AD_MOVED, a.id, "Board deleted",
                        "\"" + b.title + "\" was deleted; your ad \"" + a.title + "\" moved to the general board", Store.firstImage(a));
            }
        }
        return json(new JSONObject());
    }

    // ---- ads ----

    private List<Store.Ad> adsNear(double lat, double lon, double range) {
        List<Store.Ad> list = new ArrayList<>();
        for (Store.Ad a : db.ads.values()) {
            if (Store.shown(a.showStart, a.showEnd, now) && Store.km(lat, lon, a.lat, a.lon) <= range) list.add(a);
        }
        Collections.reverse(list);
        return list;
    }

    private Resp adsByIds(String csv) throws JSONException {
        return adList(existingAds(ids(csv)));
    }

    private Resp pagedAds(List<Store.Ad> list) throws JSONException {
        JSONArray all = new JSONArray();
        for (Store.Ad a : list) all.put(db.adJson(a, true));
        return page("ads", all, offset(), PAGE_SIZE);
    }

    private Resp saveAd(Store.Ad a) throws JSONException {
        Store.User u = me();
        boolean created = a == null;
        if (created) {
            a = new Store.Ad();
            a.owner = u.id;
        } else if (a.owner != u.id) {
            throw new Fail(403, "not the owner of ad " + a.id);
        }
        Long boardId = p("board") == null ? null : Long.parseLong(p("board"));
        if (boardId != null && boardId <= 0) boardId = null;
        if (boardId != null) {
            Store.Board b = board(boardId);
            boolean owner = b.owners.contains(u.id);
            if (!owner && (b.blocked.contains(u.id) || !b.everyBodyCanPost)) throw new Fail(403, "may not post in board " + b.id);
        }
        if (p("title") != null) a.title = p("title");
        if (p("description") != null) a.description = p("description");
        if (p("address") != null) a.address = p("address");
        if (p("phone") != null) a.phone = p("phone");
        if (p("website") != null) a.website = p("website");
        if (p("email") != null) a.email = p("email");
        if (p("lat") != null) a.lat = dbl("lat");
        if (p("lon") != null) a.lon = dbl("lon");
        a.shouldDisplayLocation = bool("should_display_location", a.shouldDisplayLocation);
        a.everyBodyCanComment = bool("everybody_can_post", a.everyBodyCanComment);
        a.showStart = optLong("show_ad_start_time");
        a.showEnd = optLong("show_ad_end_time");
        a.eventStart = optLong("event_start_time");
        a.eventEnd = optLong("event_end_time");
        a.repeat = p("event_should_repeat") == null ? 0 : Integer.parseInt(p("event_should_repeat"));
        if (p("tags") != null) a.tags = new ArrayList<>(split(p("tags")));
        a.media = media(a.media);
        a.board = boardId;
        a.updated = now;
        if (created) a.id = db.nextId();
        db.ads.put(a.id, a);
        if (created && boardId != null) {
            Store.Board b = db.boards.get(boardId);
            for (long id : b.owners) db.notify(id, u.id, AD_CREATED_IN_BOARD, a.id, "New ad in your board",
                    db.name(u.id) + " posted \"" + a.title + "\" in \"" + b.title + "\"", Store.firstImage(a));
        }
        if (!created) {
            for (Store.User x : db.users.values()) {
                if (x.favoriteAds.contains(a.id)) db.notify(x.id, u.id, AD_UPDATED, a.id, "Ad updated",
                        "\"" + a.title + "\" was updated", Store.firstImage(a));
            }
        }
        return json(db.adJson(a, true));
    }

    /**
     * The media list from the parts named photo_N / video_N, in the order of N. An empty part keeps the
     * ad's media at index N (the app sends one for a slot it does not upload again).
     */
    private List<Store.Media> media(List<Store.Media> old) {
        TreeMap<Integer, Store.Media> slots = new TreeMap<>();
        for (Forms.Part f : form.files) {
            Matcher m = MEDIA_NAME.matcher(f.filename);
            if (!m.matches()) continue;
            int n = Integer.parseInt(m.group(2));
            boolean video = m.group(1).equals("video");
            Store.Media kept = n < old.size() ? old.get(n) : null;
            Store.Media slot = slots.get(n);
            if (slot == null) slots.put(n, slot = new Store.Media());
            if (f.data.length == 0 && kept != null) {
                // the whole media stays, a video with its picture
                if (slot.image == null) slot.image = kept.image;
                if (slot.video == null) slot.video = kept.video;
                continue;
            }
            Long blob = f.data.length > 0 ? db.blob(f.data, video ? "video/mp4" : "image/jpeg") : null;
            if (video) slot.video = blob;
            else slot.image = blob;
        }
        List<Store.Media> list = new ArrayList<>();
        for (Store.Media m : slots.values()) {
            if (m.image != null || m.video != null) list.add(m);
        }
        return list;
    }

    private Resp deleteAd(Store.Ad a) throws JSONException {
        Store.User u = me();
        Store.Board b = a.board == null ? null : db.boards.get(a.board);
        if (a.owner != u.id && (b == null || !b.owners.contains(u.id))) throw new Fail(403, "may not delete ad " + a.id);
        db.ads.remove(a.id);
        for (int i = db.comments.size() - 1; i >= 0; i--) {
            if (db.comments.get(i).ad == a.id) db.comments.remove(i);
        }
        if (a.owner != u.id) db.notify(a.owner, u.id, AD_DELETED_BY_BOARD_OWNER, a.id, "Ad removed",
                db.name(u.id) + " removed your ad \"" + a.title + "\" from \"" + b.title + "\"", b.pic);
        return json(new JSONObject());
    }

    private Resp comments(Store.Ad a) throws JSONException {
        Store.User viewer = user();
        JSONArray list = new JSONArray();
        for (int i = db.comments.size() - 1; i >= 0; i--) {
            Store.Comment c = db.comments.get(i);
            if (c.ad == a.id && (c.everybodyCanSee || viewer != null && (viewer.id == c.user || viewer.id == a.owner))) {
                list.put(db.commentJson(c));
            }
        }
        return json(list);
    }

    private Resp postComment(Store.Ad a) throws JSONException {
        Store.User u = me();
        if (!a.everyBodyCanComment && a.owner != u.id) throw new Fail(403, "only the owner may comment on ad " + a.id);
        if (p("text") == null) throw new Fail(400, "text missing");
        Store.Comment c = new Store.Comment();
        c.id = db.nextId();
        c.ad = a.id;
        c.user = u.id;
        c.text = p("text");
        c.everybodyCanSee = bool("everybody_can_see", true);
        c.time = now;
        db.comments.add(c);
        db.notify(a.owner, u.id, AD_COMMENT, a.id, "New comment", db.name(u.id) + " commented on \"" + a.title + "\"",
                Store.firstImage(a));
        return json(db.commentJson(c));
    }

    private Resp report(Store.Ad a) throws JSONException {
        Store.User u = me();
        Store.Report r = new Store.Report();
        r.ad = a.id;
        r.reporter = u.id;
        r.block = bool("should_block_user_in_board", false);
        if (r.block) {
            Store.Board b = a.board == null ? null : db.boards.get(a.board);
            if (b == null || !b.owners.contains(u.id)) throw new Fail(403, "only a board owner may block");
            b.blocked.add(a.owner);
            db.notify(a.owner, u.id, USER_BLOCKED_IN_BOARD, b.id, "Blocked", "You were blocked in \"" + b.title + "\"", b.pic);
        }
        db.reports.add(r);
        return json(new JSONObject());
    }

    // ---- search and tags ----

    private Resp search(boolean tagsOnly) throws JSONException {
        List<String> words = new ArrayList<>();
        for (String w : (p("text") == null ? "" : p("text").toLowerCase()).split("[\\s,]+")) {
            if (!w.isEmpty()) words.add(w);
        }
        JSONArray ads = new JSONArray(), boards = new JSONArray();
        List<Store.Ad> adList = new ArrayList<>();
        for (Store.Ad a : db.ads.values()) {
            if (Store.shown(a.showStart, a.showEnd, now) && matches(words, tagsOnly, a.title, a.description, a.tags)) adList.add(a);
        }
        Collections.reverse(adList);
        List<Store.Board> boardList = new ArrayList<>();
        for (Store.Board b : db.boards.values()) {
            if (Store.shown(b.showStart, b.showEnd, now) && matches(words, tagsOnly, b.title, b.description, db.tagsOfBoard(b, now))) boardList.add(b);
        }
        if (p("lat") != null && p("lon") != null) Store.sortByDistance(boardList, dbl("lat"), dbl("lon"));
        for (Store.Ad a : adList) ads.put(db.adJson(a, true));
        for (Store.Board b : boardList) boards.put(db.boardJson(b, true));
        return json(new JSONObject().put("ads", ads).put("boards", boards));
    }

    /** Keywords: every word is in the title, description or tags. Tags: some word is one of the tags. */
    private static boolean matches(List<String> words, boolean tagsOnly, String title, String description, Iterable<String> tags) {
        if (words.isEmpty()) return false;
        StringBuilder text = new StringBuilder(title + " " + description);
        Set<String> tagSet = new TreeSet<>();
        for (String t : tags) {
            text.append(' ').append(t);
            tagSet.add(t.toLowerCase());
        }
        String all = text.toString().toLowerCase();
        for (String w : words) {
            if (tagsOnly && tagSet.contains(w)) return true;
            if (!tagsOnly && !all.contains(w)) return false;
        }
        return !tagsOnly;
    }

    private Resp tags(boolean visibleOnly) throws JSONException {
        Set<String> tags = new TreeSet<>();
        for (Store.Ad a : db.ads.values()) {
            if (!visibleOnly || Store.shown(a.showStart, a.showEnd, now)) tags.addAll(a.tags);
        }
        return json(new JSONArray(tags));
    }

    // ---- helpers ----

    private boolean is(String m) {
        return method.equalsIgnoreCase(m);
    }

    private String p(String name) {
        return form.params.get(name);
    }

    private boolean bool(String name, boolean otherwise) {
        String v = p(name);
        return v == null || v.equals("null") ? otherwise : Boolean.parseBoolean(v.trim());
    }

    private double dbl(String name) {
        return p(name) == null ? 0 : Double.parseDouble(p(name).trim());
    }

    private double range() {
        return p("range") == null ? Store.RANGE_KM : dbl("range");
    }

    /** An optional long (epoch milliseconds for times); absent, empty or "null" gives null. */
    private Long optLong(String name) {
        String v = p(name);
        return v == null || v.trim().isEmpty() || v.equals("null") ? null : Long.parseLong(v.trim());
    }

    private int offset() {
        String after = p("after");
        return after == null || after.isEmpty() || after.equals("null") ? 0 : Integer.parseInt(after);
    }

    private static Set<String> split(String csv) {
        Set<String> out = new LinkedHashSet<>();
        if (csv == null) return out;
        for (String x : csv.split(",")) {
            if (!x.trim().isEmpty()) out.add(x.trim());
        }
        return out;
    }

    private static Set<Long> ids(String csv) {
        Set<Long> out = new LinkedHashSet<>();
        for (String x : split(csv)) out.add(Long.parseLong(x));
        return out;
    }

    private List<Store.Board> existingBoards(Set<Long> ids) {
        List<Store.Board> list = new ArrayList<>();
        for (long id : ids) {
            if (db.boards.containsKey(id)) list.add(db.boards.get(id));
        }
        return list;
    }

    private List<Store.Ad> existingAds(Set<Long> ids) {
        List<Store.Ad> list = new ArrayList<>();
        for (long id : ids) {
            if (db.ads.containsKey(id)) list.add(db.ads.get(id));
        }
        return list;
    }

    /** The token's user, or null for a guest ("null", empty, absent or unknown token). */
    private Store.User user() {
        Long id = db.tokens.get(p("in_app_token"));
        return id == null ? null : db.users.get(id);
    }

    private Store.User me() {
        Store.User u = user();
        if (u == null) throw new Fail(401, "sign-in needed");
        return u;
    }

    private Store.User me(String seg) {
        if (!seg.equals("me")) throw new Fail(404, "no such path");
        return me();
    }

    private Store.User userRef(String seg) {
        if (seg.equals("me")) return me();
        Store.User u = db.users.get(Long.parseLong(seg));
        if (u == null) throw new Fail(404, "no user " + seg);
        return u;
    }

    private Store.Board board(long id) {
        Store.Board b = db.boards.get(id);
        if (b == null) throw new Fail(404, "no board " + id);
        return b;
    }

    /** "default" is board 0, "hereandnow" is board -1, else a stored board's id. */
    private long boardRef(String seg) {
        if (seg.equals("default")) return 0;
        if (seg.equals("hereandnow")) return -1;
        long id = Long.parseLong(seg);
        return id == 0 || id == -1 ? id : board(id).id;
    }

    private JSONObject boardJson(long id) throws JSONException {
        return id <= 0 ? db.specialBoardJson(id, dbl("lat"), dbl("lon")) : db.boardJson(board(id), true);
    }

    private Store.Ad ad(long id) {
        Store.Ad a = db.ads.get(id);
        if (a == null) throw new Fail(404, "no ad " + id);
        return a;
    }

    private byte[] image() {
        for (Forms.Part f : form.files) {
            if (f.name.equals("image")) return f.data;
        }
        throw new Fail(400, "image part missing");
    }

    private Resp boardList(List<Store.Board> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (Store.Board b : list) out.put(db.boardJson(b, true));
        return json(out);
    }

    private Resp adList(List<Store.Ad> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (Store.Ad a : list) out.put(db.adJson(a, true));
        return json(out);
    }

    private static Resp page(String key, JSONArray all, int offset, int size) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + size); i++) items.put(all.get(i));
        Object next = offset + size < all.length() ? String.valueOf(offset + size) : JSONObject.NULL;
        return json(new JSONObject().put(key, items).put("next", next));
    }

    private Resp file(long id) {
        Store.Blob b = db.blobs.get(id);
        if (b == null) throw new Fail(404, "no file " + id);
        return new Resp(200, b.type, b.data);
    }

    private static Resp json(Object o) {
        return new Resp(200, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Resp error(int status, String message) {
        try {
            return new Resp(status, "application/json; charset=UTF-8",
                    new JSONObject().put("error", String.valueOf(message)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new Resp(status, "text/plain", new byte[0]);
        }
    }
}
