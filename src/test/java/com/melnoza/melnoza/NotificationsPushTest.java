package com.melnoza.melnoza;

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
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.gcm.GCMNotificationIntentService;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Notifications (J18), GCM registration (B01) and push messages (J28). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsPushTest {

    private static final double LAT = 32.0853;
    private static final double LON = 34.7818;
    private static final long WAIT = 20000;
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private Activity plain;

    @Before
    public void startServer() {
        TestSupport.server();
        plain = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static <T> TAction<T> into(final AtomicReference<T> ref) {
        return new TAction<T>() {
            @Override
            public void execute(T data) {
                ref.set(data);
            }
        };
    }

    private static <T> T await(String what, AtomicReference<T> ref) {
        Ui.until(what, WAIT, () -> ref.get() != null);
        return ref.get();
    }

    private static Board createBoard(String token, String title) {
        AtomicReference<Board> board = new AtomicReference<>();
        new BoardControllerApi().createOrEditBoard(token, null, null, title, "About", LAT, LON, "Tel Aviv", true, true,
                null, new HashSet<User>(), false, null, null, into(board), new Action() {
                    @Override
                    public void execute() {
                        throw new AssertionError("board not created");
                    }
                }, null);
        return await("the board", board);
    }

    /** An ad with a photo, in a new board of the token's user or in the given board. */
    private static Ad createAd(String token, Board board, String title) throws Exception {
        File photo = File.createTempFile("push", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(Base64.decode(PNG, Base64.DEFAULT));
        }
        List<MediaURLAndType> media = new ArrayList<>();
        media.add(new MediaURLAndType("file://" + photo.getPath()));
        AtomicReference<Ad> ad = new AtomicReference<>();
        new AdControllerApi().createOrEditAdUsingImageUrl(token, null,
                (board != null ? board : createBoard(token, "Board of " + title)).getId(), null, null, null,
                new LinkedHashSet<String>(), title, media, "Tel Aviv", true, null, null, null, null, null,
                "Text of " + title, true, LAT, LON, into(ad), new TAction<String>() {
                    @Override
                    public void execute(String data) {
                        throw new AssertionError("ad not created: " + data);
                    }
                }, null);
        return await("the ad", ad);
    }

    private static void comment(String token, Ad ad) {
        AtomicReference<String> posted = new AtomicReference<>();
        new AdControllerApi().postAComment(token, ad.getId(), "Still there?", true, into(posted), into(posted));
        await("the comment", posted);
    }

    private static List<NotificationShadow> notificationsOf(String token) {
        AtomicReference<List<NotificationShadow>> list = new AtomicReference<>();
        new UserControllerApi().getNotificationsOfUser(token, into(list), null);
        return await("the notifications", list);
    }

    /** Whether a shown text view under view reads exactly text. */
    private static boolean shows(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Delivers a GCM message as the system does and lets the service the receiver starts handle it. */
    private static void push(String title, String message, String type, String objectId, String imageUrl) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", title).putExtra("message", message)
                .putExtra("notification_type", type).putExtra("object_id", objectId).putExtra("image_url", imageUrl));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMNotificationIntentService.class, started).create().handleIntent();
    }

    /** The posted system notification with this title, or null. */
    private static Notification posted(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    private static Intent tapIntent(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aCommentOnMyAdIsListedUnderTheBellSeenOnOpeningAndReadOnTap() throws Exception {
        String commenter = TestSupport.signIn(plain, TestSupport.email("ben"), "Ben Commenter");
        String owner = TestSupport.signIn(plain, TestSupport.email("ana"), "Ana Owner");
        String title = "Bike " + System.nanoTime();
        comment(commenter, createAd(owner, null, title));

        TestSupport.fix(LAT, LON);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        Ui.until("the badge", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications_c)));
        assertEquals("1", ((TextView) main.findViewById(R.id.action_bar_notifications_c)).getText().toString());

        main.findViewById(R.id.action_bar_notifications).performClick();
        String message = "Ben Commenter commented on \"" + title + "\"";
        Ui.until("the row", WAIT, () -> shows(root, message));
        View row = ((ListView) main.findViewById(R.id.notifications_listview)).getChildAt(0);
        assertEquals(main.getResources().getColor(R.color.notification_not_seen), ((ColorDrawable) row.getBackground()).getColor());

        // Back to Home: the list marked the notification seen, so no badge.
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        AtomicReference<Integer> unseen = new AtomicReference<>();
        new UserControllerApi().getNotificationsOfUserCount(owner, into(unseen), null);
        assertEquals(0, (int) await("the count", unseen));
        assertFalse(Ui.shown(main.findViewById(R.id.action_bar_notifications_c)));

        main.findViewById(R.id.action_bar_notifications).performClick();
        Ui.until("the row", WAIT, () -> shows(root, message));
        ((ListView) main.findViewById(R.id.notifications_listview)).getChildAt(0).performClick();
        Ui.until("the ad", WAIT, () -> shows(root, "Text of " + title));
        Ui.until("the row read", WAIT, () -> notificationsOf(owner).get(0).isRead());
    }

    @Test
    public void aGuestAndAUserWithoutNotificationsSeeTheEmptyLayout() {
        TestSupport.fix(LAT, LON);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        main.findViewById(R.id.action_bar_notifications).performClick();
        Ui.until("the guest's empty layout", WAIT, () -> Ui.shown(main.findViewById(R.id.no_notification_layout)));

        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("Home", WAIT, () -> Ui.shown(main.findViewById(R.id.action_bar_notifications)));
        TestSupport.signIn(main, TestSupport.email("quiet"), "Quiet User");
        main.findViewById(R.id.action_bar_notifications).performClick();
        Ui.until("the list screen", WAIT, () -> main.findViewById(R.id.notifications_listview) != null);
        Ui.until("the empty layout", WAIT, () -> Ui.shown(main.findViewById(R.id.no_notification_layout)));
    }

    @Test
    public void theSplashRegistersTheGcmIdWithTheServerAndStoresIt() {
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
            System.setOut(out);
        }
        assertNotNull(LoginManager.getDeviceToken(plain));
    }

    @Test
    public void aPushPostsTheNotificationAndItsTapOpensTheAdForASignedInUser() throws Exception {
        String commenter = TestSupport.signIn(plain, TestSupport.email("ben"), "Ben Commenter");
        String owner = TestSupport.signIn(plain, TestSupport.email("ana"), "Ana Owner");
        String title = "Lamp " + System.nanoTime();
        Ad ad = createAd(owner, null, title);
        comment(commenter, ad);
        NotificationShadow n = notificationsOf(owner).get(0);

        push(n.getTitle(), n.getText(), "0", String.valueOf(n.getObjectId()), n.getImageUrl());
        Ui.until("the notification", WAIT, () -> posted(n.getTitle()) != null);
        Notification shown = posted(n.getTitle());
        assertEquals(n.getText(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        assertNotNull(shown.getLargeIcon());

        Intent tap = tapIntent(shown);
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Ui.until("the hand-over", WAIT, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        TestSupport.fix(LAT, LON);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Ui.until("the ad", WAIT, () -> shows(main.getWindow().getDecorView(), "Text of " + title));
    }

    @Test
    public void eachPushTypeOpensItsAdOrItsBoardAndARemovedAdOpensNothing() {
        String ad = MainActivity.AD_ACTION_KEY, board = MainActivity.BOARD_ACTION_KEY;
        String[] opens = {ad, null, ad, board, board, ad, board, ad, board};
        for (int type = 0; type < opens.length; type++) {
            push("Type " + type, "Message", String.valueOf(type), "7", "");
            Intent tap = tapIntent(posted("Type " + type));
            assertEquals("type " + type, opens[type], tap.getStringExtra(MainActivity.ACTION_EXTRA));
            assertEquals(7, tap.getIntExtra(MainActivity.OBJECT_ID_EXTRA, 0));
        }
    }

    @Test
    public void aPushWithoutANumericTypeIsDropped() {
        push("Worded type", "Message", "comment", "7", "");
        push("No type", "Message", null, "7", "");
        assertNull(posted("Worded type"));
        assertNull(posted("No type"));
        push("Numbered type", "Message", "0", "7", "");
        assertNotNull(posted("Numbered type"));
    }

    @Test
    public void aBlockPushReloadsTheBlockedBoardsAndOpensTheBoard() throws Exception {
        String owner = TestSupport.signIn(plain, TestSupport.email("ana"), "Ana Owner");
        String poster = TestSupport.signIn(plain, TestSupport.email("sam"), "Sam Poster");
        Board board = createBoard(owner, "Strict board " + System.nanoTime());
        Ad ad = createAd(poster, board, "Spam " + System.nanoTime());
        AtomicReference<String> reported = new AtomicReference<>();
        new AdControllerApi().postAReport(owner, true, ad.getId(), into(reported), into(reported));
        await("the report", reported);
        NotificationShadow n = notificationsOf(poster).get(0);

        push(n.getTitle(), n.getText(), "6", String.valueOf(n.getObjectId()), "");
        Intent tap = tapIntent(posted(n.getTitle()));
        assertEquals(MainActivity.BOARD_ACTION_KEY, tap.getStringExtra(MainActivity.ACTION_EXTRA));
        assertEquals((long) board.getId(), tap.getIntExtra(MainActivity.OBJECT_ID_EXTRA, 0));
        Ui.until("the blocked boards", WAIT, () -> BoardControllerApi.getBlockedBoards() != null
                && !BoardControllerApi.getBlockedBoards().isEmpty()
                && BoardControllerApi.getBlockedBoards().get(0).getId().equals(board.getId()));
    }
}
