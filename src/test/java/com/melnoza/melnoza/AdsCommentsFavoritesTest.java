/*
 * Exercises favourites, an ad's page, full-screen media, comments, sharing, calendar export and
 * report or block against a test server started once for the class. Each test builds one
 * MainActivity lazily through controller(), signs a user in or clears the stored login for a
 * guest, and creates boards and ads on the server through TestSupport. It then starts the activity
 * either at Home with a location fix (show) or from a board's link (showBoard), and drives views
 * by id. Ad pages are reached by tapping a row (openAd) or by pushing an AdDetailsFragment
 * directly (push); both end in waitForAdPage. Server state is read back through the API controller
 * classes, with an AtomicReference filled by into and read by await.
 */
package com.melnoza.melnoza;

import static com.melnoza.melnoza.TestSupport.await;
import static com.melnoza.melnoza.TestSupport.ids;
import static com.melnoza.melnoza.TestSupport.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnoza.melnoza.dialogs.BlockDialog;
import com.melnoza.melnoza.dialogs.PostCommentDialog;
import com.melnoza.melnoza.dialogs.SignInDialogDialog;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.Comment;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.utils.FragmentLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J11–J17: favourites, an ad's page, full-screen media, comments, share, calendar, report and block. */
@RunWith(RobolectricTestRunner.class)
public class AdsCommentsFavoritesTest {

    // Near Haifa, where the replacement geocoder names the nearest place.
    private static final double LAT = 32.7940, LON = 34.9896;
    // Boards are opened from their links, so they sit in Eilat, off the Home lists of the tests near Haifa.
    private static final double BOARD_LAT = 29.5577, BOARD_LON = 34.9519;
    /**
     * One hour in milliseconds; ad() dates an event 24 * 3600000 = 86,400,000 ms ahead, so the
     * event always starts tomorrow.
     */
    private static final long HOUR = 3600000L;

