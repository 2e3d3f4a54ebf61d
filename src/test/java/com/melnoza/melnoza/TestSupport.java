/*
 * Test helpers that run the app's own server API classes against the stub server and block until
 * their asynchronous answers arrive. They also stand in for the device: location fixes, picture
 * files, gallery entries and picks, and running the upload service the app started. Each server
 * call is given callbacks from into() or failed() that write into an AtomicReference. await() then
 * runs the main looper through Ui.until until that reference is non-null, so a failure callback is
 * what lets a refused call end the wait early. The sign-in helpers store the token, name and
 * Facebook flag in LoginManager as the splash does, so screens built later see a signed-in user.
 */
package com.melnoza.melnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.service.MediaUploadService;
import com.melnoza.melnoza.utils.FragmentLoader;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import stubserver.StubServer;

/**
 * What the tests share: the replacement backend, signed-in users, boards and ads made through the app's own calls,
 * MainActivity as a fresh start builds it, a location fix as the device gives it, pictures.
 */
public final class TestSupport {

    /**
     * Only static helpers; no instances.
     */
    private TestSupport() {
    }

    /**
     * Each test's setup calls this, and signIn calls it again so it also works from code that
     * skipped that step.
     */
    public static void server() {
        StubServer.ensureStarted();
    }

    // ---- callbacks ----

    /** A callback that keeps what it is given. */
    public static <T> TAction<T> into(final AtomicReference<? super T> ref) {
        // The reference accepts any supertype of T, so one Object reference can take either a
        // result or a failure string.
        return new TAction<T>() {
            @Override
            public void execute(T data) {
                ref.set(data);
            }
        };
    }

    /** A failure callback that keeps "failed: " and what it is given, so that a wait for the answer ends. */
    public static <T> TAction<T> failed(final AtomicReference<? super String> ref) {
        return new TAction<T>() {
            @Override
            public void execute(T data) {
                // The prefix lets callers tell a failure from a real answer, for example with
                // startsWith("failed").
                ref.set("failed: " + data);
            }
        };
    }

    /** Runs the main looper until the call has answered into ref; gives the answer. */
    public static <T> T await(String what, AtomicReference<T> ref) {
        // Gives up after twenty seconds. Whatever was set is returned, so callers that cast the
        // answer get a ClassCastException when it is a failure string.
        Ui.until(what, 20000, () -> ref.get() != null);
        return ref.get();
    }

    // ---- users ----

    /** Signs a user in through the app's own call and stores what SplashActivity stores; returns the token. */
    public static String signIn(Activity activity, String email, String name) {
        return signIn(activity, email, name, "secret", false);
    }

    /** Signs a Facebook user in as SplashActivity does; returns the token. */
    public static String signInWithFacebook(Activity activity, String facebookId, String name) {
        return signIn(activity, facebookId, name, "fb-token", true);
    }

    private static String signIn(Activity activity, String user, String name, String password, boolean facebook) {
        server();
        AtomicReference<String> token = new AtomicReference<>();
        // Passes the device's push token as the app does; with failed() as the failure callback,
        // the wait ends on either outcome.
        new UserControllerApi().signIn(user, name, password, LoginManager.getDeviceToken(activity), facebook, into(token), failed(token));
        await("sign-in", token);
        // Stores the token, name and Facebook flag, the same three values the splash keeps after
        // its own sign-in.
        LoginManager.storeToken(activity, token.get());
        LoginManager.storeName(activity, name);
        LoginManager.storeIsFacebook(activity, facebook);
        return token.get();
    }

    /** Uploads a picture of one colour as the user's profile photo, through the app's own call (native graphics). */
    public static void profilePhoto(String token, int color) {
        // A 120 by 120 ARGB bitmap filled with the one colour.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        AtomicReference<String> done = new AtomicReference<>();
        new UserControllerApi().uploadProfilePhoto(token, bitmap, into(done), failed(done));
        // A failure answer starts with "failed", which makes the check fail.
        assertFalse(await("the profile photo", done).startsWith("failed"));
    }

    /** A unique email for a new user. */
    public static String email(String who) {
        return who + System.nanoTime() + "@example.com";
    }

