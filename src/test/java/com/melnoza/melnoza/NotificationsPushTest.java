/*
 * Tests the in-app notification list, GCM registration and push handling against the running
 * server. The list tests sign users in, create boards, ads, comments, reports or removals so the
 * server makes notifications, then open MainActivity and check the bell badge, the rows and the
 * seen and read state. The push tests do not go through the network: push() broadcasts a GCM
 * receive intent, runs the main looper so the receiver starts its service, then runs that service
 * synchronously. Because of that, posted() can find the system notification right after push()
 * returns, and tapIntent() unwraps what tapping it would start.
 */
package com.melnoza.melnoza;

import static com.melnoza.melnoza.TestSupport.await;
import static com.melnoza.melnoza.TestSupport.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.gcm.GCMNotificationIntentService;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.NotificationShadow;
import com.melnoza.melnoza.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Notifications (J18), GCM registration (B01) and push messages (J28). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPushTest {

    /**
     * One location shared by every board, ad and device fix in this class, so the ads the tests
     * create and the MainActivity they open agree on where the user is.
     */
    private static final double LAT = 32.0853;
    private static final double LON = 34.7818;
    /**
     * Upper bound in milliseconds for every wait on the UI or the server in this class.
     */
    private static final long WAIT = 20000;

    /**
     * A bare Activity, used only as a Context for signing in and reading stored login state; it
     * never shows app screens.
     */
    private Activity plain;

    @Before
    public void startServer() {
        TestSupport.server();
        plain = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** An ad with a photo, in a new board of the token's user or in the given board. */
    private static Ad createAd(String token, Board board, String title) throws Exception {
        // With a null board, each ad gets its own new board named after the ad, so unrelated tests
        // never share a board.
        Board in = board != null ? board : TestSupport.board(token, "Board of " + title, LAT, LON, "Tel Aviv", null);
        List<MediaURLAndType> media = Collections.singletonList(new MediaURLAndType("file://" + TestSupport.photo(0x3080E0).getPath()));
        return TestSupport.ad(token, null, in.getId(), title, null, null, null, null, media, true, null, null, true, LAT, LON);
    }

    private static List<NotificationShadow> notificationsOf(String token) {
        AtomicReference<List<NotificationShadow>> list = new AtomicReference<>();
        // The call is asynchronous: into(list) fills the reference from the success callback, and
        // await blocks until it is set or fails with the given label.
        new UserControllerApi().getNotificationsOfUser(token, into(list), null);
        return await("the notifications", list);
    }

    /** Delivers a GCM message as the system does and lets the service the receiver starts handle it. */
    private static void push(String title, String message, String type, String objectId, String imageUrl) {
        Application app = RuntimeEnvironment.getApplication();
        // The category must be the app's package and the extras use the key names the receiver
        // reads; a null extra is put as a missing value, which the drop and no-object tests rely
        // on.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", title).putExtra("message", message)
                .putExtra("notification_type", type).putExtra("object_id", objectId).putExtra("image_url", imageUrl));
        // Robolectric delivers broadcasts on the main looper, so the receiver only runs once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService also removes the intent from the queue, so each push sees only the
        // service its own broadcast started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric never runs an IntentService by itself; handleIntent runs its work on this
        // thread, so the notification is already posted when push returns and callers need not
        // wait.
        Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().handleIntent();
    }

    /** The posted system notification with this title, or null. */
    private static Notification posted(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" instead of throwing; the
            // first match wins, so callers keep titles unique.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    private static Intent tapIntent(Notification n) {
        // The shadow of the notification's PendingIntent keeps the Intent it was made from, which
        // is what a tap would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aCommentOnMyAdIsListedUnderTheBellSeenOnOpeningAndReadOnTap() throws Exception {
        // The owner signs in last, so the MainActivity opened below belongs to the owner, who got
        // the comment notification; the commenter only supplies a token.
        String commenter = TestSupport.signIn(plain, TestSupport.email("ben"), "Ben Commenter");
        String owner = TestSupport.signIn(plain, TestSupport.email("ana"), "Ana Owner");
        // The nanoTime suffix keeps the title unique, so the text lookups below cannot match an ad
        // from another test.
        String title = "Bike " + System.nanoTime();
        TestSupport.comment(commenter, createAd(owner, null, title).getId(), "Still there?");

        // The device fix has to be set before setup(), because the home screen reads the location
        // while it starts.
        TestSupport.fix(LAT, LON);
        MainActivity main = TestSupport.main().setup().get();
        View root = main.getWindow().getDecorView();
        Ui.until("the badge", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications_c)));
        // Exactly one unseen notification, from the single comment, so the badge reads "1".
        assertEquals("1", ((TextView) main.findViewById(R.id.action_bar_notifications_c)).getText().toString());

        main.findViewById(R.id.action_bar_notifications).performClick();
        String message = "Ben Commenter commented on \"" + title + "\"";
        Ui.until("the row", WAIT, () -> Ui.shows(root, message));
        View row = ((ListView) main.findViewById(R.id.notifications_listview)).getChildAt(0);
        // The row's colour is read on first display, before leaving the list marks it seen.
        assertEquals(main.getResources().getColor(R.color.notification_not_seen), ((ColorDrawable) row.getBackground()).getColor());

        // Back to Home: the list marked the notification seen, so no badge.
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        AtomicReference<Integer> unseen = new AtomicReference<>();
        new UserControllerApi().getNotificationsOfUserCount(owner, into(unseen), null);
        // The server's unseen count confirms the badge vanished because the state changed on the
        // server, not just in the view.
        assertEquals(0, (int) await("the count", unseen));
        assertFalse(Ui.shown(main.findViewById(R.id.action_bar_notifications_c)));

        main.findViewById(R.id.action_bar_notifications).performClick();
        Ui.until("the row", WAIT, () -> Ui.shows(root, message));
        ((ListView) main.findViewById(R.id.notifications_listview)).getChildAt(0).performClick();
        Ui.until("the ad", WAIT, () -> Ui.shows(root, "About " + title));
        // Being read is polled from the server, since tapping the row updates it asynchronously;
        // get(0) is the only notification the owner has.
        Ui.until("the row read", WAIT, () -> notificationsOf(owner).get(0).isRead());
    }

    @Test
    public void aRowReusedForANotificationWithoutAPictureShowsTheDefaultOne() throws Exception {
        // Three accounts: the ad sits in another user's board, so the board owner can remove it,
        // which gives the ad's owner, signed in last, a second notification with no picture.
        String commenter = TestSupport.signIn(plain, TestSupport.email("ben"), "Ben Commenter");
        String boardOwner = TestSupport.signIn(plain, TestSupport.email("bob"), "Bob Board");
        String owner = TestSupport.signIn(plain, TestSupport.email("ana"), "Ana Owner");
        Board board = TestSupport.board(boardOwner, "Bob's board " + System.nanoTime(), LAT, LON, "Tel Aviv", null);
        Ad ad = createAd(owner, board, "Chair " + System.nanoTime());
        TestSupport.comment(commenter, ad.getId(), "Still there?");
        AtomicReference<Object> removed = new AtomicReference<>();
        // Only the success callback stores true; a failure stores something else through
        // failed(removed), so the assertion below fails instead of waiting forever.
        new AdControllerApi().deleteAnAd(boardOwner, ad.getId(), () -> removed.set(true), TestSupport.failed(removed));
        assertEquals(true, await("the removal", removed));

        TestSupport.fix(LAT, LON);
        MainActivity main = TestSupport.main().setup().get();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        main.findViewById(R.id.action_bar_notifications).performClick();
        // Both notifications must be laid out: the newer removal at position 0 and the comment at
        // position 1.
        Ui.until("the rows", WAIT, () -> main.findViewById(R.id.notifications_listview) != null
                && ((ListView) main.findViewById(R.id.notifications_listview)).getChildCount() == 2);
        ListView list = (ListView) main.findViewById(R.id.notifications_listview);
        View commented = list.getChildAt(1);
        ImageView image = (ImageView) commented.findViewById(R.id.notification_item_image);
        // The comment's picture has finished loading only when the drawable is a bitmap that was
        // not made from the default resource.
        Ui.until("the ad's picture", WAIT, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.deafult_post_pic);

        // the comment's row is bound again while its picture loads, then to the removal, which has no picture
        Ui.rebindWhileLoading(list, commented, 1, ((NotificationShadow) list.getItemAtPosition(1)).getImageUrl(), 0);
        // After the row is bound to the removal, the image must be the default picture; if the
        // comment's picture still landed in the reused row, the resource id would differ.
        assertEquals(R.drawable.deafult_post_pic, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGuestAUserWithoutNotificationsAndAFailedLoadSeeTheEmptyLayout() {
        // No one is signed in for this first step, so the bell shows the guest's empty layout
        // straight away, with no list screen.
        TestSupport.fix(LAT, LON);
        MainActivity main = TestSupport.main().setup().get();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        main.findViewById(R.id.action_bar_notifications).performClick();
        Ui.until("the guest's empty layout", WAIT, () -> Ui.shown(main.findViewById(R.id.no_notification_layout)));

        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        TestSupport.signIn(main, TestSupport.email("quiet"), "Quiet User");
        main.findViewById(R.id.action_bar_notifications).performClick();
        // Waiting for the list view first proves the signed-in path was taken before the empty
        // layout is checked, since the guest step also shows that layout.
        Ui.until("the list screen", WAIT, () -> main.findViewById(R.id.notifications_listview) != null);
        Ui.until("the empty layout", WAIT, () -> Ui.shown(main.findViewById(R.id.no_notification_layout)));

        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        // With the server down the load fails, and the same empty layout must show instead of an
        // error or a blank screen.
        StubServer.setDown(true);
        try {
            main.findViewById(R.id.action_bar_notifications).performClick();
            Ui.until("the list screen", WAIT, () -> main.findViewById(R.id.notifications_listview) != null);
            Ui.until("the empty layout after a failed load", WAIT, () -> Ui.shown(main.findViewById(R.id.no_notification_layout)));
        } finally {
            // The down flag is static server state; restoring it in finally keeps later tests from
            // running against a dead server even when this one fails.
            StubServer.setDown(false);
        }
    }

    @Test
    public void theSplashRegistersTheGcmIdWithTheServerAndStoresIt() {
        // The server's request log is read from System.out, so standard output is teed: each byte
        // still goes to the console and is also kept in log.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            Ui.until("the registration", WAIT, () -> log.toString().contains("POST /users/gcm -> 200"));
        } finally {
            // Standard output is restored even if the wait times out, so later tests do not write
            // into this buffer.
            System.setOut(out);
        }
        // The splash keeps the registration id in LoginManager; the plain activity serves only as
        // the Context for reading it.
        assertNotNull(LoginManager.getDeviceToken(plain));
    }

    @Test
    public void aPushPostsTheNotificationAndItsTapOpensTheAdForASignedInUser() throws Exception {
        String commenter = TestSupport.signIn(plain, TestSupport.email("ben"), "Ben Commenter");
        String owner = TestSupport.signIn(plain, TestSupport.email("ana"), "Ana Owner");
        String title = "Lamp " + System.nanoTime();
        Ad ad = createAd(owner, null, title);
        TestSupport.comment(commenter, ad.getId(), "Still there?");
        // The push carries the fields the server gave the real notification, so the ad it opens is
        // the one just created.
        NotificationShadow n = notificationsOf(owner).get(0);

        push(n.getTitle(), n.getText(), "0", String.valueOf(n.getObjectId()), n.getImageUrl());
        Ui.until("the notification", WAIT, () -> posted(n.getTitle()) != null);
        Notification shown = posted(n.getTitle());
        assertEquals(n.getText(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        // The large icon is there because the push carried the ad's image URL.
        assertNotNull(shown.getLargeIcon());

        Intent tap = tapIntent(shown);
        // A tap always goes through the splash, which passes the intent on to MainActivity.
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Ui.until("the hand-over", WAIT, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The hand-over intent is kept and used to build MainActivity, so the extras the
        // notification carried reach it as on a device.
        TestSupport.fix(LAT, LON);
        MainActivity main = TestSupport.main(next).setup().get();
        Ui.until("the ad", WAIT, () -> Ui.shows(main.getWindow().getDecorView(), "About " + title));
    }

    @Test
    public void eachPushTypeOpensItsAdOrItsBoardAndARemovedAdOpensNothing() {
        String ad = MainActivity.AD_ACTION_KEY, board = MainActivity.BOARD_ACTION_KEY;
        // Indexed by the push type: for example type 3 must open a board, and type 1 must open
        // nothing, so its tap intent has no action extra and getStringExtra returns null.
        String[] opens = {ad, null, ad, board, board, ad, board, ad, board};
        for (int type = 0; type < opens.length; type++) {
            // Every push uses object id "7" and an empty image URL, so only the type changes
            // between rounds and each title "Type n" stays unique for posted().
            push("Type " + type, "Message", String.valueOf(type), "7", "");
            Intent tap = tapIntent(posted("Type " + type));
            assertEquals("type " + type, opens[type], tap.getStringExtra(MainActivity.ACTION_EXTRA));
            // The object id arrives as text and must come out as the int 7; the default 0 would
            // show it was missing.
            assertEquals(7, tap.getIntExtra(MainActivity.OBJECT_ID_EXTRA, 0));
        }
    }

    @Test
    public void aPushWithoutANumericTypeIsDropped() {
        push("Worded type", "Message", "comment", "7", "");
        push("No type", "Message", null, "7", "");
        assertNull(posted("Worded type"));
        assertNull(posted("No type"));
        // A numeric type in the same run is still posted, so the two drops above come from the
        // type, not from the harness.
        push("Numbered type", "Message", "0", "7", "");
        assertNotNull(posted("Numbered type"));
    }

    @Test
    public void aPushWithoutANumericObjectIdIsPostedAndItsTapOpensNothing() {
        push("No object", "Message", "0", null, "");
        push("Worded object", "Message", "3", "seven", "");
        for (String title : new String[] {"No object", "Worded object"}) {
            assertFalse(title, tapIntent(posted(title)).hasExtra(MainActivity.ACTION_EXTRA));
        }
        // Handling the bad object ids must still release the service's wake lock.
        assertFalse("the wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aBlockPushReloadsTheBlockedBoardsAndOpensTheBoard() throws Exception {
        String owner = TestSupport.signIn(plain, TestSupport.email("ana"), "Ana Owner");
        String poster = TestSupport.signIn(plain, TestSupport.email("sam"), "Sam Poster");
        Board board = TestSupport.board(owner, "Strict board " + System.nanoTime(), LAT, LON, "Tel Aviv", null);
        Ad ad = createAd(poster, board, "Spam " + System.nanoTime());
        AtomicReference<String> reported = new AtomicReference<>();
        // The same reference collects success and failure, so await returns either way; the test
        // then relies on the poster having a notification from the report.
        new AdControllerApi().postAReport(owner, true, ad.getId(), into(reported), into(reported));
        await("the report", reported);
        NotificationShadow n = notificationsOf(poster).get(0);

        push(n.getTitle(), n.getText(), "6", String.valueOf(n.getObjectId()), "");
        Intent tap = tapIntent(posted(n.getTitle()));
        assertEquals(MainActivity.BOARD_ACTION_KEY, tap.getStringExtra(MainActivity.ACTION_EXTRA));
        // The notification's object id is the board's id, not the ad's; the cast compares both as
        // long values.
        assertEquals((long) board.getId(), tap.getIntExtra(MainActivity.OBJECT_ID_EXTRA, 0));
        // The push also makes the app reload its blocked boards asynchronously, so the static list
        // is polled until it holds this board.
        Ui.until("the blocked boards", WAIT, () -> BoardControllerApi.getBlockedBoards() != null
                && !BoardControllerApi.getBlockedBoards().isEmpty()
                && BoardControllerApi.getBlockedBoards().get(0).getId().equals(board.getId()));
    }
}