    /**
     * JUnit makes a new instance for every test, so this starts null in each test and controller()
     * builds a fresh activity once per test.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Set together with controller and read by every helper's findViewById, so controller() must
     * run before anything touches it.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() {
        // Started once before any test, because every test signs in and creates boards or ads on
        // this server.
        TestSupport.server();
    }

    @After
    public void close() {
        // Runs after every test, so a test may return with the activity still created and this
        // hands it over for teardown.
        TestSupport.close(controller);
    }

    // ---- J11 favourites ----

    @Test
    public void theBoardAndAdStarsFillTheFavoritesTabFromTheServer() {
        // Signing in first also builds the controller, so the showBoard call later runs setup on
        // this same activity with this user's login in place.
        String token = signedIn("fan");
        String title = "Swaps " + System.nanoTime();
        Board board = board(token, title);
        // The arguments are: no contacts, no repeat, no media, location shown, and everybody may
        // comment.
        Ad ad = ad(token, board.getId(), "Old bike", false, null, null, true, true);
        showBoard(board);

        // The action bar's toggle is the open board's star. Clicking it stars the board before the
        // ad's star in its list row is clicked.
        main.findViewById(R.id.action_bar_img_btn_right_toggle).performClick();
        ToggleButton adStar = (ToggleButton) Ui.row(adsList(), "Old bike").findViewById(R.id.adFavoriteButton);
        adStar.performClick();
        assertTrue(adStar.isChecked());
        assertTrue(FavoriteManager.isBoardFavorite(main, board) && FavoriteManager.isAdFavorite(main, ad.getId()));
        // Syncing to the server is asynchronous. Each check fetches both server lists again with
        // this token, and passes only once both ids are there.
        Ui.until("the server's favourites", 10000, () -> ids(TestSupport.favoriteBoards(token)).contains(board.getId())
                && ids(serverAds(token)).contains(ad.getId()));

        main.findViewById(R.id.menu_btn_favorites).performClick();
        // The Favorites tab opens on boards; the board is matched by its unique title.
        assertNotNull(Ui.position(favourites(R.id.favorite_boards_list_view), title));
        // The favourite ads list is on the tab bar's second half, reached by a simulated touch
        // rather than a click.
        tapSecondTab();
        assertNotNull(Ui.position(favourites(R.id.favorite_ads_list_view), "Old bike"));
        assertFalse(Ui.shown(main.findViewById(R.id.no_favorites_ads_layout)));
    }

    @Test
    public void aGuestsFavouritesAreKeptLocallyAndFetchedById() {
        String token = signedIn("poster");
        String title = "Guest picks " + System.nanoTime();
        Board board = board(token, title);
        Ad ad = ad(token, board.getId(), "Free sofa", false, null, null, true, true);
        // The content is made with the poster's token, then the login is cleared, so everything
        // after this runs as a guest.
        guest();
        showBoard(board);

        ToggleButton boardStar = (ToggleButton) main.findViewById(R.id.action_bar_img_btn_right_toggle);
        // Before any click a guest has no favourites, yet this toggle reads checked; the ad star
        // on the ad page reads unchecked while the ad is not a favourite.
        assertTrue("the bar shows the star's inverse", boardStar.isChecked());
        boardStar.performClick();
        openAd("Free sofa");
        ToggleButton adStar = (ToggleButton) main.findViewById(R.id.adFavoriteButton);
        assertFalse(adStar.isChecked());
        adStar.performClick();
        // A guest's favourites live only in the local id lists, so both ids must appear there.
        assertTrue(FavoriteManager.getBoardIds(main).contains(board.getId()));
        assertTrue(FavoriteManager.getAdIds(main).contains(ad.getId()));

        main.findViewById(R.id.menu_btn_favorites).performClick();
        ListView boards = favourites(R.id.favorite_boards_list_view);
        // Unstarring from the Favorites rows must empty both local lists, as the check after the
        // second tab shows.
        Ui.row(boards, title).findViewById(R.id.board_row_item_favorites_button).performClick();
        tapSecondTab();
        ListView ads = favourites(R.id.favorite_ads_list_view);
        Ui.row(ads, "Free sofa").findViewById(R.id.adFavoriteButton).performClick();
        assertTrue(FavoriteManager.getBoardIds(main).isEmpty() && FavoriteManager.getAdIds(main).isEmpty());

        // Going Home and back makes the Favorites tab load again, so the empty-state layouts prove
        // the removals held.
        main.findViewById(R.id.menu_btn_home).performClick();
        // See settleNavigation: a second bottom-bar tap sooner than that would be ignored.
        settleNavigation();
        main.findViewById(R.id.menu_btn_favorites).performClick();
        Ui.until("no favourite boards yet", 10000, () -> Ui.shown(main.findViewById(R.id.no_favorites_boards_layout)));
        Ui.until("no favourite posts yet", 10000, () -> Ui.shown(main.findViewById(R.id.no_favorites_ads_layout)));
    }

    @Test
    public void theFavouriteToggleGoesToTheServerOnlyWhenSignedIn() {
        String token = signedIn("toggler");
        Board board = board(token, "Toggle board");
        Ad ad = ad(token, board.getId(), "Toggle ad", false, null, null, true, true);

        // Called directly with no UI. Each call flips the current state, so this first pair adds
        // and the second pair removes.
        FavoriteManager.addRemoveBoardFromFavorites(main, board);
        FavoriteManager.addRemoveAdFromFavorites(main, ad.getId());
        Ui.until("both on the server", 10000, () -> ids(TestSupport.favoriteBoards(token)).contains(board.getId())
                && ids(serverAds(token)).contains(ad.getId()));

        FavoriteManager.addRemoveBoardFromFavorites(main, board);
        FavoriteManager.addRemoveAdFromFavorites(main, ad.getId());
        // The local state flips at once, while the server lists only catch up later.
        assertFalse(FavoriteManager.isBoardFavorite(main, board) || FavoriteManager.isAdFavorite(main, ad.getId()));
        Ui.until("both gone from the server", 10000, () -> !ids(TestSupport.favoriteBoards(token)).contains(board.getId())
                && !ids(serverAds(token)).contains(ad.getId()));

        // Both lists are empty after the removals above, so an empty list here shows that nothing
        // was added.
        FavoriteManager.addRemoveBoardFromFavorites(main, new Board());
        assertTrue("a board without an id is ignored", FavoriteManager.getBoardIds(main).isEmpty());
        FavoriteManager.addRemoveAdFromFavorites(main, null);
        assertTrue("an ad without an id is ignored", FavoriteManager.getAdIds(main).isEmpty());

        // After the login is cleared, the same toggles must change only the local lists.
        guest();
        FavoriteManager.addRemoveBoardFromFavorites(main, board);
        FavoriteManager.addRemoveAdFromFavorites(main, ad.getId());
        assertTrue(FavoriteManager.isBoardFavorite(main, board) && FavoriteManager.isAdFavorite(main, ad.getId()));
        // Gives any upload time to happen before checking that the server lists for the signed-in
        // token are still empty.
        Ui.settle(1500);
        assertTrue("a guest's toggle stays local", TestSupport.favoriteBoards(token).isEmpty() && serverAds(token).isEmpty());
    }

    @Test
    public void specialBoardsCannotBeStarred() {
        signedIn("special");
        // Home here lists the special boards near the location fix; each test's own boards are
        // created off this list.
        show();
        ListView home = (ListView) main.findViewById(R.id.home_fragment_list);
        // Special boards show no star button in their Home rows.
        assertFalse(Ui.shown(Ui.row(home, "General board").findViewById(R.id.board_row_item_favorites_button)));
        assertFalse(Ui.shown(Ui.row(home, "Events here and now").findViewById(R.id.board_row_item_favorites_button)));
        openBoard("General board");
        View star = main.findViewById(R.id.action_bar_img_btn_right_toggle);
        // Inside a special board the star stays in the bar, but it is disabled and drawn at 0.3
        // alpha.
        assertFalse(star.isEnabled());
        assertEquals(0.3f, star.getAlpha(), 0.001f);
    }

    // ---- J12 view an ad ----

    @Test
    public void theAdPageShowsTheAdItsEventContactsAndComments() throws Exception {
        // The reader signs in first only to get a token for the comment; the poster signs in last,
        // so the app's user is the poster.
        String reader = TestSupport.signIn(controller().get(), TestSupport.email("reader"), "Rita Reader");
        String token = signedIn("poster");
        String title = "Concerts " + System.nanoTime();
        Board board = board(token, title);
        // With contacts, repeat 7 (shown as "Every Week") and two media entries; the ad is the
        // poster's own.
        Ad ad = ad(token, board.getId(), "Jazz night", true, 7, photoAndVideo(), true, true);
        TestSupport.comment(reader, ad.getId(), "See you there");
        showBoard(board);
        openAd("Jazz night");

        assertEquals("Jazz night", Ui.text(main, R.id.ad_details_title));
        assertEquals("About Jazz night", Ui.text(main, R.id.ad_details_description));
        assertTrue(Ui.shows(main.findViewById(R.id.flow_button_controller), "jazz"));
        assertTrue(Ui.text(main, R.id.ad_item_time_ago).endsWith(" ago"));
        assertTrue(Ui.shown(main.findViewById(R.id.ad_event_details_layout)));
        assertEquals("Every Week", Ui.text(main, R.id.ad_event_repeat));
        assertFalse(Ui.text(main, R.id.ad_event_start_time).isEmpty());
        assertEquals(title, Ui.text(main, R.id.posted_in_board_txt));
        // One pager page per media entry: the photo, then the video.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.ad_details_movie)).getAdapter().getCount());
        View comment = comment("See you there");
        assertTrue(Ui.shows(comment, "Rita Reader"));

        // Each getNextStartedActivity call takes the next intent started, so every check reads the
        // intent its own click caused.
        main.findViewById(R.id.ad_details_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:052-1234567", dial.getDataString());
        main.findViewById(R.id.ad_details_web).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://example.com/jazz", browse.getDataString());
        main.findViewById(R.id.ad_details_email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("tickets@example.com", mail.getData().getSchemeSpecificPart());

        main.findViewById(R.id.ad_details_poster_layout).performClick();
        // Tapping the poster's area opens a profile fragment, checked only by its type.
        Ui.until("the poster's profile", 10000, () -> FragmentLoader.getCurFragment() instanceof MyProfileFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCommentRowReusedBeforeAPictureLoadsKeepsItsCommentersPicture() {
        // Both commenters sign in only to get tokens and profile photos of distinct colours; the
        // poster signs in afterwards as the app's user.
        String rita = TestSupport.signIn(controller().get(), TestSupport.email("rita"), "Rita Red");
        String ben = TestSupport.signIn(main, TestSupport.email("ben"), "Ben Blue");
        TestSupport.profilePhoto(rita, Color.RED);
        TestSupport.profilePhoto(ben, Color.BLUE);
        // No board id, so the ad is posted in the general board.
        Ad ad = ad(signedIn("poster"), null, "Paint for sale", false, null, null, true, true);
        TestSupport.comment(rita, ad.getId(), "Red left?");
        TestSupport.comment(ben, ad.getId(), "Blue left?");
        show();
        push(ad);

        View row = comment("Blue left?");
        ImageView photo = (ImageView) row.findViewById(R.id.comment_item_image);
        // The row must first show Ben's own blue picture before the reuse is tried.
        Ui.until("Ben's picture", 10000, () -> Ui.showsColor(photo, Color.BLUE));
        ListView list = (ListView) main.findViewById(R.id.comment_list_view);
        int blue = list.getPositionForView(row);
        // Comments are listed newest first (see the order check in the comment test), so the row
        // after Ben's is Rita's earlier comment. Its user's picture is passed along with both
        // positions, and afterwards the same ImageView must still show blue.
        Ui.rebindWhileLoading(list, row, blue + 1, ((Comment) list.getItemAtPosition(blue + 1)).getUser().getProfilePicture(), blue);
        assertTrue(Ui.showsColor(photo, Color.BLUE));
    }

    @Test
    public void emptyContactsAndNoEventHideTheirRows() {
        String token = signedIn("plain");
        // No contacts, no repeat and no media, so every optional row of the page should be hidden.
        Ad ad = ad(token, null, "Plain note", false, null, null, true, true);
        show();
        push(ad);

        assertFalse(Ui.shown(main.findViewById(R.id.ad_details_phone)));
        assertFalse(Ui.shown(main.findViewById(R.id.ad_details_web)));
        assertFalse(Ui.shown(main.findViewById(R.id.ad_details_email)));
        assertFalse(Ui.shown(main.findViewById(R.id.ad_event_details_layout)));
        assertFalse(Ui.shown(main.findViewById(R.id.ad_item_date_time)));
        assertFalse(Ui.shown(main.findViewById(R.id.ad_details_movie)));
        // A null board id leads the page to name the general board.
        assertEquals("an ad without a board is posted in the general one", "General board", Ui.text(main, R.id.posted_in_board_txt));
    }

    // ---- J13 full-screen image and video ----

    @Test
    public void aPhotoOpensFullScreenAndAVideoOpensTheViewer() throws Exception {
        String token = signedIn("media");
        // Holds a photo, then a video with that photo as its thumbnail, uploaded from the local
        // files.
        Ad ad = ad(token, null, "Holiday clips", false, null, photoAndVideo(), true, true);
        show();
        push(ad);
        ViewPager pager = (ViewPager) main.findViewById(R.id.ad_details_movie);
        // Pager pages are found by their tag, which is their position; page 0 counts as loaded
        // only once its ImageView holds a bitmap.
        Ui.until("the photo page loaded", 10000, () -> pager.findViewWithTag(0) != null
                && ((ImageView) pager.findViewWithTag(0)).getDrawable() instanceof BitmapDrawable);

        pager.findViewWithTag(0).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, full.getFlags());
        // The captured intent is replayed into a real viewer activity to check that it can load
        // and show the picture.
        FullScreenImageActivity viewer = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        Ui.until("the picture full screen", 10000, () ->
                ((ImageView) viewer.findViewById(R.id.big_picture_image)).getDrawable() instanceof BitmapDrawable);
        // a picture no longer on disk is loaded from the server
        ImageLoader.getInstance().clearDiskCache();
        // Clearing both caches means the second viewer can only get its bitmap by downloading it
        // from the server.
        ImageLoader.getInstance().clearMemoryCache();
        pager.findViewWithTag(0).performClick();
        FullScreenImageActivity uncached = Robolectric.buildActivity(FullScreenImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Ui.until("the picture full screen from the server", 10000, () ->
                ((ImageView) uncached.findViewById(R.id.big_picture_image)).getDrawable() instanceof BitmapDrawable);

        Ui.until("the video page", 10000, () -> pager.findViewWithTag(1) != null);
        pager.findViewWithTag(1).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        // The video intent plays the second entry's video URL as the server returned it in the
        // created ad.
        assertEquals(ad.getPhotoUrls().get(1).getVideoUrl(), video.getDataString());
    }

    // ---- J14 comment on an ad ----

    @Test
    public void aCommentPostsAndAppearsOnTopButAnEmptyOneDoesNot() {
        // The poster's token writes the first comment, then a student becomes the app's user who
        // comments.
        String poster = TestSupport.signIn(controller().get(), TestSupport.email("poster"), "Paul Poster");
        Ad ad = ad(poster, null, "Guitar lessons", false, null, null, true, true);
        TestSupport.comment(poster, ad.getId(), "First!");
        signedIn("student");
        show();
        push(ad);
        comment("First!");

        main.findViewById(R.id.ad_details_btn_add_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PostCommentDialog);
        // The done button with no text must keep the dialog open and post nothing; the server
        // still holds just the one comment.
        dialog.findViewById(R.id.dioalog_post_a_comment_done_btn).performClick();
        Ui.settle(1000);
        assertTrue("an empty comment posts nothing", dialog.isShowing());
        assertEquals(1, comments(poster, ad.getId()).size());

        ((EditText) dialog.findViewById(R.id.dioalog_post_a_comment_comment_edit_text)).setText("How much an hour?");
        // With text entered, the dialog closes once the comment is posted.
        dialog.findViewById(R.id.dioalog_post_a_comment_done_btn).performClick();
        Ui.until("the dialog closed", 10000, () -> !dialog.isShowing());
        ListView list = (ListView) main.findViewById(R.id.comment_list_view);
        // The first item after the headers is the new comment, so it is listed at the top.
        assertEquals("How much an hour?", ((Comment) list.getItemAtPosition(list.getHeaderViewsCount())).getComment());
        comment("How much an hour?");
        List<Comment> reopened = comments(poster, ad.getId());
        assertEquals(2, reopened.size());
        assertEquals("newest first, as the page shows them", "How much an hour?", reopened.get(0).getComment());
    }

    @Test
    public void whoMayComment() {
        String ownerEmail = TestSupport.email("owner");
        String owner = TestSupport.signIn(controller().get(), ownerEmail, "Olga Owner");
        // Both ads hide their location; only the last argument differs, with everybody allowed to
        // comment on the open ad and not on the closed one.
        Ad open = ad(owner, null, "Open ad", false, null, null, false, true);
        Ad closed = ad(owner, null, "Closed ad", false, null, null, false, false);

        signedIn("other");
        show();
        push(closed);
        // The pause gives the page time to apply who may comment before the hidden buttons are
        // checked.
        Ui.settle(1500);
        assertFalse("owner-only, not mine", Ui.shown(main.findViewById(R.id.ad_details_btn_add_comment)));
        // The action bar's right button is shown and hidden together with the comment button.
        assertFalse(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        push(open);
        assertTrue("everybody may comment", Ui.shown(main.findViewById(R.id.ad_details_btn_add_comment)));
        assertTrue(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));

        // Signing the owner in on the same activity makes the closed ad commentable, because the
        // user is now its owner.
        TestSupport.signIn(main, ownerEmail, "Olga Owner");
        push(closed);
        Ui.until("the owner's comment button", 10000, () -> Ui.shown(main.findViewById(R.id.ad_details_btn_add_comment)));

        guest();
        push(open);
        main.findViewById(R.id.ad_details_btn_add_comment).performClick();
        // For a guest, the comment button stays visible but opens the sign-in dialog instead of
        // the comment dialog.
        assertTrue("a guest is asked to sign in", ShadowDialog.getLatestDialog() instanceof SignInDialogDialog);
    }

    // ---- J15 share ----

    @Test
    public void shareABoardAndAnAd() {
        String token = signedIn("sharer");
        String title = "Share board " + System.nanoTime();
        Board board = board(token, title);
        Ad ad = ad(token, board.getId(), "Share me", false, null, null, true, true);
        showBoard(board);

        // The board page's second left button shares the board through a chooser wrapping an
        // ACTION_SEND intent.
        main.findViewById(R.id.action_bar_btn_left_image_button_second).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Board With", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(title + " from a great new app")
                && send.getStringExtra(Intent.EXTRA_TEXT).contains("/g.php/boards/" + board.getId() + " )"));

        openAd("Share me");
        // An ad is shared from the page's options menu, with a different chooser title and
        // plain-text type.
        options(R.id.add_to_share);
        chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("Choose an action", chooser.getStringExtra(Intent.EXTRA_TITLE));
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("the post Share me from")
                && send.getStringExtra(Intent.EXTRA_TEXT).contains("/g.php/ads/" + ad.getId() + " )"));
    }

    // ---- J16 calendar ----

    @Test
    public void anEventGoesToTheCalendarWithItsPlace() {
        String token = signedIn("planner");
        // Repeat 30 becomes a monthly rule; the event starts tomorrow at the Haifa fix.
        Ad ad = ad(token, null, "Beach cleanup", false, 30, null, true, true);
        show();
        push(ad);

        options(R.id.add_to_cal_btn);
        // The calendar intent may be started late, so calendarIntent polls for it.
        Intent event = calendarIntent();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals("vnd.android.cursor.item/event", event.getType());
        assertEquals("Beach cleanup", event.getStringExtra("title"));
        assertEquals("About Beach cleanup", event.getStringExtra("description"));
        // Begin and end come straight from the server's ad, compared as epoch milliseconds.
        assertEquals(ad.getEventStartTime().getTime(), event.getLongExtra("beginTime", 0));
        assertEquals(ad.getEventEndTime().getTime(), event.getLongExtra("endTime", 0));
        // The place name comes from the replacement geocoder for LAT and LON.
        assertEquals("Haifa, Israel", event.getStringExtra("eventLocation"));
        assertEquals("FREQ=MONTHLY", event.getStringExtra("rrule"));
    }

    @Test
    public void theCalendarRepeatRuleAndHiddenLocation() {
        String token = signedIn("repeater");
        // Interval to rule: 365 gives yearly, 14 weekly every two, 7 weekly, 1 daily, 0 one daily
        // occurrence, and 3 is expected as yearly.
        int[] intervals = {365, 14, 7, 1, 0, 3};
        String[] rules = {"FREQ=YEARLY", "FREQ=WEEKLY;INTERVAL=2", "FREQ=WEEKLY", "FREQ=DAILY", "FREQ=DAILY;COUNT=1", "FREQ=YEARLY"};
        List<Ad> ads = new ArrayList<>();
        for (int interval : intervals) {
            // Only the interval-3 ad hides its location, so only its calendar intent must lack
            // eventLocation.
            ads.add(ad(token, null, "Every " + interval, false, interval, null, interval != 3, true));
        }
        show();
        for (int i = 0; i < intervals.length; i++) {
            // Each push stacks another ad page; waitForAdPage matches on the title, so the
            // previous page can't satisfy the wait.
            push(ads.get(i));
            options(R.id.add_to_cal_btn);
            Intent event = calendarIntent();
            assertEquals("interval " + intervals[i], rules[i], event.getStringExtra("rrule"));
            assertEquals(intervals[i] != 3, event.hasExtra("eventLocation"));
        }
    }

    // ---- J17 report or block ----

    @Test
    public void reportAnAd() {
        // The poster signs in first only to get a token; the reporter then becomes the app's user.
        String poster = TestSupport.signIn(controller().get(), TestSupport.email("poster"), "Sam Spammer");
        Ad ad = ad(poster, null, "Cheap watches", false, null, null, true, true);
        signedIn("reporter");
        show();
        push(ad);

        options(R.id.add_to_report_btn);
        // For a user who doesn't own the ad's board, the menu entry reads as a report.
        assertEquals(main.getString(R.string.fragment_ad_details_add_to_report_btn_text), Ui.text(main, R.id.add_to_report_btn_text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BlockDialog);
        // The dialog's question ends with the poster's display name and " ?".
        assertTrue(((TextView) dialog.findViewById(R.id.blocked_name)).getText().toString().endsWith("Sam Spammer ?"));
        dialog.findViewById(R.id.yes_button).performClick();
        Ui.until("the reported toast", 10000, () -> main.getString(R.string.BlockDialog_reported).equals(ShadowToast.getTextOfLatestToast()));
        // Once the report is confirmed, the dialog is dismissed as well as the toast shown.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aBoardOwnerBlocksThePosterAndMyOwnAdCannotBeReported() {
        // The owner signs in second, so the app's user owns the board and one of its two ads.
        String poster = TestSupport.signIn(controller().get(), TestSupport.email("poster"), "Bob Blocked");
        String owner = signedIn("owner");
        Board board = board(owner, "Strict board");
        Ad theirs = ad(poster, board.getId(), "Off topic", false, null, null, true, true);
        Ad mine = ad(owner, board.getId(), "House rules", false, null, null, true, true);
        show();

        push(theirs);
        options(R.id.add_to_report_btn);
        // When the app's user owns the board, the same menu entry reads as block instead of
        // report.
        assertEquals(main.getString(R.string.AdDetailsFragment_block), Ui.text(main, R.id.add_to_report_btn_text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BlockDialog);
        dialog.findViewById(R.id.yes_button).performClick();
        Ui.until("the blocked toast", 10000, () -> "Reported and blocked Bob Blocked".equals(ShadowToast.getTextOfLatestToast()));
        // Blocked boards are fetched with the poster's token; the board must show among the boards
        // the poster is blocked from.
        Ui.until("the poster blocked in the board", 10000, () -> ids(blockedBoards(poster)).contains(board.getId()));

        push(mine);
        options(R.id.add_to_report_btn);
        // On the user's own ad, the entry is dimmed to 0.3 alpha.
        assertEquals(0.3f, main.findViewById(R.id.add_to_report_btn_text).getAlpha(), 0.001f);
        main.findViewById(R.id.add_to_report_btn).performClick();
        // The latest dialog is still the block dialog from before, so tapping the dimmed entry
        // opened none.
        assertTrue("no dialog on my own ad", ShadowDialog.getLatestDialog() == dialog);
    }

    // ---- shared helpers ----

    /** A new MainActivity, as a fresh start of the app builds it. */
    private ActivityController<MainActivity> controller() {
        // Builds the controller only once per test; main stays paired with it.
        if (controller == null) {
            controller = TestSupport.main();
            main = controller.get();
        }
        return controller;
    }

