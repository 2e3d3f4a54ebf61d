/*
 * Drives the search screen end to end through keywords, the location map and categories, against
 * the test server. Before each test a new user signs in; the test then creates boards and ads
 * through TestSupport at fixed coordinates, clicks through the activity, and polls with Ui.until
 * until the screen reflects the server's answer. A System.nanoTime suffix on every title keeps
 * content left by other runs out of the checks. The helpers share the activity and token fields.
 * openSearch must first wait out the bottom bar's tap interval, and location tests wait for the
 * map's first search to end before acting.
 */
package com.melnoza.melnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.melnoza.melnoza.adapter.TagSelectAdapter;
import com.melnoza.melnoza.fragments.search.SearchMapFragment;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** J19–J21: search by keyword, location and category, from the bottom bar's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    // places of the replacement geocoder
    private static final double LAT = 32.0853, LON = 34.7818; // Tel Aviv
    private static final double HAIFA_LAT = 32.7940, HAIFA_LON = 34.9896;
    private static final double JERUSALEM_LAT = 31.7683, JERUSALEM_LON = 35.2137;
    private static final double EILAT_LAT = 29.5577, EILAT_LON = 34.9519;
    // categories of the replacement backend
    private static final long COMMUNITY = 2, JOBS = 4, SPORTS = 7, FOOD = 8;

    /**
     * Set in start before every test and read by every helper that looks up views.
     */
    private Activity activity;
    /**
     * The signed-in user's token, used to create boards and ads as that user.
     */
    private String token;

    @Before
    public void start() {
        // Order matters: the server and the location fix are set, and sign-in runs on the
        // controller's activity, all before setup, so the screens it creates see both.
        TestSupport.server();
        TestSupport.fix(LAT, LON);
        ActivityController<MainActivity> controller = TestSupport.main();
        token = TestSupport.signIn(controller.get(), TestSupport.email("search"), "Sam Searcher");
        activity = controller.setup().get();
        // Every test starts from a loaded home screen whose list already holds "General board".
        Ui.until("Home's boards", 15000, () -> view(R.id.home_fragment_list) != null
                && Ui.position((ListView) view(R.id.home_fragment_list), "General board") != null);
    }

    // ---- J19 keywords ----

    @Test
    public void keywordsListBoardsAndAdsAlternatingAndComeBackRestored() {
        // The unique word makes this test's board and ad the only keyword matches.
        String word = "kite" + System.nanoTime();
        Board board = board(word + " club", null, LAT, LON);
        TestSupport.ad(token, board.getId(), word + " lessons", LAT, LON);
        openSearch();
        view(R.id.search_btn_keywords).performClick();

        // A word that matches nothing comes first to bring up the no-results text; the real search
        // after it must hide that text again.
        search("nothing" + System.nanoTime());
        Ui.until("the no-results text", 10000, () -> Ui.shown(view(R.id.search_text_no_search_results)));

        search(word);
        ListView list = (ListView) view(R.id.ad_board_list_keyword_view);
        // With one ad and one board, the ad must sit at row 0 and the board at row 1, and the
        // adapter's items must match the drawn rows.
        Ui.until("two results", 10000, () -> list.getChildCount() == 2);
        assertEquals(word + " lessons", Ui.text(list.getChildAt(0), R.id.ad_item_title));
        assertEquals(word + " club", Ui.text(list.getChildAt(1), R.id.board_item_title));
        assertEquals("the items are the rows'", word + " lessons", ((Ad) list.getItemAtPosition(0)).getTitle());
        assertEquals(word + " club", ((Board) list.getItemAtPosition(1)).getTitle());
        assertTrue(!Ui.shown(view(R.id.search_text_no_search_results)));

        list.getChildAt(1).findViewById(R.id.board_item_layout).performClick();
        // The search bar vanishing is how the test knows the board screen replaced the search.
        Ui.until("the board", 10000, () -> view(R.id.search_fragment_search_bar) == null);
        // Going back must restore both results and the typed word without a new search being
        // typed.
        activity.onBackPressed();
        Ui.until("the search again", 10000, () -> view(R.id.search_fragment_search_bar) != null
                && ((ListView) view(R.id.ad_board_list_keyword_view)).getChildCount() == 2);
        assertEquals(word, ((EditText) view(R.id.search_fragment_search_bar)).getText().toString());
    }

    // ---- J20 location ----

    @Test
    public void locationLongClickMarksBoardsAndAdsAndAnInfoWindowOpensTheAd() {
        String word = "harbour" + System.nanoTime();
        Board board = board(word + " board", null, HAIFA_LAT, HAIFA_LON);
        TestSupport.ad(token, board.getId(), word + " ad", HAIFA_LAT, HAIFA_LON);
        SearchMapFragment map = openLocationTab();
        EditText bar = (EditText) view(R.id.search_fragment_search_bar);
        // Before any pin is placed, the hint shows the address of the location fixed in start.
        Ui.until("the device's address in the hint", 10000, () -> "Tel Aviv-Yafo, Israel".equals(String.valueOf(bar.getHint())));

        // The camera is moved to the target first because the long click on the map's view is
        // expected to search around where the map points.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(HAIFA_LAT, HAIFA_LON), 15));
        map.getView().performLongClick();
        Ui.until("the board and ad markers", 10000, () -> marker(map, word + " board") != null && marker(map, word + " ad") != null);
        Ui.until("the pin's address in the hint", 10000, () -> "Haifa, Israel".equals(String.valueOf(bar.getHint())));

        marker(map, word + " ad").showInfoWindow();
        // The open info window is read as the first child of the map's view, and clicking it must
        // open the ad.
        View window = ((ViewGroup) map.getView()).getChildAt(0);
        assertEquals(word + " ad", Ui.text(window, R.id.tooltip_title_text_view));
        window.performClick();
        Ui.until("the ad's screen", 10000, () -> Ui.shown(view(R.id.ad_details_title)));
        assertEquals(word + " ad", ((TextView) view(R.id.ad_details_title)).getText().toString());
    }

    @Test
    public void locationTypedAddressIsGeocodedAndSearchedAndItsBoardOpens() {
        String word = "old city" + System.nanoTime();
        board(word, null, JERUSALEM_LAT, JERUSALEM_LON);
        SearchMapFragment map = openLocationTab();

        search("Jerusalem");
        Ui.until("the board's marker", 10000, () -> marker(map, word) != null);
        EditText bar = (EditText) view(R.id.search_fragment_search_bar);
        Ui.until("the pin's address in the hint", 10000, () -> "Jerusalem, Israel".equals(String.valueOf(bar.getHint())));
        // The geocoded address must put the pin at Jerusalem's latitude, within 1e-6.
        assertEquals(JERUSALEM_LAT, map.getLastPinLocationLat(), 1e-6);

        marker(map, word).showInfoWindow();
        ((ViewGroup) map.getView()).getChildAt(0).performClick();
        Ui.until("the board's screen", 10000, () -> view(R.id.search_fragment_search_bar) == null);
        // The board screen shows the board's title in the action bar.
        assertEquals(word, Ui.actionBarTitle(activity));
    }

    @Test
    public void leavingBeforeTheTypedAddressIsFoundGoesHomeAndBack() {
        openLocationTab();
        // openLocationTab tapped the bottom bar moments ago, so the next bar tap must wait out the
        // minimum interval or it is dropped.
        Ui.until("the bottom bar to take taps", 5000, () -> new Date().getTime() - MainActivity.lastTimeNavigationButtonPressed
                > MainActivity.MIN_NAVIGATION_BAR_BUTTON_INTERVAL);
        search("Jerusalem");
        // Home is tapped right after the address search starts, so the search's answer arrives
        // after the screen has gone.
        view(R.id.menu_btn_home).performClick();
        Ui.until("home", 10000, () -> view(R.id.home_fragment_list) != null && view(R.id.search_fragment_search_bar) == null);
        // Gives the late geocoding answer time to land; home must still be the screen shown
        // afterwards, and the search must still open.
        Ui.settle(1500);
        assertTrue(Ui.shown(view(R.id.home_fragment_list)));
        openSearch();
    }

    @Test
    public void locationListButtonListsTheBoardsAroundThePinPaged() {
        String word = "reef" + System.nanoTime();
        // Fourteen boards at one spot, more than the eight that fit after the two special boards
        // on the first page.
        for (int i = 0; i < 14; i++) {
            board(word + " " + i, null, EILAT_LAT, EILAT_LON);
        }
        SearchMapFragment map = openLocationTab();
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(EILAT_LAT, EILAT_LON), 15));
        map.getView().performLongClick();
        Ui.until("the board markers", 10000, () -> marker(map, word + " 13") != null);

        view(R.id.display_by_location_list_btn).performClick();
        ListView list = (ListView) view(R.id.ad_board_list_keyword_view);
        // the first page: the two special boards the server adds, then eight of the fourteen
        Ui.until("the first page", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
        // a fling that lands on the last row, past the row where paging starts
        list.setSelection(list.getAdapter().getCount() - 1);
        // The second page adds the remaining six: 10 + 6 = 16.
        Ui.until("the next page after a fling to the last row", 15000, () -> list.getAdapter().getCount() == 16);
        // Rows 0 and 1 are the server's special boards, so every row from 2 on must be one of this
        // test's boards.
        for (int i = 2; i < 16; i++) {
            assertTrue(((Board) list.getAdapter().getItem(i)).getTitle().startsWith(word));
        }
    }

    @Test
    public void mapSearchLocksTheListButtonAndLocationTabUntilItEnds() {
        openSearch();
        // Taken before the tap, so the wait below needs a new map, not one left from an earlier
        // screen.
        Fragment before = mapFragment();
        view(R.id.search_btn_locations).performClick();
        // The lock applies as soon as the tab is tapped, while the keyword and tag tabs stay
        // clickable.
        assertLocked(true);
        assertTrue(view(R.id.search_btn_keywords).isClickable() && view(R.id.search_btn_tags).isClickable());
        SearchMapFragment map = firstSearchDone(before);
        assertLocked(false);
        // Kept to check that a search that finds nothing leaves the markers as they were.
        int markers = map.getMap().getMarkers().size();

        // an address the geocoder doesn't know: nothing found, the controls unlock
        search("Atlantis" + System.nanoTime());
        // The lock follows the search action at once; the unlock comes later, so it is polled for.
        assertLocked(true);
        Ui.until("the controls to unlock", 10000, () -> view(R.id.display_by_location_list_btn).isClickable());
        assertLocked(false);
        assertEquals(markers, map.getMap().getMarkers().size());

        // nothing typed: no search, the controls unlock
        search("");
        // An empty bar still locks first and then unlocks, with no search sent.
        assertLocked(true);
        Ui.until("the controls to unlock", 10000, () -> view(R.id.display_by_location_list_btn).isClickable());
        assertLocked(false);
    }

    // ---- J21 categories ----

    @Test
    public void categoriesDoneSearchesTheBoardsOfTheCheckedOnesAndClearResets() {
        // Only Food and Sports get checked, so the jobs board must not be found.
        String word = "cat" + System.nanoTime();
        board(word + " market", FOOD, LAT, LON);
        board(word + " match", SPORTS, LAT, LON);
        board(word + " hiring", JOBS, LAT, LON);
        ListView list = openTagsTab();

        Ui.row(list, "Food").findViewById(R.id.tag_select_layout).performClick();
        // One check turns the tags button into Done.
        assertEquals("Done", tagsButtonText());
        Ui.row(list, "Sports").findViewById(R.id.tag_select_layout).performClick();
        view(R.id.search_btn_tags).performClick();
        assertFound(list, word, word + " market", word + " match");
        // The checked names appear joined by ", ", the button turns into Clear, and the search bar
        // is disabled while the results show.
        assertEquals("Food, Sports", ((TextView) view(R.id.search_tag_text_list)).getText().toString());
        assertEquals("Clear", tagsButtonText());
        assertTrue(!view(R.id.search_bar_layout_main).isEnabled());

        // Tapping Clear returns the category list with nothing selected, the label back to Tags,
        // the bar enabled and the names hidden.
        view(R.id.search_btn_tags).performClick();
        Ui.until("the categories again", 10000, () -> list.getAdapter() instanceof TagSelectAdapter);
        assertEquals("Tags", tagsButtonText());
        assertTrue(((TagSelectAdapter) list.getAdapter()).getSelectedTags().isEmpty());
        assertTrue(view(R.id.search_bar_layout_main).isEnabled() && !Ui.shown(view(R.id.search_tag_text_list)));
    }

    @Test
    public void categorySearchComesBackAfterABoardAndStaysClearedAfterClear() {
        String word = "back" + System.nanoTime();
        board(word + " market", FOOD, LAT, LON);
        ListView list = openTagsTab();
        Ui.row(list, "Food").findViewById(R.id.tag_select_layout).performClick();
        view(R.id.search_btn_tags).performClick();
        assertFound(list, word, word + " market");

        // the new search screen maps the saved names to ids again and shows the same boards
        Ui.row(list, word + " market").findViewById(R.id.board_item_layout).performClick();
        Ui.until("the board", 10000, () -> view(R.id.search_fragment_search_bar) == null);
        activity.onBackPressed();
        Ui.until("the search again", 10000, () -> view(R.id.search_fragment_search_bar) != null);
        // The restored screen has a new list, so it is looked up again by id.
        ListView again = (ListView) view(R.id.ad_board_list_tags_view);
        assertFound(again, word, word + " market");
        assertEquals("Clear", tagsButtonText());

        // After Clear, leaving for home and coming back must show the category list and the Tags
        // label, not the old results.
        view(R.id.search_btn_tags).performClick();
        Ui.until("the categories again", 10000, () -> again.getAdapter() instanceof TagSelectAdapter);
        activity.findViewById(R.id.menu_btn_home).performClick();
        Ui.until("home", 10000, () -> view(R.id.search_fragment_search_bar) == null);
        openSearch();
        assertEquals("Tags", tagsButtonText());
        ListView tags = (ListView) view(R.id.ad_board_list_tags_view);
        Ui.until("the categories", 10000, () -> tags.getAdapter() instanceof TagSelectAdapter);
    }

    @Test
    public void categoryIdsSentAreTheCheckedOnesAcrossTypedFilters() {
        String word = "pick" + System.nanoTime();
        board(word + " neighbours", COMMUNITY, LAT, LON);
        board(word + " market", FOOD, LAT, LON);
        board(word + " match", SPORTS, LAT, LON);
        ListView list = openTagsTab();

        // unchecking the only check turns Done back to Tags
        Ui.row(list, "Food").findViewById(R.id.tag_select_layout).performClick();
        Ui.row(list, "Food").findViewById(R.id.tag_select_layout).performClick();
        assertEquals("Tags", tagsButtonText());

        // Sports is checked while a typed filter shows it alone at the top of the list
        Ui.row(list, "Food").findViewById(R.id.tag_select_layout).performClick();
        EditText bar = (EditText) view(R.id.search_fragment_search_bar);
        bar.setText("spo");
        // "spo" narrows the list to a single row, so Sports is checked while it sits at row 0.
        Ui.until("the filtered categories", 10000, () -> list.getChildCount() == 1);
        Ui.row(list, "Sports").findViewById(R.id.tag_select_layout).performClick();
        bar.setText("");
        // With the filter cleared, all eight categories return; the search must still send both
        // Food and Sports, so a check must follow its category and not its row.
        Ui.until("every category", 10000, () -> list.getAdapter().getCount() == 8);
        view(R.id.search_btn_tags).performClick();
        assertFound(list, word, word + " market", word + " match");
        // Clears the search so the tab is left reset.
        view(R.id.search_btn_tags).performClick();
    }

    // ---- helpers ----

    /** Opens the tags tab, unless the search screen comes back in it. */
    private ListView openTagsTab() {
        openSearch();
        ListView list = (ListView) view(R.id.ad_board_list_tags_view);
        if (!Ui.shown(list)) {
            view(R.id.search_btn_tags).performClick();
        }
        // Waits until all eight categories are listed, so callers can pick rows by name at once.
        Ui.until("the categories", 10000, () -> list.getAdapter() instanceof TagSelectAdapter && list.getAdapter().getCount() == 8);
        return list;
    }

    private String tagsButtonText() {
        return ((TextView) view(R.id.search_btn_tags_text)).getText().toString();
    }

    /** Waits for the list to show these boards (of the ones whose titles start with word). */
    private static void assertFound(ListView list, String word, String... titles) {
        Set<String> expected = new HashSet<>(Arrays.asList(titles));
        try {
            // Polls until the found titles equal the expected set exactly, so an extra board fails
            // just as a missing one does.
            Ui.until("the boards found", 10000, () -> expected.equals(found(list, word)));
        } catch (AssertionError e) {
            // Ui.until throws an AssertionError on timeout; rerunning the check as assertEquals
            // puts both sets in the failure message.
            assertEquals(expected, found(list, word));
        }
    }

    /** The titles starting with word of the boards a category search lists. */
    private static Set<String> found(ListView list, String word) {
        Set<String> titles = new HashSet<>();
        // The loop stops at once if the list has no adapter; ads, categories and other runs'
        // boards are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Board && ((Board) item).getTitle().startsWith(word)) {
                titles.add(((Board) item).getTitle());
            }
        }
        return titles;
    }

    private void assertLocked(boolean locked) {
        View listButton = view(R.id.display_by_location_list_btn);
        assertEquals(!locked, listButton.isClickable());
        // A locked list button is unclickable and drawn at .4 alpha, and the location tab is
        // unclickable too; unlocked, both are clickable and the button is at full alpha.
        assertEquals(locked ? .4f : 1f, listButton.getAlpha(), 1e-6);
        assertEquals(!locked, view(R.id.search_btn_locations).isClickable());
    }

    /** Opens the location tab; returns its map once the map's first search is drawn. */
    private SearchMapFragment openLocationTab() {
        openSearch();
        Fragment before = mapFragment();
        view(R.id.search_btn_locations).performClick();
        return firstSearchDone(before);
    }

    /**
     * Waits for the map the location tab added (not one a restored screen added before it) to draw its first search
     * (the pin and the boards around it) and for the controls to unlock: a map drops a search asked while one runs.
     */
    private SearchMapFragment firstSearchDone(Fragment before) {
        // More than one marker means the pin plus at least one board; the list button must also be
        // clickable again.
        Ui.until("the map's first search", 10000, () -> mapFragment() != before && mapFragment().getMap() != null
                && mapFragment().getMap().getMarkers().size() > 1 && view(R.id.display_by_location_list_btn).isClickable());
        return mapFragment();
    }

    private SearchMapFragment mapFragment() {
        // The location tab's map is found by its fragment tag, and null before the tab has ever
        // opened.
        return (SearchMapFragment) activity.getFragmentManager().findFragmentByTag("mapfragment");
    }

    private static Marker marker(SearchMapFragment map, String title) {
        for (Marker marker : map.getMap().getMarkers()) {
            // Matches titles exactly and returns null when none match, which the waiting loops
            // read as not there yet.
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private void openSearch() {
        // the bottom bar drops a tap that comes too soon after the last one
        Ui.until("the bottom bar to take taps", 5000, () -> new Date().getTime() - MainActivity.lastTimeNavigationButtonPressed
                > MainActivity.MIN_NAVIGATION_BAR_BUTTON_INTERVAL);
        // Waits until the search bar is shown, which also covers the screen coming back in a tab
        // other than the first.
        activity.findViewById(R.id.menu_btn_search).performClick();
        Ui.until("the search screen", 10000, () -> Ui.shown(view(R.id.search_fragment_search_bar)));
    }

    private void search(String text) {
        EditText bar = (EditText) view(R.id.search_fragment_search_bar);
        bar.setText(text);
        // Fires the bar's search as the keyboard's search key would, after setting the text
        // directly.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private View view(int id) {
        // Returns null for views outside the current screen, which the tests use to tell which
        // screen is showing.
        return activity.findViewById(id);
    }

    private Board board(String title, Long category, double lat, double lon) {
        // Every board is created as the signed-in user; category may be null for boards that no
        // category check needs.
        return TestSupport.board(token, title, lat, lon, "Tel Aviv", category);
    }
}