    /** Another registered user, signed in once on this device and then left. */
    public static User user(String name) {
        // Uses a throwaway activity, then reads back the id that signIn left in LoginManager.
        signIn(Robolectric.buildActivity(Activity.class).get(), email("user"), name);
        User user = new User();
        user.setId(LoginManager.getUserId(MelnozaApplication.getContext()));
        user.setName(name);
        return user;
    }

    public static User me(String token) {
        AtomicReference<User> me = new AtomicReference<>();
        new UserControllerApi().getMe(token, into(me), null);
        return await("the user", me);
    }

    /** The user's favourite boards as the server lists them (wherever the user is). */
    public static List<Board> favoriteBoards(String token) {
        AtomicReference<List<Board>> boards = new AtomicReference<>();
        // The zero coordinates are what this call is given for the user's place.
        new UserControllerApi().getFavoriteBoards(token, 0, 0, into(boards), null);
        return await("the favourite boards", boards);
    }

    /** The ids of these boards and ads, in their order. */
    public static List<Long> ids(List<?> items) {
        List<Long> ids = new ArrayList<>();
        for (Object item : items) {
            // Anything that is not a Board is cast to Ad, so only boards and ads may be passed.
            ids.add(item instanceof Board ? ((Board) item).getId() : ((Ad) item).getId());
        }
        return ids;
    }

    // ---- boards, ads, comments ----

    /** A board made through the app's own call, described "About " and its title; anyone may post; its place shown. */
    public static Board board(String token, String title, double lat, double lon, String address, Long category) {
        // No picture, no owners besides the creator's token, and no show window.
        return board(token, title, null, lat, lon, address, category, new HashSet<User>(), null, null);
    }

    public static Board board(String token, String title, String picture, double lat, double lon, String address, Long category,
                              Set<User> owners, Date showStart, Date showEnd) {
        final AtomicReference<Object> made = new AtomicReference<>();
        // On failure the action stores "failed", which ends the wait and then makes the Board cast
        // throw.
        new BoardControllerApi().createOrEditBoard(token, null, picture, title, "About " + title, lat, lon, address, true, true,
                category, owners, false, showStart, showEnd, into(made), new Action() {
                    @Override
                    public void execute() {
                        made.set("failed");
                    }
                }, null);
        return (Board) await("the board " + title, made);
    }

    /** A plain ad made through the app's own call: no contacts, tags, media or event; its place shown; anyone may comment. */
    public static Ad ad(String token, Long boardId, String title, double lat, double lon) {
        // The nulls leave out the id, phone, website, email, tags, media, event and repeat.
        return ad(token, null, boardId, title, null, null, null, null, null, true, null, null, true, lat, lon);
    }

    /**
     * An ad saved through the app's own call (a new one when id is null), described "About " and its title, shown from
     * now on; an event that starts lasts two hours.
     */
    public static Ad ad(String token, Long id, Long boardId, String title, String phone, String website, String email,
                        Collection<String> tags, List<MediaURLAndType> media, boolean showLocation, Date eventStart,
                        Integer repeat, boolean everybodyComments, double lat, double lon) {
        AtomicReference<Object> saved = new AtomicReference<>();
        // Tags are copied into a LinkedHashSet, keeping their order and dropping duplicates. An
        // event's end is its start plus 2 × 3600000 ms; a start at 18:00 ends at 20:00.
        new AdControllerApi().createOrEditAdUsingImageUrl(token, id, boardId, phone, website, email,
                tags == null ? null : new LinkedHashSet<>(tags), title, media, null, showLocation, null, null, eventStart,
                eventStart == null ? null : new Date(eventStart.getTime() + 2 * 3600000L), repeat, "About " + title,
                everybodyComments, lat, lon, into(saved), failed(saved), null);
        return (Ad) await("the ad " + title, saved);
    }

    public static void comment(String token, Long adId, String text) {
        AtomicReference<String> done = new AtomicReference<>();
        new AdControllerApi().postAComment(token, adId, text, true, into(done), failed(done));
        // The app's success answer for a posted comment is the string "Favorite"; a failure string
        // does not match it.
        assertEquals("the app's answer for a posted comment", "Favorite", await("the comment " + text, done));
    }

