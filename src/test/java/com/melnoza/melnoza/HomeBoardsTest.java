/*
 * Robolectric tests that drive MainActivity against a server started once for the class: each test
 * creates boards and ads through TestSupport with a signed-in user's token, sets a location and
 * runs the activity's setup so Home loads the boards around it. All tests share one controller
 * field. signedIn and TestSupport.main assign it, open and link run its setup, and close tears it
 * down after each test. The helpers poll with Ui.until instead of sleeping fixed times, because
 * loading, geocoding and picture downloads finish asynchronously. Server data is created before
 * the screen that should show it loads, so the first load already sees it.
 */
package com.melnoza.melnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melnoza.melnoza.cutom_controls.FlowButtonsTagsSelectableController;
import com.melnoza.melnoza.db.DBModelSync;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.abs.BaseAppFragment;
import com.melnoza.melnoza.fragments.home.HomeFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.managers.LocManager;
import com.melnoza.melnoza.managers.data.FavoriteManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.utils.FragmentLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
/** Jobs J06–J10 and J27: Home's boards near me, categories, a board and its ads, details, shared links. */
@RunWith(RobolectricTestRunner.class)
public class HomeBoardsTest {

    // Near Haifa, where the replacement geocoder names the nearest place.
    private static final double LAT = 32.7940, LON = 34.9896;

    /**
     * The activity under test, reassigned by every test and read through main(), so helpers always
     * act on the newest activity; the shared-link tests replace it mid-test after calling close().
     */
    private ActivityController<MainActivity> controller;

    /**
     * One server for the whole class, so boards made by one test stay for later ones; tests that
     * count or filter rows use their own coordinates, offset from LAT and LON.
     */
    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @After
    public void close() {
        // Runs after each test on whatever controller the field holds last.
        TestSupport.close(controller);
    }

    @Test
    public void homeListsBoardsNearMeWithTheirLatestAd() throws Exception {
        // Built but not yet set up, so users can sign in before the activity's lifecycle starts.
        controller = TestSupport.main();
        String reader = TestSupport.signIn(main(), TestSupport.email("reader"), "Reader");
        String token = signedIn("owner");
        // Taken after signedIn because signedIn assigns a new controller; this is the activity
        // that setup starts below.
        MainActivity main = main();
        // The board goes 0.01 degrees north with a street address; the last argument is the
        // category, which the category test sets and which is left empty here.
        Board bakery = TestSupport.board(token, "Bakery corner", LAT + 0.01, LON, "Herzl 5", null);
        // No address, so the text checked later must come from geocoding this position.
        Board port = TestSupport.board(token, "Port notices", LAT, LON + 0.02, null, null);
        // A picture file for the ad, so the board row has an image to load.
        File photo = TestSupport.photo(0xE08030);
        Ad bread = ad(token, bakery.getId(), "Fresh bread daily", null, photo, null);
        // Another user's comment on the owner's ad; the notifications badge checked at the end is
        // expected to count it as one.
        TestSupport.comment(reader, bread.getId(), "Looks good");

        controller.setup();
        // LocManager is a single instance that may still hold a position from an earlier test;
        // only with none (0, 0) can the waiting state be checked.
        if (LocManager.getInstance().getLastLat() == 0 && LocManager.getInstance().getLastLon() == 0) {
            assertTrue("home waits for a fix", Ui.shown(main.findViewById(R.id.fragment_home_location_pb)));
            assertFalse(main.findViewById(R.id.menu_btn_home).isEnabled());
        }
        // Once a position arrives, home() waits for the buttons to unlock, taps Home and waits for
        // the load.
        TestSupport.fix(LAT, LON);
        ListView list = home();
        View row = Ui.row(list, "Bakery corner");
        assertTrue(main.findViewById(R.id.menu_btn_home).isEnabled());
        // The General board was not created by this test, yet it must be listed near any position.
        assertNotNull(Ui.position(list, "General board"));
        assertTrue("open to posts", Ui.shown(Ui.row(list, "Events here and now").findViewById(R.id.empty_post)));
        // Checked without waiting, since home() already waited for the load and the latest ad's
        // text arrives with the board.
        assertEquals("Fresh bread daily", Ui.text(row, R.id.board_item_ad_text));
        // Only the part after the bar is checked, because the text before it is not fixed by this
        // test.
        Ui.until("the board's address", 10000, () -> Ui.text(Ui.row(list, "Bakery corner"), R.id.board_item_address).endsWith("| Herzl 5"));
        Ui.until("the ad's picture", 10000, () -> ((ImageView) Ui.row(list, "Bakery corner").findViewById(R.id.board_item_ad_image)).getDrawable() instanceof BitmapDrawable);

        // Port notices has no address, so this text can only come from the geocoder.
        Ui.until("the geocoded address", 10000, () -> Ui.text(Ui.row(list, "Port notices"), R.id.board_item_address).endsWith("| Haifa, Israel"));
        // The cache is keyed by the hashCode of the board's LatLng, so the same key is built from
        // the board's own position.
        assertTrue("cached in SQLite", DBModelSync.getInstance().hasLocationCache(main, new LatLng(port.getLat(), port.getLon()).hashCode()));
        // Close-guard errors are scanned only for cursors opened from SQLiteWorker and never
        // closed; other leaks are ignored.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            String trace = Log.getStackTraceString(open);
            assertFalse("a cache cursor left open", trace.contains("AbstractCursor.close") && trace.contains("SQLiteWorker"));
        }

