/*
 * Drives MainActivity's board create, edit and delete screens under Robolectric against StubServer
 * by tapping views and answering dialogs, then reads the results back from the server through
 * BoardControllerApi. Each test signs in through start, or signs in through Facebook and calls
 * started; either way the activity controller goes into the shared field that close tears down.
 * Boards come either from the form, ending in done, which takes the new id from the share text and
 * fetches that board, or straight from board for the edit and delete cases. MyProfileFragment's
 * statics are reset around every test because they outlive each test's activity.
 */
package com.melnoza.melnoza;

import static com.melnoza.melnoza.TestSupport.await;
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
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.melnoza.melnoza.dialogs.SelectLocationDialogActivity;
import com.melnoza.melnoza.fragments.MapSelectLocationFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LocationDialogManager;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MutablePair;
import com.melnoza.melnoza.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** Jobs J24 and J26 for boards: create a board, edit it, delete it (issue 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BoardEditingTest {

    /**
     * Set by start or by coOwnersAreSentWithoutTheCreator before started is called; close passes
     * it to TestSupport.close, so a test that fails before setting it hands over the previous
     * value or null.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Runs before any sign-in, because every test below signs in or creates boards through the
        // server.
        TestSupport.server();
        // Fixes the device's place; the new board form and the location picker later show it as
        // "Tel Aviv-Yafo, Israel".
        TestSupport.fix(32.0853, 34.7818);
        // Clearing here, as well as after the test, keeps a user left by an earlier test class off
        // the own-profile screen.
        noProfileUser();
    }

    @After
    public void close() {
        // Runs before the second reset, so the activity is torn down before the profile statics
        // are cleared.
        TestSupport.close(controller);
        noProfileUser();
    }

    /**
     * The app ends its process with MainActivity, so each start has no profile user yet; tests share the app's
     * statics, so the own-profile screen would keep another test's user and boards.
     */
    private static void noProfileUser() {
        // The profile fragment is a shared instance, so its current user is set to null rather
        // than the fragment being rebuilt.
        MyProfileFragment.getMyProfileInstance().setCurUser(null);
        MyProfileFragment.clearCache();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createBoard() throws Exception {
        // The nanoTime suffix makes the name unique, so the user search later matches only this
        // user and not same-named users made by other tests.
        String dana = "Dana Coowner" + System.nanoTime();
        TestSupport.user(dana);
        MainActivity main = start("Ori Creator");
        openNewBoardForm(main);
        // The form starts at the address of the place fixed in setUp.
        assertEquals("Tel Aviv-Yafo, Israel", Ui.text(main, R.id.new_board_location_title));
        ((EditText) main.findViewById(R.id.board_title_edit)).setText("Book swap");
        ((EditText) main.findViewById(R.id.text_bord_description)).setText("Bring one, take one");

        // picture: a gallery pick, scaled by the upload service, shown as the preview
        main.findViewById(R.id.btn_add_board_pic).performClick();
        // The picture dialog's gallery button starts a pick for a result; the next two lines take
        // that intent and answer it with a generated blue picture.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestSupport.galleryPicture(main, Color.BLUE)));
        // The scaling work happens in the upload service, so it must run before the preview can
        // turn into a BitmapDrawable.
        TestSupport.runUploadService(main);
        Ui.until("the preview", 5000, () -> ((ImageView) main.findViewById(R.id.btn_add_board_pic)).getDrawable() instanceof BitmapDrawable);
        // a second pick, of a file that is no picture, keeps the first
        main.findViewById(R.id.btn_add_board_pic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        // The path points into the cache directory at a file the test never writes, so the upload
        // service gets nothing it can read as a picture.
        TestSupport.galleryPick(main, new File(main.getCacheDir(), "gone.png").getPath());
        TestSupport.runUploadService(main);

        // location: the picker starts at the device's place; a tap on the map, then a typed address; OK returns it
        main.findViewById(R.id.new_board_location_title).performClick();
        // The form starts the picker for a result, and that intent is rebuilt here as a real
        // activity so its map and fields can be driven.
        ActivityController<SelectLocationDialogActivity> pickerController = Robolectric.buildActivity(SelectLocationDialogActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        SelectLocationDialogActivity picker = pickerController.get();
        MapSelectLocationFragment map = (MapSelectLocationFragment) picker.getFragmentManager().findFragmentById(R.id.dialog_select_location_fragment_holder);
        TextView toSend = (TextView) picker.findViewById(R.id.select_location_dialog_location_to_send);
        // The place to send appears as the hint of the text view, not its text, so every wait
        // reads getHint.
        Ui.until("the device's place", 5000, () -> "Tel Aviv-Yafo, Israel".equals(String.valueOf(toSend.getHint())));
        // The camera is moved first because the click on the map view is what makes the picker
        // take a place from the map.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.0530, 34.7502), 14));
        map.getView().performClick();
        Ui.until("the tapped place", 5000, () -> "Jaffa Port, Tel Aviv-Yafo, Israel".equals(String.valueOf(toSend.getHint())));
        EditText search = (EditText) picker.findViewById(R.id.select_location_dialog_edit_text);
        search.setText("Haifa");
        // Sends an editor action, as the keyboard's action key would, so the typed text is
        // searched.
        search.onEditorAction(3);
        Ui.until("the typed place", 5000, () -> "Haifa, Israel".equals(String.valueOf(toSend.getHint())));
        // the screen turned off and on keeps the one pin where it was
        pickerController.pause().resume();
        // A pause and resume must not add a second marker for the same place.
        assertEquals(1, map.getMap().getMarkers().size());
        picker.findViewById(R.id.txt_ok).performClick();
        assertTrue(picker.isFinishing());
        // OK both finishes the picker and writes the address into the form and into
        // LocationDialogManager's static address.
        assertEquals("Haifa, Israel", Ui.text(main, R.id.new_board_location_title));
        assertEquals("Haifa, Israel", LocationDialogManager.getAddress());

        // who may post, category, a co-owner found by a user search, show dates
        main.findViewById(R.id.radio_who_can_post_creator_only).performClick();
        // Category and owner entries are found by their shown text inside their containers, not by
        // id.
        Ui.find(main.findViewById(R.id.new_board_tags), "Choose category").performClick();
        Dialog categories = ShadowDialog.getLatestDialog();
        tapRow(categories.findViewById(R.id.select_tag_list_view), "Events");
        // The chip text has a space on each side, so the match uses " Events ".
        Ui.until("the category chip", 5000, () -> Ui.find(main.findViewById(R.id.new_board_tags), " Events ") != null);
        Ui.find(main.findViewById(R.id.new_board_owners), "+ Add admin").performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        ((EditText) users.findViewById(R.id.select_user_search_field)).setText(dana);
        tapRow(users.findViewById(R.id.select_user_list_view), dana);
        users.findViewById(R.id.tag_select_user_btn_done).performClick();
        Ui.until("the co-owner chip", 5000, () -> Ui.find(main.findViewById(R.id.new_board_owners), " " + dana + " ") != null);
        // Start and end are set with 1 and 7, so the start lies before the end, as the last
        // assertion checks.
        Ui.setDate(main, R.id.new_board_show_board_start, 1);
        Ui.setDate(main, R.id.new_board_show_board_end, 7);

        // done returns the board as the server stored it, so every assertion below checks what was
        // sent, not the form.
        Board board = done(main);
        assertEquals("Book swap", board.getTitle());
        assertEquals("Book swap", Ui.actionBarTitle(main));
        assertEquals("Bring one, take one", board.getDescription());
        // The latitude is the one the typed "Haifa" resolved to, not the device's place or the
        // tapped map place.
        assertEquals(32.7940, board.getLat(), 1e-6);
        assertNotNull(board.getPicUrl());
        assertEquals("Events", board.getCategory().getName());
        assertFalse(board.isEveryBodyCanPostAnAd());
        // The creator is listed first, followed by the co-owner chosen in the user search.
        assertEquals(Arrays.asList("Ori Creator", dana), names(board));
        assertTrue(board.getShowBoardStartTime().before(board.getShowBoardEndTime()));
    }

    @Test
    public void editBoardFromMyProfile() {
        // Dana is created before the editor signs in, so she exists as a user who can be a
        // co-owner of the board.
        User dana = TestSupport.user("Dana Editor");
        MainActivity main = start("Ori Editor");
        // Both dates lie in the future, 2 and 9 days from now, so the board has a valid show
        // period and the form opens with its dates on.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 9);
        Board board = board(main, "Old title", start.getTime(), end.getTime(), dana);
        // Waits until the board's row is listed and then switches the list to edit mode, so each
        // row shows its edit and delete controls.
        ListView rows = myBoardsInEditMode(main, "Old title");
        row(rows, "Old title").findViewById(R.id.edit_controls_edit_btn).performClick();
        // The form field may not exist yet while the edit screen loads, so the wait checks for
        // null before it reads the text.
        Ui.until("the filled form", 5000, () -> main.findViewById(R.id.board_title_edit) != null && "Old title".equals(Ui.text(main, R.id.board_title_edit)));
        assertEquals("Edit board", Ui.actionBarTitle(main));
        ViewGroup owners = (ViewGroup) main.findViewById(R.id.new_board_owners);
        assertNotNull(Ui.find(owners, " " + dana.getName() + " "));
        // Three children are the creator's chip, Dana's chip and the "+ Add admin" entry.
        assertEquals(3, owners.getChildCount());
        // A shown clear button means the board's dates were loaded into the form as switched on.
        assertTrue(Ui.shown(main.findViewById(R.id.create_new_board_show_dates_clear)));
        ((EditText) main.findViewById(R.id.board_title_edit)).setText("New title");
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        // Editing shows the update wording in the same posted dialog that creation uses, and the
        // test waits on that wording.
        Ui.until("the update dialog", 10000, () -> main.getString(R.string.NewItemCreated_update_board).equals(dialogText(R.id.new_item_posted_title)));
        // After saving, the app goes back to the profile pager, where the row now shows the new
        // title.
        Ui.until("my profile again", 10000, () -> Ui.shown(Ui.find(main.findViewById(R.id.viewpager), "New title")));
        Board saved = fetch(board.getId());
        assertEquals("New title", saved.getTitle());
        assertEquals(Arrays.asList("Ori Editor", dana.getName()), names(saved));
        assertNotNull(saved.getShowBoardStartTime());
        // The category the board was made with is kept through an edit that only changed the
        // title.
        assertEquals("Events", saved.getCategory().getName());
    }

    @Test
    public void deleteBoardFromMyProfile() {
        MainActivity main = start("Ori Deleter");
        // Each board gets no dates and no co-owners, because board receives an empty varargs
        // array.
        Board kept = board(main, "Keep me", null, null);
        Board gone = board(main, "Delete me", null, null);
        Board vanished = board(main, "Already gone", null, null);
        // All three titles must be listed before edit mode is switched on, so row finds each one
        // below.
        ListView rows = myBoardsInEditMode(main, "Keep me", "Delete me", "Already gone");

        // no puts the row back
        row(rows, "Keep me").findViewById(R.id.edit_controls_delete_btn).performClick();
        // The delete button asks first, and the question's text is matched to tell this dialog
        // from others.
        Ui.until("the question", 5000, () -> main.getString(R.string.new_board_item_adapter_are_you_sure_txt).equals(dialogText(R.id.yes_no_text)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_btn_no).performClick();
        // Answering no must slide the row back into view, which inPlace checks by position and not
        // only by presence.
        Ui.until("the row back", 5000, () -> inPlace(rows, "Keep me"));

        // yes deletes it on the server and the row goes
        row(rows, "Delete me").findViewById(R.id.edit_controls_delete_btn).performClick();
        Ui.until("the question", 5000, () -> dialogText(R.id.yes_no_text) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_btn_yes).performClick();
        // The row is gone once no child of the list shows its title.
        Ui.until("the row to go", 10000, () -> row(rows, "Delete me") == null);
        // fetch returns null when the server reports no such board, so this checks the delete
        // really reached the server.
        assertNull(fetch(gone.getId()));
        assertNotNull(fetch(kept.getId()));

        // a failure shows the error dialog
        remove(main, vanished);
        row(rows, "Already gone").findViewById(R.id.edit_controls_delete_btn).performClick();
        Ui.until("the question", 5000, () -> dialogText(R.id.yes_no_text) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_btn_yes).performClick();
        Ui.until("the error", 10000, () -> main.getString(R.string.new_board_item_adapter_error_txt).equals(dialogText(R.id.dialog_error_text)));
        // After the error the row returns, so a failed delete leaves the list as it was.
        Ui.until("the row back", 5000, () -> inPlace(rows, "Already gone"));
    }

    @Test
    public void rowsScrolledAwayWhileEditingComeBackClosed() {
        MainActivity main = start("Ori Scroller");
        // Twelve boards are more than the list shows in the w360dp-h640dp screen, so some rows are
        // off screen when edit mode is left.
        for (int i = 0; i < 12; i++) {
            board(main, "Stall " + i, null, null);
        }
        ListView rows = myBoardsInEditMode(main, "Stall 11");
        // Scrolls to the last row before edit mode is switched off, so the first rows are recycled
        // while still slid open.
        rows.setSelection(rows.getCount() - 1);
        Ui.settle(500);
        main.findViewById(R.id.edit_posts_boards_button).performClick();
        Ui.settle(1000);
        rows.setSelection(0);
        Ui.settle(500);
        // Only the rows now on screen are checked; each must be back at translation 0, within 1
        // pixel.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("row " + i + " in place", 0f, rows.getChildAt(i).findViewById(R.id.board_item_layout).getTranslationX(), 1f);
        }
    }

    @Test
    public void theFormRefusesAMissingTitleAndAStartAfterTheEnd() {
        MainActivity main = start("Ori Checker");
        openNewBoardForm(main);
        View done = main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right);

        // Done with an empty title must open the no-title error and must not submit.
        done.performClick();
        assertEquals(main.getString(R.string.create_or_edit_board_fragment_txt_no_title_entered), dialogText(R.id.dialog_error_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_error_btn_ok).performClick();

        ((EditText) main.findViewById(R.id.board_title_edit)).setText("Dates board");
        // Start is set with 5 and end with 2, so the start falls after the end.
        Ui.setDate(main, R.id.new_board_show_board_start, 5);
        Ui.setDate(main, R.id.new_board_show_board_end, 2);
        done.performClick();
        assertEquals(main.getString(R.string.create_or_edit_board_fragment_dates_not_valid), dialogText(R.id.dialog_error_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_error_btn_ok).performClick();
        // The title still shows the new board form, so neither error left the form.
        assertEquals("New board", Ui.actionBarTitle(main));

        // the dates count only while they are on: cleared, the same form is accepted
        main.findViewById(R.id.create_new_board_show_dates_clear).performClick();
        // With the dates switched off the same form is accepted, and the board is saved with no
        // start time.
        Board board = done(main);
        assertNull(board.getShowBoardStartTime());
    }

    @Test
    public void coOwnersAreSentWithoutTheCreator() {
        // Noa signs in through Facebook first so she exists as an app user when she later appears
        // in Ori's friend list.
        TestSupport.signInWithFacebook(Robolectric.buildActivity(Activity.class).get(), "fb-noa", "Noa Friend");
        // The test account makes Facebook sign-in answer as Ori, with Noa as his only friend; it
        // is cleared in the finally block.
        Session.setTestAccount("fb-ori", "Ori Facebook", "fb-token",
                Collections.singletonList(new GraphUser("fb-noa", "Noa Friend")));
        try {
            controller = TestSupport.main();
            TestSupport.signInWithFacebook(controller.get(), "fb-ori", "Ori Facebook");
            MainActivity main = started();
            openNewBoardForm(main);
            ((EditText) main.findViewById(R.id.board_title_edit)).setText("Friends board");
            ViewGroup owners = (ViewGroup) main.findViewById(R.id.new_board_owners);

            // my own chip cannot be removed
            Ui.find(owners, " Ori Facebook ").performClick();
            // Tapping the creator's own chip must open no yes/no dialog, so it cannot be removed.
            assertNull(dialogText(R.id.yes_no_text));

            // the friends request failing: the spinner stops and the failure is told
            StubServer.setDown(true);
            Ui.find(owners, "+ Add admin").performClick();
            Dialog failed = ShadowDialog.getLatestDialog();
            // The dialog starts FacebookActivity, and building that activity from its intent is
            // what runs the friends request.
            Robolectric.buildActivity(FacebookActivity.class, nextStarted(main, FacebookActivity.class.getName())).setup();
            Ui.until("the failure told", 10000, () -> "An error occurred...".equals(ShadowToast.getTextOfLatestToast()));
            // The server is brought back up before the next request; the finally block does it
            // again if an assertion throws first.
            StubServer.setDown(false);
            // No animation on the progress layout means the spinner was stopped after the failure.
            assertNull(failed.findViewById(R.id.progress_bar_layout).getAnimation());
            failed.findViewById(R.id.tag_select_user_btn_done).performClick();
            // Done closes the failed dialog even though nothing was chosen.
            assertFalse(failed.isShowing());

            // Facebook friends who use the app, without me
            Ui.find(owners, "+ Add admin").performClick();
            Dialog users = ShadowDialog.getLatestDialog();
            // A fresh FacebookActivity is built for the second dialog, since each dialog starts
            // its own.
            Robolectric.buildActivity(FacebookActivity.class, nextStarted(main, FacebookActivity.class.getName())).setup();
            tapRow(users.findViewById(R.id.select_user_list_view), "Noa Friend");
            users.findViewById(R.id.tag_select_user_btn_done).performClick();
            // Only Noa was added: the creator's chip, Noa's chip and the add entry, with Ori not
            // offered twice.
            assertEquals(3, owners.getChildCount());

            Board board = done(main);
            // The server's owner list has the creator once, followed by the friend, even though
            // the creator was never chosen in the dialog.
            assertEquals(Arrays.asList("Ori Facebook", "Noa Friend"), names(board));
        } finally {
            StubServer.setDown(false);
            Session.setTestAccount(null, null, null, null);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aUserRowReusedBeforeAPictureLoadsKeepsItsUsersPicture() {
        // The unique word keeps the user search to exactly the two users created here.
        String word = "Painter" + System.nanoTime();
        String red = TestSupport.signIn(Robolectric.buildActivity(Activity.class).get(), TestSupport.email("red"), "Red " + word);
        String blue = TestSupport.signIn(Robolectric.buildActivity(Activity.class).get(), TestSupport.email("blue"), "Blue " + word);
        // Each user gets a profile photo of one color, so a row's picture can be matched to its
        // user by color.
        TestSupport.profilePhoto(red, Color.RED);
        TestSupport.profilePhoto(blue, Color.BLUE);
        MainActivity main = start("Ori Picker");
        openNewBoardForm(main);
        Ui.find(main.findViewById(R.id.new_board_owners), "+ Add admin").performClick();
        Dialog users = ShadowDialog.getLatestDialog();
        ((EditText) users.findViewById(R.id.select_user_search_field)).setText(word);

        ListView list = (ListView) users.findViewById(R.id.select_user_list_view);
        // Waits until there are exactly two rows and Blue's row already shows blue, so the later
        // check starts from a known picture.
        Ui.until("Blue's picture", 10000, () -> row(list, "Blue " + word) != null && list.getChildCount() == 2
                && Ui.showsColor((ImageView) row(list, "Blue " + word).findViewById(R.id.select_owner_item_image), Color.BLUE));
        View row = row(list, "Blue " + word);
        // With two rows, the other row's position is 1 - position; for example Blue at 0 makes the
        // other row 1.
        int position = list.getPositionForView(row);
        // Rebinds Blue's row to the other user's item while that user's picture is loading,
        // passing the other user's picture and Blue's position.
        Ui.rebindWhileLoading(list, row, 1 - position,
                ((MutablePair<User, Boolean>) list.getItemAtPosition(1 - position)).getFirst().getProfilePicture(), position);
        // The row must still show blue, so the other user's late picture did not land in Blue's
        // row.
        assertTrue(Ui.showsColor((ImageView) row.findViewById(R.id.select_owner_item_image), Color.BLUE));
    }

    @Test
    public void globalBoardsAlwaysShowTheirLocation() throws Exception {
        MainActivity main = start("Ori Global");
        openNewBoardForm(main);
        ((EditText) main.findViewById(R.id.board_title_edit)).setText("Everywhere");
        ((CheckBox) main.findViewById(R.id.new_board_should_display_location)).setChecked(false);
        main.findViewById(R.id.global_radio_btn).performClick();
        // A global board has no place to pick, so the location title stops taking clicks.
        assertFalse(main.findViewById(R.id.new_board_location_title).isClickable());
        Board global = fetch(done(main).getId());
        assertTrue(global.isLocationlessBoard());
        // The global board is saved as showing its location even though the box was unchecked.
        assertTrue(global.isShouldDisplayLocation());

        // The same main activity opens a second form after the first board's screen.
        openNewBoardForm(main);
        ((EditText) main.findViewById(R.id.board_title_edit)).setText("Hidden here");
        ((CheckBox) main.findViewById(R.id.new_board_should_display_location)).setChecked(false);
        Board local = fetch(done(main).getId());
        assertFalse(local.isLocationlessBoard());
        // A local board keeps the unchecked box, so its location is hidden.
        assertFalse(local.isShouldDisplayLocation());
    }

    // ---- helpers ----

    private MainActivity start(String name) {
        // The controller is created and the user signed in before setup, so the activity starts
        // already signed in.
        controller = TestSupport.main();
        TestSupport.signIn(controller.get(), TestSupport.email("board"), name);
        return started();
    }

    private MainActivity started() {
        // setup runs the activity through its start and resume, and the pause lets its first
        // screens and requests finish.
        MainActivity main = controller.setup().get();
        Ui.settle(1000);
        return main;
    }

    /** Plus, then "new board"; waits for the device's place in the form. */
    private static void openNewBoardForm(MainActivity main) {
        // The plus menu opens a dialog whose new-board button opens the form.
        main.findViewById(R.id.menu_btn_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_board_btn_new_layout).performClick();
        Ui.until("the board form", 5000, () -> "New board".equals(Ui.actionBarTitle(main)) && Ui.shown(main.findViewById(R.id.board_title_edit)));
        // The location title fills in only once the device's place resolves, so a non-empty text
        // is the signal to stop waiting.
        Ui.until("the device's place", 5000, () -> Ui.text(main, R.id.new_board_location_title).length() > 0);
    }

    /** Done on a new board's form: waits for the new board's screen and its dialog, and returns it from the server. */
    private static Board done(MainActivity main) {
        // Right button of the action bar's custom view is the form's done button.
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        Ui.until("the new board's dialog", 10000, () -> main.getString(R.string.NewItemCreated_new_board_added).equals(dialogText(R.id.new_item_posted_title)));
        Dialog created = ShadowDialog.getLatestDialog();
        // Sharing is the only place the new board's id shows up, so the share chooser's inner
        // intent is read for its text.
        created.findViewById(R.id.new_item_posted_share).performClick();
        Intent share = nextStarted(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        created.dismiss();
        // The regular expression keeps the digits after "/boards/"; a share text ending in
        // "/boards/57" gives 57.
        Board board = fetch(Long.parseLong(text.replaceAll(".*/boards/(\\d+).*", "$1")));
        // Waits for the app to move to the new board's own screen before returning, so the next
        // steps start there.
        Ui.until("the new board's screen", 10000, () -> board.getTitle().equals(Ui.actionBarTitle(main)));
        // The share text also carries the board's title.
        assertTrue(text.contains(board.getTitle()));
        return board;
    }

    /** A board of mine made through the app's own create call. */
    private static Board board(Activity main, String title, Date start, Date end, User... coOwners) {
        // The board is made at the setUp coordinates with category 1 and the given co-owners; a
        // null start and end make a board with no dates.
        return TestSupport.board(LoginManager.getToken(main), title, null, 32.0853, 34.7818, "Tel Aviv", 1L,
                new HashSet<User>(Arrays.asList(coOwners)), start, end);
    }

    private static void remove(Activity main, Board board) {
        // The removal is awaited through the reference, which the success callback sets to true.
        AtomicReference<Boolean> removed = new AtomicReference<>();
        new BoardControllerApi().deleteABoard(LoginManager.getToken(main), board.getId(), new Action() {
            @Override
            public void execute() {
                removed.set(true);
            }
        }, null);
        // Blocks until the server has deleted the board, so the app's own delete then fails.
        await("the removal", removed);
    }

    /** The board as the server has it now, or null when it has none. */
    private static Board fetch(long id) {
        // Either callback fills the reference, so the wait ends for a found board as well as for a
        // failure.
        AtomicReference<Object> result = new AtomicReference<>();
        new BoardControllerApi().getBoardById(id, into(result), new TAction() {
            @Override
            public void execute(Object message) {
                // A String marks the server's failure, which the return below turns into null.
                result.set("none");
            }
        });
        // Only a Board result is returned; the failure marker becomes null.
        return await("the board " + id, result) instanceof Board ? (Board) result.get() : null;
    }

    /** My profile, its boards page in edit mode once these boards are listed. */
    private static ListView myBoardsInEditMode(MainActivity main, String... titles) {
        main.findViewById(R.id.menu_btn_profile).performClick();
        // The list may not exist yet, so each pass checks for null before it looks for every
        // title.
        Ui.until("my boards", 10000, () -> {
            ListView list = (ListView) main.findViewById(R.id.my_profile_boards_list_view);
            for (String title : titles) {
                if (list == null || row(list, title) == null) {
                    return false;
                }
            }
            return true;
        });
        // Edit mode is switched on only after all titles are listed, so every row gets its edit
        // controls.
        main.findViewById(R.id.edit_posts_boards_button).performClick();
        Ui.settle(1000);
        // The list is looked up again after the pause rather than reused from the wait.
        return (ListView) main.findViewById(R.id.my_profile_boards_list_view);
    }

    /** The next activity the app started with this action or class, skipping others. */
    private static Intent nextStarted(Activity main, String what) {
        Intent intent;
        // Pulls started intents one by one and skips any whose action and component class both
        // differ from what was asked; it returns null when none is left.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && !what.equals(intent.getAction())
                && (intent.getComponent() == null || !what.equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** The list row that shows this text, or null. */
    private static View row(ListView list, String text) {
        // Only the list's current child views are searched, so a row scrolled out of view counts
        // as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Ui.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row is listed and not slid out of the list. */
    private static boolean inPlace(ListView list, String text) {
        View row = row(list, text);
        // A row slid out has its content moved to or past the list's right edge; an x below the
        // width means at least part of it is in view.
        return row != null && row.findViewById(R.id.board_item_layout).getX() < list.getWidth();
    }

    private static void tapRow(View list, String text) {
        // Waits for the row to load, then clicks the parent of the matched text, which is the
        // row's clickable item.
        Ui.until("the row " + text, 10000, () -> row((ListView) list, text) != null);
        ((View) Ui.find(list, text).getParent()).performClick();
    }

    private static List<String> names(Board board) {
        // Keeps the order in which the board lists its owners, which the tests compare with the
        // creator first.
        List<String> names = new ArrayList<>();
        for (User owner : board.getOwners()) {
            names.add(owner.getName());
        }
        return names;
    }

    /** A text in the latest dialog if it is showing, else null. */
    private static String dialogText(int id) {
        // Dialog counts only while shown, so a dismissed dialog's text reads as null and tests can
        // check that none is open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