    // ---- the app and the device ----

    /**
     * MainActivity as a new start of the app builds it, the terms accepted. MainActivity.onDestroy ends the process, and
     * FragmentLoader's screen with it; under Robolectric the process stays, so that screen is dropped here.
     */
    public static ActivityController<MainActivity> main(Intent intent) {
        // The current fragment would otherwise carry over from the previous test in the same
        // process.
        FragmentLoader.setCurFragment(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // The terms are marked read on the built but not yet created activity, so setup() won't
        // show the terms dialog.
        LoginManager.markTosRead(controller.get());
        return controller;
    }

    public static ActivityController<MainActivity> main() {
        // A null intent gives a plain start.
        return main(null);
    }

    /** Closes the activity, if one was built, as leaving the app does. */
    public static void close(ActivityController<?> controller) {
        if (controller != null) {
            // Pause, stop, destroy: the order in which the lifecycle ends an activity that is
            // shown.
            controller.pause().stop().destroy();
        }
    }

    /** Turns the GPS and network providers on and delivers the same fix from both, as the device does. */
    public static void fix(double lat, double lon) {
        LocationManager manager = (LocationManager) MelnozaApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Each provider is switched on, given the fix as its last known location, and then sent it
        // as a live update, so both a lookup and a listener see it.
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Stamped with the current time so the fix counts as new.
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** A PNG picture of one colour in a new file. */
    public static File photo(int color) throws IOException {
        return photo(color, 300, 200);
    }

    public static File photo(int color, int width, int height) throws IOException {
        // A new temporary file each time, so pictures never overwrite one another.
        File file = File.createTempFile("photo", ".png");
        png(file, color, width, height);
        return file;
    }

    /** Puts a picture of one colour into the device's gallery, as a camera would, and returns its gallery entry. */
    public static Uri galleryPicture(Context context, int color) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserts a gallery row, reads back the file path that the media store gave it, and writes
        // the picture there. mkdirs is needed because that folder may not exist yet.
        Uri picture = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = context.getContentResolver().query(picture, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            png(file, color, 300, 200);
        }
        return picture;
    }

    private static void png(File file, int color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        // Masking with 0xFFFFFF drops the alpha byte, which this RGB image has no room for:
        // 0xFFFF0000 becomes 0xFF0000, red.
        graphics.setColor(new java.awt.Color(color & 0xFFFFFF));
        graphics.fillRect(0, 0, width, height);
        ImageIO.write(image, "png", file);
    }

    /** The gallery's part: the picked file comes back as a content URI whose _data is its path. */
    public static void galleryPick(Activity activity, String path) {
        // Takes the pick intent the activity started for a result, which also checks that one was
        // started.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Registers Media under the "gallery" authority, so the returned URI resolves to the given
        // path.
        ShadowContentResolver.registerProviderInternal("gallery", new Media(path));
        // Answers the pick as the gallery would: RESULT_OK with a content URI under that
        // authority.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/picked")));
    }

    /** The system's part: runs the upload service the app started. */
    public static void runUploadService(Activity activity) {
        // peek only looks at the service queue; the following get removes the intent that will be
        // run.
        Ui.until("the upload service", 10000, () -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MediaUploadService.class.getName(), intent.getComponent().getClassName());
        // Runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(MediaUploadService.class, intent).create().handleIntent();
    }

    /**
     * The device's media store. A picked item's _data is the given path; a scanned file link comes back as it is (for
     * a target below 30 the system scans a capture's file link before the camera gets it, and Robolectric's media
     * provider answers no "scan_file" call).
     */
    public static class Media extends ContentProvider {
        /**
         * The one path given back for every query; null when made with the no-argument
         * constructor.
         */
        private final String path;

        public Media() {
            // A no-argument constructor lets the system create the provider itself.
            this(null);
        }

        public Media(String path) {
            this.path = path;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Ignores the method and answers with the argument as a file URI under EXTRA_STREAM,
            // so a scan returns the link it was given.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; true reports the provider as ready.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Always one row with a single _data column holding the path, whatever URI is asked
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * No type, inserts, deletes or updates: the picks and scans only query and call.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