        Ui.row(list, "Bakery corner").findViewById(R.id.board_row_item_favorites_button).performClick();
        // Checked right after the click, so marking a favorite must take effect synchronously.
        assertTrue(FavoriteManager.isBoardFavorite(main, bakery));

        Ui.until("the notifications badge", 10000, () -> "1".equals(((TextView) main.findViewById(R.id.action_bar_notifications_c)).getText().toString()));
        assertTrue(Ui.shown(main.findViewById(R.id.action_bar_notifications_c)));
    }

    @Test
    public void pullToRefreshReloadsHome() {
        // Opened 0.2 degrees away, a place where this test controls which boards appear.
        String token = launchSignedIn("refresher", LAT + 0.2, LON + 0.2);
        ListView list = (ListView) main().findViewById(R.id.home_fragment_list);
        // Made after Home has loaded, so it can show only after a refresh.
        TestSupport.board(token, "Made after the first load", LAT + 0.21, LON + 0.2, "Hanamal 1", null);
        assertNull(Ui.position(list, "Made after the first load"));

        SwipeRefreshLayout refresher = (SwipeRefreshLayout) main().findViewById(R.id.refresher);
        // The drag goes to the refresh layout itself, as a finger would.
        pull(refresher);
        // Called only so the new board's row is found after the refresh.
        Ui.row(list, "Made after the first load");
        // A finished refresh must both stop the spinner and enable the layout again for the next
        // pull.
        Ui.until("the spinner stops", 5000, () -> !refresher.isRefreshing() && refresher.isEnabled());

        // With the server down the next refresh fails, and the spinner must still stop.
        StubServer.setDown(true);
        try {
            pull(refresher);
            Ui.until("the spinner stops after a failed refresh", 10000, () -> !refresher.isRefreshing() && refresher.isEnabled());
        } finally {
            // Restored in finally, because the server is shared with every later test in the
            // class.
            StubServer.setDown(false);
        }
    }

    /** Rule: scrolling near the end loads the next page (10 a page) until the server says there is none. */
    @Test
    public void pagingLoadsEachPageOnceAndStopsAtTheLast() {
        // Far from LAT and LON, so the 25 boards made here fill the pages with little else.
        double lat = 30.61, lon = 34.80;
        String token = launchSignedIn("pager", lat, lon);
        for (int i = 1; i <= 25; i++) {
            // Boards step 0.001 degrees apart with two-digit titles 01 to 25; at 10 a page that
            // takes at least three pages.
            TestSupport.board(token, String.format("Paged board %02d", i), lat + i * 0.001, lon, "Street " + i, null);
        }
        ListView list = home();
        Ui.row(list, "Paged board 01");
        // Size after the first page, used to prove the second page was appended.
        int firstPage = list.getCount();
        // Jumping to the last row acts like a fling there, which is what asks for the next page.
        list.setSelection(firstPage - 1);
        Ui.until("the next page after a fling to the last row", 10000, () -> list.getCount() > firstPage);
        // Each poll scrolls to the end again, so every new page asks for the next one until board
        // 25 arrives, within 30 seconds.
        Ui.until("the last page", 30000, () -> {
            scrollToEnd(list);
            return Ui.position(list, "Paged board 25") != null;
        });
        int count = list.getCount();
        // One more scroll past the last page, then a 1.5-second wait; the count must stay the
        // same.
        scrollToEnd(list);
        Ui.settle(1500);
        assertEquals("no page after the last", count, list.getCount());
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only Board items are counted; other rows in the list are skipped.
            if (list.getItemAtPosition(i) instanceof Board) {
                ids.add(((Board) list.getItemAtPosition(i)).getId());
            }
        }
        // A board loaded twice would make the set smaller than the list; the message prints the
        // ids.
        assertEquals("no board twice: " + ids, new HashSet<>(ids).size(), ids.size());
        for (int i = 1; i <= 25; i++) {
            assertNotNull(Ui.position(list, String.format("Paged board %02d", i)));
        }
    }

    @Test
    public void withNoLocationProviderHomeShowsTheNoLocationScreen() {
        controller = TestSupport.main();
        LocationManager manager = (LocationManager) MelnozaApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off before setup, so the activity starts with no way to get a
        // location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        controller.setup();
        Ui.until("the no-location screen", 5000, () -> Ui.shown(main().findViewById(R.id.no_location_fragment_main)));
        main().findViewById(R.id.locationTextButton).performClick();
        // The button opens the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main()).getNextStartedActivity().getAction());
    }

    @Test
    public void backToHomeWithLocationOffShowsItsNoLocationBannerAndWithLocationOnItsBoards() {
        signedIn("wanderer");
        // Home loads normally first; the providers go off only after that.
        open(LAT, LON);
        LocationManager manager = (LocationManager) MelnozaApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Turning the providers off does not change the Home already shown; the banner appears
        // only when Home is built again.
        backToHomeFromFavorites();
        assertTrue(Ui.shown(main().findViewById(R.id.no_location_layout)));
        main().findViewById(R.id.locationTextButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main()).getNextStartedActivity().getAction());

        // Turning on GPS alone is enough for the rebuilt Home to show boards.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        backToHomeFromFavorites();
        assertFalse(Ui.shown(main().findViewById(R.id.no_location_layout)));
        Ui.until("home's boards", 10000, () -> Ui.position((ListView) main().findViewById(R.id.home_fragment_list), "General board") != null);
    }

    @Test
    public void offlineHomeShowsTheNoInternetScreen() {
        controller = TestSupport.main();
        ConnectivityManager connectivity = (ConnectivityManager) MelnozaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline; set before setup so the first load sees it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A location is given, so the screen shown must be about the internet and not about
        // location.
        TestSupport.fix(LAT, LON);
        controller.setup();
        Ui.until("the no-internet screen", 5000, () -> Ui.shown(main().findViewById(R.id.no_internet_connection_main)));
    }

    @Test
    public void pickingACategoryShowsItsBoardsAndClearingShowsAll() {
        // A separate place, so only these two boards and the General board compete there.
        double lat = LAT + 0.5, lon = LON + 0.3;
        String token = signedIn("categorizer");
        // Choosing Sports must keep this board and drop Bike swap, so its category has to be the
        // one the picker lists as Sports.
        TestSupport.board(token, "Football pitch", lat + 0.01, lon, "Stadium road", 7L);
        TestSupport.board(token, "Bike swap", lat + 0.02, lon, "Market lane", 3L);
        ListView list = open(lat, lon);
        Ui.row(list, "Bike swap");
        // The category button is tapped only after LoginManager holds the categories.
        Ui.until("the categories", 10000, () -> LoginManager.getCategories() != null);

        Ui.row(list, "Football pitch");
        list.findViewById(R.id.btn_categories).performClick();
        // The button starts SelectCategoryActivity, read back from the shadow's started
        // activities.
        Intent asked = shadowOf(main()).getNextStartedActivity();
        assertEquals(SelectCategoryActivity.class.getName(), asked.getComponent().getClassName());
        // The picker is built from the same intent, so it gets whatever extras the app passed.
        Activity picker = Robolectric.buildActivity(SelectCategoryActivity.class, asked).setup().get();
        Ui.row((ListView) picker.findViewById(R.id.lv), "Sports").findViewById(R.id.tag_select_layout).performClick();
        // Choosing a row finishes the picker at once.
        assertTrue(picker.isFinishing());
        // The picker was built apart from MainActivity, so its result code and intent are handed
        // back by hand.
        shadowOf(main()).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Ui.until("only the sports boards", 10000, () -> Ui.position(list, "Football pitch") != null && Ui.position(list, "Bike swap") == null);
        // The filter also hides the General board.
        assertNull(Ui.position(list, "General board"));
        Button categories = (Button) list.findViewById(R.id.btn_categories);
        assertEquals("Sports", categories.getText().toString());
        View clear = list.findViewById(R.id.btn_categories_clear);
        // The clear button shows only while a category is chosen.
        assertTrue(Ui.shown(clear));

        clear.performClick();
        Ui.until("all boards again", 10000, () -> Ui.position(list, "Bike swap") != null && Ui.position(list, "General board") != null);
        // After clearing, the button shows the all-categories text again and the clear button
        // hides.
        assertEquals(main().getString(R.string.all_categories), ((Button) list.findViewById(R.id.btn_categories)).getText().toString());
        assertFalse(Ui.shown(list.findViewById(R.id.btn_categories_clear)));
    }

    @Test
    public void openingABoardShowsItsHeaderAndAdsPagedAndBackRestoresHome() throws Exception {
        double lat = LAT - 0.5, lon = LON - 0.1;
        String token = signedIn("gardener");
        // This overload takes a picture URL (a local file) and an empty set of co-owners.
        Board garden = TestSupport.board(token, "Community garden", "file://" + TestSupport.photo(0xE08030).getPath(), lat + 0.01, lon,
                "Garden path 3", null, new HashSet<User>(), null, null);
        // 12 ads, two more than one page of 10.
        for (int i = 1; i <= 12; i++) {
            ad(token, garden.getId(), String.format("Garden note %02d", i), null, null, null);
        }
        ListView home = open(lat, lon);
        Ui.row(home, "Community garden");
        // Home's scroll position and size are kept to compare after coming back.
        int homeFirst = home.getFirstVisiblePosition();
        int homeCount = home.getCount();
        Ui.row(home, "Community garden").findViewById(R.id.board_item_layout).performClick();

        // Waits for the newest ad, which is on the first page.
        ListView ads = board("Garden note 12");
        // Child 0 is the board's header, not an ad.
        View header = ads.getChildAt(0);
        assertEquals("Community garden", Ui.text(header, R.id.board_item_title));
        assertEquals("Community garden", Ui.actionBarTitle(main()));
        Ui.until("the board's address", 10000, () -> Ui.text(header, R.id.board_item_address).endsWith("| Garden path 3"));
        Ui.until("the board's picture", 10000, () -> ((ImageView) header.findViewById(R.id.board_item_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(Ui.shown(header.findViewById(R.id.board_single_description_layout)));
        // Newest first: ad 12, then ad 11.
        assertEquals(Arrays.asList("Garden note 12", "Garden note 11"), titles(ads).subList(0, 2));
        // The first page holds exactly 10 of the 12 ads.
        assertEquals("a page of 10", 10, titles(ads).size());

        scrollToEnd(ads);
        // Scrolling to the end loads the other two; the set check below proves none came twice.
        Ui.until("the second page", 10000, () -> titles(ads).size() == 12);
        assertEquals(12, new HashSet<>(titles(ads)).size());

        // Added after both pages loaded, so only a refresh can show it.
        ad(token, garden.getId(), "Garden note 13", null, null, null);
        ads.setSelection(0);
        // The pull starts a refresh only with the list at its very top, so the first row must sit
        // flush at 0.
        Ui.until("back at the top", 5000, () -> ads.getFirstVisiblePosition() == 0 && ads.getChildAt(0).getTop() == 0);
        pull(main().findViewById(R.id.refresher));
        // The list is looked up anew on each poll.
        Ui.until("the new ad after a refresh", 10000, () -> titles((ListView) main().findViewById(R.id.ads_in_board_list_view)).contains("Garden note 13"));

        main().onBackPressed();
        // Back must show Home with the same number of rows as before the board was opened.
        Ui.until("home again", 10000, () -> FragmentLoader.getCurFragment() instanceof HomeFragment
                && main().findViewById(R.id.home_fragment_list) != null
                && ((ListView) main().findViewById(R.id.home_fragment_list)).getCount() == homeCount);
        ListView back = (ListView) main().findViewById(R.id.home_fragment_list);
        // Home keeps the scroll position it had before the board was opened.
        Ui.until("home's scroll as it was", 5000, () -> back.getFirstVisiblePosition() == homeFirst);
        assertNotNull(Ui.position(back, "Community garden"));
    }

    @Test
    public void aBoardRefreshThatFailsStopsTheSpinner() {
        String token = signedIn("closer");
        Board board = TestSupport.board(token, "Closing board", LAT + 0.08, LON, "Exit st 1", null);
        ad(token, board.getId(), "Last notice", null, null, null);
        // Opened through a shared link, straight on the board.
        controller = link("http://www.share-host.example/g.php/boards/" + board.getId());
        board("Last notice");

        // its owner deletes the board meanwhile, so the refresh gets no ads
        AtomicReference<Boolean> removed = new AtomicReference<>();
        // The owner deletes the board through the API; the callback sets the flag the test waits
        // on.
        new BoardControllerApi().deleteABoard(token, board.getId(), new Action() {
            @Override
            public void execute() {
                removed.set(true);
            }
        }, null);
        TestSupport.await("the removal", removed);
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) main().findViewById(R.id.refresher);
        pull(refresher);
        // The pull must start the spinner at once.
        assertTrue(refresher.isRefreshing());
        // With the board gone the refresh gets no ads, and the spinner must still stop.
        Ui.until("the spinner stops", 10000, () -> !refresher.isRefreshing() && refresher.isEnabled());
    }

    @Test
    public void theEyeMenuNarrowsTheAdsToTheChosenTags() {
        String token = signedIn("tagger");
        Board square = TestSupport.board(token, "Town square", LAT + 0.03, LON, "Square 1", null);
        // Two ads with different tags, giving three tags in all.
        ad(token, square.getId(), "Lost keys", Arrays.asList("lost"), null, null);
        ad(token, square.getId(), "Sofa for sale", Arrays.asList("furniture", "sale"), null, null);
        ListView home = open(LAT, LON);
        Ui.row(home, "Town square").findViewById(R.id.board_item_layout).performClick();
        board("Sofa for sale");

        // The eye button is on the right of the action bar's custom view and opens the filter
        // panel.
        eye().performClick();
        assertTrue(Ui.shown(main().findViewById(R.id.board_eye_main)));
        FlowButtonsTagsSelectableController chips = (FlowButtonsTagsSelectableController) main().findViewById(R.id.filter_tags);
        // The chips are the set of tags found on the board's ads, each shown once.
        assertEquals(new HashSet<>(Arrays.asList("lost", "furniture", "sale")), chipTexts(chips));
        chip(chips, "sale").performClick();
        // Choosing one tag leaves only the ads that carry it.
        Ui.until("only the tagged ad", 5000, () -> titles(ads()).equals(Arrays.asList("Sofa for sale")));

        // Tapping the panel itself closes it.
        main().findViewById(R.id.board_eye_main).performClick();
        assertFalse(Ui.shown(main().findViewById(R.id.board_eye_main)));
        // With a tag still chosen, the eye button shows the icon created from btn_eye_on.
        assertEquals(R.drawable.btn_eye_on, shadowOf(((ImageButton) eye()).getDrawable()).getCreatedFromResId());
    }

    /** Rule: events keep only dated ads, earliest first; tags keep ads with any chosen tag; time shows all again. */
    @Test
    public void theFiltersKeepDatedAdsInOrderAndAnyChosenTag() {
        String token = signedIn("filterer");
        Board park = TestSupport.board(token, "Park board", LAT + 0.04, LON, "Park 2", null);
        // One hour in milliseconds, used for the event start times below.
        long hour = 3600000L;
        // Starts in 2 hours; the yoga starts in 24; the sofa has no date.
        ad(token, park.getId(), "Evening concert", Arrays.asList("music", "outdoor"), null, new Date(System.currentTimeMillis() + 2 * hour));
        ad(token, park.getId(), "Old sofa", Arrays.asList("furniture"), null, null);
        ad(token, park.getId(), "Morning yoga", Arrays.asList("sport", "outdoor"), null, new Date(System.currentTimeMillis() + 24 * hour));
        ListView home = open(LAT, LON);
        Ui.row(home, "Park board").findViewById(R.id.board_item_layout).performClick();
        board("Morning yoga");
        // With no filter, the ads come in reverse order of creation: yoga, sofa, concert.
        assertEquals(Arrays.asList("Morning yoga", "Old sofa", "Evening concert"), titles(ads()));

        eye().performClick();
        // The events filter drops the undated sofa and sorts by start: the concert at +2 h before
        // the yoga at +24 h.
        main().findViewById(R.id.filter_show_by_events_filter_layout).performClick();
        Ui.until("events only, earliest first", 5000, () -> titles(ads()).equals(Arrays.asList("Evening concert", "Morning yoga")));

        FlowButtonsTagsSelectableController chips = (FlowButtonsTagsSelectableController) main().findViewById(R.id.filter_tags);
        // Inside the events filter, the sport tag leaves only the yoga.
        chip(chips, "sport").performClick();
        Ui.until("events tagged sport", 5000, () -> titles(ads()).equals(Arrays.asList("Morning yoga")));

        main().findViewById(R.id.filter_show_by_time_filter_layout).performClick();
        // Back on the time order, with sport still chosen, adding furniture keeps ads with either
        // tag.
        chip(chips, "furniture").performClick();
        Ui.until("any chosen tag, in time order", 5000, () -> titles(ads()).equals(Arrays.asList("Morning yoga", "Old sofa")));

        chip(chips, "sport").performClick();
        chip(chips, "furniture").performClick();
        // With no tag chosen, all three ads return.
        Ui.until("all again", 5000, () -> titles(ads()).size() == 3);
    }

    @Test
    public void theHereAndNowBoardShowsWhatHappensNow() {
        String token = signedIn("eventer");
        long hour = 3600000L, now = System.currentTimeMillis();
        Board fairs = TestSupport.board(token, "Fairs", LAT + 0.05, LON, "Fair ground", null);
        // Began half an hour ago, so it is happening now; the night market starts in 5 hours.
        ad(token, fairs.getId(), "Street fair", null, null, new Date(now - hour / 2));
        ad(token, fairs.getId(), "Night market", null, null, new Date(now + 5 * hour));
        ListView home = open(LAT, LON);
        // The Events here and now board lists ads from other boards, such as the one at Fairs.
        Ui.row(home, "Events here and now").findViewById(R.id.board_item_layout).performClick();
        // Without a filter both events are listed.
        board("Night market");
        assertNotNull(Ui.position(ads(), "Street fair"));

        eye().performClick();
        // On this board the events label shows the current-events text.
        assertEquals(main().getString(R.string.ads_in_board_list_fragment_txt_show_current_events), Ui.text(main().findViewById(R.id.board_eye_main), R.id.show_by_event_text));
        main().findViewById(R.id.filter_show_by_events_filter_layout).performClick();
        // The filter keeps the event already under way and drops the one still to come.
        Ui.until("what happens now", 10000, () -> Ui.position(ads(), "Street fair") != null && Ui.position(ads(), "Night market") == null);

        // A second tap turns the filter off.
        main().findViewById(R.id.filter_show_by_events_filter_layout).performClick();
        Ui.until("the whole board again", 10000, () -> Ui.position(ads(), "Night market") != null);
    }

    @Test
    public void boardDetailsShowDescriptionOwnersFullTitleAndNavigation() {
        // A second user, made a co-owner of the board below.
        User coHost = TestSupport.user("co host");
        String token = signedIn("chess host");
        // A long title, so the action bar can show the full text only in a dialog.
        TestSupport.board(token, "Chess club meets every Tuesday evening at the library hall", null, LAT + 0.06, LON,
                "Library 4", null, new HashSet<>(Arrays.asList(coHost)), null, null);
        ListView home = open(LAT, LON);
        Ui.row(home, "Chess club meets every Tuesday evening at the library hall").findViewById(R.id.board_item_layout).performClick();
        // This board has no ads, so the wait is only for the header.
        ListView ads = board(null);
        View header = ads.getChildAt(0);

        // Tapping the action bar title opens a dialog with the full title.
        main().getActionBar().getCustomView().findViewById(R.id.action_bar_text_view).performClick();
        Dialog title = ShadowDialog.getLatestDialog();
        assertEquals("Chess club meets every Tuesday evening at the library hall", Ui.text(title.getWindow().getDecorView(), R.id.blue_dialog_text_view));
        title.dismiss();

        Ui.until("the board's address", 10000, () -> Ui.text(header, R.id.board_item_address).endsWith("| Library 4"));
        // Tapping the address asks which app to navigate with.
        header.findViewById(R.id.board_item_address).performClick();
        AlertDialog navigate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main().getString(R.string.navigate_with), shadowOf(navigate).getMessage().toString());
        navigate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The main looper is run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button starts Google navigation to the address.
        assertEquals("google.navigation:q=Library 4", shadowOf(main()).getNextStartedActivity().getData().toString());
        header.findViewById(R.id.board_item_address).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts Waze with the same address.
        assertEquals("waze://?q=Library 4", shadowOf(main()).getNextStartedActivity().getData().toString());

        header.findViewById(R.id.board_single_description_layout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        View aboutView = about.getWindow().getDecorView();
        // The description dialog shows the title after About.
        assertEquals("About Chess club meets every Tuesday evening at the library hall", Ui.text(aboutView, R.id.board_description_dialog_description_text));
        ListView owners = (ListView) aboutView.findViewById(R.id.board_description_dialog_owners);
        Ui.until("the owners", 5000, () -> owners.getChildCount() == 2);
        // The signed-in creator is listed first, then the co-host.
        assertEquals("chess host", Ui.text(owners.getChildAt(0), R.id.owner_item_text));
        assertEquals("co host", Ui.text(owners.getChildAt(1), R.id.owner_item_text));
        owners.getChildAt(1).findViewById(R.id.owner_list_layout).performClick();
        // Choosing an owner closes the dialog before the profile opens.
        assertFalse(about.isShowing());
        Ui.until("the owner's profile", 5000, () -> FragmentLoader.getCurFragment() instanceof MyProfileFragment);
        // The profile opens in its mode for someone other than the signed-in user.
        assertEquals(BaseAppFragment.FragmentType.TYPE_PROFILE_OF_SOMEONE_ELSE, ((MyProfileFragment) FragmentLoader.getCurFragment()).getFragmentType());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsReusedBeforeAPictureLoadsKeepTheirOwnPicture() throws Exception {
        controller = TestSupport.main();
        // The red user signs in first and becomes a co-owner of the green board.
        String coHost = TestSupport.signIn(main(), TestSupport.email("red"), "Red host");
        TestSupport.profilePhoto(coHost, Color.RED);
        String token = signedIn("Blue host");
        TestSupport.profilePhoto(token, Color.BLUE);
        Board green = TestSupport.board(token, "Green stall", null, LAT + 0.001, LON, null, null,
                new HashSet<>(Arrays.asList(TestSupport.me(coHost))), null, null);
        Board yellow = TestSupport.board(token, "Yellow stall", LAT + 0.002, LON, null, null);
        ad(token, green.getId(), "Green paint", null, TestSupport.photo(Color.GREEN), null);
        ad(token, yellow.getId(), "Yellow paint", null, TestSupport.photo(Color.YELLOW), null);

        // a board's row on Home, with its latest ad's picture
        ListView home = open(LAT, LON);
        View row = Ui.row(home, "Green stall");
        ImageView picture = (ImageView) row.findViewById(R.id.board_item_ad_image);
        Ui.until("the green picture", 10000, () -> Ui.showsColor(picture, Color.GREEN));
        // Position of the yellow row, whose picture URL is used below.
        int other = Ui.position(home, "Yellow stall");
        // The green row is bound to the yellow board with that picture's URL, then bound back to
        // green; the picture must still be green afterwards.
        Ui.rebindWhileLoading(home, row, other, ((Board) home.getItemAtPosition(other)).getAd().getPhotoUrls().get(0).getImageUrl(),
                Ui.position(home, "Green stall"));
        assertTrue(Ui.showsColor(picture, Color.GREEN));

        // an owner's row in the board's details
        row.findViewById(R.id.board_item_layout).performClick();
        // The header's description opens the dialog that lists the owners.
        board(null).getChildAt(0).findViewById(R.id.board_single_description_layout).performClick();
        ListView owners = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.board_description_dialog_owners);
        // The signed-in blue user is the first owner and shows the blue picture.
        Ui.until("the owners' pictures", 10000, () -> owners.getChildCount() == 2
                && Ui.showsColor((ImageView) owners.getChildAt(0).findViewById(R.id.owner_item_image), Color.BLUE));
        View first = owners.getChildAt(0);
        // The first owner row is bound to the red user's picture, then back to row 0, and must
        // keep blue.
        Ui.rebindWhileLoading(owners, first, 1, ((User) owners.getItemAtPosition(1)).getProfilePicture(), 0);
        assertTrue(Ui.showsColor((ImageView) first.findViewById(R.id.owner_item_image), Color.BLUE));
    }

    @Test
    public void sharedLinksOpenTheBoardOrTheAdOverHome() {
        String token = signedIn("sharer");
        Board shared = TestSupport.board(token, "Shared board", LAT + 0.07, LON, "Share st 1", null);
        Ad ad = ad(token, shared.getId(), "Shared ad", null, null, null);

        controller = link("http://www.share-host.example/g.php/boards/" + shared.getId());
        // Opened by link, the board shows without Home being tapped.
        board("Shared ad");
        assertEquals("Shared board", Ui.actionBarTitle(main()));
        main().onBackPressed();
        // Back goes to a Home under the board.
        Ui.until("home under the board", 10000, () -> FragmentLoader.getCurFragment() instanceof HomeFragment && main().findViewById(R.id.home_fragment_list) != null);
        // The first activity is torn down before the field is replaced.
        close();

        // Links for ads come from another host name and must also open the ad.
        controller = link("http://www.noticeapp.example/g.php/ads/" + ad.getId());
        Ui.until("the ad", 10000, () -> FragmentLoader.getCurFragment() instanceof AdDetailsFragment && "Shared ad".equals(Ui.actionBarTitle(main())));
    }

    @Test
    public void aSharedLinkToAnUnknownBoardShowsHomeWithNotFound() {
        // a link whose id is not a number opens home
        controller = link("http://www.share-host.example/g.php/boards/book-swap");
        // An id that is not a number opens plain Home.
        Ui.until("home", 10000, () -> FragmentLoader.getCurFragment() instanceof HomeFragment && main().findViewById(R.id.home_fragment_list) != null);
        close();

        // A numeric id with no board on the server.
        controller = link("http://www.share-host.example/g.php/boards/987654321");
        Ui.until("the not-found dialog", 10000, () -> ShadowDialog.getLatestDialog() != null
                && main().getString(R.string.no_board_found).equals(Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_error_text)));
        // The not-found dialog is shown over Home.
        assertTrue(FragmentLoader.getCurFragment() instanceof HomeFragment);
    }

    // ---- helpers ----

    private MainActivity main() {
        // Valid only once a test has assigned the controller.
        return controller.get();
    }

    /** The app opened by a view intent for a shared link, as the browser hands it over. */
    private ActivityController<MainActivity> link(String url) {
        // A view intent as a browser would send for the link.
        ActivityController<MainActivity> link = TestSupport.main(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // A location is set before setup, so Home can load under the linked screen.
        TestSupport.fix(LAT, LON);
        // Set up and returned; the caller assigns it to the field.
        return link.setup();
    }

    /** A user signs in and has accepted the terms; the app is not open yet. */
    private String signedIn(String who) {
        // A new controller that is not yet set up, used only to sign in.
        controller = TestSupport.main();
        // Spaces become dots in the email, so names like chess host give one word for the address.
        return TestSupport.signIn(main(), TestSupport.email(who.replace(' ', '.')), who);
    }

    /** Opens the app at a place; gives Home's list once loaded. */
    private ListView open(double lat, double lon) {
        // The location comes first, so setup finds a position.
        TestSupport.fix(lat, lon);
        controller.setup();
        return home();
    }

    /** The board screen's list once the ad with this title (or the header, for null) is shown. */
    private ListView board(String adTitle) {
        // Waits up to 15 seconds for the list and its adapter; a null title waits for nothing
        // more.
        Ui.until("the board's ads", 15000, () -> main().findViewById(R.id.ads_in_board_list_view) != null
                && ads().getAdapter() != null && (adTitle == null || Ui.position(ads(), adTitle) != null));
        return ads();
    }

    private ListView ads() {
        return (ListView) main().findViewById(R.id.ads_in_board_list_view);
    }

    private View eye() {
        // The right image button in the action bar's custom view.
        return main().getActionBar().getCustomView().findViewById(R.id.action_bar_img_btn_right_normal);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only Ad items count; the header is skipped.
            if (list.getItemAtPosition(i) instanceof Ad) {
                titles.add(((Ad) list.getItemAtPosition(i)).getTitle());
            }
        }
        return titles;
    }

    private static Set<String> chipTexts(ViewGroup chips) {
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Texts are trimmed, so spacing inside a chip does not matter.
            texts.add(((Button) chips.getChildAt(i)).getText().toString().trim());
        }
        return texts;
    }

    private static View chip(ViewGroup chips, String text) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (text.equals(((Button) chips.getChildAt(i)).getText().toString().trim())) {
                return chips.getChildAt(i);
            }
        }
        // A missing chip fails the test with its name.
        throw new AssertionError("no chip " + text);
    }

    /** A signed-in user who has accepted the terms opens the app at a place; Home lists the boards there. */
    private String launchSignedIn(String who, double lat, double lon) {
        String token = signedIn(who);
        open(lat, lon);
        return token;
    }

    /**
     * Taps Home once the fix has come, as a user does to have Home load the boards where he is now (the Home screen
     * and its list outlive an activity in this process), and gives the list once loaded.
     */
    private ListView home() {
        // The Home button unlocks only after a position has arrived.
        Ui.until("the buttons unlocked", 15000, () -> main().findViewById(R.id.menu_btn_home).isEnabled()
                && main().findViewById(R.id.home_fragment_list) != null);
        // Tapped even when Home is already showing, so Home loads the boards where the user is
        // now.
        main().findViewById(R.id.menu_btn_home).performClick();
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) main().findViewById(R.id.refresher);
        // Loaded means the spinner has stopped and the General board is listed.
        Ui.until("home loaded", 15000, () -> !refresher.isRefreshing() && Ui.position((ListView) main().findViewById(R.id.home_fragment_list), "General board") != null);
        return (ListView) main().findViewById(R.id.home_fragment_list);
    }

    /** Opens Favorites from the bottom bar and goes back, which builds Home again. */
    private void backToHomeFromFavorites() {
        // The bottom bar ignores taps made within MIN_NAVIGATION_BAR_BUTTON_INTERVAL of the last
        // one, so this waits that long.
        Ui.until("the bottom bar to take taps", 5000, () -> new Date().getTime() - MainActivity.lastTimeNavigationButtonPressed
                > MainActivity.MIN_NAVIGATION_BAR_BUTTON_INTERVAL);
        main().findViewById(R.id.menu_btn_favorites).performClick();
        Ui.until("favourites", 10000, () -> main().findViewById(R.id.fragment_favorites_main) != null);
        // Back presses have their own minimum interval too.
        Ui.until("back to take presses", 5000, () -> new Date().getTime() - MainActivity.lastTimeBackPressed > MainActivity.MIN_BACK_PRESSED_INTERVAL);
        main().onBackPressed();
        Ui.until("home again", 10000, () -> FragmentLoader.getCurFragment() instanceof HomeFragment && main().findViewById(R.id.home_fragment_list) != null);
    }

    /** Drags down from the top of the view, as a finger pulls to refresh. */
    private static void pull(View view) {
        // All events share one down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down 20 pixels from the top, in the middle of the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        // Moves every 40 pixels from 60 to 20 above the bottom; for a height of 400 that is y=60,
        // 100 up to 380, nine moves, each timed y ms after t.
        for (int y = 60; y <= view.getHeight() - 20; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Up one second after t, at the lowest point of the drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, view.getHeight() - 20, 0));
    }

    /** Scrolls one row at a time to the last row, letting each page arrive. */
    private static void scrollToEnd(ListView list) {
        // At most 500 steps, and it stops as soon as the last row is visible.
        for (int guard = 0; guard < 500 && list.getLastVisiblePosition() < list.getCount() - 1; guard++) {
            final int first = list.getFirstVisiblePosition();
            // asked again while waiting: a page that lands before the list lays out keeps the rows where they were
            Ui.until("scrolled past row " + first, 5000, () -> {
                // Done once the first visible row has moved past the start, or the end is reached.
                if (list.getFirstVisiblePosition() > first || list.getLastVisiblePosition() == list.getCount() - 1) {
                    return true;
                }
                // Selecting again on each poll moves the list on, even when a page arrived before
                // layout and held the rows in place.
                list.setSelection(first + 1);
                return false;
            });
        }
    }

    private static Ad ad(String token, Long boardId, String title, List<String> tags, File photo, Date eventStart) {
        // Every ad is posted at LAT and LON whatever its board's position, and a photo becomes a
        // single file URL.
        return TestSupport.ad(token, null, boardId, title, null, null, null, tags,
                photo == null ? null : Collections.singletonList(new MediaURLAndType("file://" + photo.getPath())),
                true, eventStart, null, true, LAT, LON);
    }
}
