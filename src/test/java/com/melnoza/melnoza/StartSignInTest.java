/*
 * Robolectric tests that drive SplashActivity, MainActivity and their dialogs against the stub
 * server by clicking real views, then check the login state the app stored and what the server now
 * holds. Server answers arrive asynchronously, so each test waits with Ui.until while the main
 * looper runs. Robolectric does not launch the activities the app starts, so started() takes the
 * next queued intent and the test builds the next screen from it by hand. Server settings and
 * Facebook test accounts that a test changes are put back in finally blocks, so later tests see
 * the defaults. The helpers at the end fill forms, read error dialog or toast text, and create
 * users and boards straight through UserControllerApi.
 */
package com.melnoza.melnoza;

import static com.melnoza.melnoza.TestSupport.await;
import static com.melnoza.melnoza.TestSupport.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.melnoza.melnoza.dialogs.ActivityDialog;
import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.SignInDialogDialog;
import com.melnoza.melnoza.dialogs.TosDialog;
import com.melnoza.melnoza.dialogs.UpdateDialog;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Issue 4, jobs J01–J05: version check, skip, email and Facebook sign-in, first run; and issue 2's start. */
@RunWith(RobolectricTestRunner.class)
public class StartSignInTest {

    /**
     * Every board and ad these tests create is placed at this one pair of coordinates.
     */
    private static final double LAT = 32.0853;
    private static final double LON = 34.7818;

    /**
     * Runs before every test so the stub server is reachable; TestSupport.server() delegates to
     * StubServer.ensureStarted.
     */
    @Before
    public void server() {
        TestSupport.server();
    }

    // ---- issue 2 ----

    @Test
    public void skipOpensMainActivityWithItsBottomBar() {
        // startSplash returns only once the sign-in choices are shown, so the skip button is on
        // screen and can take the click.
        SplashActivity splash = startSplash(Robolectric.buildActivity(SplashActivity.class));
        splash.findViewById(R.id.splash_btn_skip).performClick();

        // started() takes the intent the skip produced and checks that it names MainActivity;
        // building from that intent stands in for the system launching it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        assertTrue(splash.isFinishing());
        // All five bottom bar buttons must be visible.
        for (int id : new int[]{R.id.menu_btn_home, R.id.menu_btn_search, R.id.menu_btn_plus, R.id.menu_btn_favorites, R.id.menu_btn_profile}) {
            assertTrue(Ui.shown(main.findViewById(id)));
        }
    }

    // ---- J01 version check ----

    @Test
    public void aMinimumAboveTheAppShowsTheUpdateDialogThatOpensTheStore() {
        // A minimum above the app's version makes the splash demand an update. Putting the setting
        // back to "1" in finally keeps the other tests passing the check.
        StubServer.setSetting("android_version", "2");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The version check answers asynchronously, so the test polls for up to ten seconds
            // until the latest dialog is the update dialog.
            Ui.until("the update dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            Dialog update = ShadowDialog.getLatestDialog();
            // The update dialog cannot be cancelled, and the sign-in choices were never put into
            // the splash's view tree, so the user has no way past it.
            assertFalse(shadowOf(update).isCancelable());
            assertNull(splash.findViewById(R.id.splash_select_sign_in_method_layout));

            // Tapping update starts a view intent for the store, but the dialog stays on screen.
            update.findViewById(R.id.dialog_btn_update).performClick();
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.melnoza.melnoza", store.getDataString());
            assertTrue(update.isShowing());
        } finally {
            StubServer.setSetting("android_version", "1");
        }
    }

    @Test
    public void withTheServerDownTheSplashGoesOnToTheSignInChoices() {
        // With the server down the version check fails; the splash must not block on it and must
        // still offer the sign-in choices.
        StubServer.setDown(true);
        try {
            SplashActivity splash = startSplash(Robolectric.buildActivity(SplashActivity.class));
            assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            assertTrue(Ui.shown(splash.findViewById(R.id.splash_btn_skip)));
        } finally {
            StubServer.setDown(false);
        }
    }

    @Test
    public void theVersionRulePassesAMinimumUpToTheAppsVersionCodeAndOnlyDigits() {
        // versionOk stores each minimum as the server setting and runs the app's own check. Values
        // up to the app's version code pass, including a leading zero. Anything higher, a dot, a
        // sign, a space, letters, an empty string or an over-long number must fail.
        try {
            for (String passes : new String[]{"0", "1", "01"}) {
                assertTrue(passes, versionOk(passes));
            }
            for (String fails : new String[]{"2", "1.0", "-1", " 1", "one", "", "99999999999"}) {
                assertFalse(fails, versionOk(fails));
            }
        } finally {
            // The loop leaves the setting at its last value, so it is reset here for the tests
            // that follow.
            StubServer.setSetting("android_version", "1");
        }
    }