    /** Signs a new user in, as the one using the app; returns the token. */
    private String signedIn(String who) {
        controller();
        // The name given doubles as the display name, and TestSupport.email builds the address
        // from it.
        return TestSupport.signIn(main, TestSupport.email(who), who);
    }

    /** The preferences of a device where nobody signed in. */
    private void guest() {
        // Clears both the token and the stored user id, so neither the server calls nor the owner
        // checks see a signed-in user.
        LoginManager.storeToken(main, null);
        LoginManager.storeUserId(main, 0L);
    }

    /** Starts MainActivity as the launcher does and gives it a location fix; Home lists the boards near it. */
    private void show() {
        // setup runs the activity up to resume before the location fix is given.
        controller().setup();
        TestSupport.fix(LAT, LON);
        // Home counts as ready only once the general board is listed, which shows that the boards
        // for the fix arrived.
        Ui.until("the home list", 15000, () -> main.findViewById(R.id.home_fragment_list) != null
                && Ui.position((ListView) main.findViewById(R.id.home_fragment_list), "General board") != null);
    }

    /** Starts MainActivity from the board's shared link, as a tap on the link does. */
    private void showBoard(Board board) {
        // The intent is replaced before setup, so the activity's creation sees the board link
        // rather than the launcher intent.
        controller().get().setIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.share-host.example/g.php/boards/" + board.getId())));
        controller.setup();
        TestSupport.fix(LAT, LON);
        waitForBoard(board.getTitle());
    }

