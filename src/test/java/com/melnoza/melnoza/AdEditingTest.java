/*
 * Robolectric tests that drive MainActivity through creating posts from the plus button and from
 * Home, media picking and recording, form checks, editing and deleting from the profile, media
 * slot numbering on the server, and the ad page's map. Each test runs against the TestSupport
 * server with the device placed at LAT, LON. It signs in a new user, creates boards and ads
 * directly through TestSupport, then clicks views and polls with Ui.until. Results are read back
 * from the server by title through adNamed. Titles carry System.nanoTime so earlier runs' ads
 * never match.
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
import android.app.Fragment;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.adapter.page_adapters.ImagePagerAdapter;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.fragments.CreateOrEditAdFragment;
import com.melnoza.melnoza.fragments.StaticMapFragment;
import com.melnoza.melnoza.fragments.home.MyProfileFragment;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.utils.FragmentLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdEditingTest {

    /**
     * These are the device's place set in setUp and the place of every board and ad made here.
     * adNamed searches around it, and the map test expects the camera on it.
     */
    private static final double LAT = 32.0853, LON = 34.7818;

    /**
     * Set by start, or directly in a test, and closed in tearDown; it stays null in the test that
     * never builds a MainActivity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Both run before every test, so each one starts with the server ready and the device at
        // LAT, LON.
        TestSupport.server();
        TestSupport.fix(LAT, LON);
    }

    @After
    public void tearDown() {
        TestSupport.close(controller);
    }

    /** J25 from the plus button: every part of the form reaches the server; the new post opens. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createAdFromPlus() throws Exception {
        MainActivity main = start("Rina Poster");
        String token = LoginManager.getToken(main);
        // The nanoTime suffix makes the title unique, so the row lookup in the board dialog finds
        // this board and no older one.
        Board board = board(token, "Rina's market " + System.nanoTime());
        // This older ad makes "bikes" a tag the server already knows, which the tag dialog below
        // lists.
        ad(token, null, board.getId(), "Older bike", Arrays.asList("bikes"), null, true);

        main.findViewById(R.id.menu_btn_plus).performClick();
        // The plus button opens a chooser dialog, and its new-ad button opens the post form.
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_ad_btn_new_layout).performClick();
        Ui.until("the post form", 15000, () -> Ui.shown(main.findViewById(R.id.new_ad_title)));
        // The form starts on the general board before any choice; the literal assumes the English
        // resources.
        assertEquals("General board", Ui.text(main, R.id.create_new_ad_select_board));
        // The address field fills in asynchronously from the device's place, so the test waits for
        // it before going on.
        Ui.until("the device's place", 15000, () -> !Ui.text(main, R.id.create_ad_select_addresss).isEmpty());

        main.findViewById(R.id.create_new_ad_select_board).performClick();
        Dialog boards = ShadowDialog.getLatestDialog();
        ListView boardList = (ListView) boards.findViewById(R.id.select_board_list_view);
        Ui.until("my board to post in", 15000, () -> Ui.find(boardList, board.getTitle()) != null);
        // The row is looked up again after the wait, and its position comes from the list itself,
        // just as a tap on it would give.
        View boardRow = Ui.find(boardList, board.getTitle());
        boardList.performItemClick(boardRow, boardList.getPositionForView(boardRow), 0);
        assertEquals(board.getTitle(), Ui.text(main, R.id.create_new_ad_select_board));

        ((EditText) main.findViewById(R.id.new_ad_title)).setText("Kids bike");
        ((EditText) main.findViewById(R.id.new_ad_description)).setText("Blue, 16 inch");
        ((EditText) main.findViewById(R.id.new_ad_phone)).setText("052-1234567");
        ((EditText) main.findViewById(R.id.new_ad_email)).setText("rina@example.com");
        ((EditText) main.findViewById(R.id.new_ad_web)).setText("www.example.com/bike");

        // tags: one the server knows, one new
        Ui.find(main.findViewById(R.id.new_ad_tags), main.getString(R.string.FlowButtonsTagsController_add_tag)).performClick();
        // The dialog opened by the add-tag chip is the latest one, and its list loads from the
        // server.
        Dialog tags = ShadowDialog.getLatestDialog();
        ListView tagList = (ListView) tags.findViewById(R.id.select_tag_list_view);
        Ui.until("the server's tags", 15000, () -> Ui.find(tagList, "bikes") != null);
        ((View) Ui.find(tagList, "bikes").getParent()).performClick();
        ((EditText) tags.findViewById(R.id.new_tag_edit)).setText("kids");
        // Adds the typed text as a new tag; the short settle lets it land before done closes the
        // dialog.
        tags.findViewById(R.id.dialog_new_tag_custom_tag).performClick();
        Ui.settle(300);
        tags.findViewById(R.id.tag_select_dialog_btn_done).performClick();
        // The chips show each tag with a space on both sides, hence the padded texts.
        Ui.until("the tag chips", 15000, () -> Ui.find(main.findViewById(R.id.new_ad_tags), " kids ") != null
                && Ui.find(main.findViewById(R.id.new_ad_tags), " bikes ") != null);

        // shown from today for a week; an event tomorrow, every week; only I may comment
        Ui.setDate(main, R.id.new_ad_show_ad_start, 0);
        // Ui.setDate takes days from today: the post is shown for days 0 to 7, and the event runs
        // from day 1 to day 2.
        Ui.setDate(main, R.id.new_ad_show_ad_end, 7);
        Ui.setDate(main, R.id.new_ad_start_event, 1);
        Ui.setDate(main, R.id.new_ad_end_event, 2);
        // Opens the repeat choices so the weekly option can be clicked; the server later stores it
        // as an interval of 7.
        main.findViewById(R.id.new_ad_repeat).findViewById(R.id.show_add_start_small_layout).performClick();
        main.findViewById(R.id.repeat_every_week).performClick();
        main.findViewById(R.id.radio_who_can_post_creator_only).performClick();

        // a picked file that is no picture adds no page; a photo from the gallery, scaled by the upload service, shown
        // in the pager
        main.findViewById(R.id.new_ad_add_photo_movie_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        // This path names a file that is never written, so the pick holds no picture. After the
        // service runs, the pager must stay hidden.
        TestSupport.galleryPick(main, new File(main.getCacheDir(), "gone.png").getPath());
        TestSupport.runUploadService(main);
        Ui.settle(500);
        // No pager means no media page was added for the file that is not a picture.
        assertFalse(Ui.shown(main.findViewById(R.id.create_new_ad_view_pager)));
        main.findViewById(R.id.new_ad_add_photo_movie_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        // The photo is a real image file made by TestSupport. The upload service is run by hand,
        // since Robolectric only records started services.
        TestSupport.galleryPick(main, TestSupport.photo(Color.BLUE).getPath());
        TestSupport.runUploadService(main);
        Ui.until("the photo in the pager", 15000, () -> Ui.shown(main.findViewById(R.id.create_new_ad_view_pager)));
        // Once there is a media page, the pager takes the place of the add button.
        assertFalse(Ui.shown(main.findViewById(R.id.new_ad_add_photo_movie_btn)));

        // The right button of the action bar is the form's done, which validates the form and
        // sends the post.
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        Ui.until("the new post", 10000, () -> FragmentLoader.getCurFragment() instanceof AdDetailsFragment);
        // After the switch to the new post's page, the latest dialog is the one announcing the new
        // post.
        Dialog created = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.NewItemCreated_new_post_added), ((TextView) created.findViewById(R.id.new_item_posted_title)).getText().toString());

        // The ad is read back from the server, so every check below covers the full path from form
        // to server.
        Ad ad = adNamed("Kids bike");
        assertEquals(board.getId(), ad.getBoard().getId());
        assertEquals("Blue, 16 inch", ad.getDescription());
        assertEquals("052-1234567", ad.getPhone());
        assertEquals("rina@example.com", ad.getEmail());
        assertEquals("www.example.com/bike", ad.getWebsite());
        // Compared as sets, since the order in which the server returns tags is not checked.
        assertEquals(new HashSet<>(Arrays.asList("bikes", "kids")), new HashSet<>(ad.getTags()));
        assertEquals(LAT, ad.getLat(), 0.001);
        // The creator-only radio button is stored as everybody-can-comment being false.
        assertFalse(ad.isEveryBodyCanComment());
        assertNotNull(ad.getShowAddEndTime());
        assertNotNull(ad.getEventStartTime());
        assertEquals(Integer.valueOf(7), ad.getEventRepeatInterval());
        assertEquals(1, ad.getPhotoUrls().size());
        // The media type is 0 for a photo; the video tests below expect 1.
        assertEquals(0, ad.getPhotoUrls().get(0).getType());
    }

    /** J25 from Home's empty-post row: the form starts in that board, and the post lands there. */
    @Test
    public void homeEmptyPostRowPostsInThatBoard() {
        // The location is set before the activity is built, and the board is made at the same
        // point, so Home finds it nearby.
        TestSupport.fix(31.2520, 34.7915); // a town of its own, so the board is Home's first
        controller = TestSupport.main();
        String token = TestSupport.signIn(controller.get(), TestSupport.email("poster"), "Omer Poster");
        Board board = TestSupport.board(token, "Omer's street " + System.nanoTime(), 31.2520, 34.7915, "Tel Aviv", 2L);
        // The activity starts only after sign-in and board creation.
        MainActivity main = setup();

        main.findViewById(R.id.menu_btn_home).performClick(); // Home again brings the new board
        ListView home = (ListView) main.findViewById(R.id.home_fragment_list);
        // Ui.position gives null until a row with that text is in the list.
        Ui.until("the board on Home", 20000, () -> Ui.position(home, board.getTitle()) != null);
        Ui.row(home, board.getTitle()).findViewById(R.id.empty_post).performClick();
        Ui.until("the post form", 10000, () -> Ui.shown(main.findViewById(R.id.new_ad_title)));
        // The form opened from a board's row starts on that board, not on the general one.
        assertEquals(board.getTitle(), Ui.text(main, R.id.create_new_ad_select_board));

        String title = "Lost keys " + System.nanoTime();
        ((EditText) main.findViewById(R.id.new_ad_title)).setText(title);
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        Ui.until("the new post", 20000, () -> FragmentLoader.getCurFragment() instanceof AdDetailsFragment);
        // The post is found by its unique title, and it must sit in the board whose row was used.
        assertEquals(board.getId(), adNamed(title).getBoard().getId());
    }

    /**
     * J25 with a video from the in-app recorder (CameraActivity, the camera and recorder shadows
     * being the device), and no board chosen: the post goes to the default board.
     */
    @Test
    public void recordedVideoPostsToTheDefaultBoard() throws Exception {
        MainActivity main = start("Gal Filmer");
        main.findViewById(R.id.menu_btn_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_ad_btn_new_layout).performClick();
        Ui.until("the post form", 10000, () -> Ui.shown(main.findViewById(R.id.new_ad_title)));
        String title = "Street show " + System.nanoTime();
        ((EditText) main.findViewById(R.id.new_ad_title)).setText(title);

        // the device: a camera app, a back and a front camera
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), cameraApp);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing takes the CameraInfo constants, 0 for back and 1 for front, so camera 0 faces
            // back and camera 1 faces front.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }

        main.findViewById(R.id.new_ad_add_photo_movie_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_a_movie).performClick();
        // Robolectric starts no activity; this reads the one MainActivity asked for with a result.
        ShadowActivity.IntentForResult record = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), record.intent.getComponent().getClassName());

        // Built from the recorded intent, so CameraActivity sees the same extras MainActivity
        // sent.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, record.intent).setup().get();
        camera.findViewById(R.id.switchBtn).performClick();
        // The switch button moves from the back camera to the front one, id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.recordBtn).performClick();
        // The first click starts recording and turns the button into the stop icon; the second
        // click stops it.
        assertEquals(R.drawable.btn_record_stop, shadowOf(((ImageButton) camera.findViewById(R.id.recordBtn)).getDrawable()).getCreatedFromResId());
        camera.findViewById(R.id.recordBtn).performClick();
        camera.findViewById(R.id.doneBtn).performClick();
        assertTrue(camera.isFinishing());
        Intent result = shadowOf(camera).getResultIntent();
        // The result carries the recorded file's path under the "file" extra.
        String path = result.getStringExtra("file");
        assertTrue(path.endsWith(".mp4"));
        // 2000 ms keeps the clip well under the 30 s limit checked in the gallery test.
        videoOnDevice(path, 2000); // what the recorder wrote

        // Hands the result back to MainActivity as the system would, with the same request intent.
        shadowOf(main).receiveResult(record.intent, Activity.RESULT_OK, result);
        TestSupport.runUploadService(main);
        Ui.until("the video in the pager", 10000, () -> Ui.shown(main.findViewById(R.id.create_new_ad_view_pager)));

        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        Ui.until("the new post", 20000, () -> FragmentLoader.getCurFragment() instanceof AdDetailsFragment);
        Ad ad = adNamed(title);
        // With no board chosen, the server's ad has no board at all; this is what the test calls
        // the default board.
        assertNull(ad.getBoard());
        assertEquals(1, ad.getPhotoUrls().size());
        assertEquals(1, ad.getPhotoUrls().get(0).getType());
        // Guards against an image url built from a null, which would read as the text "null".
        assertFalse("null".equals(ad.getPhotoUrls().get(0).getImageUrl()));
    }

    /** Rule: a gallery video over 30 s is refused; a shorter one is compressed by ffmpeg, with its progress dialog. */
    @Test
    public void galleryVideoOver30SecondsIsRefusedAShorterOneCompressed() throws Exception {
        MainActivity main = start("Lior Gallery");
        main.findViewById(R.id.menu_btn_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_ad_btn_new_layout).performClick();
        Ui.until("the post form", 10000, () -> Ui.shown(main.findViewById(R.id.new_ad_title)));

        String longClip = new File(main.getCacheDir(), "long.mp4").getPath();
        // The real file lasts 1 s; only the reported duration of 31000 ms crosses the limit.
        videoOnDevice(longClip, 31000);
        main.findViewById(R.id.new_ad_add_photo_movie_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        TestSupport.galleryPick(main, longClip);
        // The refusal is immediate: the toast is already shown, and no service is started for the
        // clip.
        assertEquals(main.getString(R.string.select_video_under_30_seconds_txt), ShadowToast.getTextOfLatestToast());
        Ui.settle(300);
        assertNull(shadowOf(main.getApplication()).peekNextStartedService());

        String clip = new File(main.getCacheDir(), "short.mp4").getPath();
        // Exactly 30000 ms passes, so the limit allows a clip of 30 s.
        videoOnDevice(clip, 30000);
        main.findViewById(R.id.new_ad_add_photo_movie_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        TestSupport.galleryPick(main, clip);
        // The compression dialog shows right after the pick, before the service runs; the literal
        // title assumes the English resources.
        assertEquals("Video compression", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        TestSupport.runUploadService(main);
        Ui.until("the video in the pager", 10000, () -> Ui.shown(main.findViewById(R.id.create_new_ad_view_pager)));
        MediaURLAndType video = ((ImagePagerAdapter) ((ViewPager) main.findViewById(R.id.create_new_ad_view_pager)).getAdapter()).getUrls().get(0);
        assertEquals(1, video.getType());
        // The compressed file is written at the picked path followed by a name starting with
        // "VIDEO_".
        assertTrue(video.getVideoUrl().startsWith("file://" + clip + "VIDEO_"));
        // A non-empty output shows that ffmpeg really wrote the compressed clip.
        assertTrue(new File(video.getVideoUrl().substring("file://".length())).length() > 0);
        // The progress dialog must be closed once the video reaches the pager.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rule: a filled phone, email or website must have its form, and start dates may not follow end dates. */
    @Test
    public void formRefusesMalformedContactsAndDates() {
        MainActivity main = start("Yael Checker");
        main.findViewById(R.id.menu_btn_plus).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_new_ad_btn_new_layout).performClick();
        Ui.until("the post form", 10000, () -> Ui.shown(main.findViewById(R.id.new_ad_title)));
        String title = "Checked post " + System.nanoTime();
        ((EditText) main.findViewById(R.id.new_ad_title)).setText(title);

        // Each check fills only one contact field, and assertRefused empties it again, so each
        // refusal comes from that field alone.
        assertRefused(main, R.id.new_ad_phone, "call me", R.string.create_or_edit_ad_fragment_phone_not_valid);
        assertRefused(main, R.id.new_ad_email, "yael@", R.string.create_or_edit_ad_fragment_email_not_valid);
        assertRefused(main, R.id.new_ad_web, "not a site", R.string.create_or_edit_ad_fragment_url_not_valid);

        Ui.setDate(main, R.id.new_ad_show_ad_start, 5);
        Ui.setDate(main, R.id.new_ad_show_ad_end, 1);
        // fieldId 0 means only done is pressed: the dates set just above are what must be refused.
        assertRefused(main, 0, null, R.string.create_or_edit_ad_fragment_dates_not_valid);
        // Clearing switches the showing dates off, so the event dates are checked on their own
        // next.
        main.findViewById(R.id.create_new_ad_show_dates_clear).performClick();
        Ui.setDate(main, R.id.new_ad_start_event, 3);
        Ui.setDate(main, R.id.new_ad_end_event, 2);
        assertRefused(main, 0, null, R.string.create_or_edit_ad_fragment_dates_not_valid);
        main.findViewById(R.id.create_new_ad_events_and_time_btn_clear).performClick();

        // empty contacts and switched-off dates pass
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        Ui.until("the new post", 20000, () -> FragmentLoader.getCurFragment() instanceof AdDetailsFragment);
        Ad ad = adNamed(title);
        // An empty phone field is stored as an empty string, not as null.
        assertEquals("", ad.getPhone());
        assertNull(ad.getShowAddStartTime());
        assertNull(ad.getEventStartTime());
    }

    /** Edit (owner): the row's edit button opens the form filled from the ad; done saves it; its photo keeps its place. */
    @Test
    public void editAdFromMyProfile() throws Exception {
        MainActivity main = start("Eli Owner");
        String token = LoginManager.getToken(main);
        String title = "Desk lamp " + System.nanoTime();
        // Made straight on the server with one photo, so the edit form has an existing media page
        // to keep.
        Ad old = ad(token, null, board(token, "Eli's board " + System.nanoTime()).getId(), title, Arrays.asList("lamp"),
                Arrays.asList(new MediaURLAndType("file://" + TestSupport.photo(Color.RED).getPath())), true);
        ListView ads = myAdsInEditMode(main, old);

        Ui.row(ads, title).findViewById(R.id.edit_controls_edit_btn).performClick();
        // The form is filled asynchronously, so the test waits for the title text itself, not just
        // for the field.
        Ui.until("the filled form", 10000, () -> Ui.shown(main.findViewById(R.id.new_ad_title)) && title.equals(Ui.text(main, R.id.new_ad_title)));
        assertEquals("About " + title, Ui.text(main, R.id.new_ad_description));
        assertNotNull(Ui.find(main.findViewById(R.id.new_ad_tags), " lamp "));
        assertTrue(Ui.shown(main.findViewById(R.id.create_new_ad_view_pager)));

        ((EditText) main.findViewById(R.id.new_ad_title)).setText(title + " (sold)");
        // With a page already there, more media come from the one-more-picture button, which adds
        // a page after the existing one.
        main.findViewById(R.id.new_ad_one_more_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_from_gallery).performClick();
        TestSupport.galleryPick(main, TestSupport.photo(Color.GREEN).getPath());
        TestSupport.runUploadService(main);
        Ui.until("two pictures", 10000, () -> ((ViewPager) main.findViewById(R.id.create_new_ad_view_pager)).getAdapter().getCount() == 2);

        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        // An edit ends in the update dialog instead of the new-post one; the wait is for that
        // dialog's title view.
        Ui.until("the update dialog", 20000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.new_item_posted_title) != null);
        assertEquals(main.getString(R.string.NewItemCreated_update_post),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.new_item_posted_title)).getText().toString());
        Ad saved = adNamed(title + " (sold)");
        // The same id shows the form updated the ad instead of creating a second one.
        assertEquals(old.getId(), saved.getId());
        assertEquals(2, saved.getPhotoUrls().size());
        // The kept photo's url is unchanged, so it was not uploaded again, and it is still first.
        assertEquals(old.getPhotoUrls().get(0).getImageUrl(), saved.getPhotoUrls().get(0).getImageUrl());
    }

    /** J26 for ads: in edit mode the row's delete asks; no keeps the post, yes deletes it on the server. */
    @Test
    public void deleteAdFromMyProfile() {
        MainActivity main = start("Dov Deleter");
        String token = LoginManager.getToken(main);
        String title = "Old chair " + System.nanoTime();
        Ad ad = ad(token, null, board(token, "Dov's board " + System.nanoTime()).getId(), title, Arrays.asList("chair"), null, true);
        ListView ads = myAdsInEditMode(main, ad);

        Ui.row(ads, title).findViewById(R.id.edit_controls_delete_btn).performClick();
        // The wait is for the yes/no dialog's own buttons, since the latest dialog may still be an
        // earlier one.
        Ui.until("the question", 10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_btn_no) != null);
        assertEquals(main.getString(R.string.ad_item_adapter_txt_are_you_sure),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_text)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_btn_no).performClick();
        Ui.settle(500);
        // No sends nothing, so the ad is still on the server.
        assertNotNull(adNamed(title));

        Ui.row(ads, title).findViewById(R.id.edit_controls_delete_btn).performClick();
        // isShowing tells the new question apart from the first dialog, which was closed but may
        // still be the latest.
        Ui.until("the question again", 10000, () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_btn_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes_no_btn_yes).performClick();
        // The row leaves the list first, and then the server lookup must find nothing.
        Ui.until("the row gone", 10000, () -> Ui.position(ads, title) == null);
        assertNull(adNamed(title));
    }

    /**
     * Rule: media numbering. Media already on the server go as empty parts under their slot number and stay as
     * they were (a video with its picture); new files are numbered after the last kept one.
     */
    @Test
    public void keptMediaStayInTheirSlotsAndNewOnesFollow() throws Exception {
        // A bare activity serves only as a context for sign-in and the cache folder; no app screen
        // is involved.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String token = TestSupport.signIn(activity, TestSupport.email("media"), "Media Keeper");
        String red = "file://" + TestSupport.photo(Color.RED).getPath();
        String blue = "file://" + TestSupport.photo(Color.BLUE).getPath();
        String clip = new File(activity.getCacheDir(), "clip.mp4").getPath();
        videoOnDevice(clip, 1000);
        // Two media: a red photo, then a video whose picture is the blue photo.
        Ad ad = ad(token, null, null, "Media " + System.nanoTime(), new ArrayList<String>(),
                Arrays.asList(new MediaURLAndType(red), new MediaURLAndType(blue, "file://" + clip)), true);
        List<MediaURLAndType> before = ad.getPhotoUrls();
        assertEquals(2, before.size());

        // the first is dropped, the video kept: it keeps its picture, and the new photo follows it
        Ad again = ad(token, ad.getId(), null, ad.getTitle(), new ArrayList<String>(), Arrays.asList(kept(1), new MediaURLAndType(red)), true);
        assertEquals(2, again.getPhotoUrls().size());
        assertEquals(1, again.getPhotoUrls().get(0).getType());
        // The kept video returns with the same picture and video urls it had before.
        assertEquals(before.get(1).getImageUrl(), again.getPhotoUrls().get(0).getImageUrl());
        assertEquals(before.get(1).getVideoUrl(), again.getPhotoUrls().get(0).getVideoUrl());
        assertEquals(0, again.getPhotoUrls().get(1).getType());

        // only the first is kept: the new one must not take its slot
        Ad edited = ad(token, ad.getId(), null, ad.getTitle(), new ArrayList<String>(), Arrays.asList(kept(0), new MediaURLAndType(blue)), true);
        assertEquals(2, edited.getPhotoUrls().size());
        // The video in slot 0 is the same as in the previous version of the ad.
        assertEquals(again.getPhotoUrls().get(0).getVideoUrl(), edited.getPhotoUrls().get(0).getVideoUrl());
    }

    /** The ad page's map: centred on the ad's place, with a pin only when the ad shows its location. */
    @Test
    public void adPageMapPinsOnlyAShownLocation() {
        MainActivity main = start("Maya Mapper");
        String token = LoginManager.getToken(main);
        Long boardId = board(token, "Maya's board " + System.nanoTime()).getId();
        // Both ads are at LAT, LON and differ only in whether they show their location.
        Ad shown = ad(token, null, boardId, "Shown place", new ArrayList<String>(), null, true);
        Ad hidden = ad(token, null, boardId, "Hidden place", new ArrayList<String>(), null, false);

        StaticMapFragment map = openMap(main, shown);
        assertEquals(LAT, map.getMap().getCameraPosition().target.latitude, 0.0001);
        assertEquals(LON, map.getMap().getCameraPosition().target.longitude, 0.0001);
        // Exactly one marker, titled with the ad's title.
        assertEquals(1, map.getMap().getMarkers().size());
        assertEquals("Shown place", map.getMap().getMarkers().get(0).getTitle());

        StaticMapFragment other = openMap(main, hidden);
        assertEquals(LAT, other.getMap().getCameraPosition().target.latitude, 0.0001);
        // A hidden location still centres the map on the ad's place, but puts no pin there.
        assertEquals(0, other.getMap().getMarkers().size());
    }

    // ---- helpers ----

    private MainActivity start(String name) {
        controller = TestSupport.main();
        // Sign-in happens before setup, so the activity starts already signed in.
        TestSupport.signIn(controller.get(), TestSupport.email("poster"), name);
        return setup();
    }

    private MainActivity setup() {
        MainActivity main = controller.setup().get();
        // The settle lets the loads made at start-up finish before the test clicks anything.
        Ui.settle(1000);
        return main;
    }

    /** Done with the field set to value must show the message and send nothing; the field is then emptied. */
    private static void assertRefused(MainActivity main, int fieldId, String value, int message) {
        // fieldId 0 means no field is touched and value is ignored.
        if (fieldId != 0) {
            ((EditText) main.findViewById(fieldId)).setText(value);
        }
        main.getActionBar().getCustomView().findViewById(R.id.action_bar_btn_right).performClick();
        // The error dialog is read right after the click with no wait, so the check must show it
        // during the click itself.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(message), ((TextView) error.findViewById(R.id.dialog_error_text)).getText().toString());
        error.findViewById(R.id.dialog_error_btn_ok).performClick();
        Ui.settle(300);
        // Still being on the form means nothing was sent and no other page opened.
        assertTrue(FragmentLoader.getCurFragment() instanceof CreateOrEditAdFragment);
        if (fieldId != 0) {
            ((EditText) main.findViewById(fieldId)).setText("");
        }
    }

    /**
     * My profile (reached from my post's poster, which names me whatever profile the app showed last), its
     * posts page, in edit mode. The post was made behind the app's back, so the app is told its lists
     * changed, as it tells itself after its own saves.
     */
    private static ListView myAdsInEditMode(MainActivity main, Ad ad) {
        MyProfileFragment.clearCache();
        FragmentLoader.loadAndPushBack(main, new AdDetailsFragment(ad));
        // The poster block appears only after the ad page has loaded its data.
        Ui.until("the poster", 20000, () -> Ui.shown(main.findViewById(R.id.ad_details_poster_layout)));
        main.findViewById(R.id.ad_details_poster_layout).performClick();
        Ui.until("my profile", 20000, () -> Ui.shown(main.findViewById(R.id.sliding_tab_second_tab)));
        main.findViewById(R.id.sliding_tab_second_tab).performClick();
        Ui.until("my post", 20000, () -> main.findViewById(R.id.my_profile_ads_list_view) != null
                && ((ListView) main.findViewById(R.id.my_profile_ads_list_view)).getChildCount() > 0);
        // The edit button switches the list rows into edit mode, showing their edit and delete
        // controls.
        main.findViewById(R.id.edit_posts_boards_button).performClick();
        Ui.settle(1000);
        return (ListView) main.findViewById(R.id.my_profile_ads_list_view);
    }

    /** Opens the ad's page and gives its map, once it is a new one with a view. */
    private static StaticMapFragment openMap(MainActivity main, Ad ad) {
        // The map fragment from an earlier ad page is kept, so the wait can tell it apart from the
        // new one by identity.
        Fragment before = main.getFragmentManager().findFragmentById(R.id.ad_details_map_holder);
        FragmentLoader.loadAndPushBack(main, new AdDetailsFragment(ad));
        Ui.until("the ad's map", 20000, () -> {
            Fragment map = main.getFragmentManager().findFragmentById(R.id.ad_details_map_holder);
            return map != before && map instanceof StaticMapFragment && Ui.shown(map.getView());
        });
        return (StaticMapFragment) main.getFragmentManager().findFragmentById(R.id.ad_details_map_holder);
    }

    /** A media the server already holds in this slot. */
    private static MediaURLAndType kept(int order) {
        // The url is null, so only the order tells the server which of its media to keep.
        MediaURLAndType media = new MediaURLAndType(null);
        media.setOrder(order);
        return media;
    }

    /**
     * The device's part for a video file at path: a real clip (ffmpeg), its duration as the device's media
     * retriever reports it, and a frame for the thumbnail.
     */
    private static void videoOnDevice(String path, int ms) throws Exception {
        new File(path).getParentFile().mkdirs();
        // Runs ffmpeg on the host: a 1 s, 160×120 test pattern at 10 frames per second. -y
        // overwrites an old file, -nostdin keeps ffmpeg from waiting for input, and its output is
        // thrown away.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
                "-pix_fmt", "yuv420p", path).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Needs ffmpeg on the host's PATH; a non-zero exit fails the test here.
        assertEquals(0, ffmpeg.waitFor());
        // The shadow retriever reports ms as the duration, whatever the real file's length, along
        // with the real 160×120 size.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        // The frame is registered at the middle of the clip in microseconds: 2000 ms gives
        // 1,000,000.
        ShadowMediaMetadataRetriever.addFrame(path, ms * 1000L / 2, frame);
    }

    private static Board board(String token, String title) {
        // Every board made here sits at the device's place.
        return TestSupport.board(token, title, LAT, LON, "Tel Aviv", 2L);
    }

    /** An ad of mine at the device's place; id set means an edit of that ad. */
    private static Ad ad(String token, Long id, Long boardId, String title, List<String> tags, List<MediaURLAndType> media,
                         boolean showLocation) {
        // Every ad made here sits at LAT, LON, which is where adNamed searches; id null makes a
        // new ad.
        return TestSupport.ad(token, id, boardId, title, null, null, null, tags, media, showLocation, null, null, true, LAT, LON);
    }

    /** The server's ad with this title, among the ads of the country. */
    private static Ad adNamed(String title) {
        AtomicReference<List<Ad>> result = new AtomicReference<>();
        // into fills result from the API callback, and await blocks until it has been set.
        new AdControllerApi().getAdsInLocation(LAT, LON, 300, false, into(result), null);
        await("the ads near", result);
        for (Ad ad : result.get()) {
            if (title.equals(ad.getTitle())) {
                return ad;
            }
        }
        // Null when no ad has the title, which the delete test relies on.
        return null;
    }
}