    // ---- J02 skip ----

    @Test
    public void afterSkipTheNextStartGoesStraightToMainActivity() {
        // Skipping must mark the splash as seen without logging anyone in.
        startSplash(Robolectric.buildActivity(SplashActivity.class)).findViewById(R.id.splash_btn_skip).performClick();
        // Consuming this MainActivity intent means the started() call after the second start reads
        // that start's own intent.
        started(MainActivity.class);
        assertTrue(LoginManager.seenSplashScreen(RuntimeEnvironment.getApplication()));
        assertFalse(LoginManager.isUserLogedIn(RuntimeEnvironment.getApplication()));

        // On the second start the splash should finish by itself without ever showing the sign-in
        // choices.
        final SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Ui.until("the splash to hand on", 10000, () -> again.isFinishing());
        started(MainActivity.class);
        assertFalse(Ui.shown(again.findViewById(R.id.splash_select_sign_in_method_layout)));
    }

    @Test
    public void aGuestGetsTheSignInDialogFromPlusProfileAndComment() {
        // The owner is signed in through the API only, so nothing is stored on the device and the
        // app stays a guest.
        String owner = token(TestSupport.email("owner"), "Omer Owner");
        Ad ad = TestSupport.ad(owner, board(owner).getId(), "Bike for sale", LAT, LON);

        // A deep link that opens the ad's details in MainActivity.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        link.putExtra(MainActivity.ACTION_EXTRA, MainActivity.AD_ACTION_KEY);
        link.putExtra(MainActivity.OBJECT_ID_EXTRA, ad.getId().intValue());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();

        // For a guest, the plus and profile buttons each show the sign-in dialog instead of their
        // screen; the helper closes the dialog before the next tap.
        main.findViewById(R.id.menu_btn_plus).performClick();
        assertSignInDialogThenClose();
        main.findViewById(R.id.menu_btn_profile).performClick();
        assertSignInDialogThenClose();
        // The ad's details load from the server, so the comment button appears only later.
        Ui.until("the ad's comment button", 10000, () -> Ui.shown(main.findViewById(R.id.ad_details_btn_add_comment)));
        main.findViewById(R.id.ad_details_btn_add_comment).performClick();
        assertSignInDialogThenClose();
    }

    // ---- J03 email sign-in ----

    @Test
    public void emailSignInFromTheSplashChecksTheFormThenSignsInAndOpensMainActivity() {
        SplashActivity splash = emailForm();
        String email = TestSupport.email("splash");

        // submit returns the error dialog's text, or null if none appeared. A broken email is
        // caught first and an empty name second; a valid form gives no error.
        assertEquals("Email is not valid", submit(splash, "dana@", "Dana Splash"));
        assertEquals("Name is not valid", submit(splash, email, ""));
        assertNull(submit(splash, email, "Dana Splash"));

        // Signing in goes through the server, and the splash finishes only when MainActivity is
        // started.
        Ui.until("MainActivity to open", 10000, () -> splash.isFinishing());
        started(MainActivity.class);
        String token = LoginManager.getToken(splash);
        assertNotNull(token);
        assertEquals("Dana Splash", LoginManager.getName(splash));
        assertFalse(LoginManager.getIsFacebook(splash));
        // The server's record must carry the id stored on the device, and the email and name that
        // were entered.
        User me = TestSupport.me(token);
        assertEquals(LoginManager.getUserId(splash), me.getId());
        assertEquals(email, me.getUserName());
        assertEquals("Dana Splash", me.getName());
    }