    /** Taps the board's row on Home and waits for its ads. */
    private void openBoard(String title) {
        Ui.until("the home list", 15000, () -> main.findViewById(R.id.home_fragment_list) != null);
        Ui.row((ListView) main.findViewById(R.id.home_fragment_list), title).findViewById(R.id.board_item_layout).performClick();
        waitForBoard(title);
    }

    private void waitForBoard(String title) {
        // A board counts as open once its ads list exists and the action bar shows its title; the
        // short settle after that lets the rows fill.
        Ui.until("the board " + title, 15000, () -> adsList() != null
                && title.equals(Ui.text(main, R.id.action_bar_text_view)));
        Ui.settle(500);
    }

    private ListView adsList() {
        return (ListView) main.findViewById(R.id.ads_in_board_list_view);
    }

    /** Taps the ad's row in the open board and waits for the ad's page. */
    private void openAd(String title) {
        // The tap goes to the row's inner layout, which holds the click handler.
        Ui.row(adsList(), title).findViewById(R.id.ad_item_layout).performClick();
        waitForAdPage(title);
    }

    /** Opens the ad's page as the app's lists do. */
    private void push(Ad ad) {
        // Skips the lists: the ad object from the server already has its id, so no board or Home
        // list is needed.
        FragmentLoader.loadAndPushBack(main, new AdDetailsFragment(ad));
        waitForAdPage(ad.getTitle());
    }

