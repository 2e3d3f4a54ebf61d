/*
 * Keeps the user's favorite board ids and ad ids as two string sets in the default
 * SharedPreferences, turning each id into its decimal text and back. A toggle reads the set, adds
 * or removes one id and writes it back. When LoginManager finds a stored token, it then sends an
 * analytics event and the matching add or delete request to UserControllerApi. The server result
 * only gets logged and does not change the stored set. Each toggle first forces
 * FavoriteBoardsAdsFragment to reload its cache.
 */
package com.melnoza.melnoza.managers.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnoza.melnoza.fragments.forpagers.FavoriteBoardsAdsFragment;
import com.melnoza.melnoza.interfaces.TAction;
import com.melnoza.melnoza.managers.outerservices.FlurryManager;
import com.melnoza.melnoza.managers.serverapi.UserControllerApi;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.utils.RLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FavoriteManager {

    /**
     * Preference key for board ids; ads use their own key below, so the two sets stay apart.
     */
    private static final String LOCAL_BOARDS_FAVORITES_KEY = "local_boards_favorite";

    public static void storeBoardIds(Context context, Set<Long> boardIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Ids become decimal text, e.g. 42L becomes "42".
        Set<String> boardIdsStrSet = new HashSet<String>();
        for (Long boardId : boardIds) {
            boardIdsStrSet.add("" + boardId);
        }
        editor.putStringSet(LOCAL_BOARDS_FAVORITES_KEY, boardIdsStrSet);
        // commit writes synchronously, so the new set is saved when this returns.
        editor.commit();
    }

    public static Set<Long> getBoardIds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields an empty set, so a fresh install reads as no favorites.
        Set<String> boardIdsStrSet = prefs.getStringSet(LOCAL_BOARDS_FAVORITES_KEY, new HashSet<String>());
        Set<Long> boardIds = new HashSet<Long>();
        for (String boardIdStr : boardIdsStrSet) {
            // Null entries are skipped; a non-numeric entry makes Long.parseLong throw
            // NumberFormatException.
            if (boardIdStr != null) {
                boardIds.add(Long.parseLong(boardIdStr));
            }
        }
        return boardIds;
    }

    /**
     * A null board gives false. A board with a null id also gives false, because the parsed set
     * never holds null.
     */
    public static boolean isBoardFavorite(Context context, Board board) {
        if (board == null) {
            return false;
        }
        Long boardId = board.getId();
        // Reads and parses the whole stored set on every call.
        Set<Long> boardIds = getBoardIds(context);
        return boardIds.contains(boardId);
    }

    /**
     * Toggle: a present id is removed and an absent id is added. E.g. with {5, 12} stored, board 7
     * gives {5, 7, 12} and an add request, while board 5 gives {12} and a delete request.
     */
    public static void addRemoveBoardFromFavorites(final Context context, Board b) {
        // Runs before the null checks, so even a call with no usable board forces the reload.
        FavoriteBoardsAdsFragment.forceCacheReload();

        // A board without an id can't be stored, so nothing changes locally or on the server.
        if (b == null || b.getId() == null) {
            return;
        }
        long id = b.getId();
        Set<Long> boardIds = getBoardIds(context);
        // Membership before the change decides both the local edit and which server call is made.
        final boolean shoudRemove = boardIds.contains(id);
        if (shoudRemove) {
            boardIds.remove(id);
        } else {
            boardIds.add(id);
        }
        // Saved before any network call, so the local set reflects the toggle even when logged out
        // or offline.
        storeBoardIds(context, boardIds);
        // Logged-out users keep favorites only locally; nothing is sent.
        if (LoginManager.isUserLogedIn(context)) {
            if (shoudRemove) {
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("Add/Remove", "Remove");
                flurryParams.put("Ad/Board", "Board");
                // The event records the action (Add or Remove) and the kind (Board or Ad).
                FlurryManager.sendActionEvent("Favorite Button", flurryParams);

                // Both callbacks only log, so the server outcome never feeds back into the stored
                // set.
                new UserControllerApi().deleteBoardFromFavorites(LoginManager.getToken(context), id, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "SUCCESS");
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "FAIL");
                    }
                });
            } else {
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("Add/Remove", "Add");
                flurryParams.put("Ad/Board", "Board");
                FlurryManager.sendActionEvent("Favorite Button", flurryParams);
                new UserControllerApi().addBoardToFavorites(LoginManager.getToken(context), id, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "SUCCESS");
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "FAIL");
                    }
                });

            }
        }
    }
    /**
     * Separate key for ad ids, with the same storage scheme as boards.
     */
    private static final String LOCAL_ADS_FAVORITES_KEY = "local_ads_favorite";

    public static void storeAdsIds(Context context, Set<Long> adIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        Set<String> adIdsStrSet = new HashSet<String>();
        for (Long adId : adIds) {
            adIdsStrSet.add("" + adId);
        }
        editor.putStringSet(LOCAL_ADS_FAVORITES_KEY, adIdsStrSet);
        editor.commit();
    }

    public static Set<Long> getAdIds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> adIdsStrSet = prefs.getStringSet(LOCAL_ADS_FAVORITES_KEY, new HashSet<String>());
        Set<Long> adIds = new HashSet<Long>();
        for (String adIdStr : adIdsStrSet) {
            // Unlike getBoardIds, entries aren't null-checked first; a non-numeric entry throws
            // NumberFormatException.
            adIds.add(Long.parseLong(adIdStr));
        }
        return adIds;
    }

    /**
     * A null adId gives false, since the parsed set never contains null.
     */
    public static boolean isAdFavorite(Context context, Long adId) {
        Set<Long> adIds = getAdIds(context);
        return adIds.contains(adId);
    }

    /**
     * Same toggle as for boards but keyed by the ad id itself: a present id is removed with a
     * delete request, an absent one is added with an add request.
     */
    public static void addRemoveAdFromFavorites(final Context context, final Long id) {
        FavoriteBoardsAdsFragment.forceCacheReload();
        // Checked after the cache reload, as on the board path.
        if (id == null) {
            return;
        }
        Set<Long> adIds = getAdIds(context);
        final boolean shoudRemove = adIds.contains(id);
        if (shoudRemove) {
            adIds.remove(id);
        } else {
            adIds.add(id);
        }
        // Persisted before the optional server call, as for boards.
        storeAdsIds(context, adIds);
        if (LoginManager.isUserLogedIn(context)) {
            if (shoudRemove) {
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("Add/Remove", "Remove");
                flurryParams.put("Ad/Board", "Ad");
                FlurryManager.sendActionEvent("Favorite Button", flurryParams);
                // Sends the stored token; success and failure are only logged.
                new UserControllerApi().deleteAdsFromFavorites(LoginManager.getToken(context), id, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "SUCCESS");
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "FAIL");
                    }
                });
            } else {
                HashMap<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("Add/Remove", "Add");
                flurryParams.put("Ad/Board", "Ad");
                FlurryManager.sendActionEvent("Favorite Button", flurryParams);
                new UserControllerApi().addAdToFavorites(LoginManager.getToken(context), id, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "SUCCESS");
                    }
                }, new TAction<String>() {
                    @Override
                    public void execute(String argument) {
                        RLog.d("DDD", "FAIL");
                    }
                });
            }
        }
    }
}