    @Test
    public void backOnTheEmailFormShowsTheSignInChoicesAgain() {
        // Back on the email form must return to the choices, not close the splash. The skip
        // button's label going back to "Skip" marks the switch.
        final SplashActivity splash = emailForm();
        splash.onBackPressed();
        Ui.until("the choices", 5000, () -> "Skip".contentEquals(((Button) splash.findViewById(R.id.splash_btn_skip)).getText()));
        // Gives the swap of layouts time to finish before their visibility is checked.
        Ui.settle(1200);
        assertTrue(Ui.shown(splash.findViewById(R.id.splash_select_sign_in_method_layout)));
        assertFalse(Ui.shown(splash.findViewById(R.id.splash_sign_in_with_email_layout)));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void theSplashEmailPatternTakesPlainAddressesWithATwoToFourLetterEnding() {
        // Each good address is sent with an empty name. Getting "Name is not valid" therefore
        // shows that the email passed, because the name is the next rule checked.
        SplashActivity splash = emailForm();
        for (String good : new String[]{"a@bc.co", "dana.k_l-m@mail.example.info", "1@2-3.COM"}) {
            assertEquals(good, "Name is not valid", submit(splash, good, ""));
        }
        // The part before the last dot needs two characters, so a one-letter domain is refused.
        for (String bad : new String[]{"", "a@b.co", "a@bc.c", "a@bc.museum", "a+b@cd.com", "a@-bc.com", "a b@cd.com", "a@bc"}) {
            // Each bad address must stop at the email rule, before the name is looked at.
            assertEquals(bad, "Email is not valid", submit(splash, bad, ""));
        }
    }

    @Test
    public void emailSignInFromTheDialogChecksTheFormThenClosesAndUploadsTheLocalFavourites() {
        // The board belongs to another user, so the guest can only favour it locally.
        Board board = board(token(TestSupport.email("owner"), "Omer Owner"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The favourite exists only on the device while the user is a guest.
        FavoriteManager.addRemoveBoardFromFavorites(main, board);

        main.findViewById(R.id.menu_btn_plus).performClick();
        // After plus, the latest dialog is the sign-in dialog. The email button swaps its method
        // list for the form.
        final SignInDialogDialog dialog = (SignInDialogDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_sign_in_email_btn).performClick();
        Ui.until("the dialog's email form", 5000, () -> !Ui.shown(dialog.findViewById(R.id.dialog_sign_in_method_Select)));

        String email = TestSupport.email("dialog");
        // The dialog reports errors in toasts. Each line leaves out one field, in the order the
        // dialog checks them: email, name, then password.
        assertEquals("please enter valid email address", submit(dialog, "noa@", "Noa", "pw"));
        assertEquals("please enter your name", submit(dialog, email, "", "pw"));
        assertEquals("please enter your password", submit(dialog, email, "Noa", ""));
        // The valid submit's toast is not checked; the closing dialog and the stored token show
        // the outcome.
        submit(dialog, email, "Noa Dialog", "pw");

        Ui.until("the dialog to close", 10000, () -> !dialog.isShowing());
        final String token = LoginManager.getToken(main);
        assertNotNull(token);
        assertEquals("Noa Dialog", LoginManager.getName(main));
        assertEquals(email, TestSupport.me(token).getUserName());
        // The favourite added as a guest must reach the server after sign-in, so the test polls
        // the server's list until the board's id appears.
        Ui.until("the local favourite on the server", 10000, () -> TestSupport.ids(TestSupport.favoriteBoards(token)).contains(board.getId()));
    }

    // ---- J04 Facebook sign-in ----

    @Test
    public void facebookWithNoAccountSignsNothingInAndTheSpinnerGoesAway() {
        // With a null test account Facebook returns no user, so the sign-in has nothing to work
        // with.
        Session.setTestAccount(null, null, null, null);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        SplashActivity splash = startSplash(controller);

        // facebookSignIn taps the Facebook choice, pauses the splash and runs FacebookActivity as
        // the system would.
        FacebookActivity facebook = facebookSignIn(controller, splash);
        Ui.until("FacebookActivity to close", 5000, () -> facebook.isFinishing());
        // Resuming the splash stands for coming back from FacebookActivity.
        controller.resume();

        // The spinner must be gone, the splash still open, no token stored and no further activity
        // started.
        assertFalse(Ui.shown(splash.findViewById(R.id.splash_pb)));
        assertFalse(splash.isFinishing());
        assertNull(LoginManager.getToken(splash));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void facebookWithAnAccountSignsInAsAFacebookUserAndOpensMainActivity() {
        // nanoTime makes the id differ on every run, so the server creates a new user each time.
        String id = "fb" + System.nanoTime();
        Session.setTestAccount(id, "Maya Face", "fb-access-token", null);
        try {
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
            final SplashActivity splash = startSplash(controller);
            facebookSignIn(controller, splash);

            Ui.until("MainActivity to open", 10000, () -> splash.isFinishing());
            started(MainActivity.class);
            assertTrue(LoginManager.getIsFacebook(splash));
            assertEquals("Maya Face", LoginManager.getName(splash));
            // For a Facebook user, the Facebook id is what LoginManager stores as the user name.
            assertEquals(id, LoginManager.getUserName(splash));

            // The server lists only Facebook users as friends: this one was created with is_facebook_user=true.
            User friend = new User();
            friend.setUserName(id);
            final AtomicReference<List<User>> friends = new AtomicReference<>();
            // Looking up a single user by that id must return exactly one friend, and it must be
            // the signed-in user.
            new UserControllerApi().getFriends(Collections.singletonList(friend), into(friends), null);
            assertEquals(1, await("the friends lookup", friends).size());
            assertEquals(LoginManager.getUserId(splash), friends.get().get(0).getId());
            assertEquals(LoginManager.getUserId(splash), TestSupport.me(LoginManager.getToken(splash)).getId());
        } finally {
            // The no-account state is restored so later tests don't sign in as this Facebook user.
            Session.setTestAccount(null, null, null, null);
        }
    }

    @Test
    public void facebookFromTheDialogSignsInAndUploadsTheLocalFavourites() {
        Board board = board(token(TestSupport.email("owner"), "Omer Owner"));
        String id = "fb" + System.nanoTime();
        Session.setTestAccount(id, "Maya Dialog", "fb-access-token", null);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            FavoriteManager.addRemoveBoardFromFavorites(main, board);
            main.findViewById(R.id.menu_btn_plus).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.dialog_sign_in_fb_btn).performClick();
            // The package gets a signature before FacebookActivity is built, the same device setup
            // facebookSignIn does.
            shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
                    new Signature[]{new Signature("3082")};
            // Runs the FacebookActivity that the dialog's button started.
            Robolectric.buildActivity(FacebookActivity.class, started(FacebookActivity.class)).setup();

            // Both conditions are waited on together, since the dialog may close before the token
            // is stored.
            Ui.until("the dialog to close", 10000, () -> !dialog.isShowing() && LoginManager.getToken(main) != null);
            assertTrue(LoginManager.getIsFacebook(main));
            assertEquals(id, LoginManager.getUserName(main));
            Ui.until("the local favourite on the server", 10000,
                    () -> TestSupport.ids(TestSupport.favoriteBoards(LoginManager.getToken(main))).contains(board.getId()));
        } finally {
            Session.setTestAccount(null, null, null, null);
        }
    }

    // ---- J05 first run ----

    @Test
    public void firstRunShowsTheTermsUntilAcceptedThenTheTutorialAndNotAgain() {
        // A fresh MainActivity, with the terms not marked as read, shows the terms dialog straight
        // away.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof TosDialog);
        assertTrue(terms.isShowing());
        assertFalse(shadowOf(terms).isCancelable());
        // The dialog must be at least 280 dp wide, converted to pixels with the display density:
        // at density 2 that is 560 px.
        assertTrue("wide enough for its text", terms.getWindow().getDecorView().getWidth() >= 280 * terms.getContext().getResources().getDisplayMetrics().density);

        // Tapping the terms text opens HtmlActivity on the bundled terms page, and the dialog
        // stays up behind it.
        terms.findViewById(R.id.dialog_tos_text).performClick();
        HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, started(HtmlActivity.class)).setup().get();
        assertEquals("file:///android_asset/tos_html.htm", shadowOf((WebView) html.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(terms.isShowing());

        // OK closes the terms and starts the tutorial, an ActivityDialog whose pager is filled
        // asynchronously.
        terms.findViewById(R.id.dialog_tos_ok).performClick();
        assertFalse(terms.isShowing());
        final ActivityDialog tutorial = Robolectric.buildActivity(ActivityDialog.class, started(ActivityDialog.class)).setup().get();
        final ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        Ui.until("the tutorial's pages", 5000, () -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        // Pages through to the last of the three pages and lets the pager settle.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        Ui.settle(600);
        // Back must not close the tutorial; only the done button does.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        tutorial.findViewById(R.id.done_btn).performClick();
        Ui.until("the tutorial to close", 5000, () -> tutorial.isFinishing());

        // A second start must show no new dialog, so the latest dialog is still the same terms
        // object.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(terms, ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** Starts the splash as the launcher does and waits for the sign-in choices. */
    private static SplashActivity startSplash(ActivityController<SplashActivity> controller) {
        // setup() runs create, start and resume. The choices appear only after the asynchronous
        // version check, hence the ten second wait.
        final SplashActivity splash = controller.setup().get();
        Ui.until("the sign-in choices", 10000, () -> Ui.shown(splash.findViewById(R.id.splash_select_sign_in_method_layout)));
        return splash;
    }

    private static SplashActivity emailForm() {
        final SplashActivity splash = startSplash(Robolectric.buildActivity(SplashActivity.class));
        // Choosing email swaps the skip button's label to the sign-in text, and that swap marks
        // the form as shown.
        splash.findViewById(R.id.sign_in_with_email).performClick();
        final String signIn = splash.getString(R.string.SplashActivity_sign_in_btn);
        Ui.until("the email form", 5000, () -> signIn.contentEquals(((Button) splash.findViewById(R.id.splash_btn_skip)).getText()));
        return splash;
    }

    /** Fills the splash's email form, taps sign in, and answers the error dialog's text (null: none). */
    private static String submit(SplashActivity splash, String email, String name) {
        // Remembering the latest dialog means an ErrorDialog left over from an earlier submit is
        // not read as a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) splash.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) splash.findViewById(R.id.sign_in_name)).setText(name);
        ((EditText) splash.findViewById(R.id.sign_in_password)).setText("secret");
        // While the email form is shown, the skip button acts as the sign-in button.
        splash.findViewById(R.id.splash_btn_skip).performClick();
        Dialog after = ShadowDialog.getLatestDialog();
        // Null means the submit raised no new error dialog.
        if (after == before || !(after instanceof ErrorDialog)) {
            return null;
        }
        // Dismissing first leaves nothing on screen for the next submit; the dialog's views can
        // still be read after that.
        after.dismiss();
        return ((TextView) after.findViewById(R.id.dialog_error_text)).getText().toString();
    }

    /** Fills the sign-in dialog's email form, taps sign in, and answers the toast's text. */
    private static String submit(Dialog dialog, String email, String name, String password) {
        // Clearing the toasts means an earlier toast is never returned; with no new toast the
        // result is null.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.dialog_sign_in_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.dialog_sign_in_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_sign_in_password)).setText(password);
        dialog.findViewById(R.id.dialog_sign_in_email__perform_sign_in_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the splash's Facebook choice and runs the FacebookActivity it starts, as the system does. */
    private static FacebookActivity facebookSignIn(ActivityController<SplashActivity> controller, SplashActivity splash) {
        // The Facebook choice is found by its label text rather than an id.
        ArrayList<View> found = new ArrayList<>();
        splash.getWindow().getDecorView().findViewsWithText(found, splash.getString(R.string.activity_splash_onFacebookConnect), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The spinner must show while the Facebook sign-in runs.
        assertTrue(Ui.shown(splash.findViewById(R.id.splash_pb)));
        Intent intent = started(FacebookActivity.class);
        // Pausing the splash matches leaving it for another activity.
        controller.pause();
        // The device's part: an installed package is signed (FacebookActivity logs its key hash).
        shadowOf(splash.getPackageManager()).getInternalMutablePackageInfo(splash.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
        // Builds the FacebookActivity from the splash's intent, then gives its work 200 ms on the
        // looper.
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
        Ui.settle(200);
        return facebook;
    }

    private static void assertSignInDialogThenClose() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is the dialog's string form, so a failure shows which dialog was on top.
        assertTrue(String.valueOf(dialog), dialog instanceof SignInDialogDialog && dialog.isShowing());
        dialog.dismiss();
    }

    /** The next activity the app started, which must be of the given class. */
    private static Intent started(Class<?> activity) {
        // Each call removes one intent from the application's queue, so calls must match the
        // starts in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + activity.getSimpleName(), intent);
        // Compares full class names, so a different activity with the same simple name also fails.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static boolean versionOk(String minimum) {
        StubServer.setSetting("android_version", minimum);
        // The failure callback throws, so a failed check fails the test at once instead of leaving
        // await to time out.
        final AtomicReference<Boolean> ok = new AtomicReference<>();
        new UserControllerApi().getVersionCheck(into(ok), new TAction() {
            @Override
            public void execute(Object data) {
                throw new AssertionError("version check failed: " + data);
            }
        });
        // await waits until the answer is non-null, so the unboxing here never meets a null.
        return await("the version check", ok);
    }

    /** Signs a user in through the app's own call without storing it on this device; returns the token. */
    private static String token(String email, String name) {
        AtomicReference<String> token = new AtomicReference<>();
        // No device token, not a Facebook user, and no failure callback, so a refused sign-in only
        // ends when the wait's time limit runs out.
        new UserControllerApi().signIn(email, name, "secret", null, false, into(token), null);
        return await("sign-in", token);
    }

    private static Board board(String token) {
        // A board titled "Street board" at the shared coordinates, with no category.
        return TestSupport.board(token, "Street board", LAT, LON, "Tel Aviv", null);
    }
}