    private void waitForAdPage(String title) {
        // The title must match and be visible, so an ad page already on the stack from an earlier
        // push can't pass for this one.
        Ui.until("the page of " + title, 15000, () -> FragmentLoader.getCurFragment() instanceof AdDetailsFragment
                && main.findViewById(R.id.ad_details_title) != null && title.equals(Ui.text(main, R.id.ad_details_title))
                && Ui.shown(main.findViewById(R.id.ad_details_title)));
    }

    /** Opens the ad page's options menu (the action bar's right-most button) and taps an entry. */
    private void options(int entry) {
        main.findViewById(R.id.action_bar_img_btn_right_most).performClick();
        // Checks that the menu panel is showing before its entry is tapped.
        assertTrue(Ui.shown(main.findViewById(R.id.ad_details_extra_menu)));
        main.findViewById(entry).performClick();
    }

    private Intent calendarIntent() {
        // The lambda can't assign a local variable, so the intent travels through an
        // AtomicReference. Each check takes the next started intent, so the first one started is
        // returned.
        AtomicReference<Intent> started = new AtomicReference<>();
        Ui.until("the calendar intent", 10000, () -> {
            started.set(shadowOf(main).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }

    /** Slides the Favorites tab bar to its second half, as a finger does. */
    private void tapSecondTab() {
        View bar = main.findViewById(R.id.sliding_tab_bar_main);
        long t = SystemClock.uptimeMillis();
        // A point three quarters across and halfway down lies in the bar's second half.
        float x = bar.getWidth() * 0.75f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.settle(800);
    }

    /** The favourites list with this id, once it has rows. */
    private ListView favourites(int id) {
        // Returns only once the list has at least one row, so callers can search it at once.
        Ui.until("the favourites list", 10000, () -> main.findViewById(id) != null
                && ((ListView) main.findViewById(id)).getCount() > 0);
        return (ListView) main.findViewById(id);
    }

    /** The bottom bar ignores taps closer than 700 ms apart. */
    private static void settleNavigation() {
        // 800 ms is more than the 700 ms the bar needs between taps.
        Ui.settle(800);
    }

    /** Scrolls the ad page to the comment with this text and gives its row. */
    private View comment(String text) {
        ListView list = (ListView) main.findViewById(R.id.comment_list_view);
        Ui.until("the comment " + text, 10000, () -> {
            // Comment items start after the list's header views; setSelection scrolls the match
            // into view so its row is built.
            for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
                if (text.equals(((Comment) list.getItemAtPosition(i)).getComment())) {
                    list.setSelection(i);
                    return true;
                }
            }
            return false;
        });
        Ui.until("the comment " + text + " shown", 5000, () -> Ui.shows(list, text));
        // The matched view may be nested inside the row, so the loop climbs to the list's direct
        // child, which is the row itself.
        View view = Ui.find(list, text);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static Board board(String token, String title) {
        // Boards go at the Eilat coordinates, away from Home near Haifa; the two trailing
        // arguments are left null.
        return TestSupport.board(token, title, BOARD_LAT, BOARD_LON, null, null);
    }

    /** An ad; with contacts it has phone, website, email and a tag; with a repeat it has an event tomorrow. */
    private static Ad ad(String token, Long boardId, String title, boolean contacts, Integer repeat,
                         List<MediaURLAndType> media, boolean showLocation, boolean everybodyComments) {
        // With contacts off, phone, website, email and tags are all null. A null repeat gives no
        // start date, and any other value starts the event tomorrow at LAT, LON.
        return TestSupport.ad(token, null, boardId, title, contacts ? "052-1234567" : null, contacts ? "example.com/jazz" : null,
                contacts ? "tickets@example.com" : null, contacts ? Arrays.asList("jazz", "music") : null, media, showLocation,
                repeat == null ? null : new Date(System.currentTimeMillis() + 24 * HOUR), repeat, everybodyComments, LAT, LON);
    }

    private static List<Comment> comments(String token, Long adId) {
        AtomicReference<List<Comment>> got = new AtomicReference<>();
        // Fetched with the given token; the list comes newest first, as the comment test's order
        // check shows.
        new AdControllerApi().getComments(token, adId, into(got), null);
        return await("comments", got);
    }

    private static List<Ad> serverAds(String token) {
        AtomicReference<List<Ad>> got = new AtomicReference<>();
        // Reads the server's favourite ads for this token, not the local lists.
        new UserControllerApi().getFavoriteAds(token, into(got), null);
        return await("favourite ads", got);
    }

    private static List<Board> blockedBoards(String token) {
        AtomicReference<List<Board>> got = new AtomicReference<>();
        new BoardControllerApi().getBlockedBoards(token, into(got), null);
        return await("blocked boards", got);
    }

    /** A photo, then a video with its thumbnail, as files the ad form uploads. */
    private static List<MediaURLAndType> photoAndVideo() throws Exception {
        // The photo file serves as the first entry and as the second entry's thumbnail.
        File photo = TestSupport.photo(0x3080E0);
        File video = File.createTempFile("video", ".mp4");
        // Only a few bytes are written, enough to make a non-empty .mp4 file for upload.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return Arrays.asList(new MediaURLAndType("file://" + photo.getPath()),
                new MediaURLAndType("file://" + photo.getPath(), "file://" + video.getPath()));
    }
}
