package com.melnoza.melnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melnoza.melnoza.interfaces.Action;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.interfaces.TAction2Params;
import com.melnoza.melnoza.managers.outerservices.GeocodingService;
import com.melnoza.melnoza.managers.serverapi.AdControllerApi;
import com.melnoza.melnoza.managers.serverapi.BoardControllerApi;
import com.melnoza.melnoza.managers.serverapi.SearchControllerApi;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.Comment;
import com.melnoza.melnoza.models.LocationBasedModel;
import com.melnoza.melnoza.models.MediaURLAndType;
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.models.temp.LatLngAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The app's controller classes against the replacement backend, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private static final double LAT = 32.0853;
    private static final double LON = 34.7818;

    private String token;
    private String word;

    @Before
    public void signIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        token = TestSupport.signIn(activity, TestSupport.email("backend"), "Dana Backend");
        word = "word" + System.nanoTime();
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
        Ui.until(what, 10000, () -> ref.get() != null);
        return ref.get();
    }

    private Board createBoard(String imageUrl) {
        AtomicReference<Board> board = new AtomicReference<>();
        new BoardControllerApi().createOrEditBoard(token, null, imageUrl, "Board " + word, "About " + word, LAT, LON,
                "Tel Aviv", true, true, null, new HashSet<User>(), false, null, null, into(board), new Action() {
                    @Override
                    public void execute() {
                        throw new AssertionError("board not created");
                    }
                }, null);
        return await("the board", board);
    }

    private Ad createAd(Board board, String title) {
        AtomicReference<Ad> ad = new AtomicReference<>();
        new AdControllerApi().createOrEditAdUsingImageUrl(token, null, board.getId(), null, null, null,
                new LinkedHashSet<String>(), title, new ArrayList<MediaURLAndType>(), "Tel Aviv", true, null, null,
                null, null, null, "Text " + title, true, LAT, LON, into(ad), new TAction<String>() {
                    @Override
                    public void execute(String data) {
                        throw new AssertionError("ad not created: " + data);
                    }
                }, null);
        return await("the ad", ad);
    }

    @Test
    public void emailSignInAnswersATokenAndStoresTheUserId() {
        assertTrue(token, token.length() > 0 && !token.startsWith("failed"));
        assertNotNull(com.melnoza.melnoza.managers.data.LoginManager.getUserId(MelnozaApplication.getContext()));
    }

    @Test
    public void aBoardWithAPhotoIsFoundNearItsPositionAndById() throws Exception {
        File photo = File.createTempFile("board", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        Board board = createBoard("file://" + photo.getPath());
        assertTrue(board.getPicUrl(), board.getPicUrl().startsWith("http://127.0.0.1:18080/"));

        AtomicReference<List<Board>> near = new AtomicReference<>();
        new BoardControllerApi().getBoardsInLocation(LAT + 0.01, LON, 30, true, false, into(near), null);
        boolean found = false;
        for (Board b : await("boards near", near)) {
            found |= b.getId().equals(board.getId());
        }
        assertTrue(found);

        AtomicReference<Board> byId = new AtomicReference<>();
        new BoardControllerApi().getBoardById(board.getId(), into(byId), null);
        assertEquals("Board " + word, await("board by id", byId).getTitle());
    }

    @Test
    public void anAdPostedInABoardPagesBackWithACommentAndIsFoundByKeyword() {
        Board board = createBoard(null);
        Ad ad = createAd(board, "Bike " + word);

        final AtomicReference<List<Ad>> page = new AtomicReference<>();
        new BoardControllerApi().getPageableAdsInBoards(board, LAT, LON, "0", new TAction2Params<List<Ad>, String>() {
            @Override
            public void execute(List<Ad> ads, String next) {
                page.set(ads);
            }
        }, null);
        assertEquals(ad.getId(), await("the board's ads", page).get(0).getId());

        AtomicReference<String> posted = new AtomicReference<>();
        new AdControllerApi().postAComment(token, ad.getId(), "Still there?", true, into(posted), into(posted));
        await("the comment", posted);
        AtomicReference<List<Comment>> comments = new AtomicReference<>();
        new AdControllerApi().getComments(token, ad.getId(), into(comments), null);
        assertEquals("Still there?", await("comments", comments).get(0).getComment());

        AtomicReference<List<LocationBasedModel>> results = new AtomicReference<>();
        new SearchControllerApi().searchBoardsAdsWithText(false, word, LAT, LON, into(results), null);
        boolean found = false;
        for (LocationBasedModel model : await("search results", results)) {
            found |= model instanceof Ad && model.getId().equals(ad.getId());
        }
        assertTrue(found);
    }

    @Test
    public void aFavouriteBoardRoundTrips() {
        Board board = createBoard(null);
        AtomicReference<String> added = new AtomicReference<>();
        new UserControllerApi().addBoardToFavorites(token, board.getId(), into(added), null);
        await("added", added);
        AtomicReference<List<Board>> favorites = new AtomicReference<>();
        new UserControllerApi().getFavoriteBoards(token, LAT, LON, into(favorites), null);
        assertEquals(board.getId(), await("favourites", favorites).get(0).getId());

        AtomicReference<String> removed = new AtomicReference<>();
        new UserControllerApi().deleteBoardFromFavorites(token, board.getId(), into(removed), null);
        await("removed", removed);
        favorites.set(null);
        new UserControllerApi().getFavoriteBoards(token, LAT, LON, into(favorites), null);
        assertEquals(Collections.<Board>emptyList(), await("favourites", favorites));
    }

    @Test
    public void addressAndReverseLookupsAnswerThroughTheGeocoder() {
        AtomicReference<LatLngAddress> place = new AtomicReference<>();
        new GeocodingService().getFullLocationAndCoordsFromAddress("Jaffa Port", into(place), null);
        assertEquals(32.0530, await("the address", place).getLat(), 0.001);

        AtomicReference<String> address = new AtomicReference<>();
        new GeocodingService().getAddressString(LAT, LON, true, into(address), null);
        assertEquals("Tel Aviv-Yafo, Israel", await("the reverse lookup", address));
    }

    @Test
    public void aWrongIdTakesTheFailurePath() {
        AtomicReference<Object> failed = new AtomicReference<>();
        new BoardControllerApi().getBoardById(987654321L, new TAction<Board>() {
            @Override
            public void execute(Board data) {
                throw new AssertionError("found a board that isn't there");
            }
        }, into(failed));
        await("the failure", failed);
    }
}
