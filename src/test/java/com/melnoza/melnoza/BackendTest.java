package com.melnoza.melnoza;

import static com.melnoza.melnoza.TestSupport.await;
import static com.melnoza.melnoza.TestSupport.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
import com.melnoza.melnoza.models.User;
import com.melnoza.melnoza.models.temp.LatLngAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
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

    private Board createBoard(String picture) {
        return TestSupport.board(token, "Board " + word, picture, LAT, LON, "Tel Aviv", null, new HashSet<User>(), null, null);
    }

    @Test
    public void emailSignInAnswersATokenAndStoresTheUserId() {
        assertTrue(token, token.length() > 0 && !token.startsWith("failed"));
        assertNotNull(com.melnoza.melnoza.managers.data.LoginManager.getUserId(MelnozaApplication.getContext()));
    }

    @Test
    public void aBoardWithAPhotoIsFoundNearItsPositionAndById() throws Exception {
        Board board = createBoard("file://" + TestSupport.photo(0x30A050).getPath());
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
        Ad ad = TestSupport.ad(token, board.getId(), "Bike " + word, LAT, LON);

        final AtomicReference<List<Ad>> page = new AtomicReference<>();
        new BoardControllerApi().getPageableAdsInBoards(board, LAT, LON, "0", new TAction2Params<List<Ad>, String>() {
            @Override
            public void execute(List<Ad> ads, String next) {
                page.set(ads);
            }
        }, null);
        assertEquals(ad.getId(), await("the board's ads", page).get(0).getId());

        TestSupport.comment(token, ad.getId(), "Still there?");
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
