package com.melnoza.melnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.dialogs.ErrorDialog;
import com.melnoza.melnoza.dialogs.SelectImageSourceDialog;
import com.melnoza.melnoza.dialogs.SingleBoardDescriptionDialog;
import com.melnoza.melnoza.fragments.AdDetailsFragment;
import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.data.LoginManager;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.service.MediaUploadService;
import com.melnoza.melnoza.utils.FragmentLoader;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J22, J23, J29: profiles, changing my photos, settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private static final double LAT = 32.7940, LON = 34.9896;

    /** I am the same user in every test, so the app's own-profile state always belongs to me. */
    private static final String ME = "Maya Profile";
    private static final String ME_EMAIL = TestSupport.email("me");
    private static Board myBoard;

    private ActivityController<MainActivity> controller;
    private final Locale locale = Locale.getDefault();

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        Locale.setDefault(locale);
    }

    @Test
    public void profileButtonShowsMyNameBoardsAndEmptyPosts() {
        MainActivity main = start();

        main.findViewById(R.id.menu_btn_profile).performClick();

        Ui.until("my name", 10000, () -> ME.contentEquals(text(main, R.id.profile_profile_name)));
        Ui.until("my board", 10000, () -> showsText(main.getWindow().getDecorView(), myBoard.getTitle()));
        assertEquals("My profile", text(main, R.id.action_bar_text_view).toString());
        assertTrue(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        main.findViewById(R.id.sliding_tab_second_tab).performClick();
        Ui.until("no posts", 10000, () -> Ui.shown(main.findViewById(R.id.no_ads_layout)));
        assertTrue(Ui.shown(main.findViewById(R.id.txt_create_a_post)));
    }

    @Test
    public void adPosterOpensTheirProfile() {
        String noa = TestSupport.signIn(controller.get(), TestSupport.email("poster"), "Noa Poster");
        Ad ad = newAd(noa, newBoard(noa, "Noa's street board").getId(), "Sofa to give away");
        MainActivity main = start();

        FragmentLoader.loadAndPushBack(main, new AdDetailsFragment(ad));
        Ui.until("the poster", 10000, () -> Ui.shown(main.findViewById(R.id.ad_details_poster_layout)));
        main.findViewById(R.id.ad_details_poster_layout).performClick();

        Ui.until("Noa's name", 10000, () -> "Noa Poster".contentEquals(text(main, R.id.profile_profile_name)));
        Ui.until("Noa's board", 10000, () -> rows(main, R.id.my_profile_boards_list_view) == 1);
        assertEquals("Noa Poster", text(main, R.id.action_bar_text_view).toString());
        assertFalse(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        assertFalse(Ui.shown(main.findViewById(R.id.edit_posts_boards_button)));
        main.findViewById(R.id.sliding_tab_second_tab).performClick();
        Ui.until("Noa's post", 10000, () -> rows(main, R.id.my_profile_ads_list_view) == 1);
    }

    /** Whose profile is "me": my board's owner row opens my own profile; a commenter with nothing gets bare empty states. */
    @Test
    public void whoseProfileIsMe() {
        String owner = TestSupport.signIn(controller.get(), TestSupport.email("owner"), "Ad Owner");
        Ad ad = newAd(owner, newBoard(owner, "Owner's board").getId(), "A lamp");
        String quiet = TestSupport.signIn(controller.get(), TestSupport.email("quiet"), "Quiet Commenter");
        comment(quiet, ad, "Is it still there?");
        MainActivity main = start();

        new SingleBoardDescriptionDialog(main, myBoard).show();
        Ui.until("my owner row", 10000, () -> Ui.shown(ShadowDialog.getLatestDialog().findViewById(R.id.owner_list_layout)));
        ShadowDialog.getLatestDialog().findViewById(R.id.owner_list_layout).performClick();
        Ui.until("my name", 10000, () -> ME.contentEquals(text(main, R.id.profile_profile_name)));
        assertEquals("My profile", text(main, R.id.action_bar_text_view).toString());
        assertTrue(Ui.shown(main.findViewById(R.id.action_bar_img_btn_right)));
        assertTrue(Ui.shown(main.findViewById(R.id.edit_posts_boards_button)));

        FragmentLoader.loadAndPushBack(main, new AdDetailsFragment(ad));
        Ui.until("the comment", 10000, () -> rows(main, R.id.comment_list_view) == 2);
        ((ListView) main.findViewById(R.id.comment_list_view)).setSelection(1);
        Ui.until("the comment row", 10000, () -> Ui.shown(main.findViewById(R.id.comment_item_image)));
        main.findViewById(R.id.comment_item_image).performClick();
        Ui.until("the commenter", 10000, () -> "Quiet Commenter".contentEquals(text(main, R.id.profile_profile_name)));
        Ui.until("no boards", 10000, () -> Ui.shown(main.findViewById(R.id.no_boards_layout)));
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
        upload(main);

        Ui.until("my new cover", 10000, () -> shows(main, R.id.profile_cover_photo, Color.BLUE));
        assertTrue(getMe(LoginManager.getToken(main)).getCoverPicture().startsWith("http"));
    }

    /** The upload's broadcasts: success shows the new photo; failure (success=false, no path) keeps it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadSuccessShowsTheNewPhotoAndFailureKeepsIt() throws Exception {
        MainActivity main = openMyProfile();
        pickFromGallery(main, R.id.profile_profile_photo, Color.RED);
        upload(main);
        Ui.until("my new photo", 10000, () -> shows(main, R.id.profile_profile_photo, Color.RED));

        pickFromGallery(main, R.id.profile_profile_photo, Color.GREEN);
        LoginManager.storeToken(main, "expired");
        upload(main);

        Ui.until("the upload's end", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        Ui.settle(1000);
        assertTrue(shows(main, R.id.profile_profile_photo, Color.RED));
    }

    @Test
    public void settingsSaveContactDetailsNotificationsAndLanguage() {
        MainActivity main = openMyProfile();
        String token = LoginManager.getToken(main);
        updateMe(token, "04-8123456");

        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("my phone", 10000, () -> "04-8123456".contentEquals(text(main, R.id.settings_phone)));
        CheckBox notifications = (CheckBox) main.findViewById(R.id.notification_check_box);
        Ui.until("notifications on", 10000, notifications::isChecked);
        ((EditText) main.findViewById(R.id.settings_phone)).setText("050-1112222");
        ((EditText) main.findViewById(R.id.settings_email)).setText("lior@example.com");
        ((EditText) main.findViewById(R.id.settings_web)).setText("lior.example.com");
        notifications.performClick();
        main.findViewById(R.id.show_add_start_small_layout).performClick();
        main.findViewById(R.id.heb).performClick();
        main.findViewById(R.id.action_bar_btn_right).performClick();

        Ui.until("back on my profile", 10000, () -> Ui.shown(main.findViewById(R.id.profile_profile_name)));
        User me = getMe(token);
        assertEquals("050-1112222", me.getPhone());
        assertEquals("lior@example.com", me.getEmail());
        assertEquals("lior.example.com", me.getWebsite());
        assertTrue(blocksNotifications(token));
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("my new phone", 10000, () -> "050-1112222".contentEquals(text(main, R.id.settings_phone)));
        assertEquals("Hebrew", text(main, R.id.slideing_language_picker_result_text).toString());
        controller.pause().resume();
        assertEquals(new Locale("iw").getLanguage(), main.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void settingsRowsOpenTheirPagesAndMail() {
        MainActivity main = openMyProfile();
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("settings", 10000, () -> Ui.shown(main.findViewById(R.id.settings_main)));

        int[] rows = {R.id.help_layout, R.id.tos_layout, R.id.pp_layout, R.id.about_us_layout};
        String[] pages = {"help", "tos", "pp", "about_us"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent page = shadowOf(main).getNextStartedActivity();
            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, page).setup().get();
            assertEquals("file:///android_asset/" + pages[i] + "_html.htm",
                    shadowOf((WebView) html.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
        main.findViewById(R.id.send_mail).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void settingsSaveFailureShowsAnError() {
        MainActivity main = openMyProfile();
        main.findViewById(R.id.action_bar_img_btn_right).performClick();
        Ui.until("settings", 10000, () -> Ui.shown(main.findViewById(R.id.settings_main)));
        LoginManager.storeToken(main, "expired");

        main.findViewById(R.id.action_bar_btn_right).performClick();

        Ui.until("the error", 10000, () -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        assertTrue(Ui.shown(main.findViewById(R.id.settings_main)));
    }

    // ---- shared helpers ----

    /** MainActivity as I (the same user in every test) open it, with my board made once. */
    private MainActivity start() {
        MainActivity main = controller.get();
        String token = TestSupport.signIn(main, ME_EMAIL, ME);
        if (myBoard == null) {
            myBoard = newBoard(token, "Maya's garden board");
        }
        LoginManager.markTosRead(main);
        TestSupport.fix(LAT, LON);
        controller.setup();
        Dialog tos = ShadowDialog.getLatestDialog();
        if (tos != null && tos.isShowing() && tos.findViewById(R.id.dialog_tos_ok) != null) {
            tos.findViewById(R.id.dialog_tos_ok).performClick();
        }
        Ui.settle(500);
        return main;
    }

    private MainActivity openMyProfile() {
        MainActivity main = start();
        main.findViewById(R.id.menu_btn_profile).performClick();
        Ui.until("my profile", 10000, () -> ME.contentEquals(text(main, R.id.profile_profile_name)));
        return main;
    }

    private static CharSequence text(MainActivity main, int id) {
        View view = main.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText() : "";
    }

    private static int rows(MainActivity main, int listId) {
        ListView list = (ListView) main.findViewById(listId);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Long-presses the photo, picks the gallery and plays it: a picture of one colour put in the device's media store. */
    private static void pickFromGallery(MainActivity main, int photoId, int color) throws Exception {
        main.findViewById(photoId).performLongClick();
        Dialog source = ShadowDialog.getLatestDialog();
        assertTrue(source instanceof SelectImageSourceDialog);
        source.findViewById(R.id.btn_upload_from_gallery).performClick();
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picture = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new java.awt.Color(color & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 64);
        Cursor row = main.getContentResolver().query(picture, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Runs the upload service the app started, as the system would. */
    private static void upload(MainActivity main) {
        Ui.until("the upload service", 10000, () -> shadowOf(main).peekNextStartedService() != null);
        Intent intent = shadowOf(main).getNextStartedService();
        assertEquals(MediaUploadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(MediaUploadService.class, intent).create().handleIntent();
    }

    private static boolean shows(MainActivity main, int imageId, int color) {
        Drawable drawable = ((ImageView) main.findViewById(imageId)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    private static User getMe(String token) {
        AtomicReference<User> me = new AtomicReference<>();
        new UserControllerApi().getMe(token, new TAction<User>() {
            @Override
            public void execute(User user) {
                me.set(user);
            }
        }, null);
        Ui.until("my details", 10000, () -> me.get() != null);
        return me.get();
    }

    private static boolean blocksNotifications(String token) {
        AtomicReference<Boolean> blocks = new AtomicReference<>();
        new UserControllerApi().getNotificationSettings(token, new TAction<Boolean>() {
            @Override
            public void execute(Boolean block) {
                blocks.set(block);
            }
        }, null);
        Ui.until("my notification setting", 10000, () -> blocks.get() != null);
        return blocks.get();
    }

    private static void updateMe(String token, String phone) {
        AtomicReference<Object> done = new AtomicReference<>();
        new UserControllerApi().updateMe(token, null, null, null, phone, false, new TAction<User>() {
            @Override
            public void execute(User user) {
                done.set(user);
            }
        }, new TAction() {
            @Override
            public void execute(Object o) {
                done.set("failed");
            }
        });
        Ui.until("my details saved", 10000, () -> done.get() instanceof User);
    }

    private static void comment(String token, Ad ad, String text) {
        AtomicReference<String> done = new AtomicReference<>();
        new AdControllerApi().postAComment(token, ad.getId(), text, true, new TAction<String>() {
            @Override
            public void execute(String ok) {
                done.set(ok);
            }
        }, new TAction<String>() {
            @Override
            public void execute(String error) {
                done.set("failed: " + error);
            }
        });
        Ui.until("comment posted", 10000, () -> "Favorite".equals(done.get()));
    }

    private static Ad newAd(String token, Long boardId, String title) {
        final AtomicReference<Object> result = new AtomicReference<>();
        new AdControllerApi().createOrEditAdUsingImageUrl(token, null, boardId, "", "", "", new HashSet<String>(),
                title, null, "Haifa", true, null, null, null, null, null, "About " + title, true, LAT, LON,
                new TAction<Ad>() {
                    @Override
                    public void execute(Ad ad) {
                        result.set(ad);
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String error) {
                        result.set(error);
                    }
                }, null);
        Ui.until("ad created", 10000, () -> result.get() != null);
        return (Ad) result.get();
    }

    private static Board newBoard(String token, String title) {
        final AtomicReference<Object> result = new AtomicReference<>();
        new BoardControllerApi().createOrEditBoard(token, null, null, title, "About " + title, LAT, LON, "Haifa",
                true, true, 2L, new HashSet<User>(), false, null, null, new TAction<Board>() {
                    @Override
                    public void execute(Board board) {
                        result.set(board);
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        result.set("failed");
                    }
                }, null);
        Ui.until("board created", 10000, () -> result.get() != null);
        return (Board) result.get();
    }
}
