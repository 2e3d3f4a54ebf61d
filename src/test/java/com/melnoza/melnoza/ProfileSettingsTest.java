/*
 * Tests profiles, changing the profile and cover pictures, and the settings screen, always as one
 * fixed user. The server starts once per class, while each test gets a fresh, not yet started
 * MainActivity controller that the teardown closes, also restoring the default Locale that the
 * language test changes. start() signs that user in, using the unstarted activity as a Context,
 * creates the user's board on first use, sets the location and only then starts the activity;
 * openMyProfile() then goes to the profile. Picture changes answer the picker or camera request by
 * hand and run the upload service explicitly.
 */
package com.melnoza.melnoza;

import static com.melnoza.melnoza.TestSupport.await;
import static com.melnoza.melnoza.TestSupport.failed;
import static com.melnoza.melnoza.TestSupport.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.SelectImageSourceDialog;
import com.melnoza.melnoza.dialogs.SingleBoardDescriptionDialog;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.FragmentLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J22, J23, J29: profiles, changing my photos, settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /**
     * Location used for every board, ad and device fix in this class.
     */
    private static final double LAT = 32.7940, LON = 34.9896;

    /** I am the same user in every test, so the app's own-profile state always belongs to me. */
    private static final String ME = "Maya Profile";
    /**
     * Computed once, so every test signs into the same account and myBoard stays that account's.
     */
    private static final String ME_EMAIL = TestSupport.email("me");
    /**
     * Static because JUnit makes a new instance for each test; the first start() creates the board
     * and later tests reuse it.
     */
    private static Board myBoard;

    /**
     * Replaced by startAgainIn when the app is started anew; the teardown closes whichever
     * controller is current.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Read at construction, before any test changes the language, so the teardown can put the
     * JVM's locale back.
     */
    private final Locale locale = Locale.getDefault();

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void open() {
        controller = TestSupport.main();
    }

    @After
    public void close() {
        TestSupport.close(controller);
        Locale.setDefault(locale);
    }

    @Test
    public void profileButtonShowsMyNameBoardsAndEmptyPosts() {
        MainActivity main = start();

        main.findViewById(R.id.menu_btn_profile).performClick();

        Ui.until("my name", 10000, () -> ME.equals(Ui.text(main, R.id.profile_profile_name)));
        Ui.until("my board", 10000, () -> Ui.shows(main.getWindow().getDecorView(), myBoard.getTitle()));
        // Seeing my own profile gives the title "My profile" and the settings button, which the
        // settings tests click.
        assertEquals("My profile", Ui.text(main, R.id.action_bar_text_view));
        assertTrue(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        main.findViewById(R.id.sliding_tab_second_tab).performClick();
        Ui.until("no posts", 10000, () -> Ui.shown(main.findViewById(R.id.no_ads_layout)));
        // Only my own empty posts tab offers the prompt to create a post.
        assertTrue(Ui.shown(main.findViewById(R.id.txt_create_a_post)));
    }

    @Test
    public void adPosterOpensTheirProfile() {
        // The poster signs in before start(), which signs in the fixed user afterwards, so this
        // profile is someone else's.
        String noa = TestSupport.signIn(controller.get(), TestSupport.email("poster"), "Noa Poster");
        Ad ad = TestSupport.ad(noa, board(noa, "Noa's street board").getId(), "Sofa to give away", LAT, LON);
        MainActivity main = start();

        FragmentLoader.loadAndPushBack(main, new AdDetailsFragment(ad));
        Ui.until("the poster", 10000, () -> Ui.shown(main.findViewById(R.id.ad_details_poster_layout)));
        main.findViewById(R.id.ad_details_poster_layout).performClick();

        Ui.until("Noa's name", 10000, () -> "Noa Poster".equals(Ui.text(main, R.id.profile_profile_name)));
        // rows() reads the adapter's count, so the wait holds only once the poster's one board is
        // loaded.
        Ui.until("Noa's board", 10000, () -> rows(main, R.id.my_profile_boards_list_view) == 1);
        assertEquals("Noa Poster", Ui.text(main, R.id.action_bar_text_view));
        // Someone else's profile has neither the settings button nor the edit button.
        assertFalse(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        assertFalse(Ui.shown(main.findViewById(R.id.edit_posts_boards_button)));
        main.findViewById(R.id.sliding_tab_second_tab).performClick();
        Ui.until("Noa's post", 10000, () -> rows(main, R.id.my_profile_ads_list_view) == 1);
    }

    /** Whose profile is "me": my board's owner row opens my own profile; a commenter with nothing gets bare empty states. */
    @Test
    public void whoseProfileIsMe() {
        String owner = TestSupport.signIn(controller.get(), TestSupport.email("owner"), "Ad Owner");
        Ad ad = TestSupport.ad(owner, board(owner, "Owner's board").getId(), "A lamp", LAT, LON);
        // The commenter has no board and no ad, which gives the bare empty states checked at the
        // end.
        String quiet = TestSupport.signIn(controller.get(), TestSupport.email("quiet"), "Quiet Commenter");
        TestSupport.comment(quiet, ad.getId(), "Is it still there?");
        MainActivity main = start();

        new SingleBoardDescriptionDialog(main, myBoard).show();
        Ui.until("my owner row", 10000, () -> Ui.shown(ShadowDialog.getLatestDialog().findViewById(R.id.owner_list_layout)));
        // The dialog's owner row is the fixed user, so it must open the own profile with settings
        // and edit.
        ShadowDialog.getLatestDialog().findViewById(R.id.owner_list_layout).performClick();
        Ui.until("my name", 10000, () -> ME.equals(Ui.text(main, R.id.profile_profile_name)));
        assertEquals("My profile", Ui.text(main, R.id.action_bar_text_view));
        assertTrue(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        assertTrue(Ui.shown(main.findViewById(R.id.edit_posts_boards_button)));

        FragmentLoader.loadAndPushBack(main, new AdDetailsFragment(ad));
        Ui.until("the comment", 10000, () -> rows(main, R.id.comment_list_view) == 2);
        ((ListView) main.findViewById(R.id.comment_list_view)).setSelection(1);
        Ui.until("the comment row", 10000, () -> Ui.shown(main.findViewById(R.id.comment_item_image)));
        main.findViewById(R.id.comment_item_image).performClick();
        Ui.until("the commenter", 10000, () -> "Quiet Commenter".equals(Ui.text(main, R.id.profile_profile_name)));
        Ui.until("no boards", 10000, () -> Ui.shown(main.findViewById(R.id.no_boards_layout)));
        // Empty states of another user's profile lack the create prompts that an own profile
        // shows.
        assertFalse(Ui.shown(main.findViewById(R.id.txt_create_a_boards)));
        assertFalse(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        main.findViewById(R.id.sliding_tab_second_tab).performClick();
        Ui.until("no posts", 10000, () -> Ui.shown(main.findViewById(R.id.no_ads_layout)));
        assertFalse(Ui.shown(main.findViewById(R.id.txt_create_a_post)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressOnMyCoverPicksFromTheGalleryAndUploadsIt() throws Exception {
        MainActivity main = openMyProfile();

        pickFromGallery(main, R.id.profile_cover_photo, Color.BLUE);
        TestSupport.runUploadService(main);

        Ui.until("my new cover", 10000, () -> shows(main, R.id.profile_cover_photo, Color.BLUE));
        // The server's record shows the upload went through: the cover is stored as an http URL,
        // not a local path.
        assertTrue(TestSupport.me(LoginManager.getToken(main)).getCoverPicture().startsWith("http"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longPressOnMyPhotoTakesAPictureWithTheCameraAndUploadsIt() throws Exception {
        MainActivity main = openMyProfile();
        // Registering a media provider under the MediaStore authority lets the camera flow make
        // its output Uri.
        Robolectric.setupContentProvider(TestSupport.Media.class, MediaStore.AUTHORITY);

        main.findViewById(R.id.profile_profile_photo).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_a_picture).performClick();
        // Answering the first capture request with RESULT_CANCELED and no data must start no
        // upload service.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Ui.settle(1000);
        assertNull("a cancelled capture uploads nothing", shadowOf(main.getApplication()).peekNextStartedService());

        main.findViewById(R.id.profile_profile_photo).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_a_picture).performClick();
        Intent capture = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The request's EXTRA_OUTPUT names a local file; the test plays the camera by writing a
        // yellow photo there before answering RESULT_OK.
        File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(TestSupport.photo(Color.YELLOW).toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        TestSupport.runUploadService(main);

        Ui.until("my new photo", 10000, () -> shows(main, R.id.profile_profile_photo, Color.YELLOW));
        assertTrue(TestSupport.me(LoginManager.getToken(main)).getProfilePicture().startsWith("http"));
    }

    /** The upload's broadcasts: success shows the new photo; failure (success=false, no path) keeps it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadSuccessShowsTheNewPhotoAndFailureKeepsIt() throws Exception {
        MainActivity main = openMyProfile();
        pickFromGallery(main, R.id.profile_profile_photo, Color.RED);
        TestSupport.runUploadService(main);
        Ui.until("my new photo", 10000, () -> shows(main, R.id.profile_profile_photo, Color.RED));

        pickFromGallery(main, R.id.profile_profile_photo, Color.GREEN);
        // With an unknown token the upload fails on the server, which sends the failure broadcast.
        LoginManager.storeToken(main, "expired");
        TestSupport.runUploadService(main);

        // The progress dialog closing marks the upload's end; the extra settle lets a late
        // broadcast reach the view before the colour check.
        Ui.until("the upload's end", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        Ui.settle(1000);
        assertTrue(shows(main, R.id.profile_profile_photo, Color.RED));
    }

    /**
     * Pictures the upload can't take as they come: one already at the photo's width uploads as it is; a picked
     * file that is no picture, and a web item whose copy fails, keep my photo.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureAtThePhotoWidthUploadsAndAFileThatIsNoneKeepsMyPhoto() throws Exception {
        MainActivity main = openMyProfile();
        // The picked item's _data is a 128 by 96 picture.
        pickFromGallery(main, R.id.profile_profile_photo, TestSupport.photo(Color.MAGENTA, 128, 96).getPath(), "picked");
        TestSupport.runUploadService(main);
        Ui.until("my new photo", 10000, () -> shows(main, R.id.profile_profile_photo, Color.MAGENTA));

        // The item's _data points to a file that was never written, so there is no picture to
        // decode.
        pickFromGallery(main, R.id.profile_profile_photo, new File(main.getCacheDir(), "gone.png").getPath(), "picked");
        TestSupport.runUploadService(main);
        Ui.until("the upload's end", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());

        // A null file means the item has no _data on the device; since its copy fails, no upload
        // service must start.
        pickFromGallery(main, R.id.profile_profile_photo, null, "0/http%3A%2F%2Fexample.com%2Fphoto.png");
        Ui.settle(1000);
        assertNull("nothing to upload", shadowOf(main.getApplication()).peekNextStartedService());
        assertTrue(shows(main, R.id.profile_profile_photo, Color.MAGENTA));
    }

    @Test
    public void settingsSaveContactDetailsAndNotifications() {
        MainActivity main = openMyProfile();
        String token = LoginManager.getToken(main);
        // The phone is set on the server first, so the settings screen must show the server's
        // value when it opens.
        updateMe(token, "04-8123456");

        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("my phone", 10000, () -> "04-8123456".equals(Ui.text(main, R.id.settings_phone)));
        CheckBox notifications = (CheckBox) main.findViewById(R.id.notification_check_box);
        Ui.until("notifications on", 10000, notifications::isChecked);
        ((EditText) main.findViewById(R.id.settings_phone)).setText("050-1112222");
        ((EditText) main.findViewById(R.id.settings_email)).setText("lior@example.com");
        ((EditText) main.findViewById(R.id.settings_web)).setText("lior.example.com");
        // The checkbox starts checked, so one click turns notifications off before saving.
        notifications.performClick();
        main.findViewById(R.id.action_bar_btn_right).performClick();

        Ui.until("back on my profile", 10000, () -> Ui.shown(main.findViewById(R.id.profile_profile_name)));
        User me = TestSupport.me(token);
        assertEquals("050-1112222", me.getPhone());
        assertEquals("lior@example.com", me.getEmail());
        assertEquals("lior.example.com", me.getWebsite());
        // After unchecking, the server's setting reads as blocking notifications.
        assertTrue(blocksNotifications(token));
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        // Reopening settings loads the details from the server again and must show the new phone.
        Ui.until("my new phone", 10000, () -> "050-1112222".equals(Ui.text(main, R.id.settings_phone)));
    }

    @Test
    public void hebrewReadsFromTheNextStartOnAndEnglishComesBack() {
        MainActivity profile = openMyProfile();
        profile.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("settings", 10000, () -> Ui.shown(profile.findViewById(R.id.settings_main)));
        // The language takes effect only on the next start, so startAgainIn saves it and
        // relaunches from the splash before the Hebrew texts are checked.
        MainActivity main = startAgainIn(profile, R.id.heb);
        assertEquals("בית", main.findViewById(R.id.menu_btn_home).getContentDescription().toString());
        Ui.until("home's categories", 10000, () -> Ui.shows(main.findViewById(R.id.home_fragment_list), "כל הקטגוריות"));
        main.findViewById(R.id.home_fragment_list).findViewById(R.id.btn_categories).performClick();
        // The category picker is built from the intent home started, since Robolectric does not
        // start it.
        Activity picker = Robolectric.buildActivity(SelectCategoryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(Ui.row((ListView) picker.findViewById(R.id.lv), "ספורט"));
        main.findViewById(R.id.menu_btn_profile).performClick();
        Ui.until("my profile", 10000, () -> ME.equals(Ui.text(main, R.id.profile_profile_name)));
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("settings", 10000, () -> Ui.shows(main.findViewById(R.id.settings_main), "עזרה"));
        assertEquals("עברית", Ui.text(main, R.id.slideing_language_picker_result_text));

        // Switching back goes through the same relaunch, and the English texts must return.
        MainActivity english = startAgainIn(main, R.id.eng);
        assertEquals("Home", english.findViewById(R.id.menu_btn_home).getContentDescription().toString());
        Ui.until("home's categories", 10000, () -> Ui.shows(english.findViewById(R.id.home_fragment_list), "All categories"));
    }

    @Test
    public void settingsRowsOpenTheirPagesAndMail() {
        MainActivity main = openMyProfile();
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("settings", 10000, () -> Ui.shown(main.findViewById(R.id.settings_main)));

        // Parallel arrays: each row must open HtmlActivity loading its page's asset, for example
        // the tos row loads tos_html.htm.
        int[] rows = {R.id.help_layout, R.id.tos_layout, R.id.pp_layout, R.id.about_us_layout};
        String[] pages = {"help", "tos", "pp", "about_us"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent, so each round checks the intent its own
            // click started.
            Intent page = shadowOf(main).getNextStartedActivity();
            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
            assertEquals("file:///android_asset/" + pages[i] + "_html.htm",
                    shadowOf((WebView) html.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
        main.findViewById(R.id.send_mail).performClick();
        // The mail row starts a chooser, which wraps the real SENDTO intent in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void settingsSaveFailureShowsAnError() {
        MainActivity main = openMyProfile();
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("settings", 10000, () -> Ui.shown(main.findViewById(R.id.settings_main)));
        // An unknown token makes the save fail, so an ErrorDialog shows and the settings screen
        // stays open.
        LoginManager.storeToken(main, "expired");

        main.findViewById(R.id.action_bar_btn_right).performClick();

        Ui.until("the error", 10000, () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        assertTrue(Ui.shown(main.findViewById(R.id.settings_main)));
    }

    // ---- shared helpers ----

    /** On Settings: the language, Save; then leaves the app and starts it again from the launcher. */
    private MainActivity startAgainIn(MainActivity main, int languageId) {
        // Opens the language picker so its language choices can be clicked.
        main.findViewById(R.id.show_add_start_small_layout).performClick();
        main.findViewById(languageId).performClick();
        main.findViewById(R.id.action_bar_btn_right).performClick();
        Ui.until("back on my profile", 10000, () -> Ui.shown(main.findViewById(R.id.profile_profile_name)));
        // Closing the old activity plays leaving the app, so the next MainActivity is a fresh
        // start.
        TestSupport.close(controller);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes once it has started the next activity, so its intent is there to
        // take.
        Ui.until("the splash to hand on", 10000, splash::isFinishing);
        // The field is replaced, so the teardown closes this new activity rather than the old one.
        controller = TestSupport.main(shadowOf(splash).getNextStartedActivity());
        // The fix has to be set before setup(), as in start().
        TestSupport.fix(LAT, LON);
        return controller.setup().get();
    }

    /** MainActivity as I (the same user in every test) open it, with my board made once. */
    private MainActivity start() {
        // get() returns the activity before its lifecycle has run; it serves as the Context for
        // signing in, so the user is already signed in when setup() starts the screens.
        MainActivity main = controller.get();
        String token = TestSupport.signIn(main, ME_EMAIL, ME);
        // Only the first call in a run finds no board, so every later test sees the same single
        // board.
        if (myBoard == null) {
            myBoard = board(token, "Maya's garden board");
        }
        TestSupport.fix(LAT, LON);
        controller.setup();
        // A short pause lets the first screen finish loading before the caller clicks.
        Ui.settle(500);
        return main;
    }

    private MainActivity openMyProfile() {
        MainActivity main = start();
        main.findViewById(R.id.menu_btn_profile).performClick();
        Ui.until("my profile", 10000, () -> ME.equals(Ui.text(main, R.id.profile_profile_name)));
        return main;
    }

    private static int rows(MainActivity main, int listId) {
        ListView list = (ListView) main.findViewById(listId);
        // A missing list or adapter counts as 0 rows, so waits can poll before the screen exists.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Long-presses the photo, picks the gallery and plays it: a picture of one colour put in the device's media store. */
    private static void pickFromGallery(MainActivity main, int photoId, int color) throws Exception {
        // galleryPicture puts a one-colour picture in the media store and gives its content Uri.
        pickFromGallery(main, photoId, TestSupport.galleryPicture(main, color));
    }

    /** As above, the gallery answering its item at this path, whose _data is the file (null: none on the device). */
    private static void pickFromGallery(MainActivity main, int photoId, String file, String path) {
        // The gallery provider is replaced on each call, so every pick is answered by the item
        // built here.
        ShadowContentResolver.registerProviderInternal("gallery", new TestSupport.Media(file));
        pickFromGallery(main, photoId, Uri.parse("content://gallery/" + path));
    }

    private static void pickFromGallery(MainActivity main, int photoId, Uri picked) {
        main.findViewById(photoId).performLongClick();
        Dialog source = ShadowDialog.getLatestDialog();
        assertTrue(source instanceof SelectImageSourceDialog);
        source.findViewById(R.id.btn_upload_from_gallery).performClick();
        // The pick request is only peeked; the answer reuses it as the request being replied to.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The reply is RESULT_OK with the item's Uri as data, as a gallery app would return it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static boolean shows(MainActivity main, int imageId, int color) {
        return Ui.showsColor((ImageView) main.findViewById(imageId), color);
    }

    private static boolean blocksNotifications(String token) {
        AtomicReference<Boolean> blocks = new AtomicReference<>();
        new UserControllerApi().getNotificationSettings(token, into(blocks), null);
        // The setting comes through the asynchronous callback into blocks; await waits for it.
        return await("my notification setting", blocks);
    }

    private static void updateMe(String token, String phone) {
        AtomicReference<Object> done = new AtomicReference<>();
        new UserControllerApi().updateMe(token, null, null, null, phone, false, into(done), failed(done));
        // Success stores the returned User and failure stores something else, so the instanceof
        // check fails on a failed save.
        assertTrue(await("my details saved", done) instanceof User);
    }

    private static Board board(String token, String title) {
        // Every board in this class is made at the same location with the same city text and the
        // same last argument.
        return TestSupport.board(token, title, LAT, LON, "Haifa", 2L);
    }
}
